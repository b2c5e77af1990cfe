/*
 * Supplies the home gallery's item views, cycling by position through three drawables. For each
 * position it prefers a bitmap from ImageUtil and falls back to the matching resource.
 */
package com.Jalvilio.ui.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.Jalvilio.R;
import com.Jalvilio.util.ImageUtil;

public class GalleryAdapter extends BaseAdapter
{
    Context mContext;
    /**
     * The fallback images for the gallery. Their order matches the "t1.png", "t2.png" and "t3.png"
     * names built in getView.
     */
    int[] res = {
    		R.drawable.t1,
    		R.drawable.t2,
    		R.drawable.t3,
    		};
    public GalleryAdapter(Context context) {
        mContext=context;
    }
 
	// Large count so the gallery appears to cycle through the images
	@Override
	public int getCount() {
		return  1000;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Reuses a recycled view when the gallery passes one in, and inflates gallery_item only
		// when none is given.
		if(convertView==null)
			convertView = LayoutInflater.from(mContext).inflate(R.layout.gallery_item,null);
		ImageView img = (ImageView)convertView.findViewById(R.id.home_img);
		// The position wraps over the three images. For example, position 4 gives 4 % 3 = 1, so it
		// loads "t2.png", or res[1] if that bitmap is null.
		Bitmap bm = ImageUtil.getPicture("t"+((position%res.length)+1)+".png");
		if(bm !=null){
			img.setImageBitmap(bm);
		}
		else
			img.setImageResource(res[position%res.length]);
		return convertView; 
	}

}
