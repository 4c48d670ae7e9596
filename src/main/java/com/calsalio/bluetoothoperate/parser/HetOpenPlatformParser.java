/*
 * Puts packets back together from notification chunks, checks their start byte, length field and
 * CRC, and turns each complete packet into a `HetOpenPlatformCmdInfo` carrying its header, payload
 * and command number. Partial-packet state lives in `buffer` and `bufferIndex` across `parse`
 * calls. An auth-device response sets `isCiphering`. From then on, and only if a `Crypt` is
 * present, incoming payloads are decrypted and outgoing ones encrypted, except for the commands
 * listed in `filterCmd`.
 */
package com.calsalio.bluetoothoperate.parser;

import com.calsalio.bluetoothbase.callback.parser.Crypt;
import com.calsalio.bluetoothbase.callback.parser.Parser;
import com.calsalio.bluetoothbase.utils.ConvertUtil;
import com.calsalio.bluetoothbase.utils.HexUtil;
import com.calsalio.bluetoothoperate.common.CmdConstant;
import com.calsalio.bluetoothoperate.mode.CmdInfo;
import com.calsalio.bluetoothoperate.mode.HetOpenPlatformCmdInfo;
import com.calsalio.bluetoothoperate.utils.CRCUtil;
import com.calsalio.log.Logc;

import java.util.Arrays;


public class HetOpenPlatformParser implements Parser<CmdInfo> {

    /**
     * Number of bytes collected so far for the packet in progress. 0 means no packet has been
     * started.
     */
    protected int bufferIndex = 0;//缓冲区索引
    protected int bufferLength = 1024;//缓冲区长度
    protected byte[] buffer = new byte[bufferLength];//缓冲区


    private Crypt crypt;
    private boolean isCiphering = false;

    public HetOpenPlatformParser() {

    }

    public HetOpenPlatformParser(Crypt crypt) {
        this.crypt = crypt;
    }

    /**
     * 判断是否屏蔽加密操作，针对特定cmd
     */
    public boolean filterCmd(byte[] packet) {
        boolean isExist = false;
        // The command is matched on bytes 4 and 5. Shorter or null packets are never filtered.
        if (packet != null && packet.length >= 6) {
            byte[] cmdCode = {packet[4], packet[5]};
            if (Arrays.equals(cmdCode, CmdConstant.HetCmdConstant.HET_COMMAND_BIND_APP) ||
                    Arrays.equals(cmdCode, CmdConstant.HetCmdConstant.HET_COMMAND_MCU_SURE_UPGRADE_APP) ||
                    Arrays.equals(cmdCode, CmdConstant.HetCmdConstant.HET_COMMAND_MCU_COUNT_UPGRADE_APP) ||
                    Arrays.equals(cmdCode, CmdConstant.HetCmdConstant.HET_COMMAND_MCU_DATA_UPGRADE_APP)) {
                isExist = true;
            }
        }
        return isExist;
    }

    /**
     * 判断是否是完整的包
     */
    private boolean isRightPacket(byte[] receivePacket) {
        // Three checks: byte 0 is 58, the length field equals the total minus 3 (the code byte and
        // the 2 length bytes), and the last byte equals the CRC8 of bytes 1 to n-2. For example, a
        // 10-byte packet needs a length field of 7.
        if (receivePacket != null && receivePacket.length >= 7) {
            //crc
            byte[] cmdData = new byte[receivePacket.length - 2];
            System.arraycopy(receivePacket, 1, cmdData, 0, receivePacket.length - 2);
            byte[] packetLength = {receivePacket[1], receivePacket[2]};

            if (receivePacket[0] == 58 &&
                    receivePacket.length - 3 == ConvertUtil.bytesToIntHigh(packetLength) &&
                    receivePacket[receivePacket.length - 1] == CRCUtil.calcCrc8(cmdData)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public CmdInfo parse(byte[] data) {
        CmdInfo cmdInfo = null;
        if (data != null && data.length > 0) {

            // A chunk is appended only when a packet is in progress and the chunk still fits.
            // Otherwise it is treated as the start of a new packet, and the partial data is
            // discarded.
            if (bufferIndex != 0 && buffer.length >= bufferIndex + data.length) {
                System.arraycopy(data, 0, buffer, bufferIndex, data.length);
            } else {
                bufferIndex = 0;
                //Packet header && new send data
                if (data[0] == 58 && data.length >= 3) {
                    // The expected total is the length field plus 3. A first chunk longer than
                    // that is dropped.
                    int packetLength = ConvertUtil.bytesToIntHigh(new byte[]{data[1], data[2]}) + 3;
                    if (packetLength < data.length) {
                        return cmdInfo;
                    }
                    // The buffer is sized to exactly the expected total, so the fit check above
                    // rejects overflow. For example, a 20-byte first chunk with a field of 25
                    // gives a 28-byte buffer, and an 8-byte second chunk then completes it.
                    bufferLength = packetLength;
                    buffer = new byte[bufferLength];
                    System.arraycopy(data, 0, buffer, 0, data.length);
                } else {
                    return cmdInfo;
                }
            }
            bufferIndex += data.length;
            //copy buffer to packet
            byte[] packet = new byte[bufferIndex];
            if (buffer.length >= packet.length) {
                System.arraycopy(buffer, 0, packet, 0, packet.length);
            }
            if (isRightPacket(packet)) {
                //clear the buffer index
                bufferIndex = 0;
                //get cmd code to find the right sendCmd
                byte[] cmdCode = {packet[4], packet[5]};
                // Decryption happens only after the CRC check passes, so the CRC is verified over
                // the encrypted bytes.
                if (crypt != null && isCiphering && !filterCmd(packet)) {
                    //decode rawData
                    crypt.decode(packet);
                }
                Logc.debug("receive data:" + HexUtil.encodeHexStr(packet));
                cmdInfo = parseCmd(packet, cmdCode);
            }
        }
        return cmdInfo;
    }

    /**
     * 解析真实数据
     */
    protected HetOpenPlatformCmdInfo parseCmd(byte[] receivePacket, byte[] cmdCode) {
        //response data
        HetOpenPlatformCmdInfo cmdInfo = null;
        if (receivePacket != null && cmdCode != null) {
            cmdInfo = new HetOpenPlatformCmdInfo();
            cmdInfo.setReceivePacket(receivePacket);
            if (Arrays.equals(cmdCode, CmdConstant.HetCmdConstant.HET_COMMAND_AUTH_DEV)) {
                // In the auth-device response, a nonzero byte 6 (the first payload byte) turns
                // ciphering on and a zero turns it off.
                isCiphering = receivePacket.length > 0 && receivePacket[6] != 0;
            }
            byte[] header = new byte[6];
            System.arraycopy(receivePacket, 0, header, 0, 6);//缓存包头
            cmdInfo.setHeader(header);
            //response rawData
            if (receivePacket.length > 7) {
                byte[] rawData = new byte[receivePacket.length - 7];
                System.arraycopy(receivePacket, 6, rawData, 0, rawData.length);
                cmdInfo.setRawData(rawData);
            }
            // The command number is built from bytes 4 and 5.
            cmdInfo.setCmd(ConvertUtil.bytesToIntHigh(cmdCode));
        }

        return cmdInfo;
    }


    /**
     * 编码
     */
    @Override
    public byte[] encode(CmdInfo cmdInfo) {

        byte[] send = null;
        try {
            // `sendParameter` must be a byte array. When encrypting, it is replaced with the
            // encrypted bytes so the command holds what was sent. Any exception is printed and
            // null is returned.
            if (isCiphering && !filterCmd((byte[]) cmdInfo.getSendParameter())) { //加密
                send = crypt.encrypt((byte[]) cmdInfo.getSendParameter());
                cmdInfo.setSendParameter(send);
            } else {
                send = (byte[]) cmdInfo.getSendParameter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return send;
    }

    public void setCrypt(Crypt crypt) {
        this.crypt = crypt;
    }

    public Crypt getCrypt() {
        return crypt;
    }
}
