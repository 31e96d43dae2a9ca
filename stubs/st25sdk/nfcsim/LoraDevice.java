/*
 * Stand-in for the LoRa device behind an ST25DV tag's mailbox (the device is not rebuilt). It
 * answers the provisioning and firmware commands that LoraActivity sends, keeps what it receives,
 * and lets a run read that back.
 */
package nfcsim;

import com.st.st25sdk.STException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class LoraDevice {
    private final String mRecommendedFreqPlan;
    private final String mRecommendedLorawanVersion;
    private final String mRecommendedRegionalParams;
    private final String mUplinkFormatter;
    private final byte[] mFirmwarePassword;

    private boolean mUnlocked;
    private byte[] mAppKey;
    private final String[] mSelectedSettings = new String[3];
    private boolean mCredentialsDropped;
    private byte[] mFirmware;

    public LoraDevice(String recommendedFreqPlan, String recommendedLorawanVersion, String recommendedRegionalParams,
                      String uplinkFormatter, byte[] firmwarePassword) {
        mRecommendedFreqPlan = recommendedFreqPlan;
        mRecommendedLorawanVersion = recommendedLorawanVersion;
        mRecommendedRegionalParams = recommendedRegionalParams;
        mUplinkFormatter = uplinkFormatter;
        mFirmwarePassword = firmwarePassword;
    }

    public synchronized byte[] answer(byte cmd, byte[] data) throws STException {
        switch (cmd) {
            case 0x20:
                return utf8(mRecommendedFreqPlan);
            case 0x21:
                return utf8(mRecommendedLorawanVersion);
            case 0x22:
                return utf8(mRecommendedRegionalParams);
            case 0x24:
                return utf8(mUplinkFormatter);
            case 0x23:
                if (data == null || data.length != 16) {
                    throw failed();
                }
                mAppKey = data.clone();
                mCredentialsDropped = false;
                return new byte[0];
            case 0x25:
            case 0x26:
            case 0x27:
                mSelectedSettings[cmd - 0x25] = new String(data, StandardCharsets.UTF_8);
                return new byte[0];
            case 0x28:
                mAppKey = null;
                Arrays.fill(mSelectedSettings, null);
                mCredentialsDropped = true;
                return new byte[0];
            case 0x07:
                mUnlocked = Arrays.equals(data, mFirmwarePassword);
                if (!mUnlocked) {
                    throw failed();
                }
                return new byte[0];
            case 0x04:
                if (!mUnlocked) {
                    throw failed();
                }
                mUnlocked = false;
                mFirmware = data.clone();
                return new byte[0];
            default:
                throw failed();
        }
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static STException failed() {
        return new STException(STException.STExceptionCode.CMD_FAILED);
    }

    public synchronized byte[] getAppKey() {
        return mAppKey;
    }

    /** Frequency plan, LoRaWAN version and regional parameters version, as written. */
    public synchronized String[] getSelectedSettings() {
        return mSelectedSettings.clone();
    }

    public synchronized boolean hasDroppedCredentials() {
        return mCredentialsDropped;
    }

    public synchronized byte[] getFirmware() {
        return mFirmware;
    }
}
