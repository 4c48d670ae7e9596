/*
 * Checks how ProtocolManager parses and stores protocol documents, and how it encodes and decodes
 * packets from them. LAMP has two protocol versions, and its version 1 includes a flags packet;
 * FAN is a second product, told apart by its device type. The manager is a process-wide singleton,
 * so after each test forget() empties its state through reflection. Codec failures come as
 * EncodeException, and fails() checks their exact messages.
 */
package com.calsalio.xml.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.calsalio.basic.AppDelegate;
import com.calsalio.xml.protocol.coder.exception.EncodeException;
import com.calsalio.xml.protocol.model.PacketDataBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The rules of the protocol documents and of the codec they define.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolManagerTest {

    private static final String LAMP = "<protocols productId=\"5001\" deviceType=\"9\" deviceSubtype=\"1\" date=\"20240501\">"
            + "<protocol version=\"1\"><packet command=\"3, 1\" flags=\"true\"><field name=\"power\" length=\"1\"/>"
            + "<field name=\"level\" length=\"2\"/></packet><packet command=\"0x0002\"><field name=\"minutes\" length=\"4\"/></packet>"
            + "</protocol><protocol version=\"2\"><packet command=\"3\"><field name=\"power\" length=\"1\"/></packet></protocol></protocols>";
    private static final String FAN = "<protocols productId=\"6001\" deviceType=\"8\" deviceSubtype=\"1\">"
            + "<protocol version=\"1\"><packet command=\"64\"><field name=\"speed\" length=\"1\"/></packet></protocol></protocols>";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ProtocolManager manager = ProtocolManager.getInstance();

    @After
    public void forget() throws Exception {
        // The singleton would otherwise carry the documents saved in one test into the next.
        Field protocols = ProtocolManager.class.getDeclaredField("protocols");
        Field last = ProtocolManager.class.getDeclaredField("last");
        protocols.setAccessible(true);
        last.setAccessible(true);
        ((Map<?, ?>) protocols.get(manager)).clear();
        last.set(manager, null);
    }

    @Test
    public void keepsTheDocumentsOfTheCloud() {
        AppDelegate.init(RuntimeEnvironment.getApplication());
        // A document with no protocol elements gives null, as does a non-numeric productId, and
        // neither counts as initializing the manager.
        assertNull(manager.parseProtocol(context, "<protocols productId=\"1\" deviceType=\"1\" deviceSubtype=\"1\"/>"));
        assertNull(manager.parseProtocol(context, "<protocols productId=\"x\"/>"));
        assertEquals(false, manager.isInitialized());
        // An unknown product gives an empty version, not null.
        assertEquals("", manager.getProtocolVersion(context, 5001));

        // saveProtocol takes the cloud's JSON reply, with the document in its "data" string, so
        // the quotes of LAMP are escaped to form valid JSON.
        manager.saveProtocol(context, "{\"data\":\"" + LAMP.replace("\"", "\\\"") + "\"}");
        assertEquals(LAMP, manager.getXml(5001));
        assertEquals(LAMP, XmlProtocolManager.getInstance().getProtocol(5001));
        // The version reported is the document's date attribute.
        assertEquals("20240501", manager.getProtocolVersion(context, 5001));
        assertEquals(2, manager.getLocalProtocol(context, 5001).getList().get(1).getProductVersion());
        assertNull(manager.getProtocolError(5001, (short) 2));
        // Packet codes are written as 0x plus four hex digits, so 64 becomes 0x0040. An unknown
        // product (7001) gives null rather than this message.
        assertEquals("the protocol of product 5001 has no packet 0x0040", manager.getProtocolError(5001, (short) 0x40));
        assertNull(manager.getProtocolError(7001, (short) 0x40));
    }

    @Test
    public void codesPacketsAsTheirProtocolSays() throws Exception {
        manager.save(context, LAMP);
        manager.save(context, FAN);
        // the control packet: an update flag of the fields given, then each field
        assertArrayEquals(new byte[]{2, 0, 1, 44}, manager.encode(bean(9, 1, 3, "{\"level\":\"300\",\"other\":1}")));
        // An explicit updateFlag is used as given, 3 here, instead of being derived.
        assertArrayEquals(new byte[]{3, 1, 0, 0}, manager.encode(bean(9, 1, 0, "{\"power\":1,\"updateFlag\":\"3\"}")));
        // Data version 2 selects protocol version 2, whose packet 3 has no flag and only the power
        // byte.
        assertArrayEquals(new byte[]{1}, manager.encode(version(bean(9, 1, 3, "{\"power\":1}"), 2)));
        assertArrayEquals(new byte[]{5}, manager.encode(bean(8, 1, 64, "{\"speed\":5}")));
        // Numeric strings are converted to numbers, and a missing level defaults to 0. The key
        // updateTime is not part of the output.
        assertEquals("{\"updateFlag\":\"1\",\"power\":1,\"level\":0}", manager.encodeJson(bean(9, 1, 0, "{\"power\":\"1\",\"updateTime\":3}")));
        // For input that is not JSON, encodeJson returns null, whereas encode throws (see the last
        // check).
        assertNull(manager.encodeJson(bean(9, 1, 0, "not json")));

        PacketDataBean run = bean(9, 1, 2, null);
        run.setBody(new byte[]{0, 0, 1, 44});
        // The four bytes 0, 0, 1, 44 decode big-endian to 1×256+44 = 300.
        assertEquals("{\"minutes\":300}", manager.decode(run));
        PacketDataBean config = bean(9, 1, 1, null);
        config.setBody(new byte[]{3, 1, (byte) 0xFF, (byte) 0xFF});
        // The flag comes back as the string "3", and 0xFF 0xFF is read unsigned as 65535.
        assertEquals("{\"updateFlag\":\"3\",\"power\":1,\"level\":65535}", manager.decode(config));

        run.setBody(new byte[]{1, 44});
        // Two bytes are shorter than the 4 bytes of minutes, and decode reports this as an
        // EncodeException too.
        fails("packet 0x0002 is shorter than its protocol", () -> manager.decode(run));
        fails("the protocol of product 5001 has no packet 0x0009", () -> manager.encode(bean(9, 1, 9, "{}")));
        fails("field level is not a number: high", () -> manager.encode(bean(9, 1, 3, "{\"level\":\"high\"}")));
        fails("not a JSON object: [1]", () -> manager.encode(bean(9, 1, 3, "[1]")));
    }

    private static PacketDataBean bean(int type, int subtype, int command, String json) {
        PacketDataBean bean = new PacketDataBean();
        bean.setDeviceType((short) type);
        bean.setDeviceSubType((byte) subtype);
        bean.setCommand((short) command);
        bean.setJson(json);
        return bean;
    }

    private static PacketDataBean version(PacketDataBean bean, int version) {
        bean.setDataVersion(version);
        return bean;
    }

    private interface Coding {
        Object run() throws EncodeException;
    }

    private static void fails(String message, Coding coding) {
        try {
            coding.run();
            // The AssertionError is not an EncodeException, so it escapes the catch and fails the
            // test.
            throw new AssertionError("no EncodeException");
        } catch (EncodeException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
