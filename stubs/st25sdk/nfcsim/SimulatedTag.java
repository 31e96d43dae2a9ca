/*
 * Stand-in for an NFC type V tag and the phone's NFC field, used by the ST25 SDK stand-in. A run
 * puts a tag near the phone and takes it away; while it is away every access fails with
 * TAG_NOT_IN_THE_FIELD. As on Android, only the android.nfc.Tag handed over last is up to date.
 * Its memory holds a capability container (E1, version, size / 8, 00) and an NDEF TLV (03,
 * length, message, FE), as an NFC Forum type 5 tag does.
 */
package nfcsim;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.st.st25sdk.Helper;
import com.st.st25sdk.STException;
import com.st.st25sdk.ndef.NDEFMsg;
import com.st.st25sdk.ndef.UriRecord;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimulatedTag {
    private static final int MEMORY_SIZE = 512;
    private static final Map<String, SimulatedTag> sField = new ConcurrentHashMap<>();
    private static volatile Tag sLastHandedOver;

    private final byte[] mUid;
    private final LoraDevice mDevice;
    private final byte[] mMemory = new byte[MEMORY_SIZE];

    /** uidHex: the 8-byte ISO 15693 UID, most significant byte (E0) first. */
    public SimulatedTag(String uidHex, LoraDevice device) {
        mUid = Helper.convertHexStringToByteArray(uidHex);
        mDevice = device;
    }

    public void bringNear() {
        sField.put(key(mUid), this);
    }

    public void takeAway() {
        sField.remove(key(mUid));
    }

    public static SimulatedTag inField(byte[] uid) throws STException {
        SimulatedTag tag = sField.get(key(uid));
        if (tag == null) {
            throw new STException(STException.STExceptionCode.TAG_NOT_IN_THE_FIELD);
        }
        return tag;
    }

    private static String key(byte[] uid) {
        return new BigInteger(1, uid).toString(16);
    }

    /** What the phone's NFC stack hands over: type V, UID least significant byte first. */
    public Tag androidTag() {
        sLastHandedOver = Tag.createMockTag(Helper.reverseByteArray(mUid), new int[]{TagTechnology.NFC_V},
                new Bundle[]{new Bundle()}, 0);
        return sLastHandedOver;
    }

    public static boolean isUpToDate(Tag tag) {
        return tag == sLastHandedOver;
    }

    public LoraDevice getDevice() {
        return mDevice;
    }

    public void setUri(String uri) {
        NDEFMsg msg = new NDEFMsg();
        msg.addRecord(new UriRecord(UriRecord.NdefUriIdCode.NDEF_RTD_URI_ID_NO_PREFIX, uri));
        writeNdef(msg);
    }

    public synchronized byte[] read(int address, int length) throws STException {
        if (address < 0 || length < 0 || address + length > MEMORY_SIZE) {
            throw new STException(STException.STExceptionCode.INVALID_PARAMETER);
        }
        return Arrays.copyOfRange(mMemory, address, address + length);
    }

    public synchronized void writeNdef(NDEFMsg msg) {
        byte[] ndef = msg.serialize();
        byte[] header = ndef.length < 0xFF
                ? new byte[]{(byte) 0xE1, 0x40, (byte) (MEMORY_SIZE / 8), 0x00, 0x03, (byte) ndef.length}
                : new byte[]{(byte) 0xE1, 0x40, (byte) (MEMORY_SIZE / 8), 0x00, 0x03, (byte) 0xFF, (byte) (ndef.length >> 8), (byte) ndef.length};
        Arrays.fill(mMemory, (byte) 0);
        System.arraycopy(header, 0, mMemory, 0, header.length);
        System.arraycopy(ndef, 0, mMemory, header.length, ndef.length);
        mMemory[header.length + ndef.length] = (byte) 0xFE;
    }

    public synchronized NDEFMsg readNdef() throws STException {
        if (mMemory[0] != (byte) 0xE1 || mMemory[4] != 0x03) {
            throw new STException(STException.STExceptionCode.INVALID_NDEF_DATA);
        }
        int length = mMemory[5] & 0xFF;
        int start = 6;
        if (length == 0xFF) {
            length = ((mMemory[6] & 0xFF) << 8) | (mMemory[7] & 0xFF);
            start = 8;
        }
        if (start + length > MEMORY_SIZE) {
            throw new STException(STException.STExceptionCode.INVALID_NDEF_DATA);
        }
        return NDEFMsg.parse(Arrays.copyOfRange(mMemory, start, start + length));
    }
}
