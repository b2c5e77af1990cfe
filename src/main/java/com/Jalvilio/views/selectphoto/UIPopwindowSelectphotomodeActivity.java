package com.jalvilio.views.selectphoto;

import android.content.Intent;

import com.jalvilio.views.publish.UIPublishActivity;

/**
 * 发布界面选择图片：与 UIPopwindowPhoto 相同，保存好的图片路径（extra "data"）交给发布界面
 */
public class UIPopwindowSelectphotomodeActivity extends UIPopwindowPhoto {

	@Override
	protected void returnPath(Intent intent) {
		intent.setClass(this, UIPublishActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
