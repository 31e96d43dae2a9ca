/*
 * Base for the activity tests. Before each test it starts a server with the app's OAuth client and
 * one application, writes the LoRa URI to the simulated tag, and grants location with a set GPS
 * position. After each test it stops the server and removes the tag. Helpers drive the flows as a
 * user would, clicking views, tapping the tag and pressing dialog buttons, and read back the
 * latest dialog or toast. Callers poll with Phone.waitUntil before reading a view.
 */
package com.st.st25loraprovisioning;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import nfcsim.LoraDevice;
import nfcsim.SimulatedTag;

import standins.Phone;
import standins.TtnServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** Starts the TTN stand-in with the app's OAuth client and signs in as the app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedInTest {
    /**
     * DEV_EUI is the fourth field of URI. DEVICE_ID is its lower-cased form after "eui-", which is
     * the id the settings dialog proposes.
     */
    static final String DEV_EUI = "0080E11500001234";
    static final String URI = "LW:D0:70B3D57ED0000001:" + DEV_EUI + ":AABB1122";
    static final String DEVICE_ID = "eui-0080e11500001234";
    /**
     * Uplink formatter held by the device and expected on the server's as part after an add.
     */
    static final String FORMATTER = "function decodeUplink(input) { return {data: {bytes: input.bytes}}; }";
    /**
     * mDevice's firmware password. The hex text "1234abcd" typed in the password dialog matches
     * it.
     */
    static final byte[] PASSWORD = {0x12, 0x34, (byte) 0xAB, (byte) 0xCD};

    /**
     * Reassigned by tests that restart the server with other client credentials; stopServer stops
     * whichever instance is current.
     */
    TtnServer mServer;
    LoraDevice mDevice = new LoraDevice("EU_863_870", "MAC_V1_0_4", "RP002_V1_0_3", FORMATTER, PASSWORD);
    /**
     * JUnit creates a new instance for each test, so every test starts with a fresh device and
     * tag.
     */
    SimulatedTag mTag = new SimulatedTag("E002260000000001", mDevice);

    @Before
    public void startServer() throws Exception {
        // Same client id and redirect URI as MainActivity, plus the matching secret, so the OAuth
        // flow succeeds unless a test restarts the server.
        mServer = TtnServer.start("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "https://provisioning.example/lora/login");
        mServer.addApplication("app-one", "First");
        mTag.setUri(URI);

        Application application = getApplication();
        // Granted in advance so sign-in is not held up by a permission request and the add can
        // read the position.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = application.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.19);
        location.setLongitude(5.72);
        location.setAltitude(212);
        shadowOf(locationManager).simulateLocation(location);
    }

    @After
    public void stopServer() {
        mServer.stop();
        mTag.takeAway();
    }

    /** Login from MainActivity, through the browser, into LoraActivity. */
    @SuppressWarnings("unchecked")
    ActivityController<LoraActivity> login() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.loginButton).performClick();
        Intent authorize = shadowOf(main).getNextStartedActivity();
        // Phone.browse follows the authorize page and its redirect, which lands in LoraActivity,
        // hence the cast.
        return (ActivityController<LoraActivity>) Phone.browse(main, authorize);
    }

    ActivityController<LoraActivity> signIn() throws Exception {
        ActivityController<LoraActivity> controller = login();
        Spinner spinner = controller.get().findViewById(R.id.appListSpinner);
        // The adapter is set once the application list arrives, so the returned activity is ready
        // to start a job.
        Phone.waitUntil(() -> spinner.getAdapter() != null);
        return controller;
    }

    /**
     * Add: the tap dialog, the tap, the settings dialog (its shown values checked, the frequency
     * plan changed), Continue, then the second tap, with the given tag, once the tag has been away.
     */
    void addDevice(ActivityController<LoraActivity> controller, SimulatedTag secondTap) throws Exception {
        controller.get().findViewById(R.id.addDeviceLinearLayout).performClick();
        Phone.waitUntil(() -> shownView(R.id.tapTagTextView) != null);
        assertEquals("Please tap the NFC tag present on the LoRa device to add", shownView(R.id.tapTagTextView).getText().toString());

        Phone.tap(controller, mTag);
        Phone.waitUntil(() -> shownView(R.id.devEuiTextView) != null);
        assertEquals(DEV_EUI, shownView(R.id.devEuiTextView).getText().toString());
        assertEquals("70B3D57ED0000001", shownView(R.id.joinEuiTextView).getText().toString());
        assertEquals(DEVICE_ID, shownView(R.id.endDeviceIdEditText).getText().toString());
        Dialog settings = ShadowDialog.getLatestDialog();
        Spinner frequencyPlan = settings.findViewById(R.id.frequencyPlanSpinner);
        assertEquals("EU_863_870", frequencyPlan.getSelectedItem());
        assertEquals("MAC_V1_0_4", ((Spinner) settings.findViewById(R.id.lorawanVersionSpinner)).getSelectedItem());
        assertEquals("RP002_V1_0_3", ((Spinner) settings.findViewById(R.id.regionalParamSpinner)).getSelectedItem());
        // Index 1 moves away from the recommended plan; AddDeviceTest expects it to register as
        // EU_863_870_TTN.
        frequencyPlan.setSelection(1);
        shownView(R.id.deviceNameEditText).setText("Greenhouse");
        // The tag is taken away before Continue so that the second tap is a new detection.
        mTag.takeAway();
        clickYes();

        Phone.waitUntil(() -> shownView(R.id.tapTagTextView) != null);
        Phone.tap(controller, secondTap);
    }

    /** The firmware button, Continue, the picked file, the password, then the tap. */
    void upgradeFirmware(ActivityController<LoraActivity> controller, byte[] firmware, String password) throws Exception {
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), firmware);
        controller.get().findViewById(R.id.fwUpgradeLinearLayout).performClick();
        Phone.waitUntil(() -> dialogText().equals(getString(R.string.please_select_firmware_binary)));
        clickYes();
        Phone.waitUntil(() -> shadowOf(controller.get()).peekNextStartedActivityForResult() != null);
        // Answers the file chooser, which was started for a result, with this file.
        Phone.pickFile(controller.get(), file);
        Phone.waitUntil(() -> shownView(R.id.user_input) != null);
        shownView(R.id.user_input).setText(password);
        clickYes();
        Phone.waitUntil(() -> shownView(R.id.tapTagTextView) != null);
        Phone.tap(controller, mTag);
    }

    /** The positive button of the dialog shown last. */
    static void clickYes() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    static boolean toastShown(int id) {
        return getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    static TextView shownView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null unless a dialog is showing, so a poll waits for the next dialog instead of reading
        // one that has closed.
        return dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
    }

    /** Whether the activity has started MainActivity, past any other intents it started. */
    static boolean wentBackToMain(android.app.Activity activity) {
        // getNextStartedActivity consumes each intent it returns, so a later call sees only
        // intents started after this walk.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    static String getString(int id) {
        return getApplication().getString(id);
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        // Returns an empty string when no message is showing, so equals and startsWith checks
        // inside waits never meet null.
        return message == null ? "" : message.getText().toString();
    }
}
