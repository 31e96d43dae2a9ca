/*
 * Covers the info and logout menu items and a token that expires between steps. Both logout and
 * expiry are confirmed by walking the activity's started intents until MainActivity appears.
 */
package com.st.st25loraprovisioning;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standins.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuAndTokenTest extends SignedInTest {
    @Test
    public void infoShowsTheVersion() throws Exception {
        LoraActivity activity = signIn().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_info));
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals("LoRaProvisioning App version 1.0", title.getText().toString());
    }

    @Test
    public void logoutEndsTheSessionOnTtnAndReturnsToMainActivity() throws Exception {
        LoraActivity activity = signIn().get();
        // Read before logout so the server can be asked afterwards whether this token still works.
        String token = activity.mOAuthAccessToken;
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_logout));
        assertEquals(getString(R.string.do_you_want_to_logout), dialogText());
        clickYes();
        Phone.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent logoutPage = shadowOf(activity).getNextStartedActivity();
        assertEquals("/oauth/logout", logoutPage.getData().getPath());

        // Following the logout page lets the server end the session and link back into the app.
        ActivityController<?> linkedBack = Phone.browse(activity, logoutPage);
        assertFalse(mServer.isTokenLive(token));
        assertTrue(wentBackToMain(linkedBack.get()));
    }

    @Test
    public void anExpiredTokenAtTheNextStepReturnsToMainActivity() throws Exception {
        // A two-second lifetime followed by a 2.1-second sleep means the next request carries an
        // expired token.
        mServer.setTokenLifetimeSeconds(2);
        LoraActivity activity = signIn().get();
        Thread.sleep(2100);
        // Adding a device is the step used here to reach the server with the expired token.
        activity.findViewById(R.id.addDeviceLinearLayout).performClick();
        Phone.waitUntil(() -> toastShown(R.string.oauth_token_has_expired));
        assertTrue(wentBackToMain(activity));
    }
}
