/*
 * Stand-in for the phone's parts that Robolectric lacks: the browser that follows TTN's OAuth
 * redirects and hands the final link to the app as Android does, the NFC field that delivers a
 * tapped tag to the foreground activity, and the file picker's answer.
 */
package standins;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import nfcsim.SimulatedTag;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    /**
     * Opens a VIEW intent's page as the browser does and follows its redirect; the app link it
     * ends on starts the activity that Android resolves for it.
     */
    public static ActivityController<? extends Activity> browse(Activity from, Intent viewIntent) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(viewIntent.getDataString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP) {
            throw new IOException("The page answered " + connection.getResponseCode());
        }
        Intent appLink = new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo resolved = from.getPackageManager().resolveActivity(appLink, 0);
        if (resolved == null) {
            throw new IOException("No app handles " + appLink.getData());
        }
        return Robolectric.buildActivity(Class.forName(resolved.activityInfo.name).asSubclass(Activity.class), appLink).setup();
    }

    /**
     * Puts the tag near the phone; the NFC dispatch pauses the foreground activity, hands it the
     * tag and resumes it.
     */
    public static void tap(ActivityController<? extends Activity> controller, SimulatedTag tag) {
        tag.bringNear();
        controller.pause().newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.androidTag())).resume();
    }

    /** Answers the file picker that the activity opened last with the file. */
    public static void pickFile(Activity activity, File file) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Lets the main thread run, as the phone does, until the condition holds (20 s at most). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met in time");
            }
            Thread.sleep(10);
        }
    }
}
