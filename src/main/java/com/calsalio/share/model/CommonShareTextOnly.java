package com.calsalio.share.model;

import com.calsalio.share.manager.CommonSharePlatform;

/**
 * A text share: the content is the text WeChat sends; QQ and Weibo send the title and description.
 */
public class CommonShareTextOnly extends CommonShareBaseBean {

    private String content;

    public CommonShareTextOnly() {
        super();
    }

    public CommonShareTextOnly(CommonSharePlatform sharePlatform) {
        super(sharePlatform);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
