/*
 * Stand-in for the ST25 SDK's URI record: the maker's library can't be had here. Its payload is
 * the URI identifier code byte, then the rest of the URI in UTF-8.
 */
package com.st.st25sdk.ndef;

import java.nio.charset.StandardCharsets;

public class UriRecord extends NDEFRecord {
    static final byte[] TYPE_URI = {'U'};

    /**
     * Holds only the no-prefix code; the SDK's enum lists every NFC Forum URI prefix.
     */
    public enum NdefUriIdCode {
        NDEF_RTD_URI_ID_NO_PREFIX
    }

    private final String mContent;

    public UriRecord(NdefUriIdCode uriIdCode, String content) {
        super(TNF_WELL_KNOWN, TYPE_URI, payload(uriIdCode, content));
        mContent = content;
    }

    private static byte[] payload(NdefUriIdCode uriIdCode, String content) {
        byte[] text = content.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[text.length + 1];
        payload[0] = (byte) uriIdCode.ordinal();
        System.arraycopy(text, 0, payload, 1, text.length);
        return payload;
    }

    public String getContent() {
        return mContent;
    }
}
