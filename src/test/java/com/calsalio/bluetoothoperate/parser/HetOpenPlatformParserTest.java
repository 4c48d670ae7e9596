/*
 * Checks the framing, CRC and ciphering of the open-platform Bluetooth protocol by building frames
 * with HetCmdAssemble and feeding them to parser instances. A parser keeps state across parse
 * calls. It buffers partial frames, and once it has seen a device auth frame it applies its crypt
 * to config payloads, so the order of calls in each test matters.
 */
package com.calsalio.bluetoothoperate.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.calsalio.bind.logic.api.bind.modules.openplatform.OpenPlatformParser;
import com.calsalio.bluetoothoperate.assemble.HetCmdAssemble;
import com.calsalio.bluetoothoperate.common.CmdConstant.HetCmdConstant;
import com.calsalio.bluetoothoperate.mode.CmdInfo;
import com.calsalio.bluetoothoperate.utils.CRCUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HetOpenPlatformParserTest {

    /**
     * Sixteen ASCII bytes used as the cipher key for both ends of the exchange.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    /**
     * Builds a complete frame from a two-byte command and a payload, so each test follows the
     * assembler's own layout.
     */
    private static byte[] frame(byte[] cmd, byte[] payload) {
        return new HetCmdAssemble.Builder().setCommandFlag(cmd).setData(payload).assembleCommand();
    }

    @Test
    public void parsesAFrameSentInChunks() {
        byte[] payload = new byte[25];
        Arrays.fill(payload, (byte) 7);
        byte[] frame = frame(new byte[]{(byte) 0xA0, 0x37}, payload);
        // A 25-byte payload yields 32 bytes: six header bytes, the payload and one trailing CRC
        // byte.
        assertEquals(32, frame.length);
        // The header is start byte 0x3A, then 0 and 29 for this payload, a zero byte, and the two
        // command bytes.
        assertArrayEquals(new byte[]{0x3A, 0, 29, 0, (byte) 0xA0, 0x37}, Arrays.copyOf(frame, 6));
        // The CRC covers bytes 1 to 30, everything between the start byte and the CRC byte itself.
        assertEquals(CRCUtil.calcCrc8(Arrays.copyOfRange(frame, 1, 31)), frame[31]);
        // Pins the CRC-8 variant through its check value for the standard "123456789" test string.
        assertEquals((byte) 0xF4, CRCUtil.calcCrc8("123456789".getBytes(StandardCharsets.US_ASCII)));

        // the SDK's parser and the bind module's own
        for (HetOpenPlatformParser parser : new HetOpenPlatformParser[]{new HetOpenPlatformParser(), new OpenPlatformParser()}) {
            // The first 20 bytes are not a whole frame, so the parser returns null and keeps them;
            // the last 12 bytes complete it.
            assertNull(parser.parse(Arrays.copyOf(frame, 20)));
            CmdInfo info = parser.parse(Arrays.copyOfRange(frame, 20, 32));
            assertEquals(0xA037, info.getCmd());
            assertArrayEquals(payload, info.getRawData());
            // The receive packet is the reassembled 32-byte frame, which shows both chunks were
            // joined in order.
            assertArrayEquals(frame, (byte[]) info.getReceivePacket());
        }
    }

    @Test
    public void ciphersPayloadsOnceTheDeviceAsksForIt() {
        HetOpenPlatformParser app = new HetOpenPlatformParser();
        CmdInfo plain = new CmdInfo().setSendParameter(frame(HetCmdConstant.HET_COMMAND_CONFIG_DATA_APP, new byte[]{1, 2, 3}));
        // Before any auth frame has been parsed, encode returns the frame unchanged, even for
        // config data.
        assertArrayEquals((byte[]) plain.getSendParameter(), app.encode(plain));

        // The device's auth frame switches the parser into ciphering config payloads; the crypt
        // set after it still takes effect.
        app.parse(frame(HetCmdConstant.HET_COMMAND_AUTH_DEV, new byte[]{1}));
        HetOpenPlatformEncrypt crypt = new HetOpenPlatformEncrypt();
        crypt.setKey(KEY);
        app.setCrypt(crypt);
        byte[] config = frame(HetCmdConstant.HET_COMMAND_CONFIG_DATA_APP, new byte[]{1, 2, 3});
        // The clone keeps config intact for the comparisons below in case encode works on the
        // array it is given.
        byte[] sent = app.encode(new CmdInfo().setSendParameter(config.clone()));
        // Ciphering keeps the frame length, so only the bytes differ.
        assertEquals(config.length, sent.length);
        assertFalse(Arrays.equals(config, sent));

        // A second parser with the same key plays the device side; it needs its own auth frame
        // before it deciphers.
        HetOpenPlatformParser device = new HetOpenPlatformParser(crypt);
        device.parse(frame(HetCmdConstant.HET_COMMAND_AUTH_DEV, new byte[]{1}));
        assertArrayEquals(new byte[]{1, 2, 3}, device.parse(sent).getRawData());

        byte[] bind = frame(HetCmdConstant.HET_COMMAND_BIND_APP, new byte[]{9});
        // Bind frames stay plain even after auth.
        assertArrayEquals(bind, app.encode(new CmdInfo().setSendParameter(bind.clone())));
        // The reply is ciphered as a whole frame, and the app parser deciphers it before reading
        // the payload.
        byte[] reply = crypt.encrypt(frame(new byte[]{(byte) 0xA0, 0x32}, new byte[]{0, 9}));
        assertArrayEquals(new byte[]{0, 9}, app.parse(reply).getRawData());
    }

    @Test
    public void dropsFramesWithABadStartByteOrCrc() {
        HetOpenPlatformParser parser = new HetOpenPlatformParser();
        byte[] good = frame(new byte[]{(byte) 0xA0, 0x22}, new byte[]{4, 5});

        // The valid start byte is 0x3A, and a frame with any other value is dropped.
        byte[] badStart = good.clone();
        badStart[0] = 0x3B;
        assertNull(parser.parse(badStart));
        byte[] badCrc = good.clone();
        // Changing the last byte breaks the CRC.
        badCrc[badCrc.length - 1]++;
        assertNull(parser.parse(badCrc));
        // One extra trailing byte is also refused rather than trimmed.
        byte[] tooLong = Arrays.copyOf(good, good.length + 1);
        assertNull(parser.parse(tooLong));

        // The same parser still reads a good frame afterwards, so the refused input left nothing
        // buffered.
        assertArrayEquals(new byte[]{4, 5}, parser.parse(good).getRawData());
    }
}
