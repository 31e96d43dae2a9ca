/*
 * Covers the jobs other than adding: removal after an add, a claim using the owner token from the
 * URI, and a firmware upgrade sent through the tag. Each test sets up state on the server and on
 * the simulated device from SignedInTest, then checks both sides.
 */
package com.st.st25loraprovisioning;

import android.app.ProgressDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Random;

import standins.Phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DeviceJobsTest extends SignedInTest {
    @Test
    public void removeDeletesTheDeviceFromTtnAndItsCredentials() throws Exception {
        ActivityController<LoraActivity> controller = signIn();
        addDevice(controller, mTag);
        Phone.waitUntil(() -> toastShown(R.string.device_added));
        // Taken away so the removal waits for a new tap.
        mTag.takeAway();

        controller.get().findViewById(R.id.removeDeviceLinearLayout).performClick();
        Phone.waitUntil(() -> shownView(R.id.tapTagTextView) != null);
        Phone.tap(controller, mTag);
        Phone.waitUntil(() -> toastShown(R.string.device_removed));
        // The device must be gone from all four server parts, not just the registry.
        for (String server : new String[]{"is", "ns", "as", "js"}) {
            assertNull(mServer.device(server, "app-one", DEVICE_ID));
        }
        assertTrue(mDevice.hasDroppedCredentials());
        assertNull(mDevice.getAppKey());
    }

    @Test
    public void claimUsesTheOwnerTokenOfTheUri() throws Exception {
        // The server accepts a claim only for this EUI with this token, which the URI below
        // carries after O.
        mServer.makeClaimable(DEV_EUI, "987654321");
        mTag.setUri(URI + ":O987654321");
        ActivityController<LoraActivity> controller = signIn();
        controller.get().findViewById(R.id.claimDeviceLinearLayout).performClick();
        Phone.tap(controller, mTag);
        Phone.waitUntil(() -> toastShown(R.string.claiming_done));
        assertEquals(DEV_EUI, mServer.device("is", "app-one", DEVICE_ID).getJSONObject("ids").getString("dev_eui"));
    }

    @Test
    public void firmwareGoesThroughTheMailboxAfterItsPassword() throws Exception {
        byte[] firmware = new byte[1000];
        // Seeded, so the 1000 bytes are the same on every run.
        new Random(7).nextBytes(firmware);
        // "1234abcd" is the hex text of PASSWORD's bytes 0x12 0x34 0xAB 0xCD, so the device
        // accepts it.
        upgradeFirmware(signIn(), firmware, "1234abcd");
        Phone.waitUntil(() -> toastShown(R.string.action_successful));
        assertArrayEquals(firmware, mDevice.getFirmware());

        ProgressDialog progress = null;
        // Keeps the last progress dialog found, since other dialogs are shown before and after it.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            progress = dialog instanceof ProgressDialog ? (ProgressDialog) dialog : progress;
        }
        assertNotNull(progress);
        // 100 is a full bar, reached only once every byte is confirmed.
        assertEquals(100, progress.getProgress());
    }
}
