/*
 * Tests message and device data calls against the fake cloud, seeding cloud.state.messages and
 * cloud.state.deviceData directly and reading the JSON answers. Paged answers carry a list array
 * and a pager object, which the json and ids helpers below unpack. Several checks rely on the
 * seeded order and on newest-first sorting.
 */
package com.calsalio.open.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calsalio.open.lib.api2.DeviceRecordFacade;
import com.calsalio.open.lib.api2.ItemApi;
import com.calsalio.open.lib.api2.RequestApi;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/**
 * Messages, device records, paged data lists and their input checks.
 */
public class MessageRecordJobsTest extends OpenTestBase {

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Joins one field of each list entry with single spaces, so a page with messages 3 and 2 gives
     * "3 2"; an empty list gives an empty string.
     */
    private static String ids(JsonObject page, String field) {
        StringBuilder ids = new StringBuilder();
        for (com.google.gson.JsonElement e : page.getAsJsonArray("list")) {
            ids.append(e.getAsJsonObject().get(field).getAsString()).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void messagesArePagedDeletedAndRead() throws Exception {
        // Ada gets three messages with rising creation times. The third has message type 2 and the
        // others type 1, and all start unread with status 0.
        for (int i = 1; i <= 3; i++) {
            cloud.state.messages.add(map("messageId", i, "userId", ada.userId, "description", "m" + i, "icon", "m.png",
                    "messageType", i == 3 ? 2 : 1, "createTime", 1700000000 + i, "status", 0));
        }
        // Bob's message must never show up in Ada's pages.
        cloud.state.messages.add(map("messageId", 9, "userId", bob.userId, "messageType", 1, "createTime", 1700000009, "status", 0));
        ItemApi items = ItemApi.getInstance();
        // With 1 and 2 as the page arguments, two of Ada's three messages come back newest first,
        // and hasNextPage is set because one remains.
        JsonObject page = json(ok(l -> items.enableItem(l, ada.userId, "1", "2")));
        assertEquals("3 2", ids(page, "messageId"));
        assertTrue(page.getAsJsonObject("pager").get("hasNextPage").getAsBoolean());

        // loadItem on message 3 answers with no text, and the later disableItem page shows only 2
        // and 1.
        assertNull(ok(l -> items.loadItem(l, "3")));
        assertEquals("2 1", ids(json(ok(l -> items.disableItem(l, ada.userId, "1", "2"))), "messageId"));
        // unloadItem and resetItem each set status 1 on the one message they name, and the entry
        // at index 2 stays at 0.
        ok(l -> items.unloadItem(l, "2"));
        assertEquals(1, cloud.state.messages.get(1).get("status"));
        ok(l -> items.resetItem(l, "1"));
        assertEquals(1, cloud.state.messages.get(0).get("status"));
        assertEquals(0, cloud.state.messages.get(2).get("status"));
        assertTrue(ok(l -> items.refreshItem(l, LAMP)).contains("\"deviceName\":\"Lamp\""));

        // Bob's message is refused with 100022010 when Ada asks for it.
        Reply others = call(l -> items.loadItem(l, "9"));
        assertFalse(others.ok);
        assertEquals(100022010, others.code);
    }

    @Test
    public void recordsAndPagedDataLists() throws Exception {
        // Three run rows, one config row and one error row; two of the run rows and the config row
        // fall on the first day.
        String[][] data = {{"run", "2024-05-01 08:00"}, {"run", "2024-05-01 09:00"}, {"run", "2024-05-02 10:00"},
                {"config", "2024-05-01 08:30"}, {"error", "2024-05-03 07:00"}};
        for (String[] d : data) {
            cloud.state.deviceData.add(map("deviceId", LAMP, "type", d[0], "dataTime", d[1], "data", "{\"on\":1}"));
        }
        RequestApi records = RequestApi.getInstance();
        // The summary counts every row and gives the earliest and latest data times across all
        // types.
        assertEquals("{\"deviceId\":\"30001\",\"count\":5,\"first\":\"2024-05-01 08:00\",\"last\":\"2024-05-03 07:00\"}",
                ok(l -> records.submitRequest(l, LAMP)));
        assertEquals("2024-05-03 07:00", json(ok(l -> records.queryRequest(l, LAMP))).get("dataTime").getAsString());
        assertEquals(5, JsonParser.parseString(ok(l -> records.deleteRequest(l, LAMP))).getAsJsonArray().size());
        // Asking for the first day returns its three rows of every type.
        JsonArray day = JsonParser.parseString(ok(l -> records.sendRequest(l, LAMP, "2024-05-01"))).getAsJsonArray();
        assertEquals(3, day.size());

        DeviceRecordFacade lists = DeviceRecordFacade.getInstance();
        // Lists run rows from the first day on, newest first. Page 2 with one row per page holds
        // the second-newest row, and totalRows counts all three.
        JsonObject second = json(ok(l -> lists.queryRecords(l, LAMP, "2024-05-01 00:00", null, 2, 1)));
        assertEquals("2024-05-01 09:00", ids(second, "dataTime"));
        assertEquals("3", second.getAsJsonObject("pager").get("totalRows").getAsString());
        // An end time cuts off the run row from the second day.
        assertEquals("2024-05-01 09:00 2024-05-01 08:00",
                ids(json(ok(l -> lists.queryRecords(l, LAMP, "2024-05-01 00:00", "2024-05-01 23:59", 1, 10))), "dataTime"));
        // queryTrend lists only the config row, and querySummary only the error row.
        assertEquals("2024-05-01 08:30", ids(json(ok(l -> lists.queryTrend(l, LAMP, "2024-05-01 00:00", null, 1, 10))), "dataTime"));
        assertEquals("2024-05-03 07:00", ids(json(ok(l -> lists.querySummary(l, LAMP, "2024-05-01 00:00", null, 1, 10))), "dataTime"));

        // An empty device id fails with -1 and its own message, and a null start time fails with a
        // different one.
        Reply noId = call(l -> lists.queryRecords(l, "", "2024-05-01 00:00", null, 1, 10));
        assertEquals(-1, noId.code);
        assertEquals("设备id不能为空", noId.text);
        assertEquals("开始时间不能为空", call(l -> lists.queryTrend(l, LAMP, null, null, 1, 10)).text);
        // An unknown device id is refused with 100022010.
        assertEquals(100022010, call(l -> lists.querySummary(l, "404", "2024-05-01 00:00", null, 1, 10)).code);
    }
}
