package com.jalvilio.views.source;

import java.io.Serializable;

/**
 * 课程专辑（videos.html 的 albums[]），由fastjson填充；作为 "kcdetail" 传给 SourceDetail。
 */
public class Album implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String author;
	private String price;
	private int buyers_count;
	private float stars;
	private String description;
	private String album_url;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public int getBuyers_count() {
		return buyers_count;
	}

	public void setBuyers_count(int buyers_count) {
		this.buyers_count = buyers_count;
	}

	public float getStars() {
		return stars;
	}

	public void setStars(float stars) {
		this.stars = stars;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAlbum_url() {
		return album_url;
	}

	public void setAlbum_url(String album_url) {
		this.album_url = album_url;
	}
}
