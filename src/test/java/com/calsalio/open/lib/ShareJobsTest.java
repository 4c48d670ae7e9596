/*
 * Tests the owner-to-user sharing calls of CommandApi against the test cloud, with the lamp's
 * owner as the default identity and asBob switching to the second user. The first test invites the
 * second user by account, accepts the invitation, changes its permission and removes it. The
 * second test covers share codes: accepting one, revoking the user, reissuing the code and the
 * failures for a stale or empty code. Each step reads the reply as a JSON string and checks a
 * fragment of it, so these checks depend on the server's field order and spelling.
 */
package com.calsalio.open.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.open.lib.api2.CommandApi;
import com.calsalio.open.lib.api2.DeviceFetchFacade;
import com.calsalio.open.lib.api2.DeviceQueryFacade;
import com.calsalio.open.lib.model.share.ShareCodeModel;

import org.junit.Test;

/**
 * The 13 share operations of CommandApi between Ada, the lamp's owner, and Bob.
 */
public class ShareJobsTest extends OpenTestBase {

    private final CommandApi api = CommandApi.getInstance();

    /**
     * Always returns with the owner as the current identity, whatever identity the caller had. A
     * caller that needs to keep acting as the second user must call asBob again, as the second
     * test does after its first check.
     */
    private boolean bobSeesLamp() throws InterruptedException {
        asBob();
        boolean sees = ok(l -> DeviceFetchFacade.getInstance().fetchDevices(l)).contains(LAMP);
        asAda();
        return sees;
    }

    @Test
    public void invitedUserIsAuthorizedChangedAndRemoved() throws Exception {
        // The returned share id is reused below for the accept, the detail lookup and the
        // permission change.
        String shareId = ok(l -> api.executeCommand(l, LAMP, bob.account, "1"));
        // The invitation alone does not show the lamp to the invitee; it must first be accepted
        // below.
        assertFalse(bobSeesLamp());
        asBob();
        assertTrue(ok(l -> api.requestCommand(l, shareId)).contains("\"ownerName\":\"Ada\""));
        assertEquals(shareId, ok(l -> api.executeSimple(l, shareId, bob.userId)));
        assertTrue(ok(l -> api.startCommand(l)).contains("\"deviceId\":\"" + LAMP + "\""));
        asAda();
        assertEquals(shareId, ok(l -> api.updateCommand(l, shareId, "2")));
        // The "2" given to updateCommand comes back as this user's permission in the owner's user
        // list.
        assertTrue(ok(l -> api.cancelCommand(l, LAMP)).contains("\"userName\":\"Bob\",\"permission\":\"2\""));
        assertTrue(ok(l -> api.stopCommand(l)).contains("\"userId\":\"" + bob.userId + "\""));
        // Removing the user returns a null body, and the following checks confirm both the device
        // list and the share list are then empty.
        assertNull(ok(l -> api.resetCommand(l, LAMP, bob.userId)));
        assertFalse(bobSeesLamp());
        assertEquals("{\"list\":[]}", ok(l -> api.stopCommand(l)));

        asBob();
        // A user who does not own the lamp cannot share it; the call fails with the same code that
        // a revoked share code gets in the second test.
        Reply notOwner = call(l -> api.executeCommand(l, LAMP, ACCOUNT, "1"));
        assertFalse(notOwner.ok);
        assertEquals(100022010, notOwner.code);
    }

    @Test
    public void shareCodesAreAcceptedRefreshedAndCancelled() throws Exception {
        // The reply is parsed into the model so that its code and page URL can be compared with
        // each other.
        ShareCodeModel first = GsonUtil.getInstance().getGson().fromJson(ok(l -> api.getShareCode(l, LAMP, "5")), ShareCodeModel.class);
        assertTrue(first.getH5Url(), first.getH5Url().startsWith(host + "share?code=" + first.getShareCode()));
        asBob();
        ok(l -> api.executeSimple(l, first.getShareCode(), bob.userId));
        assertNull(ok(l -> DeviceQueryFacade.getInstance().queryDeviceByKey(l, LAMP, "owner")));
        // After a single acceptance of the code the lamp is still not listed; it appears only
        // after the second acceptance below.
        assertFalse(bobSeesLamp());
        asBob();
        ok(l -> api.executeSimple(l, first.getShareCode(), bob.userId));
        assertTrue(bobSeesLamp());
        // Runs as the owner, because bobSeesLamp switched back, and revokes the user by account.
        assertNull(ok(l -> api.queryCommand(l, LAMP, bob.account)));
        assertFalse(bobSeesLamp());

        // Passing the old code here yields a new code, and the old one stops resolving.
        ShareCodeModel second = GsonUtil.getInstance().getGson().fromJson(
                ok(l -> api.sendDataWithExtra(l, LAMP, "6", first.getShareCode())), ShareCodeModel.class);
        assertNotEquals(first.getShareCode(), second.getShareCode());
        assertEquals(100022010, call(l -> api.requestCommand(l, first.getShareCode())).code);
        assertTrue(ok(l -> api.checkCommand(l, second.getShareCode())).contains("\"deviceId\":\"" + LAMP + "\""));
        // The "99" argument is carried into the returned URL as its price parameter.
        assertTrue(ok(l -> api.fetchCommand(l, LAMP, "99")).contains("buy?productId=3001&price=99"));
        assertEquals(100020001, call(l -> api.getShareCode(l, LAMP, "")).code);
    }
}
