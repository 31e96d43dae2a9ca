/*
 * Stand-in for the ST25 SDK's exception: the maker's library can't be had here. Written from
 * the project's callers; it carries the error code that the callers switch on.
 */
package com.st.st25sdk;

public class STException extends Exception {
    /**
     * Holds only four codes, while the SDK's enum names many more.
     */
    public enum STExceptionCode {
        TAG_NOT_IN_THE_FIELD,
        INVALID_PARAMETER,
        INVALID_NDEF_DATA,
        CMD_FAILED
    }

    private final STExceptionCode mError;

    public STException(STExceptionCode error) {
        super(error.toString());
        mError = error;
    }

    public STExceptionCode getError() {
        return mError;
    }
}
