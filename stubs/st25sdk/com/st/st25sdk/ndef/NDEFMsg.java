/*
 * Stand-in for the ST25 SDK's NDEF message: the maker's library can't be had here. It encodes
 * and decodes NFC Forum NDEF records (short and long); a URI record without prefix comes back
 * as a UriRecord, any other record as a plain NDEFRecord.
 */
package com.st.st25sdk.ndef;

import com.st.st25sdk.STException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NDEFMsg {
    private static final int MB = 0x80, ME = 0x40, SR = 0x10, IL = 0x08;

    private final List<NDEFRecord> mRecords = new ArrayList<>();

    public void addRecord(NDEFRecord record) {
        mRecords.add(record);
    }

    public int getNbrOfRecords() {
        return mRecords.size();
    }

    public NDEFRecord getNDEFRecord(int index) {
        return mRecords.get(index);
    }

    public byte[] serialize() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < mRecords.size(); i++) {
            NDEFRecord record = mRecords.get(i);
            boolean shortRecord = record.mPayload.length < 256;
            out.write((i == 0 ? MB : 0) | (i == mRecords.size() - 1 ? ME : 0) | (shortRecord ? SR : 0) | record.mTnf);
            out.write(record.mType.length);
            if (shortRecord) {
                out.write(record.mPayload.length);
            } else {
                for (int shift = 24; shift >= 0; shift -= 8) {
                    out.write(record.mPayload.length >> shift);
                }
            }
            out.write(record.mType, 0, record.mType.length);
            out.write(record.mPayload, 0, record.mPayload.length);
        }
        return out.toByteArray();
    }

    public static NDEFMsg parse(byte[] data) throws STException {
        NDEFMsg msg = new NDEFMsg();
        try {
            int pos = 0;
            boolean last = data.length == 0;
            while (!last) {
                int header = data[pos++] & 0xFF;
                last = (header & ME) != 0;
                int typeLength = data[pos++] & 0xFF;
                int payloadLength = data[pos++] & 0xFF;
                if ((header & SR) == 0) {
                    for (int i = 0; i < 3; i++) {
                        payloadLength = (payloadLength << 8) | (data[pos++] & 0xFF);
                    }
                }
                int idLength = (header & IL) != 0 ? data[pos++] & 0xFF : 0;
                if (pos + typeLength + idLength + payloadLength > data.length) {
                    throw new STException(STException.STExceptionCode.INVALID_NDEF_DATA);
                }
                byte[] type = Arrays.copyOfRange(data, pos, pos + typeLength);
                // ID bytes are skipped, so a record's ID is lost. The chunk flag (0x20) and MB are
                // never read, so chunked records come back as separate records.
                pos += typeLength + idLength;
                byte[] payload = Arrays.copyOfRange(data, pos, pos + payloadLength);
                pos += payloadLength;
                byte tnf = (byte) (header & 0x07);
                if (tnf == NDEFRecord.TNF_WELL_KNOWN && Arrays.equals(type, UriRecord.TYPE_URI)
                        && payload.length > 0 && payload[0] == 0) {
                    String content = new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8);
                    msg.addRecord(new UriRecord(UriRecord.NdefUriIdCode.NDEF_RTD_URI_ID_NO_PREFIX, content));
                } else {
                    msg.addRecord(new NDEFRecord(tnf, type, payload));
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new STException(STException.STExceptionCode.INVALID_NDEF_DATA);
        }
        return msg;
    }
}
