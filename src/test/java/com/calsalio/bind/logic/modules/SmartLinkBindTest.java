package com.calsalio.bind.logic.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calsalio.bind.logic.LanTestBase;
import com.calsalio.bind.logic.api.bind.config.stage.WifiConfigModule;
import com.calsalio.bind.logic.api.bind.modules.smartlink2.SmartLinkImpl;
import com.calsalio.smartlink.CycleConfig;
import com.calsalio.smartlink.HeTSmartlinkImpl;
import com.calsalio.smartlink.LinkCycleController;
import com.calsalio.stubs.lan.StandInLan;

import org.junit.Test;

import java.util.TreeSet;

/**
 * The smart-link length-coded broadcast (modules 10 and 47): the device's radio decodes the router,
 * the device comes onto the LAN and is bound.
 */
public class SmartLinkBindTest extends LanTestBase {

    @Test
    public void smartLinkModuleBindsTheDeviceThatDecodedTheRouter() throws Exception {
        // The lamp is added without joining a network, so whatever router it ends up with came
        // from the bind.
        StandInLan.Device lamp = lan.add("AA0000000010", 5, 1, 501);
        scanAndBind(product(10, null));
        assertEquals(SSID + "/" + PASS, lamp.ssid + "/" + lamp.password);
        assertEquals("smartlink", lamp.joinedBy);
        assertEquals("AA0000000010", recorder.device.getMacAddress());
    }

    @Test
    public void module47SendsInCompatModeInCyclesUntilTheDeviceIsBound() throws Exception {
        // Compat mode with a 1 s send and 1 s pause makes cycles short enough to see a pause
        // within the test.
        LinkCycleController.getInstance().setCompatMode(true);
        CycleConfig.sendIntervalSeconds = 1;
        CycleConfig.pauseIntervalSeconds = 1;
        try {
            // The device appears on the LAN only after 1.3 s, past the first 1 s send phase, so
            // the bind has to carry on through at least one pause.
            new Thread(() -> {
                try {
                    Thread.sleep(1300);
                } catch (InterruptedException e) {
                    return;
                }
                lan.add("AA0000000047", 5, 1, 501);
            }).start();
            scanAndBind(product(47, null));
            assertEquals("AA0000000047", recorder.device.getMacAddress());
            // The first broadcast carries the +compat suffix.
            assertEquals("smartlink home/12345678 +compat", air.heard.get(0));
            // The longest gap must fall between 0.5 and 2.5 s, around the 1 s pause.
            assertTrue("pause " + air.longestPause(), air.longestPause() >= 500 && air.longestPause() < 2500);
            // After the bind, the broadcast count goes to assertQuiet.
            assertQuiet(() -> air.heard.size());
        } finally {
            LinkCycleController.getInstance().setCompatMode(false);
            CycleConfig.sendIntervalSeconds = 20;
            CycleConfig.pauseIntervalSeconds = 3;
        }
    }

    @Test
    public void aConfigStartedAgainRightAfterItsStopStillReachesTheDevice() throws Exception {
        StandInLan.Device lamp = lan.add("AA0000000011", 5, 1, 501);
        SmartLinkImpl module = new SmartLinkImpl(app);
        module.setSSID("other");
        module.setSSIDPassword("x");
        // A config with the wrong router is stopped after 100 ms and then restarted with the right
        // one. The lamp must end up with SSID/PASS, not other/x.
        module.startConfig();
        Thread.sleep(100);
        module.stopConfig();
        module.setSSID(SSID);
        module.setSSIDPassword(PASS);
        module.startConfig();
        waitFor(() -> lamp.ssid != null);
        module.stopConfig();
        assertEquals(SSID + "/" + PASS, lamp.ssid + "/" + lamp.password);
    }

    @Test
    public void aStoppedOrRestartedConfigSendsNothingOnceTheNextOneStarted() throws Exception {
        try {
            for (WifiConfigModule module : new WifiConfigModule[]{new SmartLinkImpl(app), new HeTSmartlinkImpl(app)}) {
                // One-second sends with no pause, so the wrong-router start broadcasts at once.
                cycles(1, 0);
                module.setSSID("other");
                module.setSSIDPassword("x");
                module.startConfig();
                module.stopConfig();
                // scanning again, twice: the earlier start's thread ends as the next one starts
                module.startConfig();
                // The send phase becomes 20 s before the last start, so that start keeps
                // broadcasting through the listening window.
                cycles(20, 0);
                module.setSSID(SSID);
                module.setSSIDPassword(PASS);
                module.startConfig();
                // After 300 ms to settle, the record is cleared and 1.5 s of broadcast is
                // captured. The TreeSet drops repeats, so the single allowed distinct line is the
                // final router.
                Thread.sleep(300);
                air.heard.clear();
                Thread.sleep(1500);
                module.stopConfig();
                assertEquals("[smartlink " + SSID + "/" + PASS + "]", new TreeSet<>(air.heard).toString());
            }
        } finally {
            cycles(20, 3);
        }
    }

    /** The send and pause seconds of both cycle controllers. */
    private static void cycles(int send, int pause) {
        // Sets the static fields of both CycleConfig classes, the smartlink library's and the
        // smartlink2 module's, to the same values.
        CycleConfig.sendIntervalSeconds = com.calsalio.bind.logic.api.bind.modules.smartlink2.CycleConfig.sendSeconds = send;
        CycleConfig.pauseIntervalSeconds = com.calsalio.bind.logic.api.bind.modules.smartlink2.CycleConfig.pauseSeconds = pause;
    }
}
