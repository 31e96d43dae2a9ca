/*
 * Tests adding a device end to end. The first tap reads the LoRa URI, the settings dialog is
 * confirmed, and the second tap writes the key; the tests then check what the server holds under
 * each of its four parts and what the simulated device holds. Other cases cover the owner-token
 * warning, a different device at the second tap, an id already registered, the removal offered
 * after a failed add, and a plain tag after an ST25DV add. Each step polls with Phone.waitUntil
 * because requests and tag work finish on other threads.
 */
package com.st.st25loraprovisioning;

import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import nfcsim.LoraDevice;
import nfcsim.SimulatedTag;
import standins.Phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AddDeviceTest extends SignedInTest {
    @Test
    public void addRegistersTheDeviceOnTtnAndWritesTheSameAppKeyToIt() throws Exception {
        ActivityController<LoraActivity> controller = signIn();
        // Counted before the add, so the later assertion shows the add leaves no extra Volley
        // network threads running.
        long networkThreads = networkDispatchers();
        addDevice(controller, mTag);
        Phone.waitUntil(() -> toastShown(R.string.device_added));
        assertEquals(networkThreads, networkDispatchers());

        // The id comes from the EUI: DEV_EUI 0080E11500001234 becomes eui-0080e11500001234,
        // lower-cased after the "eui-" prefix.
        JSONObject registry = mServer.device("is", "app-one", DEVICE_ID);
        assertEquals("Greenhouse", registry.getString("name"));
        assertEquals(DEV_EUI, registry.getJSONObject("ids").getString("dev_eui"));
        JSONObject networkServer = mServer.device("ns", "app-one", DEVICE_ID);
        // The dialog showed EU_863_870 and addDevice picked the second entry, so the registered
        // plan is EU_863_870_TTN. The two versions were left as recommended.
        assertEquals("EU_863_870_TTN", networkServer.getString("frequency_plan_id"));
        assertEquals("MAC_V1_0_4", networkServer.getString("lorawan_version"));
        assertEquals("RP002_V1_0_3", networkServer.getString("lorawan_phy_version"));
        assertEquals(FORMATTER, mServer.device("as", "app-one", DEVICE_ID).getJSONObject("formatters").getString("up_formatter_parameter"));
        // The key held by the server's js part must equal, in upper-case hex, the key written to
        // the device. The device must also keep the three chosen settings.
        String appKey = mServer.device("js", "app-one", DEVICE_ID).getJSONObject("root_keys").getJSONObject("app_key").getString("key");
        assertEquals(appKey, UIHelper.convertByteArrayToHexString(mDevice.getAppKey()));
        assertArrayEquals(new String[]{"EU_863_870_TTN", "MAC_V1_0_4", "RP002_V1_0_3"}, mDevice.getSelectedSettings());
    }

    @Test
    public void yesAfterAnAddSendsThePhonesLocation() throws Exception {
        addDevice(signIn(), mTag);
        // The location question follows a successful add. The values checked below are the ones
        // simulated in startServer.
        Phone.waitUntil(() -> dialogText().equals(getString(R.string.do_you_want_to_set_gps_location)));
        clickYes();
        Phone.waitUntil(() -> toastShown(R.string.location_set));

        JSONObject user = mServer.device("is", "app-one", DEVICE_ID).getJSONObject("locations").getJSONObject("user");
        assertEquals(45.19, user.getDouble("latitude"), 1e-9);
        assertEquals(5.72, user.getDouble("longitude"), 1e-9);
        assertEquals(212, user.getDouble("altitude"), 1e-9);
    }

    @Test
    public void aUriWithAnOwnerTokenAsksBeforeTheSettings() throws Exception {
        // A sixth field starting with O carries the owner token. With it present, the add shows a
        // warning before the settings dialog.
        mTag.setUri(URI + ":O987654321");
        ActivityController<LoraActivity> controller = signIn();
        controller.get().findViewById(R.id.addDeviceLinearLayout).performClick();
        Phone.tap(controller, mTag);
        Phone.waitUntil(() -> dialogText().equals(getString(R.string.warning_this_end_device_has_an_owner_token)));
        clickYes();
        Phone.waitUntil(() -> shownView(R.id.devEuiTextView) != null);
    }

    @Test
    public void aDifferentDeviceAtTheSecondTapIsRefused() throws Exception {
        // Same settings and password as mDevice but a different UID, so only the identity differs
        // at the second tap.
        LoraDevice other = new LoraDevice("EU_863_870", "MAC_V1_0_4", "RP002_V1_0_3", FORMATTER, PASSWORD);
        SimulatedTag otherTag = new SimulatedTag("E002260000000002", other);
        otherTag.setUri(URI);
        addDevice(signIn(), otherTag);
        Phone.waitUntil(() -> dialogText().equals(getString(R.string.a_different_device_has_been_taped)));
        // A refused device must not receive a key.
        assertNull(other.getAppKey());
        // Taken away here because stopServer removes only mTag.
        otherTag.takeAway();
    }

    @Test
    public void anIdAlreadyOnTtnOffersRemoval() throws Exception {
        ActivityController<LoraActivity> controller = signIn();
        addDevice(controller, mTag);
        Phone.waitUntil(() -> toastShown(R.string.device_added));

        // Adding the same tag again proposes the same id, which the server already holds, so
        // Continue leads to the already-existing dialog.
        controller.get().findViewById(R.id.addDeviceLinearLayout).performClick();
        Phone.waitUntil(() -> shownView(R.id.devEuiTextView) != null);
        clickYes();
        Phone.waitUntil(() -> dialogText().equals(getString(R.string.already_existing_end_device)));
    }

    @Test
    public void theRemovalOfferedAfterAFailedAddRemovesTheIdTheDeviceWasAddedUnder() throws Exception {
        ActivityController<LoraActivity> controller = signIn();
        controller.get().findViewById(R.id.addDeviceLinearLayout).performClick();
        Phone.tap(controller, mTag);
        Phone.waitUntil(() -> shownView(R.id.endDeviceIdEditText) != null);
        // A non-default id, so the test can check that the later removal targets the id the add
        // actually used.
        shownView(R.id.endDeviceIdEditText).setText("greenhouse-1");
        // The tag is taken away before Continue, and the second-tap dialog is then closed with its
        // negative button (button2), which makes the add fail.
        mTag.takeAway();
        clickYes();
        Phone.waitUntil(() -> shownView(R.id.tapTagTextView) != null);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        Phone.waitUntil(() -> dialogText().equals(getString(R.string.error_while_adding_device)));
        // Yes accepts the offered removal. The following tap removes greenhouse-1 from the server.
        clickYes();
        Phone.waitUntil(() -> shownView(R.id.tapTagTextView) != null);
        Phone.tap(controller, mTag);
        Phone.waitUntil(() -> toastShown(R.string.device_removed));
        assertNull(mServer.device("is", "app-one", "greenhouse-1"));
    }

    @Test
    public void aPlainTagAfterAnSt25dvAddFailsOnTheOutOfDateSt25dvTag() throws Exception {
        ActivityController<LoraActivity> controller = signIn();
        addDevice(controller, mTag);
        Phone.waitUntil(() -> toastShown(R.string.device_added));
        mTag.takeAway();

        // A tag with no LoraDevice and a different UID, holding a URI with the same field layout.
        SimulatedTag plainTag = new SimulatedTag("E004010000000042", null);
        plainTag.setUri("LW:D0:70B3D57ED0000001:0080E11500005678:AABB1122");
        controller.get().findViewById(R.id.addDeviceLinearLayout).performClick();
        Phone.waitUntil(() -> shownView(R.id.tapTagTextView) != null);
        Phone.tap(controller, plainTag);
        Phone.waitUntil(() -> shownView(R.id.devEuiTextView) != null);
        clickYes();
        // command_failed is the latest dialog, so the check below scans all shown dialogs to
        // confirm the error_while_adding_device dialog is still showing as well.
        Phone.waitUntil(() -> dialogText().equals(getString(R.string.command_failed)));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && getString(R.string.error_while_adding_device).equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString())));
        plainTag.takeAway();
    }

    /** Volley's network threads now alive. */
    static long networkDispatchers() {
        // Counts NetworkDispatcher threads across the whole JVM, so it reflects every Volley queue
        // still alive, not only the activity's queue.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }
}
