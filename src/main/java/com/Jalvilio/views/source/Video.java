package com.jalvilio.views.source;

/**
 * 专辑中的一集视频（courses.html 的 courses[]），由fastjson填充。
 * can_play: 1 可播放/下载，0 不可以（见Constants.CANPLAY）。
 */
public class Video {
	private String name;
	private String url;
	private int can_play;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getCan_play() {
		return can_play;
	}

	public void setCan_play(int can_play) {
		this.can_play = can_play;
	}
}
