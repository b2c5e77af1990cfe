/*
 * Downloads the images listed by the scroll endpoint on a background thread. Each one is saved
 * through ImageUtil.storeInSD as t1.png, t2.png and so on, in document order. The first image that
 * fails aborts the loop, so later entries are not fetched this run. Errors are only printed.
 */
package com.Jalvilio.Upgrade;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.Jalvilio.Constans;
import com.Jalvilio.util.HttpUtil;
import com.Jalvilio.util.ImageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AsyncScrollRunner {
	public static void scrollTread(final Context context) {

		Thread checkScroll = new Thread() {

			@Override
			public void run() {
				InputStream is = HttpUtil
						.getInputStream(Constans.SCROLL_URL);

				// The endpoint stream stays open while every image is fetched and is closed only
				// in the finally block.
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					factory.setValidating(false);
					factory.setIgnoringComments(true);
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc = builder.parse(is);
					NodeList updateNode = doc.getElementsByTagName("adv");
					for (int i = 0, len = updateNode.getLength(); i < len; i++) {
						Element uElem = (Element) updateNode.item(i);
						String photo = uElem.getAttribute("photo");
						URL photoUrl = new URL(photo);
						// Header field 0 is the HTTP status line. Any line not containing "200" is
						// treated as a missing image and throws, which ends the whole loop.
						String strStatus = photoUrl.openConnection()
								.getHeaderField(0);
						if (strStatus.indexOf("200") < 0) {
							throw new Exception("图片文件不存在或路径错误，错误代码："
									+ strStatus);
						}
						// The image is requested a second time here; the first connection served
						// only the status check.
						Bitmap bitmap = BitmapFactory.decodeStream(photoUrl
								.openStream());
						// Names are 1-based: the third adv element (i = 2) is written as t3.png.
						String fileName = "t" + String.valueOf(i + 1) + ".png";
						ImageUtil.storeInSD(bitmap,fileName);
					}
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (is != null)
						try {
							is.close();
						} catch (Exception e) {
						}
				}
			}

		};

		checkScroll.start();
	}
}
