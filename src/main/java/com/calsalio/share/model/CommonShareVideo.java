package com.calsalio.share.model;

import com.calsalio.share.manager.CommonSharePlatform;

/**
 * A video share: the page of the video, with the bean's title, description and thumbnail.
 */
public class CommonShareVideo extends CommonShareBaseBean {

    private String videoUrl;

    public CommonShareVideo() {
        super();
    }

    public CommonShareVideo(CommonSharePlatform sharePlatform) {
        super(sharePlatform);
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
