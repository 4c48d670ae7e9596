/*
 * Carries an array of image URLs for a picture-and-text share on top of the base bean's fields,
 * and compares instances by the array's contents.
 */
package com.calsalio.share.model;

import com.calsalio.share.manager.CommonSharePlatform;

import java.util.Arrays;

public class CommonSharePicText extends CommonShareBaseBean {

    private String[] imgUrls;

    public CommonSharePicText() {
        super();
    }

    public CommonSharePicText(CommonSharePlatform sharePlatform) {
        super(sharePlatform);
    }



    public String[] getImgUrls() {
        return imgUrls;
    }

    /**
     * The caller's array reference is stored as is, so changing its elements later also changes
     * what equals and hashCode return.
     */
    public void setImgUrls(String[] imgUrls) {
        this.imgUrls = imgUrls;
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CommonSharePicText that = (CommonSharePicText) o;

        // Arrays.equals compares element by element, and two null arrays count as equal.
        return Arrays.equals(imgUrls, that.imgUrls);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + Arrays.hashCode(imgUrls);
        return result;
    }
}
