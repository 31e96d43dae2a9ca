/*
 * Stand-in for the ST25 SDK's tag: the maker's library can't be had here. Every access goes
 * through the reader to the simulated tag in the field (nfcsim.SimulatedTag).
 */
package com.st.st25sdk;

import com.st.st25android.AndroidReaderInterface;
import com.st.st25sdk.ndef.NDEFMsg;

public class NFCTag {
    public enum NfcTagTypes {
        NFC_TAG_TYPE_V,
        NFC_TAG_TYPE_UNKNOWN
    }

    private final AndroidReaderInterface mReaderInterface;
    private final byte[] mUid;

    public NFCTag(AndroidReaderInterface readerInterface, byte[] uid) {
        mReaderInterface = readerInterface;
        mUid = uid;
    }

    public AndroidReaderInterface getReaderInterface() {
        return mReaderInterface;
    }

    /** Most significant byte first: the reverse of android.nfc.Tag.getId() for type V. */
    public byte[] getUid() throws STException {
        return mUid.clone();
    }

    public byte[] readBytes(int address, int length) throws STException {
        return mReaderInterface.getTag().read(address, length);
    }

    public NDEFMsg readNdefMessage() throws STException {
        return mReaderInterface.getTag().readNdef();
    }

    public void writeNdefMessage(NDEFMsg msg) throws STException {
        mReaderInterface.getTag().writeNdef(msg);
    }
}
