/*
 * An immutable set of five on/off flags, fixed in the constructor with no setters, one per entry
 * of the dialog; QQ Weibo has no flag.
 */
package com.calsalio.share.model.config;

/**
 * The caller's own choice of the bottom share dialog's entries; it overrides the configuration file
 * for each platform.
 */
public class ShareSwitchConfig {
    private final boolean wxFriendEnabled;
    private final boolean wxMomentsEnabled;
    private final boolean qqFriendEnabled;
    private final boolean qqZoneEnabled;
    private final boolean sinaEnabled;

    /**
     * All five arguments are booleans, so order matters: WeChat friends, Moments, QQ friends,
     * QZone, Sina; e.g. (true, true, false, false, true) turns off both QQ entries.
     */
    public ShareSwitchConfig(boolean wxFriendEnabled, boolean wxMomentsEnabled, boolean qqFriendEnabled,
                             boolean qqZoneEnabled, boolean sinaEnabled) {
        this.wxFriendEnabled = wxFriendEnabled;
        this.wxMomentsEnabled = wxMomentsEnabled;
        this.qqFriendEnabled = qqFriendEnabled;
        this.qqZoneEnabled = qqZoneEnabled;
        this.sinaEnabled = sinaEnabled;
    }

    public boolean isWxFriendEnabled() {
        return wxFriendEnabled;
    }

    public boolean isWxMomentsEnabled() {
        return wxMomentsEnabled;
    }

    public boolean isQqFriendEnabled() {
        return qqFriendEnabled;
    }

    public boolean isQqZoneEnabled() {
        return qqZoneEnabled;
    }

    public boolean isSinaEnabled() {
        return sinaEnabled;
    }
}
