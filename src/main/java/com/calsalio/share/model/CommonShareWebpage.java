package com.calsalio.share.model;

import com.calsalio.share.manager.CommonSharePlatform;

/**
 * A webpage share: the page's URL, with the bean's title, description and thumbnail.
 */
public class CommonShareWebpage extends CommonShareBaseBean {

    private String webpageUrl;

    public CommonShareWebpage() {
        super();
    }

    public CommonShareWebpage(CommonSharePlatform sharePlatform) {
        super(sharePlatform);
    }

    public String getWebpageUrl() {
        return webpageUrl;
    }

    public void setWebpageUrl(String webpageUrl) {
        this.webpageUrl = webpageUrl;
    }
}
