/*
 * Mutable pair linking a user to a video.
 */
package com.Jalvilio.model;

public class VideoUserInfo {
    /**
     * Both ids are Strings here, while the other models use int ids.
     */
    private String userId;
    private String videoId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
