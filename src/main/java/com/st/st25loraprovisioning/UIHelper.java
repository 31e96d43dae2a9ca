/*
 * Keeps a single progress dialog in static fields shared by every caller, so only one transfer can
 * show progress at a time. displayProgressBar creates the dialog on the UI thread, the update
 * methods change it while it exists, and dismissProgressBar clears it. Updates do nothing before
 * the posted creation has run or after dismissal. The class also provides OK-only message dialogs
 * and small conversions.
 */
package com.st.st25loraprovisioning;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Dialogs and conversions shared by the screens. The progress bar is the firmware transfer's: a
 * horizontal bar whose secondary progress shows the bytes buffered and whose progress shows the
 * bytes confirmed, with the byte counts under its message.
 */
public class UIHelper {

    /**
     * Null while no bar is shown. Every update checks it first.
     */
    private static ProgressDialog sProgressDialog;
    /**
     * Kept so that each byte-count update rebuilds the message from the original text instead of
     * appending to the previous count.
     */
    private static String sProgressMessage;

    public static void displayMessage(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    public static void displayMessage(Activity activity, int resourceId) {
        displayMessage(activity, activity.getString(resourceId));
    }

    /**
     * Index of the item, or -1 when the array does not hold it.
     */
    public static int findItemPositionInStringArray(String[] array, String item) {
        // indexOf compares with equals, so a null item matches a null entry. With duplicates, the
        // first match wins.
        return Arrays.asList(array).indexOf(item);
    }

    /**
     * Upper-case hex, two digits a byte: {0x0A, 0xFF} gives "0AFF".
     */
    public static String convertByteArrayToHexString(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // For a negative byte, %02X prints the unsigned value, so (byte) 0xFF gives "FF" and
            // not "-1".
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * Reads until end of stream and returns every byte; the stream is left open. An empty stream
     * gives an empty array.
     */
    public static byte[] readInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }

    /**
     * Called from background work, so the dialog is made on the UI thread.
     */
    public static void displayProgressBar(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                sProgressMessage = message;
                // Each call builds a new dialog and replaces the one held in sProgressDialog.
                sProgressDialog = new ProgressDialog(activity);
                sProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancelable, so while the transfer runs only dismissProgressBar can close it.
                sProgressDialog.setCancelable(false);
                sProgressDialog.setMessage(message);
                sProgressDialog.show();
            }
        });
    }

    public static void dismissProgressBar() {
        if (sProgressDialog != null) {
            sProgressDialog.dismiss();
            sProgressDialog = null;
        }
    }

    public static void updateProgressBar(Activity activity, int confirmedPercent, int bufferedPercent) {
        if (sProgressDialog != null) {
            // Both values are measured against the dialog's maximum, which stays at its default of
            // 100. DeviceJobsTest expects 100 after a full transfer.
            sProgressDialog.setProgress(confirmedPercent);
            sProgressDialog.setSecondaryProgress(bufferedPercent);
        }
    }

    public static void updateProgressBarTransmittedBytes(Activity activity, String text) {
        showBytes("Sent: " + text);
    }

    public static void updateProgressBarReceivedBytes(Activity activity, String text) {
        showBytes("Received: " + text);
    }

    private static void showBytes(String text) {
        if (sProgressDialog != null) {
            // Example: with message "Upgrading" and text "Sent: 500 / 1000", the dialog shows two
            // lines, "Upgrading" and then the count.
            sProgressDialog.setMessage(sProgressMessage + "\n" + text);
        }
    }
}
