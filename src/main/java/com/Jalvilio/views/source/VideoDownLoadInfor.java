/*
 * An immutable record of one download thread's share of a file. It holds the thread id, start and
 * end positions, amount completed and source URL, all set once in the constructor and only read
 * through getters.
 */
package com.jalvilio.views.source;

/**
 * 下载信息数据实体
 */
public class VideoDownLoadInfor {

  private int thread_id;// 下载线程ID
  private int start_post;// 开始位置
  private int end_post;// 结束位置
  private int complete;// 完成度
  private String play_url;//下载的URL

public VideoDownLoadInfor(int thread_id, int start_post, int end_post,
			int complete, String play_url) {
		super();
		this.thread_id = thread_id;
		this.start_post = start_post;
		this.end_post = end_post;
		this.complete = complete;
		this.play_url = play_url;
	}



public int getThread_id() {
		return thread_id;
	}



	public int getStart_post() {
		return start_post;
	}



	public int getEnd_post() {
		return end_post;
	}



	public int getComplete() {
		return complete;
	}



	public String getPlay_url() {
		return play_url;
	}

}
