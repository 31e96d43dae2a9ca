package com.st.st25loraprovisioning;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standins.Phone;
import standins.TtnServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the TTN stand-in with the app's OAuth client and signs in as the app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedInTest {
    TtnServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = TtnServer.start("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "https://provisioning.example/lora/login");
        mServer.addApplication("app-one", "First");
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Login from MainActivity, through the browser, into LoraActivity. */
    @SuppressWarnings("unchecked")
    ActivityController<LoraActivity> login() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.loginButton).performClick();
        Intent authorize = shadowOf(main).getNextStartedActivity();
        return (ActivityController<LoraActivity>) Phone.browse(main, authorize);
    }

    ActivityController<LoraActivity> signIn() throws Exception {
        ActivityController<LoraActivity> controller = login();
        Spinner spinner = controller.get().findViewById(R.id.appListSpinner);
        Phone.waitUntil(() -> spinner.getAdapter() != null);
        return controller;
    }

    /** Whether the activity has started MainActivity, past any other intents it started. */
    static boolean wentBackToMain(android.app.Activity activity) {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }
}
