/*
 * Checks that login saves the picked region and starts a VIEW intent at the matching authorize
 * page. It reads the intent Robolectric recorded instead of opening a browser.
 */
package com.st.st25loraprovisioning;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void loginStoresTheRegionAndOpensItsAuthorizePage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // US is picked so the host check covers a branch of the region switch other than the
        // default.
        activity.findViewById(R.id.usRadioButton).performClick();
        activity.findViewById(R.id.loginButton).performClick();

        assertEquals("US", activity.getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE)
                .getString("REGION_SELECTED", null));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        assertEquals("nam1.cloud.thethings.network", page.getHost());
        assertEquals("/oauth/authorize", page.getPath());
        assertEquals("YOUR_CLIENT_ID", page.getQueryParameter("client_id"));
        // getQueryParameter decodes the value, so it is compared with the unencoded redirect URI.
        assertEquals("https://provisioning.example/lora/login", page.getQueryParameter("redirect_uri"));
        assertEquals("code", page.getQueryParameter("response_type"));
    }
}
