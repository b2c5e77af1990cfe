package com.jalvilio.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * md5 加密
 * 
 */
public class MD5Util {
	
	/**
	 * 加密
	 * 
	 * @return 返回十六进制的摘要字符串
	 */
	public static String getMD5(String content) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the digest of non-ASCII text depends
			// on it.
			digest.update(content.getBytes());
			return getHashString(digest);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		// Reached only when MD5 is unavailable.
		return null;
	}

	/**
	 * 按二进制转换字符串形式，进行MD5加密
	 * 
	 * @param digest
	 *            java.security提供的加密相关类
	 * @return 返回加密字符
	 */
	private static String getHashString(MessageDigest digest) {
		StringBuilder builder = new StringBuilder();
		for (byte b : digest.digest()) {
			// Two hex digits per byte, high nibble first; masking drops sign extension. Byte 0xA5
			// gives "a5", so a digest gives 32 characters.
			builder.append(Integer.toHexString((b >> 4) & 0xf));
			builder.append(Integer.toHexString(b & 0xf));
		}
		return builder.toString();
	}

	/**
	 * 解密文件：前8K字节按32字节块倒序写出，其余原样写出，超过4M后的内容不再写出
	 * 
	 * @param srcFile
	 *            加密的文件
	 * @param orgFile
	 *            需要生成的文件
	 * @throws IOException
	 */
	public static void deciFile(File srcFile, File orgFile) throws IOException {

		FileInputStream is = new FileInputStream(srcFile);
		FileOutputStream os = new FileOutputStream(orgFile);

		// 每次实际读取的字节数
		int rn = 0;

		// 每次计划读取的字节数
		byte[] buffer = new byte[1024 * 4];

		// 已经读取的字节数
		int that = 0;

		while ((rn = is.read(buffer, 0, buffer.length)) != -1) {

			// Past 4 MiB the loop keeps reading to end of stream but writes nothing.
			if (that > 1024 * 1024 * 4)
				continue;

			if (that < 1024 * 8) {
				// Blocks of the rn bytes read are written last first: bytes 4064–4095 of a full read
				// first, bytes 0–31 last; each block's inner order is kept, a short last block stays short.
				for (int i = (rn - 1) / 32 * 32; i >= 0; i -= 32) {
					os.write(buffer, i, Math.min(32, rn - i));
				}
			} else
				os.write(buffer, 0, rn);

			that += rn;
		}

		os.flush();

		is.close();
		os.close();
	}
}
