/*
 * Stand-in for the ST25 SDK's fast transfer mode commands: the maker's library can't be had here.
 * A command and its data pass through the ST25DV's mailbox, one mailbox (256 bytes) at a time,
 * to the LoRa device behind the simulated tag (nfcsim.LoraDevice), which gives the answer.
 */
package com.st.st25sdk.ftmprotocol;

import com.st.st25sdk.STException;
import com.st.st25sdk.type5.st25dv.ST25DVTag;

import nfcsim.LoraDevice;

public class FtmCommands {
    private static final int MAILBOX_SIZE = 256;

    private final ST25DVTag mTag;

    public FtmCommands(ST25DVTag tag) {
        mTag = tag;
    }

    /**
     * checkAck, waitAnswer and timeoutMs are ignored, and receptionProgress is never called. The
     * answer always comes at once from the LoRa device.
     */
    public byte[] sendCmdAndWaitForCompletion(byte cmd, byte[] data, boolean checkAck, boolean waitAnswer,
                                              FtmProtocol.TransferProgressionListener listener, int timeoutMs) throws STException {
        LoraDevice device = mTag.getReaderInterface().getTag().getDevice();
        if (device == null) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }
        if (data != null && listener != null) {
            for (int sent = 0; sent < data.length; ) {
                mTag.getReaderInterface().getTag();
                sent = Math.min(sent + MAILBOX_SIZE, data.length);
                listener.transmissionProgress(sent, sent, data.length);
            }
        }
        return device.answer(cmd, data);
    }
}
