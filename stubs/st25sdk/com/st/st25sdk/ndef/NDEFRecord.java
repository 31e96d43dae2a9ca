/*
 * Stand-in for the ST25 SDK's NDEF record: the maker's library can't be had here. A record is
 * its TNF, type and payload, encoded as the NFC Forum NDEF format says.
 */
package com.st.st25sdk.ndef;

/**
 * Lacks the SDK record's getters and serialization.
 */
public class NDEFRecord {
    static final byte TNF_WELL_KNOWN = 0x01;

    final byte mTnf;
    final byte[] mType;
    final byte[] mPayload;

    NDEFRecord(byte tnf, byte[] type, byte[] payload) {
        mTnf = tnf;
        mType = type;
        mPayload = payload;
    }
}
