/*
 * Checks the rules that stop a job before anything changes. The tag must hold a single LW record
 * with enough fields, the recommended settings must be ones the app offers, a claim needs an owner
 * token the server accepts, and the firmware password must match the device's.
 */
package com.st.st25loraprovisioning;

import com.st.st25sdk.ndef.NDEFMsg;
import com.st.st25sdk.ndef.UriRecord;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import nfcsim.LoraDevice;
import nfcsim.SimulatedTag;
import standins.Phone;

import static org.junit.Assert.assertNull;

public class RulesTest extends SignedInTest {
    @Test
    public void aUriThatIsNotLwOrHasTooFewFieldsOrStandsBesideAnotherRecordIsRefused() throws Exception {
        ActivityController<LoraActivity> controller = signIn();
        // Not an LW URI.
        mTag.setUri("https://example.com/device");
        controller.get().findViewById(R.id.addDeviceLinearLayout).performClick();
        Phone.tap(controller, mTag);
        Phone.waitUntil(() -> toastShown(R.string.the_tag_doesn_t_contain_a_valid_lora_uri));

        // Clears the toast record so the next wait sees only the new toast, not the same text left
        // over from the previous case.
        ShadowToast.reset();
        // Only four fields, ending at the DevEUI, where the full URI has five. The tag stays in
        // the field, so the next click reads it without a new tap.
        mTag.setUri("LW:D0:70B3D57ED0000001:" + DEV_EUI);
        controller.get().findViewById(R.id.addDeviceLinearLayout).performClick();
        Phone.waitUntil(() -> toastShown(R.string.the_tag_doesn_t_contain_a_valid_lora_uri));

        ShadowToast.reset();
        NDEFMsg twoRecords = new NDEFMsg();
        twoRecords.addRecord(new UriRecord(UriRecord.NdefUriIdCode.NDEF_RTD_URI_ID_NO_PREFIX, URI));
        twoRecords.addRecord(new UriRecord(UriRecord.NdefUriIdCode.NDEF_RTD_URI_ID_NO_PREFIX, "https://example.com"));
        // The first record is a valid URI, but the add still fails because another record follows
        // it.
        mTag.writeNdef(twoRecords);
        controller.get().findViewById(R.id.addDeviceLinearLayout).performClick();
        Phone.waitUntil(() -> toastShown(R.string.the_tag_doesn_t_contain_a_valid_lora_uri));
    }

    @Test
    public void anInvalidRecommendedValueStopsTheAdd() throws Exception {
        // EU_999_999 is not a plan the app offers, so the add stops before the settings dialog.
        SimulatedTag tag = new SimulatedTag("E002260000000003",
                new LoraDevice("EU_999_999", "MAC_V1_0_4", "RP002_V1_0_3", FORMATTER, PASSWORD));
        tag.setUri(URI);
        ActivityController<LoraActivity> controller = signIn();
        controller.get().findViewById(R.id.addDeviceLinearLayout).performClick();
        Phone.tap(controller, tag);
        Phone.waitUntil(() -> toastShown(R.string.invalid_recommended_params));
        assertNull(shownView(R.id.devEuiTextView));
        tag.takeAway();
    }

    @Test
    public void aClaimWithoutOwnerTokenOrRefusedByTheServerGivesItsMessage() throws Exception {
        ActivityController<LoraActivity> controller = signIn();
        controller.get().findViewById(R.id.claimDeviceLinearLayout).performClick();
        Phone.tap(controller, mTag);
        Phone.waitUntil(() -> toastShown(R.string.error_no_owner_token));

        // No claimable entry was made for this EUI, so the server refuses the token and registers
        // nothing.
        mTag.setUri(URI + ":O987654321");
        controller.get().findViewById(R.id.claimDeviceLinearLayout).performClick();
        Phone.waitUntil(() -> toastShown(R.string.claiming_is_not_authorized_for_the_application_owning_the_device));
        assertNull(mServer.device("is", "app-one", DEVICE_ID));
    }

    @Test
    public void aWrongFirmwarePasswordFailsWithTheDeviceUntouched() throws Exception {
        // "0000" does not match the device password, so the device keeps no firmware.
        upgradeFirmware(signIn(), new byte[]{1, 2, 3}, "0000");
        Phone.waitUntil(() -> dialogText().equals(getString(R.string.command_failed)));
        assertNull(mDevice.getFirmware());
    }
}
