/*
 * Reassembles frames that arrive in pieces. A piece starting with 0x3A and a two-byte length opens
 * a buffer of that length plus three bytes, and following pieces fill it. A full frame goes to the
 * inherited parseCmd with its bytes 4 and 5 as the command selector. The buffer and the fill
 * position are inherited fields kept across calls.
 */
package com.calsalio.bind.logic.api.bind.modules.openplatform;

import com.calsalio.bluetoothbase.utils.ConvertUtil;
import com.calsalio.bluetoothbase.utils.HexUtil;
import com.calsalio.bluetoothoperate.mode.CmdInfo;
import com.calsalio.bluetoothoperate.mode.HetOpenPlatformCmdInfo;
import com.calsalio.bluetoothoperate.parser.HetOpenPlatformParser;
import com.calsalio.log.Logc;

public class OpenPlatformParser extends HetOpenPlatformParser {

    @Override
    public CmdInfo parse(byte[] value) {

        HetOpenPlatformCmdInfo msgCmdInfo = null;
        if (value == null || value.length == 0) {
            return null;
        }

        // Example: a header announcing 10 makes a 13-byte buffer. An 8-byte first piece leaves
        // bufferIndex at 8 and returns null, and a 5-byte second piece fits (13 >= 8 + 5) and
        // completes the frame. A 6-byte second piece would not fit, and the frame would be
        // dropped.
        if (bufferIndex != 0 && buffer.length >= bufferIndex + value.length) {
            System.arraycopy(value, 0, buffer, bufferIndex, value.length);
        } else if (value[0] == 0x3A && bufferIndex == 0) {// 每段数据的开头标识
            if (value.length < 3) {
                return null;
            }
            byte[] lengthTmp = new byte[2];
            lengthTmp[0] = value[1];
            lengthTmp[1] = value[2];
            int tmpLength = ConvertUtil.bytesToIntHigh(lengthTmp);   //[一个头标识，两个长度标识]
            // Rejects a negative length or a first piece longer than the whole frame, for example
            // a length of 2 with 6 bytes.
            if (tmpLength < 0 || value.length > tmpLength + 3) {
                return null;
            }
            bufferLength = tmpLength + 3;
            buffer = new byte[bufferLength];
            System.arraycopy(value, 0, buffer, 0, value.length);
        } else {
            // neither the next piece of the pending frame nor the start of a new one
            bufferIndex = 0;
            return null;
        }

        //如果是分段发送，这里需要做缓存
        bufferIndex = bufferIndex + value.length;
        if (buffer == null) {
            bufferIndex = 0;
            return null;
        }
        // the frame is parsed once all the bytes its header announced are in
        if (bufferIndex < buffer.length) {
            return null;
        }
        byte[] valueTmp = new byte[bufferIndex];

        if (buffer.length >= valueTmp.length) {
            System.arraycopy(buffer, 0, valueTmp, 0, valueTmp.length);
        }

        bufferIndex = 0;

        Logc.debug("receive data:" + HexUtil.encodeHexStr(valueTmp));
        // Bytes 4 and 5 are read below, so shorter frames are dropped.
        if (valueTmp.length < 6) {
            return null;
        }
        //ctr用于区别命令
        byte[] ctr = new byte[]{valueTmp[4], valueTmp[5]};
        msgCmdInfo = parseCmd(valueTmp, ctr);

        return msgCmdInfo;
    }
}
