package com.calsalio.thirdlogin.model;

/**
 * A Weibo user as the Weibo API's user lookup answers it.
 */
public class SinaUserInfo {
    private String screen_name;
    private String location;
    private String gender;
    private String profile_image_url;

    public String getScreen_name() {
        return screen_name;
    }

    public String getLocation() {
        return location;
    }

    public String getGender() {
        return gender;
    }

    public String getProfile_image_url() {
        return profile_image_url;
    }
}
