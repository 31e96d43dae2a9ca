/*
 * Covers sign-in: the application list and the remembered choice, an OAuth error returned on the
 * redirect, a refused token exchange, and the location permission request. The error cases restart
 * the server with a different client id or secret, so the app's own values no longer match.
 */
package com.st.st25loraprovisioning;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standins.Phone;
import standins.TtnServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends SignedInTest {
    @Test
    public void signInListsTheApplicationsAndRestoresTheLastChosenByName() throws Exception {
        // Added with a null name, so the spinner shows "App without name" for it.
        mServer.addApplication("app-two", null);
        mServer.addApplication("app-three", "Third");
        Spinner spinner = signIn().get().findViewById(R.id.appListSpinner);
        // app-one from startServer plus the two applications added here.
        assertEquals(3, spinner.getCount());
        assertEquals("App without name", spinner.getItemAtPosition(1));
        // Picking "Third" stores its name rather than its index, so the choice is restored even if
        // the list order changes.
        spinner.setSelection(2);
        SharedPreferences preferences = getApplication().getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE);
        Phone.waitUntil(() -> "Third".equals(preferences.getString("LAST_APPLICATION_SELECTED", null)));

        // A second sign-in within the same test reads the stored name and selects that entry.
        Spinner again = signIn().get().findViewById(R.id.appListSpinner);
        assertEquals("Third", again.getSelectedItem());
    }

    @Test
    public void anErrorLinkEndsInTheFatalErrorAndBackToMainActivity() throws Exception {
        mServer.stop();
        // A different client id, so the authorize step returns an error on the redirect.
        mServer = TtnServer.start("another-client", "YOUR_CLIENT_SECRET", "https://provisioning.example/lora/login");
        LoraActivity activity = login().get();
        Phone.waitUntil(() -> dialogText().startsWith("Fatal error"));
        // The message joins a fixed prefix, the error code and its description, separated by line
        // breaks.
        assertEquals("Fatal error:\ninvalid_client\nclient not found", dialogText());

        clickYes();
        Phone.waitUntil(() -> wentBackToMain(activity));
    }

    @Test
    public void aRefusedTokenExchangeShowsTheServersMessage() throws Exception {
        mServer.stop();
        // Correct client id with a wrong secret: authorize succeeds and the token exchange is
        // refused.
        mServer = TtnServer.start("YOUR_CLIENT_ID", "another-secret", "https://provisioning.example/lora/login");
        login();
        Phone.waitUntil(() -> dialogText().contains("invalid client credentials"));
    }

    /** The permission dialog pauses and resumes the screen; a denial is not asked again. */
    @Test
    public void aDeniedLocationPermissionIsAskedForOnce() throws Exception {
        shadowOf(getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<LoraActivity> controller = signIn();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // Pausing and resuming around the result mimic the permission dialog's effect on the
        // lifecycle. Getting the same request object back afterwards shows no second request was
        // made.
        controller.pause();
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        controller.resume();
        assertSame(request, shadowOf(controller.get()).getLastRequestedPermission());
    }
}
