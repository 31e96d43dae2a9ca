/*
 * Stand-in for the LoRa device behind an ST25DV tag's mailbox (the device is not rebuilt). It
 * answers the provisioning and firmware commands that LoraActivity sends, keeps what it receives,
 * and lets a run read that back.
 */
package nfcsim;

import com.st.st25sdk.STException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static com.st.st25loraprovisioning.LoraActivity.*;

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
            case FTM_CMD_READ_RECOMMENDED_FREQ_PLAN:
                return utf8(mRecommendedFreqPlan);
            case FTM_CMD_READ_RECOMMENDED_LORAWAN_VERSION:
                return utf8(mRecommendedLorawanVersion);
            case FTM_CMD_READ_RECOMMENDED_REGIONAL_PARAMS_VERSION:
                return utf8(mRecommendedRegionalParams);
            case FTM_CMD_READ_UPLINK_PAYLOAD_FORMATTER:
                return utf8(mUplinkFormatter);
            case FTM_CMD_WRITE_APP_KEY:
                if (data == null || data.length != 16) {
                    throw failed();
                }
                mAppKey = data.clone();
                mCredentialsDropped = false;
                return new byte[0];
            case FTM_CMD_WRITE_SELECTED_FREQ_PLAN:
            case FTM_CMD_WRITE_SELECTED_LORAWAN_VERSION:
            case FTM_CMD_WRITE_SELECTED_REGIONAL_PARAMS_VERSION:
                mSelectedSettings[cmd - FTM_CMD_WRITE_SELECTED_FREQ_PLAN] = new String(data, StandardCharsets.UTF_8);
                return new byte[0];
            case FTM_CMD_DELETE_DEVICE_CREDENTIALS:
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
            case FTM_CMD_FW_UPGRADE:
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
