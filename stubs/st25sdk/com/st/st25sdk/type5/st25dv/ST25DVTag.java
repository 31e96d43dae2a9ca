/*
 * Stand-in for the ST25 SDK's ST25DV tag, whose mailbox leads to the LoRa device: the maker's
 * library can't be had here.
 */
package com.st.st25sdk.type5.st25dv;

import com.st.st25android.AndroidReaderInterface;
import com.st.st25sdk.NFCTag;

/**
 * Lacks the SDK class's mailbox methods.
 */
public class ST25DVTag extends NFCTag {
    public ST25DVTag(AndroidReaderInterface readerInterface, byte[] uid) {
        super(readerInterface, uid);
    }
}
