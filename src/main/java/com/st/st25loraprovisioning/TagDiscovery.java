/*
 * Identifies the first Android Tag passed to execute off the UI thread, then reports once on the
 * UI thread. doInBackground stores the product id and any STException in fields, and onPostExecute
 * passes both with the tag. When identification fails, the listener therefore gets a null tag and
 * a non-null error.
 */
package com.st.st25loraprovisioning;

import android.nfc.Tag;
import android.os.AsyncTask;

import com.st.st25android.AndroidReaderInterface;
import com.st.st25sdk.Helper;
import com.st.st25sdk.NFCTag;
import com.st.st25sdk.STException;
import com.st.st25sdk.TagHelper;
import com.st.st25sdk.type5.st25dv.ST25DVTag;

/**
 * Identifies a tapped tag in the background and hands the SDK tag to the listener on the UI
 * thread: an ST25DVTag for an ST25DV, a plain NFCTag otherwise.
 */
public class TagDiscovery extends AsyncTask<Tag, Void, NFCTag> {

    public interface onTagDiscoveryCompletedListener {
        void onTagDiscoveryCompleted(NFCTag nfcTag, TagHelper.ProductID productId, STException error);
    }

    private final onTagDiscoveryCompletedListener mListener;
    private TagHelper.ProductID mProductId;
    /**
     * Set only when identification throws. It stays null whenever a tag is built.
     */
    private STException mError;

    public TagDiscovery(onTagDiscoveryCompletedListener listener) {
        mListener = listener;
    }

    @Override
    protected NFCTag doInBackground(Tag... androidTags) {
        AndroidReaderInterface readerInterface = AndroidReaderInterface.newInstance(androidTags[0]);
        // Android gives a type V UID least significant byte first.
        byte[] uid = Helper.reverseByteArray(androidTags[0].getId());

        try {
            mProductId = TagHelper.identifyTypeVProduct(readerInterface, uid);
            // Only the ST25DV gets its own class. Every other product id still yields a generic
            // NFCTag.
            if (mProductId == TagHelper.ProductID.PRODUCT_ST_ST25DV) {
                return new ST25DVTag(readerInterface, uid);
            }
            return new NFCTag(readerInterface, uid);
        } catch (STException e) {
            mError = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(NFCTag nfcTag) {
        // Runs on the UI thread after doInBackground returns, so the listener may touch views.
        mListener.onTagDiscoveryCompleted(nfcTag, mProductId, mError);
    }
}
