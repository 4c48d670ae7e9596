/*
 * Numeric result codes: SUCCESS is zero, and ServerErrorCode holds server error codes, each named
 * after its own value, for comparison with ==.
 */
package com.calsalio.thirdlogin.config;

public final class ErrorCode
{
    /**
     * 0x00 is simply 0, the value that counts as success.
     */
    public static final int SUCCESS = 0x00;

    /**
     * Nothing here maps a code to a message; callers compare against the numbers and supply their
     * own text.
     */
    public static class ServerErrorCode
    {
        public static final int ERROR_40001 = 40001;
        public static final int ERROR_40002 = 40002;
        public static final int ERROR_40003 = 40003;
        public static final int ERROR_40013 = 40013;
        public static final int ERROR_40014 = 40014;
        public static final int ERROR_40029 = 40029;
        public static final int ERROR_40030 = 40030;
        public static final int ERROR_41001 = 41001;
        public static final int ERROR_41002 = 41002;
        public static final int ERROR_41003 = 41003;
        public static final int ERROR_41004 = 41004;
        public static final int ERROR_41008 = 41008;
        public static final int ERROR_41009 = 41009;
        public static final int ERROR_42001 = 42001;
        public static final int ERROR_42002 = 42002;
        public static final int ERROR_42003 = 42003;
    }
}
