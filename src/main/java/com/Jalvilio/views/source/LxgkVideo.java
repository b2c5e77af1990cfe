package com.jalvilio.views.source;

/**
 * 离线观看列表中的一行（paipai.db 的 liXianShiPin 表）。
 */
public class LxgkVideo {
	/** 集数，从0开始 */
	int id;
	/** 下载进度 */
	int jindu;
	String name;
	/** 播放地址，也是下载的键 */
	String url;
	/** 下载状态："0"完成，"1"下载中，"2"暂停，"3"等待 */
	String zhuangtai;
	String album_url;

	public LxgkVideo(int id, int jindu, String name, String url, String zhuangtai, String album_url) {
		this.id = id;
		this.jindu = jindu;
		this.name = name;
		this.url = url;
		this.zhuangtai = zhuangtai;
		this.album_url = album_url;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
