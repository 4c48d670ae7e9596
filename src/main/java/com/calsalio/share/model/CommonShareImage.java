package com.calsalio.share.model;

import com.calsalio.share.manager.CommonSharePlatform;

/**
 * An image share: the image is the bean's bitmap or its image URL (remote or a local path).
 */
public class CommonShareImage extends CommonShareBaseBean {

    public CommonShareImage() {
        super();
    }

    public CommonShareImage(CommonSharePlatform sharePlatform) {
        super(sharePlatform);
    }
}
