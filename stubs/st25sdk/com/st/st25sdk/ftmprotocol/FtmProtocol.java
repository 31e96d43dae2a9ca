/*
 * Stand-in for the ST25 SDK's fast transfer mode listener: the maker's library can't be had here.
 */
package com.st.st25sdk.ftmprotocol;

public class FtmProtocol {
    public interface TransferProgressionListener {
        void transmissionProgress(int bufferedBytes, int confirmedBytes, int totalBytes);

        void receptionProgress(int bufferedBytes, int confirmedBytes, int totalBytes);
    }
}
