/*
 * Names the two-byte command codes that fill the command field of an open-platform frame, one
 * shared public byte array per request or device frame.
 */
package com.calsalio.bluetoothoperate.common;

public class CmdConstant {

    /**
     * Command codes of the open-platform frame (big-endian, frame bytes 4..5). A device answer is
     * the request plus 0xA000; device-originated frames (AUTH_DEV, RUN_DATA_DEV) are in that range.
     */
    public static class HetCmdConstant {
        /**
         * Codes ending in _APP are sent by the app; the two A0-prefixed codes, authentication and
         * run data, come from the device, so run data 0x0041 from the app is paired with 0xA041
         * from the device.
         */
        public static final byte[] HET_COMMAND_AUTH_APP = {0x00, 0x01};
        public static final byte[] HET_COMMAND_AUTH_DEV = {(byte) 0xA0, 0x01};
        public static final byte[] HET_COMMAND_GET_TIME_APP = {0x00, 0x22};
        public static final byte[] HET_COMMAND_SET_TIME_APP = {0x00, 0x23};
        public static final byte[] HET_COMMAND_GET_HISTORY_DATA_COUNT_APP = {0x00, 0x30};
        public static final byte[] HET_COMMAND_GET_HISTORY_DATA_APP = {0x00, 0x31};
        public static final byte[] HET_COMMAND_BIND_APP = {0x00, 0x32};
        public static final byte[] HET_COMMAND_SURE_HISTORY_DATA_APP = {0x00, 0x34};
        public static final byte[] HET_COMMAND_CLEAR_HISTORY_DATA_APP = {0x00, 0x35};
        public static final byte[] HET_COMMAND_GET_REAL_TIME_DATA_APP = {0x00, 0x37};
        public static final byte[] HET_COMMAND_CONFIG_DATA_APP = {0x00, 0x40};
        public static final byte[] HET_COMMAND_RUN_DATA_APP = {0x00, 0x41};
        public static final byte[] HET_COMMAND_RUN_DATA_DEV = {(byte) 0xA0, 0x41};
        public static final byte[] HET_COMMAND_MCU_SURE_UPGRADE_APP = {0x00, 0x50};
        public static final byte[] HET_COMMAND_MCU_COUNT_UPGRADE_APP = {0x00, 0x51};
        public static final byte[] HET_COMMAND_MCU_DATA_UPGRADE_APP = {0x00, 0x52};
    }
}
