package com.calsalio.thirdlogin.model;

/**
 * A third-party account as the platform's third-login endpoints take it: the account's id on the
 * third party (openid), its profile, and the login type ("1" WeChat, "2" QQ, "3" Weibo). The field
 * names are those of WeChat's user info answer, so Gson reads that answer into it. sync is "1": the
 * platform takes the profile (name and avatar) sent with the account.
 */
public class HetThirdLoginInfo {
    private String openid;
    private String nickname;
    private String headimgurl;
    private String city;
    private String sex;
    private String type;
    private String sync = "1";
    private String birthday;
    private String weight;
    private String height;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSync() {
        return sync;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getWeight() {
        return weight;
    }

    public String getHeight() {
        return height;
    }
}
