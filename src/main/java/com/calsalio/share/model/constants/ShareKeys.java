/*
 * Groups string key constants into three nested static holders of action names and identifier
 * keys. Because ShareKeys extends ShareKeyBase, the inherited doShareAction and idSuffix constants
 * can also be read through ShareKeys.
 */
package com.calsalio.share.model.constants;

public class ShareKeys extends ShareKeyBase {
    public static class WxKeys {
        public static final String wxOrderIdKey = "wxOrderId";
        public static final String momentsOrderIdKey = "momentsOrderId";

        public static final String doMomentsShareKey = "doMomentsShare";
        public static final String doWXLoginKey = "doWXLogin";
        public static final String wxLoginIdKey = "wxLoginId";
    }

    public static class QqKeys {
        public static final String qqOrderIdKey = "qqOrderId";
        public static final String qqZoneOrderIdKey = "qqZoneOrderId";

        public static final String doQQZoneShareKey = "doQQZoneShare";
        public static final String doQQLoginKey = "doQQLogin";
        public static final String qqLoginIdKey = "qqLoginId";
    }

    /**
     * Unlike the other two holders, this one has no order-id keys; shareIdKey sits beside its
     * login key and login action.
     */
    public static class SinaLoginKeys {
        public static final String shareIdKey = "shareId";
        public static final String sinaLoginIdKey = "sinaLoginId";

        public static final String doSinaLoginKey = "doSinaLogin";
    }
}
