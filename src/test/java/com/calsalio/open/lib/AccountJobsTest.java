/*
 * Exercises account calls of the open library against the fake cloud shared through OpenTestBase.
 * They cover exchanging an authorization code or a third-party token for a session, reading and
 * saving the user profile, and signed requests and file uploads to any path. ok runs a call and
 * hands back its success text, while call returns a Reply whose ok flag, code and text the tests
 * inspect; cloud.state shows what the fake server stored.
 */
package com.calsalio.open.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calsalio.basic.data.api.token.TokenManager;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.open.lib.api2.FileApi;
import com.calsalio.open.lib.api2.RecordApi;
import com.calsalio.open.lib.api2.SessionApi;
import com.calsalio.open.lib.api2.UserApi;
import com.calsalio.open.lib.model.HetUserModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Codes and tokens, the user's profile, signed requests and uploads to any path.
 */
public class AccountJobsTest extends OpenTestBase {

    @Test
    public void authorizationCodesAndThirdTokensGiveSessions() throws Exception {
        // Here queryRecords fetches, as JSON, an authorization code and a random code for ACCOUNT.
        String json = ok(l -> RecordApi.getInstance().queryRecords(l, ACCOUNT, null));
        Map<?, ?> code = GsonUtil.getInstance().getGson().fromJson(json, Map.class);

        // updateRecords trades the pair for an openId made of app-1 and the user id, and stores
        // the new access token in TokenManager.
        String openId = ok(l -> RecordApi.getInstance().updateRecords(l, (String) code.get("authorizationCode"), (String) code.get("randomCode")));
        assertEquals("app-1." + ada.userId, openId);
        String token = TokenManager.getInstance().getAuthModel().getAccessToken();
        assertEquals(ACCOUNT, cloud.state.sessions.get(token).account);

        // The random code alone, without the authorization code, is refused with 100021003.
        Reply again = call(l -> RecordApi.getInstance().updateRecords(l, null, (String) code.get("randomCode")));
        assertFalse(again.ok);
        assertEquals(100021003, again.code);

        // deleteRecords signs in with Bob's account and a third-party token, and the stored
        // session becomes Bob's.
        assertEquals("app-1." + bob.userId, ok(l -> RecordApi.getInstance().deleteRecords(l, bob.account, "tele-token")));
        assertEquals(bob.account, cloud.state.sessions.get(TokenManager.getInstance().getAuthModel().getAccessToken()).account);
    }

    @Test
    public void profileIsReadAndUpdated() throws Exception {
        assertTrue(ok(l -> UserApi.getInstance().loadUser(l)).contains("\"userName\":\"Ada\""));
        HetUserModel user = new HetUserModel();
        user.setUserName("Ada L.");
        // A successful save returns no text, so null is the success value.
        assertNull(ok(l -> SessionApi.getInstance().saveSession(user, l)));
        assertTrue(ok(l -> SessionApi.getInstance().loadSession(l)).contains("\"userName\":\"Ada L.\""));
        // The fake cloud's record of Ada is updated as well, not only the reply.
        assertEquals("Ada L.", ada.userName);
    }

    @Test
    public void signedRequestsAndUploadsReachAnyPath() throws Exception {
        // The TreeMap keeps the fields in key order, and it is the map type the API takes.
        TreeMap<String, String> fields = new TreeMap<>();
        fields.put("avatar", "ada.png");
        assertTrue(ok(l -> FileApi.getInstance().postData("/v1/user/update", fields, l)).contains("\"avatar\":\"ada.png\""));
        assertTrue(ok(l -> FileApi.getInstance().fetchData("/v1/user/get", l)).contains("\"avatar\":\"ada.png\""));

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "run.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{7, 8, 9});
        }
        TreeMap<String, String> device = new TreeMap<>();
        device.put("deviceId", LAMP);
        // The upload sends the device id as a form field and the file under the part name "file";
        // the cloud answers with the quoted string 1.
        assertEquals("\"1\"", ok(l -> FileApi.getInstance().uploadFile("/v1/device/data/upload", device, "file", file, l)));
        assertArrayEquals(new byte[]{7, 8, 9}, (byte[]) cloud.state.records.get(0).get("bytes"));

        // The device info path needs a deviceId, which removeData does not send, so the cloud
        // reports the missing parameter.
        Reply missing = call(l -> FileApi.getInstance().removeData("/v1/device/getDeviceInfo", l));
        assertFalse(missing.ok);
        assertEquals(100020000, missing.code);
        assertEquals("missing parameter deviceId", missing.text);
        // An unknown path fails with -1 and a generic message rather than a cloud code.
        Reply unknown = call(l -> FileApi.getInstance().fetchData("/v1/none", l));
        assertEquals(-1, unknown.code);
        assertEquals("server error", unknown.text);
    }
}
