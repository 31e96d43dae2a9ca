/*
 * Stand-in for the ST25 SDK's Android reader: the maker's library can't be had here. Instead of
 * the phone's NFC controller it reaches the simulated tag with the same UID (nfcsim.SimulatedTag).
 * Once a newer android.nfc.Tag has been handed over, the Tag it was made from is out of date.
 */
package com.st.st25android;

import android.nfc.Tag;

import com.st.st25sdk.Helper;
import com.st.st25sdk.NFCTag;
import com.st.st25sdk.STException;

import nfcsim.SimulatedTag;

public class AndroidReaderInterface {
    private final Tag mTag;

    private AndroidReaderInterface(Tag tag) {
        mTag = tag;
    }

    public static AndroidReaderInterface newInstance(Tag tag) {
        return new AndroidReaderInterface(tag);
    }

    /** Takes a UID in Android's order, where a type V UID ends with its E0 byte. */
    public NFCTag.NfcTagTypes decodeTagType(byte[] uid) {
        // Only an 8-byte UID ending in E0 is recognised (type V), while the SDK also tells other
        // NFC types apart.
        if (uid.length == 8 && uid[7] == (byte) 0xE0) {
            return NFCTag.NfcTagTypes.NFC_TAG_TYPE_V;
        }
        return NFCTag.NfcTagTypes.NFC_TAG_TYPE_UNKNOWN;
    }

    public SimulatedTag getTag() throws STException {
        if (!SimulatedTag.isUpToDate(mTag)) {
            throw new SecurityException("Tag " + mTag + " is out of date");
        }
        return SimulatedTag.inField(Helper.reverseByteArray(mTag.getId()));
    }
}
