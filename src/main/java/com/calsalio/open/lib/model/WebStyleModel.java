/*
 * Serializable holder of three strings, a login type and two navigation bar colors. They are
 * stored as given with no format check, so the caller must supply whatever color notation the
 * reader expects.
 */
package com.calsalio.open.lib.model;

import java.io.Serializable;

/**
 * Description:H5导航栏样式
 */
public class WebStyleModel implements Serializable{
    private String loginType;
    private String navBackgroundColor;
    private String navTitleColor;

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getNavBackgroundColor() {
        return navBackgroundColor;
    }

    public void setNavBackgroundColor(String navBackgroundColor) {
        this.navBackgroundColor = navBackgroundColor;
    }

    public String getNavTitleColor() {
        return navTitleColor;
    }

    public void setNavTitleColor(String navTitleColor) {
        this.navTitleColor = navTitleColor;
    }
}
