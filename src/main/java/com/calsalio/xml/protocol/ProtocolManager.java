package com.calsalio.xml.protocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.xml.protocol.coder.exception.EncodeException;
import com.calsalio.xml.protocol.model.PacketDataBean;
import com.calsalio.xml.protocol.model.ProtocolBean;
import com.calsalio.xml.protocol.model.ProtocolDataModel;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The devices' protocols: the documents the cloud serves for a product, kept in the app's
 * preferences, and the codec they define between a device's JSON and its packets. A document:
 * <pre>
 * &lt;protocols productId="3001" deviceType="7" deviceSubtype="2" date="20240501"&gt;
 *   &lt;protocol version="1"&gt;
 *     &lt;packet command="3 1" flags="true"&gt;
 *       &lt;field name="switchStatus" length="1"/&gt; ...
 *     &lt;/packet&gt; ...
 * </pre>
 * A packet is sent under any of its commands (numbers as Java writes them); its body holds, when
 * flags is set, an update flag (a bit for each field given, the first field in the lowest bit, or
 * the JSON's "updateFlag" in hex), then each field's unsigned value big-endian in its length. A
 * packet without a command (0) is the protocol's first one, the control packet. Packets are coded
 * with the protocol of the device's type and subtype (else the one loaded last), in the version of
 * their data version (else the first).
 */
public class ProtocolManager {

    private static final ProtocolManager instance = new ProtocolManager();

    private final Map<Integer, ProtocolDataModel> protocols = new ConcurrentHashMap<>();
    private volatile ProtocolDataModel last;

    public static ProtocolManager getInstance() {
        return instance;
    }

    public boolean isInitialized() {
        return last != null;
    }

    /**
     * The date of the protocol held for the device's product, empty when none is held.
     */
    public String getProtocolDate(Context context, DeviceBean device) {
        return getProtocolVersion(context, device.getProductId());
    }

    public String getProtocolVersion(Context context, int productId) {
        ProtocolDataModel model = getLocalProtocol(context, productId);
        return model == null || model.getDate() == null ? "" : model.getDate();
    }

    public String getProtocolCode(Context context, DeviceBean device) {
        return getProtocolDate(context, device);
    }

    public String getProtocolTemplate(Context context, DeviceBean device) {
        return getProtocolDate(context, device);
    }

    /**
     * Reads a document (or {"data": document}) and keeps it; null when it is not one.
     */
    public ProtocolDataModel parseProtocol(Context context, String text) {
        try {
            String xml = text.trim().startsWith("{") ? new JSONObject(text).getString("data") : text;
            ProtocolDataModel model = parse(xml);
            prefs(context).edit().putString(String.valueOf(model.getProductId()), xml).apply();
            return hold(model);
        } catch (Exception e) {
            return null;
        }
    }

    public void saveProtocol(Context context, String text) {
        parseProtocol(context, text);
    }

    public void save(Context context, String text) {
        parseProtocol(context, text);
    }

    /**
     * The protocol kept for a product, loaded from the preferences when it is not held yet.
     */
    public ProtocolDataModel getLocalProtocol(Context context, int productId) {
        ProtocolDataModel model = protocols.get(productId);
        String xml = model == null ? prefs(context).getString(String.valueOf(productId), null) : null;
        if (xml != null) {
            try {
                model = hold(parse(xml));
            } catch (Exception e) {
                return null;
            }
        }
        return model;
    }

    public ProtocolDataModel loadProtocol(Context context, int productId) {
        return getLocalProtocol(context, productId);
    }

    public String getProtocolXml(int productId) {
        return prefs(null).getString(String.valueOf(productId), null);
    }

    public String getXml(int productId) {
        return getProtocolXml(productId);
    }

    /**
     * Why the product's protocol cannot code a command; null when it can, or when none is held.
     */
    public String getProtocolError(int productId, short command) {
        ProtocolDataModel model = getLocalProtocol(null, productId);
        if (model != null) {
            for (ProtocolBean protocol : model.getList()) {
                for (ProtocolBean.Packet packet : protocol.getPackets()) {
                    if (command == 0 || packet.commands.contains(command & 0xFFFF)) {
                        return null;
                    }
                }
            }
            return String.format("the protocol of product %d has no packet 0x%04X", productId, command & 0xFFFF);
        }
        return null;
    }

    /**
     * The packet's JSON as its body.
     */
    public byte[] encode(PacketDataBean bean) throws EncodeException {
        ProtocolBean.Packet packet = packet(bean);
        JSONObject json;
        try {
            json = new JSONObject(bean.getJson());
        } catch (JSONException | NullPointerException e) {
            throw new EncodeException("not a JSON object: " + bean.getJson());
        }
        return encode(packet, json);
    }

    /**
     * A packet's body from its JSON, as its protocol lays it out (the fields absent from the JSON
     * are 0 and have no bit in the update flag).
     */
    public static byte[] encode(ProtocolBean.Packet packet, JSONObject json) throws EncodeException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (packet.flags) {
            long flag = 0;
            for (int i = 0; i < packet.names.size(); i++) {
                flag |= json.has(packet.names.get(i)) ? 1L << i : 0;
            }
            write(out, json.has("updateFlag") ? number(json, "updateFlag", 16) : flag, packet.flagLength());
        }
        for (int i = 0; i < packet.names.size(); i++) {
            write(out, number(json, packet.names.get(i), 10), packet.lengths.get(i));
        }
        return out.toByteArray();
    }

    /**
     * The packet's body as JSON (with "updateFlag" in hex for a packet with flags).
     */
    public String decode(PacketDataBean bean) throws EncodeException {
        ProtocolBean.Packet packet = packet(bean);
        try {
            return decode(packet, bean.getBody() == null ? new byte[0] : bean.getBody()).toString();
        } catch (BufferUnderflowException | JSONException e) {
            throw new EncodeException(String.format("packet 0x%04X is shorter than its protocol", bean.getCommand() & 0xFFFF));
        }
    }

    /**
     * A packet's body as JSON, as its protocol lays it out (with "updateFlag" in hex for a packet
     * with flags); throws BufferUnderflowException when the body is shorter.
     */
    public static JSONObject decode(ProtocolBean.Packet packet, byte[] body) throws JSONException {
        ByteBuffer in = ByteBuffer.wrap(body);
        JSONObject json = new JSONObject();
        if (packet.flags) {
            json.put("updateFlag", Long.toHexString(read(in, packet.flagLength())));
        }
        for (int i = 0; i < packet.names.size(); i++) {
            json.put(packet.names.get(i), read(in, packet.lengths.get(i)));
        }
        return json;
    }

    /**
     * The packet's JSON as its protocol has it (its fields as numbers, the update flag), or null
     * when the protocol cannot code it.
     */
    public String encodeJson(PacketDataBean bean) {
        try {
            bean.setBody(encode(bean));
            return decode(bean);
        } catch (EncodeException e) {
            return null;
        }
    }

    private ProtocolBean.Packet packet(PacketDataBean bean) throws EncodeException {
        ProtocolDataModel model = last;
        for (ProtocolDataModel each : protocols.values()) {
            if (each.getDeviceType() == bean.getDeviceType() && each.getDeviceSubtype() == bean.getDeviceSubType()) {
                model = each;
            }
        }
        if (model == null) {
            throw new EncodeException("no protocol is held");
        }
        ProtocolBean protocol = model.getList().get(0);
        for (ProtocolBean each : model.getList()) {
            if (each.getProductVersion() == bean.getDataVersion()) {
                protocol = each;
            }
        }
        for (ProtocolBean.Packet packet : protocol.getPackets()) {
            if (bean.getCommand() == 0 || packet.commands.contains(bean.getCommand() & 0xFFFF)) {
                return packet;
            }
        }
        throw new EncodeException(String.format("the protocol of product %d has no packet 0x%04X", model.getProductId(), bean.getCommand() & 0xFFFF));
    }

    private static long number(JSONObject json, String name, int radix) throws EncodeException {
        Object value = json.opt(name);
        try {
            return value == null ? 0 : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim(), radix);
        } catch (NumberFormatException e) {
            throw new EncodeException("field " + name + " is not a number: " + value);
        }
    }

    private static void write(ByteArrayOutputStream out, long value, int length) {
        for (int i = length - 1; i >= 0; i--) {
            out.write((int) (value >>> (8 * i)));
        }
    }

    private static long read(ByteBuffer in, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | (in.get() & 0xFF);
        }
        return value;
    }

    private ProtocolDataModel hold(ProtocolDataModel model) {
        protocols.put(model.getProductId(), model);
        last = model;
        return model;
    }

    private static SharedPreferences prefs(Context context) {
        Context app = context != null ? context : AppDelegate.getAppContext();
        return app.getSharedPreferences("xml_protocol", Context.MODE_PRIVATE);
    }

    /**
     * Reads a document; throws when it is not one (no protocol, a missing or bad attribute).
     */
    private static ProtocolDataModel parse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        ProtocolDataModel model = null;
        ProtocolBean protocol = null;
        ProtocolBean.Packet packet = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("protocols".equals(name)) {
                model = new ProtocolDataModel(number(parser, "productId"), number(parser, "deviceType"),
                        number(parser, "deviceSubtype"), parser.getAttributeValue(null, "date"));
            } else if ("protocol".equals(name)) {
                protocol = new ProtocolBean(number(parser, "version"));
                model.getList().add(protocol);
            } else if ("packet".equals(name)) {
                packet = new ProtocolBean.Packet("true".equals(parser.getAttributeValue(null, "flags")));
                for (String command : parser.getAttributeValue(null, "command").trim().split("[ ,]+")) {
                    packet.commands.add(Integer.decode(command));
                }
                protocol.getPackets().add(packet);
            } else if ("field".equals(name)) {
                packet.names.add(parser.getAttributeValue(null, "name"));
                packet.lengths.add(number(parser, "length"));
            }
        }
        if (model.getList().isEmpty() || model.getList().get(0).getPackets().isEmpty()) {
            throw new IllegalArgumentException("a protocol document without packets");
        }
        return model;
    }

    private static int number(XmlPullParser parser, String name) {
        return Integer.decode(parser.getAttributeValue(null, name));
    }
}
