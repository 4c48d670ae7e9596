package com.calsalio.open.lib.model.share;

/**
 * A device's share code and the H5 page that accepts it.
 */
public class ShareCodeModel {
    private String shareCode;
    private String h5Url;

    public String getShareCode() {
        return shareCode;
    }

    public String getH5Url() {
        return h5Url;
    }
}
