/*
 * Stand-in for the phone's parts that Robolectric lacks: the browser that follows TTN's OAuth
 * redirects and hands the final link to the app as Android does, the NFC hardware, switched on,
 * whose dispatch delivers a tapped tag to the foreground activity, and the file picker's answer.
 */
package standins;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;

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
        switchOnNfc(from);
        HttpURLConnection connection = (HttpURLConnection) new URL(viewIntent.getDataString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        // Only a single 302 answer is followed here. A browser would also follow 301, 303 and 307
        // answers and chains of redirects, and would show any other page rather than throw.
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

    /** The phone has NFC hardware, and NFC is switched on. */
    private static void switchOnNfc(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    /**
     * Puts the tag near the phone. As Android's NFC dispatch does, the PendingIntent that the
     * resumed activity registered with enableForegroundDispatch is sent with the tag filled in,
     * and the intent it starts goes to that activity: pause, onNewIntent, resume. Without a
     * foreground dispatch the tap reaches none of the app's activities.
     */
    public static void tap(ActivityController<? extends Activity> controller, SimulatedTag tag) throws PendingIntent.CanceledException {
        Activity activity = controller.get();
        tag.bringNear();
        // The intent is always ACTION_TAG_DISCOVERED and carries only EXTRA_TAG. Android chooses
        // NDEF, TECH or TAG discovered from the filters given to enableForegroundDispatch, and it
        // also adds EXTRA_ID and, for an NDEF tag, EXTRA_NDEF_MESSAGES.
        Intent discovered = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.androidTag());
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        if (adapter.getEnabledActivity() != activity || !activity.isResumed()) {
            return;
        }
        adapter.getIntent().send(activity, 0, discovered);
        controller.pause().newIntent(shadowOf(activity).getNextStartedActivity()).resume();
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
