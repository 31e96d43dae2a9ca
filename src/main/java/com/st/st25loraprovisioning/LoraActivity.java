package com.st.st25loraprovisioning;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.st.st25android.AndroidReaderInterface;
import com.st.st25sdk.Helper;
import com.st.st25sdk.NFCTag;
import com.st.st25sdk.STException;
import com.st.st25sdk.STLog;
import com.st.st25sdk.TagHelper;
import com.st.st25sdk.ftmprotocol.FtmCommands;
import com.st.st25sdk.ftmprotocol.FtmProtocol;
import com.st.st25sdk.ndef.NDEFMsg;
import com.st.st25sdk.ndef.UriRecord;
import com.st.st25sdk.type5.st25dv.ST25DVTag;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three callback roles. onTagDiscoveryCompleted receives the result of the TagDiscovery
 * task started by processIntent. transmissionProgress and receptionProgress receive FTM transfer
 * progress, because this activity is passed as the listener to every sendCmdAndWaitForCompletion
 * call. The LocationListener methods receive the position updates registered in
 * getSmartphoneLocation.
 */
public class LoraActivity extends AppCompatActivity implements
        TagDiscovery.onTagDiscoveryCompletedListener, FtmProtocol.TransferProgressionListener, LocationListener {

    /**
     * Preference key under which the name, not the ID, of the last application picked in the
     * spinner is stored. displayApplicationList looks that name up again to restore the selection,
     * so when two applications share a name the first one in the list is restored.
     */
    private final String LAST_APPLICATION_SELECTED = "LAST_APPLICATION_SELECTED";
    /**
     * Applications returned by getAppList, kept in server order. displayApplicationList builds the
     * spinner from this list in the same order, so a spinner position is also an index into this
     * list.
     */
    private ArrayList<LoRaApplication> mTTNAppList = new ArrayList();

    /*
     * LoRa FTM commands numbers
     */
    public static final byte FTM_CMD_FW_UPGRADE = (byte) 0x04;
    /**
     * Command codes sent through FtmCommands to the device behind the ST25DV tag. Codes 0x20 to
     * 0x22 read text that must match FREQUENCY_PLANS, LORAWAN_VERSIONS or
     * REGIONAL_PARAMETERS_VERSIONS exactly. Codes 0x25 to 0x27 write the chosen values back as
     * UTF-8 text. 0x23 carries the 16-byte App Key, and FTM_CMD_FW_UPGRADE carries a whole
     * firmware image.
     */
    public static final byte FTM_CMD_READ_RECOMMENDED_FREQ_PLAN = (byte) 0x20;
    public static final byte FTM_CMD_READ_RECOMMENDED_LORAWAN_VERSION = (byte) 0x21;
    public static final byte FTM_CMD_READ_RECOMMENDED_REGIONAL_PARAMS_VERSION = (byte) 0x22;
    public static final byte FTM_CMD_WRITE_APP_KEY = (byte) 0x23;
    public static final byte FTM_CMD_READ_UPLINK_PAYLOAD_FORMATTER = (byte) 0x24;
    public static final byte FTM_CMD_WRITE_SELECTED_FREQ_PLAN = (byte) 0x25;
    public static final byte FTM_CMD_WRITE_SELECTED_LORAWAN_VERSION = (byte) 0x26;
    public static final byte FTM_CMD_WRITE_SELECTED_REGIONAL_PARAMS_VERSION = (byte) 0x27;
    public static final byte FTM_CMD_DELETE_DEVICE_CREDENTIALS = (byte) 0x28;

    private static final String TAG = "LoraActivity";
    /**
     * Request code matched in onRequestPermissionsResult; results for any other code are ignored
     * there.
     */
    private static final int PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION = 1001;

    /*
     * Activity actions
     */
    enum Action {
        /**
         * Steps that executeAsynchronousAction can run on a background task. Each value other than
         * NONE has its own case in doInBackground. On success, onPostExecute usually starts the
         * next step of a flow from that value. NONE marks that no step is waiting in
         * mPendingAction.
         */
        NONE,
        REQUEST_BASIC_AUTHENTICATION_SCHEME,
        CHECK_IF_CONNECTED_TO_INTERNET,
        CHECK_NFC_TAG_PRESENCE,
        GET_TTN_APPLICATION_LIST,
        READ_TAG_EEPROM_CONTENT,
        READ_RECOMMENDED_SETTINGS,
        WRITE_LORA_NDEF_URI,
        ADD_END_DEVICE_TO_TTN,
        REMOVE_END_DEVICE_FROM_TTN,
        SEND_APP_KEY_TO_END_DEVICE,
        CLAIM_END_DEVICE,
        SET_DEVICE_LOCATION,
        READ_UPLINK_PAYLOAD_FORMATTER,
        FIRMWARE_UPGRADE
    }

    /*
     * Async Task status
     */
    enum ActionStatus {
        /**
         * Outcome of one doInBackground run, from which onPostExecute chooses a message or a
         * follow-up step. ACTION_SUCCESSFUL drives the chained flows. ID_ALREADY_TAKEN, and an
         * ACTION_FAILED from SEND_APP_KEY_TO_END_DEVICE, offer to remove the device instead.
         * TAG_NOT_IN_THE_FIELD only opens the tap dialog when the failing step was the presence
         * check.
         */
        ACTION_SUCCESSFUL,
        ACTION_FAILED,
        TAG_NOT_IN_THE_FIELD,
        ID_ALREADY_TAKEN,
        NOT_A_ST25DV_TAG,
        TAG_DOES_NOT_CONTAIN_A_VALID_LORA_URI,
        APPLICATION_NOT_AUTHORIZED,
        INVALID_RECOMMENDED_PARAMS,
        TTN_ERROR,
        ERROR_NO_OWNER_TOKEN,
        ERROR_TAS_HAC_CHANGED_AT_SECOND_TAP
    }

    /* TTN application */
    class LoRaApplication {
        /**
         * One entry of the application list: the ID used in every API path, and the display name
         * shown in the spinner and stored as the last selection.
         */
        String mApplicationId;
        String mApplicationName;

        public LoRaApplication(String applicationId, String applicationName) {
            this.mApplicationId = applicationId;
            this.mApplicationName = applicationName;
        }

        public String getApplicationId() {
            return mApplicationId;
        }

        public String getApplicationName() {
            return mApplicationName;
        }
    }

    private final int REQUEST_AUTH_TOKEN_AGAIN = 0;
    /**
     * Request code given to startActivityForResult by chooseFirmware; onActivityResult uses it to
     * recognise the chosen firmware file.
     */
    private final int SELECT_FIRMWARE = 3;

    private SharedPreferences mSharedPreferences;
    private PendingIntent mPendingIntent;
    private NfcAdapter mNfcAdapter;
    private Handler mHandler;
    /**
     * Set by processIntent when the tapped tag's UID differs from mNFCTag. onTagDiscoveryCompleted
     * clears it, except while SEND_APP_KEY_TO_END_DEVICE is pending. This lets sendAppKey refuse
     * to write a key into a different device from the one just registered.
     */
    private boolean mTagHasChanged;
    private Spinner mAppListSpinner;
    /**
     * mST25DVTag and mFtmCommands are set together, and only when the discovered tag is an
     * ST25DVTag. The FTM steps test mST25DVTag for null and then use mFtmCommands. The
     * SecurityException handler in doInBackground clears all three tag references at once.
     */
    private ST25DVTag mST25DVTag;
    private FtmCommands mFtmCommands;
    /**
     * Last NDEF message read from the tag; parseNdefMsg fills the LoRaWAN URI fields from it.
     */
    private NDEFMsg mNDEFMsg;
    private NFCTag mNFCTag;
    private TagHelper.ProductID mProductId;
    /**
     * Step to run once a tag is confirmed present. It is consumed (reset to NONE) in onPostExecute
     * after CHECK_NFC_TAG_PRESENCE succeeds, or in onTagDiscoveryCompleted after a fresh tap,
     * whichever comes first. Cancelling the tap dialog also resets it.
     */
    private Action mPendingAction = Action.NONE;
    private Action mCurrentAction;
    /**
     * Firmware stream opened in onActivityResult. It is closed by the FIRMWARE_UPGRADE step after
     * the file is read, or by the Cancel button of the password dialog.
     */
    private InputStream mFirmwareInputStream;
    /**
     * Password bytes sent to the device just before the firmware image in the FIRMWARE_UPGRADE
     * step.
     */
    private byte[] mPassword;
    /**
     * Tap dialog shown when no tag answers. onTagDiscoveryCompleted closes it with dismiss(),
     * which does not fire its cancel listener, so the pending step survives a successful tap.
     */
    private AlertDialog mTapTagDialog;
    /**
     * ID field of the add-device dialog. It is a field because the dialog's Continue listener
     * reads it at click time, and it is assigned after that listener has been created.
     */
    private EditText mEndDeviceIdEditText;
    /**
     * Result of CHECK_IF_CONNECTED_TO_INTERNET, written on the background thread and read in
     * onPostExecute.
     */
    private boolean mIsConnectedToInternet;

    private boolean mStopThread = false;

    // OAuth related
    String mOAuthAccessToken;
    /**
     * Absolute expiry of mOAuthAccessToken, in milliseconds since the epoch. A value of 0 means no
     * token has been obtained yet, which hasOAuthTokenExpired treats as not expired.
     */
    long mOAuthTokenExpirationTimeInMs;

    /*
     * LoRaWAN URI info
     */
    private String mUriRecordContent;
    /**
     * Pieces of the LoRaWAN URI parsed from the tag by parseNdefMsg, which resets them to null
     * before every parse. mUriRecordContent keeps the whole URI because claimEndDevice sends it
     * unchanged.
     */
    private String mSchemaID;
    private String mJoinEUI;
    private String mDevEUI;
    private String mProfileID;
    private String mOwnerToken;
    /**
     * JavaScript uplink formatter text read from the device over FTM and uploaded by
     * setUplinkPayloadFormatter.
     */
    private String mUplinkPayloadFormatter;
    /**
     * Generated in addEndDeviceToJoinServer and written to the device by sendAppKey, so
     * registration must run before the second tap.
     */
    private byte[] mAppKey; // 128-bit Application Key
    private String mAppKeyString; // 128-bit Application Key in Hexa

    /*
     * TTN related settings
     */
    private String mTtnServer;
    /**
     * mTtnServer is chosen from the saved region in onCreate. It is used for the API base URLs and
     * is also sent as the network, application and join server address of each device.
     */
    private String mApplicationId;
    private String mApplicationName;
    /**
     * mDeviceName comes from the add dialog. mDeviceId starts as "eui-" plus the lowercase DevEUI
     * set by parseNdefMsg and can be edited in the dialog. Both end up in API URLs or request
     * bodies.
     */
    private String mDeviceName;
    private String mDeviceId;

    /*
     * OAuth app
     */
    String mAuthorizationCode;
    /**
     * OAuth client values. requestBasicAuthenticationScheme sends mClientId and mClientSecret,
     * joined by a colon, as a Basic credential when exchanging mAuthorizationCode.
     */
    String mClientId = MainActivity.CLIENT_ID;
    String mRedirectUri = "https://provisioning.example/lora/";
    String mClientSecret = "YOUR_CLIENT_SECRET";
    /**
     * Set just before the browser opens for logout, so that onResume returns to MainActivity when
     * the user comes back.
     */
    boolean mLogoutRequested = false;

    // You should use the fine or coarse location permissions to request location updates.
    // Android requires that apps declare either the ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission.
    private LocationManager mLocationManager;
    /**
     * Together with MIN_DISTANCE_CHANGE_FOR_UPDATES, requests updates as often as every
     * MIN_TIME_BW_UPDATES milliseconds, whatever the distance moved.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000; // 1 second
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 0; // 0 meter
    /**
     * True while this activity is registered for location updates, so onPause unregisters only
     * when needed.
     */
    private boolean mIsLocationMonitored = false;
    /**
     * Keeps the location permission from being requested more than once per activity instance.
     */
    private boolean mIsLocationPermissionRequested = false;
    /**
     * Provider availability, sampled in each onResume. mIsGPS also decides whether
     * askIfLocationShouldBeSet is offered after a device is added.
     */
    private boolean mIsGPS = false;
    private boolean mIsNetwork = false;
    private boolean mCanGetLocation = true;
    /**
     * Copied from mLocation only inside getSmartphoneLocation. onLocationChanged updates mLocation
     * but not these fields, so SET_DEVICE_LOCATION sends the values captured at the last
     * getSmartphoneLocation call.
     */
    private double mLatitude;
    private double mLongitude;
    private double mAltitude;
    private Location mLocation; // location
    private String mBestLocationProvider;

    /* LoRa End Device settings */
    private String mFrequencyPlanId = "EU_863_870_TTN";
    /**
     * Defaults for the end device. READ_RECOMMENDED_SETTINGS overwrites the first three with the
     * device's recommendations, and the add dialog preselects them and may change them.
     */
    private String mLorawanVersion = "MAC_V1_0_3";
    private String mLorawanPhyVersion = "PHY_V1_0_3_REV_A";
    private boolean mMulticast = false;
    private boolean mSupportsJoin = true;
    private boolean mSupportsClassC = false;
    private boolean mSupportsClassB = false;

    /* LoRa MAC Setting */
    private Integer mRx2DataRateIndex = 0;
    /**
     * Sent unchanged to the network server by addEndDeviceToNetworkServer as
     * mac_settings.rx2_data_rate_index and mac_settings.rx2_frequency.
     */
    private Integer mRx2Frequency = 869525000;

    // TTN APIs using V3
    private String TTN_API_URL;
    /**
     * Built in onCreate from mTtnServer, so they follow the region saved before this activity was
     * created.
     */
    private String TTN_TOKEN_URL;

    /**
     * A single Volley queue serves all requests. mStringRequest only holds the latest
     * application-list request.
     */
    private RequestQueue mRequestQueue;
    private StringRequest mStringRequest;

    /**
     * Progress dialog shared by displayCircularProgressBar, which builds it on the UI thread, and
     * dismissCircularProgressBar. mDisplayCircularProgressBar tells a late-running display task
     * whether a dismiss has already happened.
     */
    private android.app.AlertDialog mProgressAlertDialog = null;
    private Boolean mDisplayCircularProgressBar = false;

    /**
     * Text shown in the tap dialog; each flow sets it together with mPendingAction.
     */
    private String mMessageForPendingAction;

    /**
     * Allowed frequency-plan IDs. They are the options of the add dialog's spinner and the list
     * against which parseFreqPlanData checks the device's recommendation.
     */
    private final String[] FREQUENCY_PLANS = new String[]{"EU_863_870", "EU_863_870_TTN", "EU_863_870_ROAMING_DRAFT", "EU_433",
            "US_902_928_FSB_1", "US_902_928_FSB_2", "US_902_928_FSB_3", "US_902_928_FSB_4", "US_902_928_FSB_5",
            "US_902_928_FSB_6", "US_902_928_FSB_7", "US_902_928_FSB_8", "AU_915_928_FSB_1", "AU_915_928_FSB_2",
            "AU_915_928_FSB_3", "AU_915_928_FSB_4", "AU_915_928_FSB_5", "AU_915_928_FSB_6", "AU_915_928_FSB_7",
            "AU_915_928_FSB_8", "CN_470_510_FSB_11", "AS_920_923", "AS_920_923_LBT", "AS_923", "AS_923_2",
            "AS_923_3", "AS_923_4", "AS_923_925", "AS_923_925_LBT", "AS_920_923_TTN_AU", "AS_923_925_TTN_AU",
            "KR_920_923_TTN", "IN_865_867", "RU_864_870_TTN", "ISM_2400_3CH_DRAFT2"};

    /**
     * Allowed LoRaWAN MAC versions, used for the add dialog's spinner and checked by
     * parseLorawanVersionData.
     */
    private final String[] LORAWAN_VERSIONS = new String[]{"MAC_UNKNOWN", "MAC_V1_0", "MAC_V1_0_1", "MAC_V1_0_2", "MAC_V1_0_3",
            "MAC_V1_0_4", "MAC_V1_1"};

    /**
     * Allowed regional-parameter versions, used for the add dialog's spinner and checked by
     * parseRegionalParamData.
     */
    private final String[] REGIONAL_PARAMETERS_VERSIONS = new String[]{"PHY_UNKNOWN", "PHY_V1_0", "PHY_V1_0_1", "PHY_V1_0_2_REV_A",
            "PHY_V1_0_2_REV_B", "PHY_V1_0_3_REV_A", "PHY_V1_1_REV_A", "PHY_V1_1_REV_B", "RP001_V1_0_2",
            "RP001_V1_0_2_REV_B", "RP001_V1_0_3_REV_A", "RP001_V1_1_REV_A", "RP001_V1_1_REV_B", "RP002_V1_0_0",
            "RP002_V1_0_1", "RP002_V1_0_2", "RP002_V1_0_3", "TS001_V1_0", "TS001_V1_0_1"};

    /**
     * Sets up the toolbar, request queue, NFC dispatch intent, spinner and buttons, then acts on
     * the launching link. A login link with a code starts the token exchange, a logout link
     * returns to MainActivity, and a missing or unknown link ends in fatalError. The API URLs are
     * built from the saved region before anything can send a request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lora);

        // inflating Toolbar and setting it as the default ActionBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("ST25 LoRa Provisioning");

        mHandler = new Handler();
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        mSharedPreferences = getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE);

        // The server is read only here, so a region saved later takes effect only when the
        // activity is created again.
        mTtnServer = getTtnServerFromSharedPreferences();
        TTN_API_URL = "https://" + mTtnServer + "/api/v3";
        TTN_TOKEN_URL = "https://" + mTtnServer + "/oauth/token";

        // One queue serves every request of this screen; onDestroy stops it.
        mRequestQueue = Volley.newRequestQueue(this);

        // From Android 12 (API 31) a PendingIntent must state its mutability. NFC foreground
        // dispatch needs a mutable one so the system can add the tag extras to the intent it
        // delivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // SINGLE_TOP makes a tap reuse this running activity, delivering the tag through
            // onNewIntent instead of starting a new instance.
            mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        } else {
            mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }

        mSharedPreferences = getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE);

        mAppListSpinner = findViewById(R.id.appListSpinner);
        mAppListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                       int position, long id) {
                // ArrayAdapter returns the position as the item ID, and the spinner entries follow
                // the order of mTTNAppList, so the ID indexes straight into the list.
                LoRaApplication loraApp = mTTNAppList.get((int)id);
                mApplicationId = loraApp.getApplicationId();
                mApplicationName = loraApp.getApplicationName();
                Log.d(TAG, "mApplicationName: " + mApplicationName);
                // The name is stored so that displayApplicationList can reselect this application
                // next time.
                writeStringToSharedPreferences(LAST_APPLICATION_SELECTED, mApplicationName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        /*
         * Program button actions
         */
        LinearLayout addDeviceLinearLayout = findViewById(R.id.addDeviceLinearLayout);
        addDeviceLinearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Adding starts by reading the tag's NDEF URI. CHECK_NFC_TAG_PRESENCE runs that
                // read at once if the last tag still answers; otherwise it shows the tap dialog,
                // and the read runs after the next tap.
                mPendingAction = Action.READ_TAG_EEPROM_CONTENT;
                mMessageForPendingAction = "Please tap the NFC tag present on the LoRa device to add";
                executeAsynchronousAction(Action.CHECK_NFC_TAG_PRESENCE);
            }
        });

        LinearLayout removeDeviceLinearLayout = findViewById(R.id.removeDeviceLinearLayout);
        removeDeviceLinearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The removal step reads the tag's URI itself, so the device deleted is the one
                // presented now.
                mPendingAction = Action.REMOVE_END_DEVICE_FROM_TTN;
                mMessageForPendingAction = "Please tap the NFC tag present on the LoRa device to remove";
                executeAsynchronousAction(Action.CHECK_NFC_TAG_PRESENCE);
            }
        });

        LinearLayout claimDeviceLinearLayout = findViewById(R.id.claimDeviceLinearLayout);
        claimDeviceLinearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Claiming also reads the tag again, and it needs an owner token in the URI.
                mPendingAction = Action.CLAIM_END_DEVICE;
                mMessageForPendingAction = "Please tap the NFC tag present on the LoRa device to claim";
                executeAsynchronousAction(Action.CHECK_NFC_TAG_PRESENCE);
            }
        });

        LinearLayout fwUpgradeLinearLayout = findViewById(R.id.fwUpgradeLinearLayout);
        fwUpgradeLinearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The firmware flow runs through a message, the file chooser, the password dialog
                // and then a tag tap.
                displayFwUpgradeMessage();
            }
        });

        setCurrentAction(Action.NONE);

        mLocationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

        // Get intent
        Intent intent = getIntent();

        // Parse intent data to check for auth token
        Uri appLinkData = intent.getData();

        // Without link data there is no authorization code and no logout result to act on.
        if (appLinkData != null) {
            processAppLinkData(appLinkData);
        } else {
            fatalError("Invalid appLinkData");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        /* Stop localisation updates */
        if(mIsLocationMonitored) {
            // Updates stop while paused. The next onResume registers again through
            // checkPermissionForGpsLocation when permission is held.
            mLocationManager.removeUpdates(this);
            mIsLocationMonitored = false;
        }

        // NFC
        if (mNfcAdapter != null) {
            try {
                // Disable Foreground Dispatch
                mNfcAdapter.disableForegroundDispatch(this);
                Log.v(TAG, "disableForegroundDispatch");
            } catch (IllegalStateException e) {
                Log.w(TAG, "Illegal State Exception disabling NFC. Assuming application is terminating.");
            } catch (UnsupportedOperationException e) {
                Log.w(TAG, "FEATURE_NFC is unavailable.");
            }
        }
    }

    /**
     * Each resume re-checks the location providers and the token expiry, re-enables NFC foreground
     * dispatch, then handles any tag intent stored by onNewIntent. When the token has expired or a
     * logout was requested, it starts MainActivity, but the rest of this method still runs.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mIsGPS = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        mIsNetwork = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Location is requested only when the GPS provider is on; a network-only setup just gets
        // the warning here.
        if(mIsGPS) {
            checkPermissionForGpsLocation();
        } else {
            UIHelper.displayMessage(this, R.string.warning_gps_location_not_available);
        }

        // Reached when the user returns from the browser after requestLogout.
        if (mLogoutRequested) {
            goBackToMainActivity();
        }

        if (hasOAuthTokenExpired() ) {
            showToast(R.string.oauth_token_has_expired);
            goBackToMainActivity();
        }

        // Configure NFC
        if (mNfcAdapter != null) {
            // With null filters and tech lists, every tag seen while this activity is in front is
            // delivered to it.
            Log.v(TAG, "enableForegroundDispatch");
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
            if (!mNfcAdapter.isEnabled()) {
                Toast.makeText(this, "NFC not enabled!", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "NFC not available on this phone", Toast.LENGTH_LONG).show();
        }

        // Process detected NFC tags intent if any
        Intent intent = getIntent();
        // processIntent clears the intent after starting tag discovery, so a later resume does not
        // handle the same tap twice. The launching app-link intent has no tag extra and is ignored
        // there.
        processIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stopping the queue ends its dispatcher threads when the screen is destroyed.
        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
    }

    /**
     * NFC: Parse the intents (new NFC tags founds)
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent " + intent);

        // onResume gets called after this to handle the intent
        setIntent(intent);
    }

    /*
     * Create Toolbar menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the info and logout items that onOptionsItemSelected handles.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.lora_activity_toolbar, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId(); //get the id of the selected item

        switch (id) {
            case R.id.action_info:
                displayInformation();
                return true;
            case R.id.action_logout:
                askLogoutConfirmation();
                return true;
            default:
                Log.e(TAG, "Unknown id: " + id);
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads a string from Shared Preferences
     * @param key The name of the preference to retrieve
     */
    public String readStringFromSharedPreferences(String key ) {
        // Returns null when the key is absent; getTtnServerFromSharedPreferences relies on this to
        // apply its default.
        return mSharedPreferences.getString(key, null);
    }

    public void writeStringToSharedPreferences(String key, String value){
        mSharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * Maps the saved region to a TTN cluster host. "US" and "AU" have their own hosts, while null
     * or any other value, such as "EU", gives the EU host. Example: with no saved region, region
     * becomes "EU" and the switch falls through to the default case.
     */
    private String getTtnServerFromSharedPreferences() {
        String region = readStringFromSharedPreferences("REGION_SELECTED");

        if(region == null) {
            region = "EU"; // Default: EU region
        }

        switch(region) {
            case "US":
                return "nam1.cloud.thethings.network";
            case "AU":
                return "au1.cloud.thethings.network";
            default:
                return "eu1.cloud.thethings.network";
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the fine-location request is handled. An empty grantResults, which a cancelled
        // request gives, counts as denied and shows a toast.
        if(requestCode == PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getSmartphoneLocation();
            } else {
                showToast(R.string.location_permission_not_granted);
            }
        }
    }

    public void setCurrentAction(Action action) {
        mCurrentAction = action;
    }

    /**
     * The check has two stages. A connected active network is required first; then one ping
     * process must exit with status 0. Any exception while starting or waiting for the process
     * gives false. Because it waits on a process, it is run from the
     * CHECK_IF_CONNECTED_TO_INTERNET background step.
     */
    public boolean isConnectedToInternet() {
        if(networkConnectivity()) {
            Runtime runtime = Runtime.getRuntime();
            try {
                Process ipProcess = runtime.exec("ping -c 1 www.google.com");
                int exitValue = ipProcess.waitFor();
                return (exitValue == 0);
            } catch (Exception e) { }
        }

        return false;
    }

    /**
     * Handles the OAuth redirect link. An error together with an error description is fatal. A
     * login link must carry a code, which is stored and exchanged on a background task. A logout
     * link returns to MainActivity. Links are matched by substring of the whole link text.
     */
    private void processAppLinkData(Uri appLinkData) {

        Log.d(TAG, "appLinkData: " + appLinkData);

        // Process server response
        String error = appLinkData.getQueryParameter("error");
        String errorDescription = appLinkData.getQueryParameter("error_description");

        // An error without a description does not stop processing here; the link is still matched
        // against the login and logout forms below.
        if(error != null && errorDescription != null) {
            String errorMessage = error + "\n" + errorDescription;
            fatalError(errorMessage);
            return;
        }

        if (appLinkData.toString().contains("https://provisioning.example/lora/login")) {
            // first step: Basic OAuth scheme
            mAuthorizationCode= appLinkData.getQueryParameter("code");

            if(mAuthorizationCode == null) {
                fatalError("Invalid Authorization Code!");
                return;
            }

            executeAsynchronousAction(Action.REQUEST_BASIC_AUTHENTICATION_SCHEME);
        }
        else if(appLinkData.toString().contains("https://provisioning.example/lora/logout")) {
            goBackToMainActivity();
        }
        else {
            fatalError("Invalid AppLinkData!");
        }
    }

    /**
     * Returns false when there is no active network, as well as when the active one is not
     * connected.
     */
    private boolean networkConnectivity() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Exchanges mAuthorizationCode for an access token at TTN_TOKEN_URL, sending a JSON body and
     * Basic client credentials, and waits up to 60 seconds. It must run off the main thread,
     * because Volley delivers results on the main thread and future.get would otherwise wait on
     * itself. A missing access_token or expires_in field throws JSONException, which
     * doInBackground reports as ACTION_FAILED.
     */
    private void requestBasicAuthenticationScheme() throws JSONException, InterruptedException, ExecutionException, TimeoutException {

        Log.d(TAG, "requestBasicAuthenticationScheme");

        RequestFuture<String> future = RequestFuture.newFuture();

        final JSONObject dataObject=new JSONObject();
        // The body carries the code with grant_type authorization_code.
        dataObject.put("code", mAuthorizationCode);
        dataObject.put("grant_type","authorization_code");

        // The queue's cache is cleared each time and caching is turned off on the request, so every
        // call reaches the server.
        //Create Cache
        mRequestQueue.getCache().clear();

        StringRequest stringRequest=new StringRequest(Request.Method.POST, TTN_TOKEN_URL,
                future, future) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers=new HashMap<String, String>();
                // NO_WRAP keeps the base64 credential on one line, since a header value cannot
                // hold the line breaks that the default flags add.
                String auth= "Basic " + Base64.encodeToString((mClientId + ":" + mClientSecret).getBytes(),Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return dataObject.toString().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Unlike the device requests, this one returns the response body, because the
                // token fields are in it.
                return Response.success(new String(response.data), HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType(){
                return "application/json; charset=utf-8";
            }
        };

        stringRequest.setShouldCache(false);
        stringRequest.setTag(TAG);

        mRequestQueue.add(stringRequest);

        // A timeout gives TimeoutException. An HTTP error gives ExecutionException with the
        // VolleyError as its cause, which doInBackground unpacks.
        String response = future.get(60, TimeUnit.SECONDS);

        // If the body is not a JSON object, the token fields keep their previous values.
        if(isJsonString(response)) {
            JSONObject jsonResponse = new JSONObject(response);
            mOAuthAccessToken = jsonResponse.getString("access_token");

            long expirationTimeInSeconds = jsonResponse.getInt("expires_in");
            // Example: expires_in 3600 read at 1,000,000 ms gives an expiry of 1,000,000 +
            // 3,600,000 = 4,600,000 ms. The seconds value is a long, so the multiplication by 1000
            // is done in long arithmetic.
            mOAuthTokenExpirationTimeInMs = Calendar.getInstance().getTimeInMillis() + (expirationTimeInSeconds * 1000);
            Log.w(TAG, "mOAuthTokenExpirationTime: " + mOAuthTokenExpirationTimeInMs);
        }
    }

    /**
     * Opens the logout page in the browser, passing the current token as access_token_id and a
     * redirect back to the logout link. mLogoutRequested makes onResume go to MainActivity when
     * the user returns.
     */
    private void requestLogout() {
        String logoutUrl="https://eu1.cloud.thethings.network/oauth/logout?access_token_id=" +
                 mOAuthAccessToken + "&post_logout_redirect_uri=https://provisioning.example/lora/logout/";

        mLogoutRequested = true;

        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(logoutUrl));
        startActivity(myIntent);
    }

    /**
     * Opens a chooser for any file type. When the device offers a vendor file-picker action that
     * resolves, that picker is the chooser's main target and the generic ACTION_GET_CONTENT intent
     * is added as an extra choice; otherwise only the generic intent is offered. The result
     * arrives in onActivityResult under SELECT_FIRMWARE.
     */
    private void chooseFirmware(){

        String title=this.getString(R.string.please_select_firmware_file);
        Intent intent=null,chooser=null;

        // Browse for file using the standard "ACTION_GET_CONTENT" interface
        intent = new Intent()
                .setType("*/*")
                .setAction(Intent.ACTION_GET_CONTENT);

        // Samsung specific file picker
        final Intent samsungFilePickerIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        samsungFilePickerIntent.addCategory(Intent.CATEGORY_DEFAULT);

        final PackageManager pm = this.getPackageManager();
        if (pm.resolveActivity(samsungFilePickerIntent, 0) != null) {
            // implicit action com.sec.android.app.myfiles.PICK_DATA exists
            chooser=Intent.createChooser(samsungFilePickerIntent, title);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent});
        }
        else {
            // Show a regular file browser dialog
            chooser=Intent.createChooser(intent, title);
        }

        startActivityForResult(chooser, SELECT_FIRMWARE);
    }

    /**
     * Shows a dialog that cannot be cancelled. Continue is the only way out and leads to
     * MainActivity, so no flow goes on after a fatal error.
     */
    private void fatalError(String errorMessage) {
        AlertDialog.Builder builder =  new AlertDialog.Builder(this);
        builder.setMessage("Fatal error:\n" + errorMessage);
        builder.setCancelable(false).setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                goBackToMainActivity();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

        // The button can only be styled after show(), because the dialog's buttons exist only once
        // it is shown.
        Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setTextColor(getResources().getColor(R.color.st_light_blue));
    }

    private void askLogoutConfirmation() {
        AlertDialog.Builder builder =  new AlertDialog.Builder(this);
        builder.setMessage(R.string.do_you_want_to_logout);
        builder.setCancelable(false).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                requestLogout();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

        Button negButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        negButton.setTextColor(getResources().getColor(R.color.st_light_blue));

        Button posButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        posButton.setTextColor(getResources().getColor(R.color.st_light_blue));
    }

    /**
     * Shown when the tag URI carries an owner token. Yes continues the add flow the same way
     * READ_TAG_EEPROM_CONTENT does without a token: ST25DV tags go on to read the recommended
     * settings, and other tags go straight to the settings dialog when a DevEUI was parsed. No
     * ends the flow.
     */
    private void askConfirmationWhenAddingADeviceWithOwnerToken() {
        AlertDialog.Builder builder =  new AlertDialog.Builder(this);
        builder.setMessage(R.string.warning_this_end_device_has_an_owner_token);
        builder.setCancelable(false).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                if(mNFCTag instanceof ST25DVTag) {
                    executeAsynchronousAction(Action.READ_RECOMMENDED_SETTINGS);
                }
                else if(mDevEUI != null) {
                    confirmSettingsOfEndDeviceToAdd();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

        Button negButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        negButton.setTextColor(getResources().getColor(R.color.st_light_blue));

        Button posButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        posButton.setTextColor(getResources().getColor(R.color.st_light_blue));
    }

    /**
     * Offered after the App Key has been written. Yes sends the coordinates last captured by
     * getSmartphoneLocation to TTN.
     */
    private void askIfLocationShouldBeSet() {
        AlertDialog.Builder builder =  new AlertDialog.Builder(this);
        builder.setMessage(R.string.do_you_want_to_set_gps_location);
        builder.setCancelable(false).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                executeAsynchronousAction(Action.SET_DEVICE_LOCATION);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

        Button negButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        negButton.setTextColor(getResources().getColor(R.color.st_light_blue));

        Button posButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        posButton.setTextColor(getResources().getColor(R.color.st_light_blue));
    }

    /**
     * Shows the package's version name, or "1.0" when the package lookup fails.
     */
    private void displayInformation() {
        AlertDialog.Builder builder =  new AlertDialog.Builder(this);
        String versionName;

        try {
            Context context = getApplicationContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "1.0";
        }

        builder.setTitle("LoRaProvisioning App version " + versionName);
        builder.setCancelable(true).setPositiveButton("Back", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

        Button posButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        posButton.setTextColor(getResources().getColor(R.color.st_light_blue));
    }

    /**
     * Offers to undo a registration. Yes starts the same flow as the remove button, which reads
     * the tag again, so the tag must be presented before anything is deleted.
     */
    private void askIfDeviceShouldBeRemoved(int resourceId) {
        AlertDialog.Builder builder =  new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setMessage(resourceId);
        builder.setCancelable(false).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                mPendingAction = Action.REMOVE_END_DEVICE_FROM_TTN;
                mMessageForPendingAction = "Please tap the NFC tag present on the LoRa device to remove";
                executeAsynchronousAction(Action.CHECK_NFC_TAG_PRESENCE);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

        Button negButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        negButton.setTextColor(getResources().getColor(R.color.st_light_blue));

        Button posButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        posButton.setTextColor(getResources().getColor(R.color.st_light_blue));
    }

    /**
     * Shown after CHECK_IF_CONNECTED_TO_INTERNET reports no connection; it leaves with finish()
     * instead of returning to MainActivity.
     */
    private void displayNoInternetConnectionMessage() {
        AlertDialog.Builder builder =  new AlertDialog.Builder(this);
        builder.setTitle("No Internet connection! Leaving...");
        builder.setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

        Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setTextColor(getResources().getColor(R.color.st_light_blue));
    }

    /**
     * Asks for the upgrade password after a firmware file has been opened. OK stores the password
     * and waits for a tag with FIRMWARE_UPGRADE pending. Cancel closes the opened stream.
     */
    private void requestFwUpgradePassword() {
        LayoutInflater inflater = getLayoutInflater();
        View confirmView = inflater.inflate(R.layout.present_firmware_password,null);

        android.app.AlertDialog.Builder  builder = new android.app.AlertDialog.Builder(this);
        builder.setView(confirmView);

        final EditText passwordEditText = confirmView.findViewById(R.id.user_input);

        builder
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String inputPassword = passwordEditText.getText().toString();
                        // The text is converted with Helper.convertHexStringToByteArray, so it is
                        // expected as hexadecimal digits.
                        mPassword = Helper.convertHexStringToByteArray(inputPassword);

                        mPendingAction = Action.FIRMWARE_UPGRADE;
                        mMessageForPendingAction = "Ready for Firmware Upgrade.\nPlease tap the NFC Tag present on the device";
                        executeAsynchronousAction(Action.CHECK_NFC_TAG_PRESENCE);
                    }
                })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                try {
                                    // No upgrade will read the stream after Cancel, so it is
                                    // closed here.
                                    mFirmwareInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                dialog.cancel();
                            }
                        });

        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();

        Button negButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negButton.setTextColor(getResources().getColor(R.color.st_light_blue));

        Button posButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        posButton.setTextColor(getResources().getColor(R.color.st_light_blue));
    }

    /**
     * Shows mMessageForPendingAction with only a Cancel button. The dialog stays up until
     * onTagDiscoveryCompleted dismisses it or the user cancels it.
     */
    private void displayTapTagDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_tap_tag, null);
        alertDialogBuilder.setView(view);
        TextView textView = view.findViewById(R.id.tapTagTextView);
        textView.setText(mMessageForPendingAction);

        mTapTagDialog = alertDialogBuilder.create();
        mTapTagDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling while the App Key tap is awaited leaves the device registered on TTN
                // without its key, so the user is asked whether to remove it.
                if(mPendingAction == Action.SEND_APP_KEY_TO_END_DEVICE) {
                    askIfDeviceShouldBeRemoved(R.string.error_while_adding_device);
                }

                // With no pending step, a later tap only refreshes mNFCTag and runs nothing.
                mPendingAction = Action.NONE;
            }
        });

        mTapTagDialog.show();
        Button negButton = mTapTagDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negButton.setTextColor(getResources().getColor(R.color.st_light_blue));
    }

    /**
     * First step of the firmware flow; Continue opens the file chooser.
     */
    public void displayFwUpgradeMessage() {
        AlertDialog.Builder builder =  new AlertDialog.Builder(this);
        builder.setCancelable(true).setMessage(R.string.please_select_firmware_binary).setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                chooseFirmware();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

        Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setTextColor(getResources().getColor(R.color.st_light_blue));
    }

    private void goBackToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK discards this activity and the rest of its task, so Back does
        // not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Settings dialog shown before registration. It presets the ID from mDeviceId, shows DevEUI
     * and JoinEUI, and preselects the spinners from the current plan and versions, which are
     * either the defaults or the device's recommendations. Continue copies the choices into the
     * fields read by the ADD_END_DEVICE_TO_TTN requests and starts them. mDevEUI must be non-null
     * because the method switches on it; every caller checks this first.
     */
    public void confirmSettingsOfEndDeviceToAdd() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_add_end_device, null);
        final Spinner frequencyPlanSpinner = view.findViewById(R.id.frequencyPlanSpinner);
        final Spinner lorawanVersionSpinner = view.findViewById(R.id.lorawanVersionSpinner);
        final Spinner regionalParamSpinner = view.findViewById(R.id.regionalParamSpinner);
        final EditText deviceNameEditText = view.findViewById(R.id.deviceNameEditText);

        alertDialogBuilder.setCancelable(false).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        alertDialogBuilder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String freqPlan = (String) frequencyPlanSpinner.getSelectedItem();
                String lorawanVer = (String) lorawanVersionSpinner.getSelectedItem();
                String regParams = (String) regionalParamSpinner.getSelectedItem();
                mDeviceName = deviceNameEditText.getText().toString();
                // mEndDeviceIdEditText is read at click time. It is assigned further down, while
                // the dialog is built and before it can be clicked.
                mDeviceId = mEndDeviceIdEditText.getText().toString();

                if(!freqPlan.equals(mFrequencyPlanId)) {
                    mFrequencyPlanId = freqPlan;
                }

                if(!lorawanVer.equals(mLorawanVersion)) {
                    mLorawanVersion = lorawanVer;
                }

                if(!regParams.equals(mLorawanPhyVersion)) {
                    mLorawanPhyVersion = regParams;
                }

                dialog.cancel();
                executeAsynchronousAction(Action.ADD_END_DEVICE_TO_TTN);
            }
        });

        alertDialogBuilder.setView(view);

        TextView titleTextView=view.findViewById(R.id.titleTextView);
        // The application named here is the one currently selected in the spinner, which is where
        // the device will be added.
        titleTextView.setText(getResources().getString(R.string.do_you_want_to_add_this_lora_device) + " '" + mApplicationName + "'?");

        mEndDeviceIdEditText = view.findViewById(R.id.endDeviceIdEditText);
        mEndDeviceIdEditText.setText(mDeviceId);

        TextView devEuiTextView=view.findViewById(R.id.devEuiTextView);
        devEuiTextView.setText(mDevEUI);

        TextView joinEuiTextView=view.findViewById(R.id.joinEuiTextView);
        joinEuiTextView.setText(mJoinEUI);

        // A few known DevEUI values get a preset device name. Any other value leaves the name
        // field as the layout defines it.
        switch (mDevEUI) {
            case "0080E115000AD609":
                deviceNameEditText.setText("STM LoRa Device 1");
                break;

            case "0080E115000AC6ED":
                deviceNameEditText.setText("STM LoRa Device 2");
                break;

            case "0080E115000AE372":
                deviceNameEditText.setText("STM LoRa Device 4");
                break;

            case "0080E1150500E3BB":
                deviceNameEditText.setText("STM LoRa Device 0");
                break;

            case "0080E115000AD6A9":
                deviceNameEditText.setText("STM LoRa Device 3");
                break;

            default:
                break;
        }

        // FrequencyPlan spinner:
        ArrayAdapter<String> freqPlanList = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, FREQUENCY_PLANS);
        frequencyPlanSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        frequencyPlanSpinner.setAdapter(freqPlanList);
        // The spinners are preselected at the position that UIHelper.findItemPositionInStringArray
        // finds for the current value.
        frequencyPlanSpinner.setSelection(UIHelper.findItemPositionInStringArray(FREQUENCY_PLANS, mFrequencyPlanId) );

        // LorawanVersion spinner:
        ArrayAdapter<String> lorawanVersionList = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, LORAWAN_VERSIONS);
        lorawanVersionSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        lorawanVersionSpinner.setAdapter(lorawanVersionList);
        lorawanVersionSpinner.setSelection(UIHelper.findItemPositionInStringArray(LORAWAN_VERSIONS,mLorawanVersion) );

        // RegionalParameter spinner:
        ArrayAdapter<String> regionalParamsList = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, REGIONAL_PARAMETERS_VERSIONS);
        regionalParamSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        regionalParamSpinner.setAdapter(regionalParamsList);
        regionalParamSpinner.setSelection(UIHelper.findItemPositionInStringArray(REGIONAL_PARAMETERS_VERSIONS,mLorawanPhyVersion) );

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();

        Button negButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        negButton.setTextColor(getResources().getColor(R.color.st_light_blue));

        Button posButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        posButton.setTextColor(getResources().getColor(R.color.st_light_blue));
    }

    /**
     * Rebuilds the spinner from mTTNAppList and reselects the last stored application name if it
     * is still listed. mApplicationId and mApplicationName are set by the spinner's selection
     * listener, not by this method, and every API call depends on them.
     */
    private void displayApplicationList() {
        String[] appArray = new String[mTTNAppList.size()];

        for(int i=0; i<mTTNAppList.size(); i++) {
            appArray[i] = mTTNAppList.get(i).getApplicationName();
        }

        // appArray has the same order as mTTNAppList, which the selection listener relies on.
        ArrayAdapter<String> appListAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, appArray);
        mAppListSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mAppListSpinner.setAdapter(appListAdapter);

        String lastApplication = readStringFromSharedPreferences(LAST_APPLICATION_SELECTED);

        // If the user has already selected an application:
        if(lastApplication != null) {
            List<String> appList = Arrays.asList(appArray);
            // The match is by name. indexOf gives -1 when the name is no longer listed, and the
            // spinner then keeps its default selection.
            int pos = appList.indexOf(lastApplication);

            if(pos != -1) {
                mAppListSpinner.setSelection(pos);
            }
        }
    }

    /**
     * NFC: Parse the intent to read the NDEF message recorded in tapped tag
     *
     * @param intent NFC intent ({@link NfcAdapter#ACTION_TECH_DISCOVERED} or
     *               {@link NfcAdapter#ACTION_TAG_DISCOVERED} or {@link NfcAdapter#ACTION_NDEF_DISCOVERED})
     */
    void processIntent(Intent intent) {
        // Only intents that carry EXTRA_TAG are handled. The change check runs before discovery
        // and compares against the previous mNFCTag, because onTagDiscoveryCompleted later
        // replaces mNFCTag with the new tag.
        if (null == intent) {
            return;
        }

        Log.d(TAG, "processIntent " + intent);

        Tag androidTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Log.d(TAG, "androidTag " + androidTag);

        if (androidTag != null) {
            /*
             * Check if the detected tag has already been processed
             */
            mTagHasChanged = tagHasChanged(androidTag);
            Log.d(TAG, "mTagHasChanged:" + mTagHasChanged);

            /*
             * Parse the android.nfc.Tag and extract the NfcV tag uid or the tech used by tag
             */
            TagDiscovery tagDiscovery = new TagDiscovery(LoraActivity.this);
            tagDiscovery.execute(androidTag);

            // Clearing the intent keeps the next onResume from handling the same tap again.
            setIntent(null);
        }
    }

    /**
     * Check if current tag has changed since last scan
     *
     * @param tag NFC tag
     * @return true if the tag uid differs from the one of the last scanned tag
     */
    private boolean tagHasChanged(Tag tag) {
        // Compares the tapped tag's UID byte by byte with the UID of mNFCTag. It reports a change
        // when there is no previous tag, the lengths differ, any byte differs, or reading the
        // stored UID throws STException.
        if (null == mNFCTag) {
            return true;
        }

        AndroidReaderInterface androidReaderInterface = AndroidReaderInterface.newInstance(tag);

        try {
            boolean hasChanged = false;

            byte[] uid = tag.getId();
            if (androidReaderInterface != null
                    && androidReaderInterface.decodeTagType(uid) == NFCTag.NfcTagTypes.NFC_TAG_TYPE_V) {
                // For NFC type V tags the Android UID is reversed before the comparison; for
                // example bytes 01 02 03 become 03 02 01.
                uid = Helper.reverseByteArray(uid);
            }

            if (uid.length != mNFCTag.getUid().length) {
                return true;
            } else {
                // The loop stops at the first differing byte.
                for (int i = 0; !hasChanged && (i < uid.length); i++) {
                    hasChanged = uid[i] != mNFCTag.getUid()[i];
                }
            }
            return hasChanged;
        } catch (STException e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Displays UI toast
     *
     * @param resource_id   String ressource identifier to display
     * @param formatParams  optional format parameters
     */
    public void showToast(final int resource_id, final Object... formatParams) {
        // Can be called from any thread: the toast is posted to the UI thread, where the resource
        // is formatted with the optional parameters, logged and shown for a long duration.
        LoraActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                Resources res = LoraActivity.this.getResources();
                if (res != null) {
                    String s = res.getString(resource_id, formatParams);
                    Log.w(TAG, s);
                    Toast.makeText(LoraActivity.this, s, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * An interruption is logged and swallowed, so the caller continues as if the delay had
     * finished.
     */
    private void sleepInMs(int delayInMs) {
        try {
            Thread.sleep(delayInMs);
        } catch (InterruptedException e) {
            STLog.e(e.getMessage());
        }
    }

    /**
     * Called when TagDiscovery finishes for a tapped tag. On error only a toast is shown, and the
     * previous tag and pending step are kept. On success the tag becomes current, the tap dialog
     * is closed, FTM helpers are created for ST25DV tags, and any waiting step starts.
     */
    @Override
    public void onTagDiscoveryCompleted(NFCTag nfcTag, TagHelper.ProductID productId, STException error) {
        if (error != null) {
            Log.i(TAG, error.toString());
            Toast.makeText(getApplication(), R.string.error_while_reading_the_tag, Toast.LENGTH_LONG).show();
        } else {
            Log.w(TAG, "onTagDiscoveryCompleted. NFCTag: " + nfcTag + ". ProductID: " + productId);

            if (nfcTag != null) {
                mNFCTag = nfcTag;
                mProductId = productId;

                // dismiss() rather than cancel(), so the dialog's cancel listener does not reset
                // mPendingAction before it runs below.
                if (mTapTagDialog != null) {
                    mTapTagDialog.dismiss();
                    mTapTagDialog = null;
                }

                if (mNFCTag instanceof ST25DVTag) {
                    mST25DVTag = (ST25DVTag) mNFCTag;
                    mFtmCommands = new FtmCommands((ST25DVTag) mNFCTag);
                }

                // Keep the mTagHasChanged flag while waiting for the second tap,
                // as it is used to detect that a different tag has been tapped
                if (mPendingAction != Action.SEND_APP_KEY_TO_END_DEVICE) {
                    mTagHasChanged = false;
                }

                // The waiting step starts straight away, without another presence check, because
                // the tag has just been read.
                if (mPendingAction != Action.NONE) {
                    executeAsynchronousAction(mPendingAction);
                    mPendingAction = Action.NONE;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode){
            case REQUEST_AUTH_TOKEN_AGAIN:
            {
                Log.d(TAG, "REQUEST_AUTH_TOKEN_AGAIN");
                break;
            }

            // The stream stays open in mFirmwareInputStream until FIRMWARE_UPGRADE reads and
            // closes it, or the password dialog is cancelled. The password dialog follows.
            case SELECT_FIRMWARE:
            {

                // The result is used only when the user picked a file; otherwise the firmware flow
                // stops here.
                if (resultCode == Activity.RESULT_OK) {

                    Uri uri = intent.getData();

                    try {
                        mFirmwareInputStream = getContentResolver().openInputStream(uri);
                    } catch (FileNotFoundException e) {
                        showToast(R.string.failed_to_open_file);
                        e.printStackTrace();
                        return;
                    }

                    try {
                        // available() is called only so that a stream which cannot be queried
                        // fails here with a clear toast, before any password is requested.
                        mFirmwareInputStream.available();
                    } catch (IOException e) {
                        showToast(R.string.failed_to_read_file_size);
                        e.printStackTrace();
                        return;
                    }

                    requestFwUpgradePassword();
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Called from doInBackground, so it only sets the flag on the calling thread and builds the
     * dialog on the UI thread. The flag is set before posting: a dismiss that runs first clears
     * it, and the posted code then skips show().
     */
    public void displayCircularProgressBar(final Activity activity, final String message)
    {
        mDisplayCircularProgressBar = true;

        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "displayCircularProgressBar");
                    android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(activity);
                    mProgressAlertDialog = dialogBuilder.create();
                    LayoutInflater inflater = activity.getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.fragment_display_circular_progress_bar, null);

                    if(dialogView == null){
                        return;
                    }

                    if(mProgressAlertDialog == null)
                    {
                        return;
                    }

                    // The message view must be attached before show() for the text to appear in
                    // the dialog.
                    mProgressAlertDialog.setView(dialogView);
                    TextView messageTextView = dialogView.findViewById(R.id.messageTextView);
                    messageTextView.setText(message);

                    // Checked under the same lock that dismissCircularProgressBar takes.
                    synchronized (mDisplayCircularProgressBar) {
                        if(mDisplayCircularProgressBar){
                            mProgressAlertDialog.show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs from onPostExecute on the UI thread. It clears the flag first so that a display task
     * that has not run yet will not show its dialog, then drops the dialog reference.
     */
    public void dismissCircularProgressBar()
    {
        synchronized (mDisplayCircularProgressBar) {
            Log.d(TAG, "dismissCircularProgressBar");
            mDisplayCircularProgressBar = false;
            if(mProgressAlertDialog != null){
                if(mProgressAlertDialog.isShowing()){
                    mProgressAlertDialog.dismiss();
                }

                mProgressAlertDialog = null;
            }
        }
    }

    /**
     * Reads a boolean from Shared Preferences (default: true)
     * @param key The name of the preference to retrieve.
     */
    public boolean readBooleanFromSharedPreferences(String key ) {
        // Returns true when the key is absent.
        return mSharedPreferences.getBoolean(key, true);
    }

    public void writeBooleanToSharedPreferences(String key, boolean value){
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Parses the LoRaWAN URI stored in the NDEF message
     *
     * @param ndefMsg : NDEF message read from the tag
     * @return ACTION_SUCCESSFUL or TAG_DOES_NOT_CONTAIN_A_VALID_LORA_URI
     */
    private ActionStatus parseNdefMsg(NDEFMsg ndefMsg) {
        // Accepts only an NDEF message with exactly one URI record whose text starts with "LW:"
        // and has at least five colon-separated fields; anything else returns
        // TAG_DOES_NOT_CONTAIN_A_VALID_LORA_URI. Example:
        // "LW:D0:1111222233334444:AAAABBBBCCCCDDDD:0001:Oxyz" splits into six parts. It gives
        // JoinEUI 1111222233334444, DevEUI AAAABBBBCCCCDDDD, profile 0001, owner token xyz and
        // device ID "eui-aaaabbbbccccdddd". mDeviceId is only set on success and keeps its old
        // value otherwise.
        ActionStatus status = ActionStatus.ACTION_SUCCESSFUL;

        // Reset  all info parsed from the most recent Uri found in the tag
        mUriRecordContent = null;
        mSchemaID = null;
        mJoinEUI = null;
        mDevEUI = null;
        mProfileID = null;
        mOwnerToken = null;

        if (ndefMsg != null && ndefMsg.getNbrOfRecords() == 1 && (ndefMsg.getNDEFRecord(0) instanceof UriRecord)) {
            mUriRecordContent = ((UriRecord) ndefMsg.getNDEFRecord(0)).getContent();

            /*
             * URI is using LoRaWAN Alliance NFC Pairing specification: LW:<schema ID>:<JoinEUI>:<DevEUI>:<Profile ID>
             */
            if(mUriRecordContent.startsWith("LW:")) {
                String[] split = mUriRecordContent.split(":");

                // Fewer than five fields means the EUIs or the profile ID are missing, so the tag
                // is rejected.
                if(split.length >= 5) {
                    mSchemaID = split[1];
                    mJoinEUI = split[2];
                    mDevEUI = split[3];
                    mDeviceId = "eui-" + mDevEUI.toLowerCase(Locale.ROOT);
                    mProfileID = split[4];

                    // Fields after the profile ID are scanned. Each one starting with "O" sets the
                    // owner token without that letter, so when there are several, the last one
                    // wins.
                    if (split.length > 5) {
                        for(int i=5; i<split.length; i++) {
                            if(split[i].startsWith("O")) {
                                mOwnerToken = split[i].substring(1);
                            }
                        }
                    }
                }
                else {
                    status = ActionStatus.TAG_DOES_NOT_CONTAIN_A_VALID_LORA_URI;
                }
            }
            else {
                status = ActionStatus.TAG_DOES_NOT_CONTAIN_A_VALID_LORA_URI;
            }
        } else {
            status = ActionStatus.TAG_DOES_NOT_CONTAIN_A_VALID_LORA_URI;
        }

        return status;
    }


    /**
     * Asks the device for its recommended frequency plan, LoRaWAN version and regional-parameters
     * version, in that order, each with a 10-second wait, and stops at the first value not in the
     * allowed lists. Accepted values overwrite the defaults, so a failure partway through leaves
     * the earlier values already changed. Without an ST25DV tag it returns ACTION_FAILED.
     */
    private ActionStatus readRecommendedSettingsFromMb() throws InterruptedException, STException {
        ActionStatus status = ActionStatus.ACTION_SUCCESSFUL;

        byte data[];

        if (mST25DVTag != null) {
            byte cmd = FTM_CMD_READ_RECOMMENDED_FREQ_PLAN;

            // Passing this activity as the listener routes transfer progress to
            // transmissionProgress and receptionProgress.
            data = mFtmCommands.sendCmdAndWaitForCompletion(cmd, null, true, true, this, 10 * 1000);
            status = parseFreqPlanData(data);

            if(status == ActionStatus.ACTION_SUCCESSFUL) {
                cmd = FTM_CMD_READ_RECOMMENDED_LORAWAN_VERSION;
                data = mFtmCommands.sendCmdAndWaitForCompletion(cmd, null, true, true, this, 10 * 1000);
                status = parseLorawanVersionData(data);
            }

            if(status == ActionStatus.ACTION_SUCCESSFUL) {
                cmd = FTM_CMD_READ_RECOMMENDED_REGIONAL_PARAMS_VERSION;
                data = mFtmCommands.sendCmdAndWaitForCompletion(cmd, null, true, true, this, 10 * 1000);
                status = parseRegionalParamData(data);
            }
        } else {
            status = ActionStatus.ACTION_FAILED;
        }

        return status;
    }

    /**
     * Second-tap step. It returns ERROR_TAS_HAC_CHANGED_AT_SECOND_TAP when a different tag was
     * tapped; otherwise it writes the 16-byte key generated during registration. The reply is not
     * examined, so only an exception from the FTM call marks a failure.
     */
    private ActionStatus sendAppKey() throws InterruptedException, STException {
        ActionStatus status = ActionStatus.ACTION_SUCCESSFUL;

        // If a different LoRa Tag has been tapped while we are
        // waiting for a second tap (to send the App Key)
        if(mTagHasChanged) {
            return ActionStatus.ERROR_TAS_HAC_CHANGED_AT_SECOND_TAP;
        }

        if (mST25DVTag != null) {
            byte cmd = FTM_CMD_WRITE_APP_KEY;

            mFtmCommands.sendCmdAndWaitForCompletion(cmd, mAppKey, true, true, this, 10 * 1000);
        } else {
            status = ActionStatus.NOT_A_ST25DV_TAG;
        }

        return status;
    }

    /**
     * Writes the three chosen values to the device as UTF-8 text, one command each, with a
     * 10-second wait per command. It runs only after sendAppKey succeeds. Replies are not
     * examined; an exception becomes ACTION_FAILED in doInBackground.
     */
    private ActionStatus sendSelectedSettings() throws InterruptedException, STException {
        ActionStatus status = ActionStatus.ACTION_SUCCESSFUL;

        if (mST25DVTag != null) {
            byte cmd = FTM_CMD_WRITE_SELECTED_FREQ_PLAN;
            byte data[] = mFrequencyPlanId.getBytes(StandardCharsets.UTF_8);
            mFtmCommands.sendCmdAndWaitForCompletion(cmd, data, true, true, this, 10 * 1000);

            cmd = FTM_CMD_WRITE_SELECTED_LORAWAN_VERSION;
            data = mLorawanVersion.getBytes(StandardCharsets.UTF_8);
            mFtmCommands.sendCmdAndWaitForCompletion(cmd, data, true, true, this, 10 * 1000);

            cmd = FTM_CMD_WRITE_SELECTED_REGIONAL_PARAMS_VERSION;
            data = mLorawanPhyVersion.getBytes(StandardCharsets.UTF_8);
            mFtmCommands.sendCmdAndWaitForCompletion(cmd, data, true, true, this, 10 * 1000);
        } else {
            status = ActionStatus.NOT_A_ST25DV_TAG;
        }

        return status;
    }

    /**
     * Decodes the reply as UTF-8 and accepts it only if it equals one entry of FREQUENCY_PLANS
     * exactly. For example, the bytes of "EU_863_870" are accepted, while "EU_863_870 " with a
     * trailing space is rejected. An accepted value replaces mFrequencyPlanId.
     */
    private ActionStatus parseFreqPlanData(byte[] data) {
        ActionStatus status = ActionStatus.ACTION_SUCCESSFUL;

        Log.d(TAG, "freqPlan: " + UIHelper.convertByteArrayToHexString(data));

        String recommendedFreqPlan = new String(data, StandardCharsets.UTF_8);
        Log.d(TAG, recommendedFreqPlan);

        // Check if recommendedFreqPlan is valid
        if (new ArrayList<>(Arrays.asList(FREQUENCY_PLANS)).contains(recommendedFreqPlan)) {
            mFrequencyPlanId = recommendedFreqPlan;
        } else {
            Log.e(TAG, "Invalid freqPlan: " + recommendedFreqPlan);
            status = ActionStatus.INVALID_RECOMMENDED_PARAMS;
        }

        return status;
    }

    /**
     * Same exact-match rule as parseFreqPlanData, checked against LORAWAN_VERSIONS; an accepted
     * value replaces mLorawanVersion.
     */
    private ActionStatus parseLorawanVersionData(byte[] data) {
        ActionStatus status = ActionStatus.ACTION_SUCCESSFUL;

        Log.d(TAG, "LorawanVersion: " + UIHelper.convertByteArrayToHexString(data));

        String recommendedLorawanVersion = new String(data, StandardCharsets.UTF_8);
        Log.d(TAG, recommendedLorawanVersion);

        // Check if recommendedLorawanVersion is valid
        if (new ArrayList<>(Arrays.asList(LORAWAN_VERSIONS)).contains(recommendedLorawanVersion)) {
            mLorawanVersion = recommendedLorawanVersion;
        } else {
            Log.e(TAG, "Invalid LorawanVersion: " + recommendedLorawanVersion);
            status = ActionStatus.INVALID_RECOMMENDED_PARAMS;
        }

        return status;
    }

    /**
     * Same exact-match rule, checked against REGIONAL_PARAMETERS_VERSIONS; an accepted value
     * replaces mLorawanPhyVersion.
     */
    private ActionStatus parseRegionalParamData(byte[] data) {
        ActionStatus status = ActionStatus.ACTION_SUCCESSFUL;

        Log.d(TAG, "RegionalParam: " + UIHelper.convertByteArrayToHexString(data));

        String recommendedRegionalParamsVersion = new String(data, StandardCharsets.UTF_8);
        Log.d(TAG, recommendedRegionalParamsVersion);

        // Check if recommendedRegionalParamsVersion is valid
        if (new ArrayList<>(Arrays.asList(REGIONAL_PARAMETERS_VERSIONS)).contains(recommendedRegionalParamsVersion)) {
            mLorawanPhyVersion = recommendedRegionalParamsVersion;
        } else {
            Log.e(TAG, "Invalid RegionalParamsVersion: " + recommendedRegionalParamsVersion);
            status = ActionStatus.INVALID_RECOMMENDED_PARAMS;
        }

        return status;
    }

    /**
     * When the permission is already held, location retrieval starts at once. Otherwise the
     * permission is requested, and onRequestPermissionsResult starts retrieval if it is granted.
     */
    private void checkPermissionForGpsLocation() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Asked once: the permission dialog pauses and resumes this activity, and onResume
            // comes back here.
            if (!mIsLocationPermissionRequested) {
                mIsLocationPermissionRequested = true;
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION);
            }
        } else {
            getSmartphoneLocation();
        }
    }

    /**
     * Keeps only the Location object. The coordinates sent to TTN are copied from it in
     * getSmartphoneLocation.
     */
    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;

        if(mLocation != null) {
            Log.d(TAG, "onLocationChanged. Accuracy = " + String.format("%.02f", location.getAccuracy()));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "onProviderEnabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(TAG, "onProviderDisabled");
    }

    /**
     * Function to get current user location
     * If GPS service is not available, use the network provider instead
     */
    private void getSmartphoneLocation() {

        // Registers for updates on the best fine-accuracy provider when GPS is on, or on the
        // network provider otherwise, and seeds mLocation with that provider's last known fix.
        // With neither provider on, an existing mLocation is zeroed. The coordinates are then
        // copied into mLatitude, mLongitude and mAltitude, with a warning for a zero latitude or
        // longitude and an error toast when no location is known. A SecurityException is logged,
        // and the copy step still runs.
        try {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            // With enabledOnly set to false, getBestProvider may name a provider that is currently
            // disabled.
            mBestLocationProvider = mLocationManager.getBestProvider(criteria, false);

            if(mBestLocationProvider == null) {
                showToast(R.string.invalid_location_provider);
            }

            if (mCanGetLocation) {
                Log.d(TAG, "Can get location");

                if (mIsGPS) {
                    Log.d(TAG, "GPS on");
                    mIsLocationMonitored = true;
                    mLocationManager.requestLocationUpdates(mBestLocationProvider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                    if (mLocationManager != null) {
                        mLocation = mLocationManager.getLastKnownLocation(mBestLocationProvider);
                    }
                } else if (mIsNetwork) {
                    Log.d(TAG, "NETWORK_PROVIDER on");
                    mIsLocationMonitored = true;
                    mLocationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                    if (mLocationManager != null) {
                        mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                } else {
                    // Zeroing an existing location makes the copy below produce 0 coordinates and
                    // the zero-value warnings.
                    if (mLocation != null) {
                        mLocation.setLatitude(0);
                        mLocation.setLongitude(0);
                        mLocation.setAltitude(0);
                    }
                }
            } else {
                Log.d(TAG, "Can't get location");
            }

        } catch (SecurityException e) {
            e.printStackTrace();
        }

        if (mLocation != null) {
            mLatitude = mLocation.getLatitude();
            mLongitude = mLocation.getLongitude();
            mAltitude = mLocation.getAltitude();

            if(mLatitude == 0) {
                showToast(R.string.warning_latitude_is_null);
            }

            if(mLongitude == 0) {
                showToast(R.string.warning_longitude_is_null);
            }
        } else {
            showToast(R.string.error_failed_to_retrieve_phone_location);
        }
    }

    private String getAccessKey() {
        return mOAuthAccessToken;
    }

    /**
     * Sends a PUT for the identity-registry device with the field mask limited to "locations", so
     * only the user location entry is written. Body example:
     * {"end_device":{"locations":{"user":{"source":"SOURCE_REGISTRY","altitude":..,"longitude":..,"latitude":..}}},"field_mask":{"paths":["locations"]}}.
     * It uses mApplicationId and mDeviceId from the add flow, so it follows ADD_END_DEVICE_TO_TTN.
     * When the request completes it returns ACTION_SUCCESSFUL; HTTP errors surface as exceptions.
     */
    private ActionStatus setLoRaDeviceLocation() throws JSONException, InterruptedException, ExecutionException, TimeoutException {
        ActionStatus status = ActionStatus.ACTION_SUCCESSFUL;

        RequestFuture<String> future = RequestFuture.newFuture();

        // *** OuterObject ***
        JSONObject endDevice = new JSONObject();

        // **** LowerInnerObject ****
        JSONObject user = new JSONObject();
        user.put("source", "SOURCE_REGISTRY");
        user.put("altitude", mAltitude);
        user.put("longitude", mLongitude);
        user.put("latitude", mLatitude);

        // *** UpperInnerObject ****
        JSONObject locations = new JSONObject();
        locations.put("user", user);
        endDevice.put("locations", locations);

        JSONArray paths = new JSONArray();
        paths.put("locations");

        JSONObject fieldMask = new JSONObject();
        fieldMask.put("paths", paths);

        /* Final JSONObject */
        JSONObject dataObject = new JSONObject();
        dataObject.put("end_device", endDevice);
        dataObject.put("field_mask", fieldMask);
        Log.w(TAG, "setLoRaDeviceLocation: " + dataObject);

        //Create Cache
        mRequestQueue.getCache().clear();

        String url = TTN_API_URL + "/applications/" + mApplicationId + "/devices/" + mDeviceId;

        // Field mask in the payload
        StringRequest stringRequest=new StringRequest(Request.Method.PUT, url,
                future, future) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers=new HashMap<String, String>();
                String key = "Bearer " + getAccessKey();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", key);
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return dataObject.toString().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Only the status code is kept as response text, for example "200". Volley turns
                // codes outside 2xx into a VolleyError, which is delivered through the future
                // instead.
                String responseString = "";
                if (response != null) {
                    responseString = String.valueOf(response.statusCode);
                }

                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType(){
                return "application/json; charset=utf-8";
            }
        };

        stringRequest.setShouldCache(false);
        stringRequest.setTag(TAG);

        mRequestQueue.add(stringRequest);

        // Waits up to 10 seconds for the reply.
        String response = future.get(10, TimeUnit.SECONDS);

        // Logs the response only when it parses as a JSON object.
        if(isJsonString(response)) {
            JSONObject jsonResponse = new JSONObject(response);
            Log.w(TAG, "jsonResponse: " + jsonResponse);
        }

        return status;
    }

    /**
     * Posts to the claim endpoint with the whole LoRaWAN URI from the tag, base64-encoded, as
     * qr_code. The payload also names the target application and uses the current cluster host as
     * both network and application server. It is called only when parseNdefMsg found an owner
     * token. A 400 reply is mapped to APPLICATION_NOT_AUTHORIZED in doInBackground.
     */
    private void claimEndDevice() throws JSONException, InterruptedException, ExecutionException, TimeoutException {
        RequestFuture<String> future = RequestFuture.newFuture();

        // *** OuterObject ***
        JSONObject payload = new JSONObject();

        // **** JSONObject ****
        byte[] encoded = Base64.encode(mUriRecordContent.getBytes(), Base64.DEFAULT);
        payload.put("qr_code", new String(encoded, StandardCharsets.UTF_8) );

        // **** JSONObject ****
        JSONObject target_application_ids= new JSONObject();
        target_application_ids.put("application_id", mApplicationId);
        payload.put("target_application_ids", target_application_ids);

        // *** OuterObject ****
        payload.put("target_network_server_address", mTtnServer);
        payload.put("target_application_server_address", mTtnServer);
        payload.put("invalidate_authentication_code",true);

        Log.w(TAG, "claimEndDevice: " + payload);

        //Create Cache
        mRequestQueue.getCache().clear();

        String url = TTN_API_URL + "/edcs/claim";

        StringRequest stringRequest=new StringRequest(Request.Method.POST, url,
                future, future) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers=new HashMap<String, String>();
                String key = "Bearer " + getAccessKey();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", key);
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return payload.toString().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String responseString = "";
                if (response != null) {
                    responseString = String.valueOf(response.statusCode);
                }

                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType(){
                return "application/json; charset=utf-8";
            }
        };

        stringRequest.setShouldCache(false);
        stringRequest.setTag(TAG);

        mRequestQueue.add(stringRequest);

        String response = future.get(10, TimeUnit.SECONDS);

        if(isJsonString(response)) {
            JSONObject jsonResponse = new JSONObject(response);
            Log.w(TAG, "jsonResponse: " + jsonResponse);
        }
    }

    /**
     * Returns true only when the text parses as a JSON object. Arrays and plain status codes such
     * as "200" give false.
     */
    private boolean isJsonString(String jsonInString) {
        try {
            new JSONObject(jsonInString);
            return true;
        } catch (JSONException ex) {
            return false;
        }
    }

    // **** USING VOLLEY ****
    private void addEndDeviceToIdentityServerOldAsyncVersion() throws STException {
        // *** OuterObject ***
        JSONObject dataObject=new JSONObject();

        // **** JSONObject ****
        JSONObject ids= null;

        // Builds the same identity-registry creation as addEndDeviceToIdentityServer but does not
        // wait. The request is queued and its result only reaches the log through the listeners,
        // so the caller gets no status. A JSONException while building the body is printed, and
        // nothing is sent.
        try {
            ids = new JSONObject();
            ids.put("dev_eui", mDevEUI);
            ids.put("join_eui", mJoinEUI);
            ids.put("device_id", mDeviceId);

            // **** JSONObject ****
            JSONObject end_device= new JSONObject();
            end_device.put("ids", ids);

            // *** OuterObject ****
            end_device.put("network_server_address", mTtnServer);
            end_device.put("application_server_address", mTtnServer);
            end_device.put("join_server_address", mTtnServer);

            JSONArray paths = new JSONArray();
            paths.put("network_server_address");
            paths.put("application_server_address");
            paths.put("join_server_address");

            JSONObject field_mask= new JSONObject();
            field_mask.put("paths", paths);

            // *** OuterObject ****
            dataObject.put("end_device", end_device);
            dataObject.put("field_mask", field_mask);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Log.w(TAG, "addEndDeviceToIdentityServerOldAsyncVersion: " + dataObject);

        //Create Cache
        mRequestQueue.getCache().clear();

        String url = TTN_API_URL + "/applications/" + mApplicationId + "/devices";

        StringRequest stringRequest=new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //Handle response
                Log.i(TAG, "Response: "+ response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError errorIn) {
                if(errorIn != null && errorIn.networkResponse != null) {
                    Log.e(TAG, "onErrorResponse: " + errorIn.getMessage());

                    try {
                        String message = new String(errorIn.networkResponse.data, "UTF-8");
                        Log.e(TAG, "onErrorResponse body: " + message);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers=new HashMap<String, String>();
                String key = "Bearer " + getAccessKey();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", key);
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return dataObject.toString().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                String responseString = "";
                if (response != null) {
                    responseString = String.valueOf(response.statusCode);
                }

                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType(){
                return "application/json; charset=utf-8";
            }
        };

        stringRequest.setShouldCache(false);
        stringRequest.setTag(TAG);

        mRequestQueue.add(stringRequest);
    }

    /**
     * First registration step. It creates the device in the selected application on the identity
     * registry with its IDs and the addresses of the network, application and join servers. A 409
     * reply propagates and becomes ID_ALREADY_TAKEN in doInBackground.
     */
    private void addEndDeviceToIdentityServer() throws JSONException, InterruptedException, ExecutionException, TimeoutException {

        RequestFuture<String> future = RequestFuture.newFuture();

        // **** JSONObject ****
        JSONObject ids = new JSONObject();
        ids.put("dev_eui", mDevEUI);
        ids.put("join_eui", mJoinEUI);
        ids.put("device_id", mDeviceId);

        // ** JSONObject **
        JSONObject end_device= new JSONObject();
        end_device.put("ids", ids);
        end_device.put("network_server_address", mTtnServer);
        end_device.put("application_server_address", mTtnServer);
        end_device.put("join_server_address", mTtnServer);

        /* Field Mask Paths */
        JSONArray paths = new JSONArray();
        paths.put("network_server_address");
        paths.put("application_server_address");
        paths.put("join_server_address");

        // ** JSONObject **
        JSONObject field_mask= new JSONObject();
        field_mask.put("paths", paths);

        /* Final JSONObject */
        JSONObject dataObject=new JSONObject();
        dataObject.put("end_device", end_device);
        dataObject.put("field_mask", field_mask);
        Log.w(TAG, "addEndDeviceToIdentityServer: " + dataObject);

        //Create Cache
        mRequestQueue.getCache().clear();

        String url = TTN_API_URL + "/applications/" + mApplicationId + "/devices";

        StringRequest stringRequest=new StringRequest(Request.Method.POST, url,
                future, future) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers=new HashMap<String, String>();
                String key = "Bearer " + getAccessKey();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", key);
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return dataObject.toString().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                String responseString = "";
                if (response != null) {
                    responseString = String.valueOf(response.statusCode);
                }

                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType(){
                return "application/json; charset=utf-8";
            }
        };

        stringRequest.setShouldCache(false);
        stringRequest.setTag(TAG);

        mRequestQueue.add(stringRequest);

        String response = future.get(10, TimeUnit.SECONDS);

        if(isJsonString(response)) {
            JSONObject jsonResponse = new JSONObject(response);
            Log.w(TAG, "jsonResponse: " + jsonResponse);
        }
    }

    /**
     * Sends a PUT to the network server with the frequency plan, LoRaWAN and PHY versions, class
     * and join flags, IDs and RX2 MAC settings. Each field in the body is listed in the field
     * mask, with dotted paths for nested values such as "mac_settings.rx2_frequency".
     */
    private void addEndDeviceToNetworkServer() throws JSONException, InterruptedException, ExecutionException, TimeoutException {

        RequestFuture<String> future = RequestFuture.newFuture();

        // *** OuterObject ***
        JSONObject end_device = new JSONObject();
        end_device.put("frequency_plan_id", mFrequencyPlanId);
        end_device.put("lorawan_phy_version", mLorawanPhyVersion);
        end_device.put("multicast", mMulticast);
        end_device.put("supports_join", mSupportsJoin);
        end_device.put("lorawan_version", mLorawanVersion);

        // **** JSONObject ****
        JSONObject ids= new JSONObject();
        ids.put("dev_eui", mDevEUI);
        ids.put("join_eui", mJoinEUI);
        ids.put("device_id", mDeviceId);
        end_device.put("ids", ids);
        end_device.put("supports_class_c", mSupportsClassC);
        end_device.put("supports_class_b", mSupportsClassB);

        // **** JSONObject ****
        JSONObject mac_settings = new JSONObject();
        mac_settings.put("rx2_data_rate_index", mRx2DataRateIndex);
        mac_settings.put("rx2_frequency", mRx2Frequency);
        end_device.put("mac_settings", mac_settings);

        /* Field Mask Paths */
        JSONArray paths = new JSONArray();

        paths.put("frequency_plan_id");
        paths.put("lorawan_phy_version");
        paths.put("multicast");
        paths.put("supports_join");
        paths.put("lorawan_version");
        paths.put("ids.dev_eui");
        paths.put("ids.join_eui");
        paths.put("ids.device_id");
        paths.put("supports_class_c");
        paths.put("supports_class_b");
        paths.put("mac_settings.rx2_data_rate_index");
        paths.put("mac_settings.rx2_frequency");

        // ** JSONObject **
        JSONObject field_mask= new JSONObject();
        field_mask.put("paths", paths);

        /* Final JSONObject */
        JSONObject dataObject=new JSONObject();
        dataObject.put("end_device", end_device);
        dataObject.put("field_mask", field_mask);
        Log.w(TAG, "addEndDeviceToNetworkServer: " + dataObject);

        //Create Cache
        mRequestQueue.getCache().clear();

        String url = TTN_API_URL + "/ns/applications/" + mApplicationId + "/devices/" + mDeviceId;

        StringRequest stringRequest=new StringRequest(Request.Method.PUT, url,
                future, future) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers=new HashMap<String, String>();
                String key = "Bearer " + getAccessKey();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", key);
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return dataObject.toString().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                String responseString = "";
                if (response != null) {
                    responseString = String.valueOf(response.statusCode);
                }

                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType(){
                return "application/json; charset=utf-8";
            }
        };

        stringRequest.setShouldCache(false);
        stringRequest.setTag(TAG);

        mRequestQueue.add(stringRequest);

        String response = future.get(10, TimeUnit.SECONDS);

        if(isJsonString(response)) {
            JSONObject jsonResponse = new JSONObject(response);
            Log.w(TAG, "jsonResponse: " + jsonResponse);
        }
    }

    /**
     * Generates a fresh 128-bit App Key with SecureRandom, keeps it in mAppKey for sendAppKey, and
     * stores its hex text from UIHelper.convertByteArrayToHexString on the join server. Each call
     * makes a new key, so the key written at the second tap is the one from the latest
     * registration. Only the device ID is logged, not the body that contains the key.
     */
    private void addEndDeviceToJoinServer() throws JSONException, InterruptedException, ExecutionException, TimeoutException {
        RequestFuture<String> future = RequestFuture.newFuture();

        // Generate Application Key:
        SecureRandom sr = new SecureRandom();
        byte[] randBytes = new byte[16];
        sr.nextBytes(randBytes);
        mAppKey = randBytes;

        mAppKeyString = UIHelper.convertByteArrayToHexString(mAppKey);

        JSONObject end_device=new JSONObject();

        JSONObject ids=new JSONObject();
        ids.put("dev_eui", mDevEUI);
        ids.put("join_eui", mJoinEUI);
        ids.put("device_id", mDeviceId);
        end_device.put("ids", ids);
        end_device.put("network_server_address", mTtnServer);
        end_device.put("application_server_address", mTtnServer);

        JSONObject root_keys= new JSONObject();
        JSONObject app_key= new JSONObject();
        app_key.put("key",mAppKeyString);
        root_keys.put("app_key", app_key);
        end_device.put("root_keys", root_keys);

        JSONArray paths = new JSONArray();
        paths.put("network_server_address");
        paths.put("application_server_address");
        paths.put("ids.dev_eui");
        paths.put("ids.join_eui");
        paths.put("ids.device_id");
        // The key goes in as root_keys.app_key.key, the nested path named in the mask.
        paths.put("root_keys.app_key.key");


        JSONObject field_mask= new JSONObject();
        field_mask.put("paths", paths);

        JSONObject dataObject=new JSONObject();
        dataObject.put("end_device", end_device);
        dataObject.put("field_mask", field_mask);
        Log.w(TAG, "addEndDeviceToJoinServer: " + mDeviceId);

        //Create Cache
        mRequestQueue.getCache().clear();

        String url = TTN_API_URL + "/js/applications/" + mApplicationId + "/devices/" + mDeviceId;

        StringRequest stringRequest=new StringRequest(Request.Method.PUT, url,
                future, future) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers=new HashMap<String, String>();
                String key = "Bearer " + getAccessKey();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", key);
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return dataObject.toString().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                String responseString = "";
                if (response != null) {
                    responseString = String.valueOf(response.statusCode);
                }

                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType(){
                return "application/json; charset=utf-8";
            }
        };

        stringRequest.setShouldCache(false);
        stringRequest.setTag(TAG);

        mRequestQueue.add(stringRequest);

        String response = future.get(10, TimeUnit.SECONDS);

        if(isJsonString(response)) {
            JSONObject jsonResponse = new JSONObject(response);
            Log.w(TAG, "jsonResponse: " + jsonResponse);
        }
    }

    /**
     * Registers the device IDs on the application server; only the three ID paths are in the field
     * mask.
     */
    private void addEndDeviceToApplicationServer() throws JSONException, InterruptedException, ExecutionException, TimeoutException {
        RequestFuture<String> future = RequestFuture.newFuture();

        JSONObject end_device = new JSONObject();

        JSONObject ids= new JSONObject();
        ids.put("dev_eui", mDevEUI);
        ids.put("join_eui", mJoinEUI);
        ids.put("device_id", mDeviceId);

        end_device.put("ids",ids);

        JSONArray paths=new JSONArray();
        paths.put("ids.dev_eui");
        paths.put("ids.join_eui");
        paths.put("ids.device_id");

        JSONObject field_mask= new JSONObject();
        field_mask.put("paths",paths);

        JSONObject dataObject=new JSONObject();
        dataObject.put("end_device", end_device);
        dataObject.put("field_mask", field_mask);
        Log.w(TAG, "addEndDeviceToApplicationServer: " + dataObject);

        //Create Cache
        mRequestQueue.getCache().clear();

        String url = TTN_API_URL + "/as/applications/" + mApplicationId + "/devices/" + mDeviceId;

        StringRequest stringRequest=new StringRequest(Request.Method.PUT, url,
                future, future) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers=new HashMap<String, String>();
                String key = "Bearer " + getAccessKey();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", key);
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return dataObject.toString().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                String responseString = "";
                if (response != null) {
                    responseString = String.valueOf(response.statusCode);
                }

                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType(){
                return "application/json; charset=utf-8";
            }
        };

        stringRequest.setShouldCache(false);
        stringRequest.setTag(TAG);

        mRequestQueue.add(stringRequest);

        String response = future.get(10, TimeUnit.SECONDS);

        if(isJsonString(response)) {
            JSONObject jsonResponse = new JSONObject(response);
            Log.w(TAG, "jsonResponse: " + jsonResponse);
        }
    }

    /**
     * Sends a PUT to the identity-registry device with the mask "name", so only the display name
     * from the add dialog is written.
     */
    private void setDeviceName() throws JSONException, InterruptedException, ExecutionException, TimeoutException {
        RequestFuture<String> future = RequestFuture.newFuture();

        JSONObject end_device= new JSONObject();
        end_device.put("name", mDeviceName);

        JSONArray paths=new JSONArray();
        paths.put("name");

        JSONObject field_mask= new JSONObject();
        field_mask.put("paths", paths);

        JSONObject dataObject=new JSONObject();
        dataObject.put("end_device", end_device);
        dataObject.put("field_mask", field_mask);
        Log.w(TAG, "setDeviceName: " + dataObject);

        //Create Cache
        mRequestQueue.getCache().clear();

        String url = TTN_API_URL + "/applications/" + mApplicationId + "/devices/" + mDeviceId;

        StringRequest stringRequest=new StringRequest(Request.Method.PUT, url,
                future, future) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers=new HashMap<String, String>();
                String key = "Bearer " + getAccessKey();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", key);
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return dataObject.toString().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                String responseString = "";
                if (response != null) {
                    responseString = String.valueOf(response.statusCode);
                }

                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType(){
                return "application/json; charset=utf-8";
            }
        };

        stringRequest.setShouldCache(false);
        stringRequest.setTag(TAG);

        mRequestQueue.add(stringRequest);

        String response = future.get(10, TimeUnit.SECONDS);

        if(isJsonString(response)) {
            JSONObject jsonResponse = new JSONObject(response);
            Log.w(TAG, "jsonResponse: " + jsonResponse);
        }
    }

    /**
     * Sets the device's uplink formatter on the application server to a JavaScript formatter whose
     * source is the text read from the device, with downlink formatting set to none. It is the
     * last call of ADD_END_DEVICE_TO_TTN.
     */
    private void setUplinkPayloadFormatter() throws JSONException, InterruptedException, ExecutionException, TimeoutException {
        RequestFuture<String> future = RequestFuture.newFuture();

        JSONObject formatters = new JSONObject();
        formatters.put("down_formatter", "FORMATTER_NONE");
        formatters.put("up_formatter", "FORMATTER_JAVASCRIPT");
        formatters.put("up_formatter_parameter", mUplinkPayloadFormatter);

        JSONObject end_device= new JSONObject();
        end_device.put("formatters", formatters);

        JSONArray paths=new JSONArray();
        paths.put("formatters.down_formatter");
        paths.put("formatters.down_formatter_parameter");
        paths.put("formatters.up_formatter");
        paths.put("formatters.up_formatter_parameter");

        JSONObject field_mask= new JSONObject();
        field_mask.put("paths", paths);

        JSONObject dataObject=new JSONObject();
        dataObject.put("end_device", end_device);
        dataObject.put("field_mask", field_mask);
        Log.w(TAG, "setUplinkPayloadFormatter: " + dataObject);

        //Create Cache
        mRequestQueue.getCache().clear();

        String url = TTN_API_URL + "/as/applications/" + mApplicationId + "/devices/" + mDeviceId;

        StringRequest stringRequest=new StringRequest(Request.Method.PUT, url,
                future, future) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers=new HashMap<String, String>();
                String key = "Bearer " + getAccessKey();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", key);
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return dataObject.toString().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                String responseString = "";
                if (response != null) {
                    responseString = String.valueOf(response.statusCode);
                }

                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType(){
                return "application/json; charset=utf-8";
            }
        };

        stringRequest.setShouldCache(false);
        stringRequest.setTag(TAG);

        mRequestQueue.add(stringRequest);

        String response = future.get(10, TimeUnit.SECONDS);

        if(isJsonString(response)) {
            JSONObject jsonResponse = new JSONObject(response);
            Log.w(TAG, "jsonResponse: " + jsonResponse);
        }
    }

    /**
     * Tells the device to delete its credentials, with a 10-second wait. The reply is not
     * examined, and without an ST25DV tag it returns ACTION_FAILED.
     */
    private ActionStatus deleteDeviceCredentials() throws InterruptedException, STException {
        ActionStatus status = ActionStatus.ACTION_SUCCESSFUL;

        if (mST25DVTag != null) {
            byte cmd = FTM_CMD_DELETE_DEVICE_CREDENTIALS;
            mFtmCommands.sendCmdAndWaitForCompletion(cmd, null, true, true, this, 10 * 1000);
        } else {
            status = ActionStatus.ACTION_FAILED;
        }

        return status;
    }

    /**
     * Deletes the device from the join, application and network servers, then from the identity
     * registry, which is the reverse of the add order. Each call blocks. The first one that fails
     * throws, skipping the remaining deletions and the device-side credential delete. If no call
     * throws, it returns ACTION_SUCCESSFUL.
     */
    private ActionStatus removeEndDeviceFromTTN() throws InterruptedException, ExecutionException, TimeoutException, JSONException {
        String url = TTN_API_URL + "/js/applications/" + mApplicationId + "/devices/" + mDeviceId;
        removeEndDevice(url);

        url = TTN_API_URL + "/as/applications/" + mApplicationId + "/devices/" + mDeviceId;
        removeEndDevice(url);

        url = TTN_API_URL + "/ns/applications/" + mApplicationId + "/devices/" + mDeviceId;
        removeEndDevice(url);

        url = TTN_API_URL + "/applications/" + mApplicationId + "/devices/" + mDeviceId;
        removeEndDevice(url);

        return ActionStatus.ACTION_SUCCESSFUL;
    }

    /**
     * Sends a DELETE without a body to the given URL and waits up to 10 seconds. Success returns
     * the status code as text, and an HTTP error throws out to the caller.
     */
    private void removeEndDevice(String url) throws JSONException, InterruptedException, ExecutionException, TimeoutException {
        RequestFuture<String> future = RequestFuture.newFuture();

        //Create Cache
        mRequestQueue.getCache().clear();

        StringRequest stringRequest=new StringRequest(Request.Method.DELETE, url,
                future, future) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers=new HashMap<String, String>();
                String key = "Bearer " + getAccessKey();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", key);
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                String responseString = "";
                if (response != null) {
                    responseString = String.valueOf(response.statusCode);
                }

                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType(){
                return "application/json; charset=utf-8";
            }
        };

        stringRequest.setShouldCache(false);
        stringRequest.setTag(TAG);

        mRequestQueue.add(stringRequest);

        String response = future.get(10, TimeUnit.SECONDS);

        if(isJsonString(response)) {
            JSONObject jsonResponse = new JSONObject(response);
            Log.w(TAG, "jsonResponse: " + jsonResponse);
        }
    }

    /**
     * Sends a GET for the applications visible to the token, asking only for the name field, and
     * appends one LoRaApplication per entry to mTTNAppList. It waits on the future without a time
     * limit, and an HTTP error surfaces as ExecutionException. The list is appended to, not
     * cleared.
     */
    private void getAppList() throws JSONException, ExecutionException, InterruptedException {
        String url = TTN_API_URL + "/applications?field_mask=name";
        RequestFuture<String> future = RequestFuture.newFuture();

        //Create Cache
        mRequestQueue.getCache().clear();

        // Execute HTTP GET Request
        mStringRequest = new StringRequest(Request.Method.GET, url, future, future) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers=new HashMap<String, String>();
                String key = "Bearer " + getAccessKey();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                headers.put("Authorization", key);
                return headers;
            }
        };

        mRequestQueue.add(mStringRequest);

        String response = future.get();

        // This request keeps Volley's default parsing, so the response is the JSON body, unlike
        // the status-code requests.
        JSONObject jsonResponse = new JSONObject(response);
        Log.w(TAG, "jsonResponse: " + jsonResponse);

        // applications is a JSONArray
        JSONArray jsonArray = jsonResponse.getJSONArray("applications");
        if(jsonArray != null && jsonArray.length() > 0) {
            for(int i=0; i<jsonArray.length();i++) {
                JSONObject jsonObj= jsonArray.getJSONObject(i);
                JSONObject ids= jsonObj.getJSONObject("ids");
                String applicationId = ids.getString("application_id");
                // Applications without a name field keep this placeholder, because getString
                // throws and the catch leaves the value unchanged.
                String applicationName = "App without name";

                try {
                    applicationName = jsonObj.getString("name");
                } catch (JSONException e) { }

                Log.w(TAG, "TTN applicationId: " + applicationId + ", applicationName: " + applicationName);

                LoRaApplication loraApplication = new LoRaApplication(applicationId, applicationName);
                mTTNAppList.add(loraApplication);
            }
        }
    }

    public void transmissionProgress(final int buffered, final int confirm, final int target)
    {
        // Turns the byte counts into percentages with integer division. For example, buffered 600,
        // confirmed 300 and target 1200 give 50 and 25. target has to be greater than 0 for the
        // division.
        final int buffered_percent = 100*buffered/target;
        final int confirm_percent = 100*confirm/target;

        // Calls arrive while the background task is transferring, so the progress UI is updated
        // through runOnUiThread.
        LoraActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                String textStatus = String.format("%d / %d bytes", confirm, target);
                UIHelper.updateProgressBarTransmittedBytes(LoraActivity.this, textStatus);
                UIHelper.updateProgressBar(LoraActivity.this, confirm_percent, buffered_percent);
            }
        });
    }

    public void receptionProgress(final int buffered, final int confirm, final int target)
    {
        // Same percentage calculation as transmissionProgress, for data coming back from the
        // device.
        final int buffered_percent = 100*buffered/target;
        final int confirm_percent = 100*confirm/target;
        LoraActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                String textStatus = String.format("%d / %d bytes", confirm, target);
                UIHelper.updateProgressBarReceivedBytes(LoraActivity.this, textStatus);
                UIHelper.updateProgressBar(LoraActivity.this, confirm_percent, buffered_percent);
            }
        });
    }

    /**
     * Returns false when no token has been obtained yet, that is, when the expiry is 0.
     */
    private boolean hasOAuthTokenExpired() {
        Log.d(TAG, "Check OAuth Token validity");

        if (this.mOAuthTokenExpirationTimeInMs == 0) {
            return false;
        }

        // The comparison is inclusive. Example: with expiry 4,600,000 ms and now 4,600,000 ms, the
        // token counts as expired.
        return Calendar.getInstance().getTimeInMillis() >= this.mOAuthTokenExpirationTimeInMs;
    }

    /**
     * Execute Contacless operations asyncrhonously
     *
     * @param action  Contactless Action to execute
     */
    private void executeAsynchronousAction(Action action) {

        // Every step passes the expiry check first. With an expired token the user gets a toast
        // and MainActivity, and the step does not start.
        if (hasOAuthTokenExpired()){
            showToast(R.string.oauth_token_has_expired);
            goBackToMainActivity();
            return;
        }

        Log.d(TAG, "Starting background action " + action);
        setCurrentAction(action);
        // Each step gets a new task. AsyncTask.execute runs tasks one after another on the default
        // serial executor, so a step started while another is running waits for it to finish.
        new myAsyncTask(action).execute();
    }

    /**
     * AsyncTask enabling asynchronous contactless operations
     */
    private class myAsyncTask extends AsyncTask<Void, Void, ActionStatus> {
        /**
         * Runs one Action. doInBackground performs the blocking tag and HTTP work and turns every
         * exception into an ActionStatus. onPostExecute runs on the UI thread, closes the progress
         * display and decides what comes next. mErrorMessage holds the "message" field of a TTN
         * error body, which is added to the failure messages.
         */
        Action mAction;
        private byte[] mDataReceived;
        private String mErrorMessage;

        /**
         * Constructor
         *
         * @param action
         */

        public myAsyncTask(Action action) {
            this.mAction = action;
            mErrorMessage = null;
        }

        /**
         * Execute contactless operation
         *
         * @param params
         * @return
         */
        @Override
        protected ActionStatus doInBackground(Void... params) {
            ActionStatus status;

            try {
                // The firmware upgrade uses the byte-count progress bar that the progress
                // callbacks fill; every other step shows the circular dialog.
                if(mAction == Action.FIRMWARE_UPGRADE) {
                    UIHelper.displayProgressBar(LoraActivity.this, getString(R.string.please_wait));
                }
                else {
                    displayCircularProgressBar(LoraActivity.this, getString(R.string.please_wait));
                }

                switch (mAction) {
                    case REQUEST_BASIC_AUTHENTICATION_SCHEME:
                        requestBasicAuthenticationScheme();
                        status = ActionStatus.ACTION_SUCCESSFUL;
                        break;

                    case CHECK_IF_CONNECTED_TO_INTERNET:
                        mIsConnectedToInternet = isConnectedToInternet();
                        status = ActionStatus.ACTION_SUCCESSFUL;
                        break;

                    case CHECK_NFC_TAG_PRESENCE:
                        if(mNFCTag != null) {
                            // Reading four bytes from address 0 proves that the last discovered
                            // tag still answers. If the tag has left the field, the read throws,
                            // and the handlers below map that to TAG_NOT_IN_THE_FIELD, which opens
                            // the tap dialog.
                            mNFCTag.readBytes(0, 4);
                            status = ActionStatus.ACTION_SUCCESSFUL;
                        }
                        else {
                            status = ActionStatus.TAG_NOT_IN_THE_FIELD;
                        }
                        break;

                    case GET_TTN_APPLICATION_LIST:
                        getAppList();
                        status = ActionStatus.ACTION_SUCCESSFUL;
                        break;

                    case WRITE_LORA_NDEF_URI: {
                        NDEFMsg ndefMsg = new NDEFMsg();

                        // Writes one URI record, without a prefix, holding the fixed LoRaWAN URI
                        // text given here.
                        UriRecord uriRecord = new UriRecord(UriRecord.NdefUriIdCode.NDEF_RTD_URI_ID_NO_PREFIX, "LW:D0:ADD5A34886B3E6C8:6895280953AEADD5:AABB1122:O987654321");
                        ndefMsg.addRecord(uriRecord);

                        mNFCTag.writeNdefMessage(ndefMsg);
                        status = ActionStatus.ACTION_SUCCESSFUL;
                        break;
                    }

                    case READ_TAG_EEPROM_CONTENT:
                        mNDEFMsg = mNFCTag.readNdefMessage();
                        status = parseNdefMsg(mNDEFMsg);
                        break;

                    case READ_RECOMMENDED_SETTINGS:
                        status = readRecommendedSettingsFromMb();
                        break;

                    case ADD_END_DEVICE_TO_TTN: {
                        // Order matters: identity registry first, then the network, application
                        // and join servers, then the name and the formatter. A failure throws out
                        // of the sequence and leaves the earlier registrations in place. A 409
                        // reply becomes ID_ALREADY_TAKEN, which offers removal.
                        addEndDeviceToIdentityServer();
                        addEndDeviceToNetworkServer();
                        addEndDeviceToApplicationServer();
                        addEndDeviceToJoinServer();
                        setDeviceName();
                        setUplinkPayloadFormatter();
                        status = ActionStatus.ACTION_SUCCESSFUL;
                        break;
                    }

                    case REMOVE_END_DEVICE_FROM_TTN: {
                        // The previous values are saved because parseNdefMsg overwrites mDeviceId
                        // with the default "eui-" form.
                        String previousDevEUI = mDevEUI;
                        String previousDeviceId = mDeviceId;
                        mNDEFMsg = mNFCTag.readNdefMessage();
                        status = parseNdefMsg(mNDEFMsg);

                        // The device read last keeps the ID that it was added under, which the
                        // user may have changed from the default.
                        if (status == ActionStatus.ACTION_SUCCESSFUL && mDevEUI.equals(previousDevEUI)) {
                            mDeviceId = previousDeviceId;
                        }

                        if(status == ActionStatus.ACTION_SUCCESSFUL) {
                            status = removeEndDeviceFromTTN();
                        }

                        if(status == ActionStatus.ACTION_SUCCESSFUL) {
                            // The device-side credential delete runs only after all TTN deletions
                            // succeeded. Its result is not assigned to status, so the step still
                            // reports success.
                            deleteDeviceCredentials();
                        }

                        break;
                    }

                    case CLAIM_END_DEVICE:
                        mNDEFMsg = mNFCTag.readNdefMessage();
                        status = parseNdefMsg(mNDEFMsg);

                        if(status == ActionStatus.ACTION_SUCCESSFUL) {
                            // Claiming needs the owner token from the URI; without it no request
                            // is sent.
                            if(mOwnerToken != null) {
                                claimEndDevice();
                            }
                            else {
                                status = ActionStatus.ERROR_NO_OWNER_TOKEN;
                            }
                        }

                        break;

                    case SET_DEVICE_LOCATION:
                        status = setLoRaDeviceLocation();
                        break;

                    case SEND_APP_KEY_TO_END_DEVICE:
                        // The key is written first, and the selected settings follow only if that
                        // succeeded.
                        status = sendAppKey();
                        if (status == ActionStatus.ACTION_SUCCESSFUL) {
                            status = sendSelectedSettings();
                        }
                        break;

                    case READ_UPLINK_PAYLOAD_FORMATTER:
                        if (mST25DVTag != null) {
                            byte cmd = FTM_CMD_READ_UPLINK_PAYLOAD_FORMATTER;

                            mDataReceived = mFtmCommands.sendCmdAndWaitForCompletion(cmd, null, true, true, LoraActivity.this, 10 * 1000);
                            // The formatter text is decoded as UTF-8 from the device's reply.
                            mUplinkPayloadFormatter = new String(mDataReceived, "UTF-8");
                            status = ActionStatus.ACTION_SUCCESSFUL;
                        } else {
                            status = ActionStatus.NOT_A_ST25DV_TAG;
                        }
                        break;

                    case FIRMWARE_UPGRADE:
                        if (mST25DVTag != null) {
                            // The password is sent first with command 0x07. The whole firmware
                            // file is then read into memory and sent with FTM_CMD_FW_UPGRADE. The
                            // stream is closed right after reading, and the replies are not
                            // examined.
                            byte cmd = 0x07;

                            mDataReceived = mFtmCommands.sendCmdAndWaitForCompletion(cmd, mPassword, true, true, LoraActivity.this, 10 * 1000);

                            byte[] firmware = UIHelper.readInputStream(mFirmwareInputStream);
                            mFirmwareInputStream.close();
                            cmd = FTM_CMD_FW_UPGRADE;

                            mDataReceived = mFtmCommands.sendCmdAndWaitForCompletion(cmd, firmware, true, true, LoraActivity.this, 10 * 1000);
                            status = ActionStatus.ACTION_SUCCESSFUL;
                        } else {
                            status = ActionStatus.NOT_A_ST25DV_TAG;
                        }
                        break;

                    default:
                        status = ActionStatus.ACTION_FAILED;
                        break;
                }
            } catch (STException e) {
                // A TAG_NOT_IN_THE_FIELD error keeps that meaning. Any other tag error during the
                // presence check also counts as a missing tag, so the user is asked to tap; for
                // other steps it is a failure.
                switch (e.getError()) {
                    case TAG_NOT_IN_THE_FIELD:
                        status = ActionStatus.TAG_NOT_IN_THE_FIELD;
                        break;

                    default:
                        if (mAction == Action.CHECK_NFC_TAG_PRESENCE) {
                            status = ActionStatus.TAG_NOT_IN_THE_FIELD;
                        } else {
                            e.printStackTrace();
                            status = ActionStatus.ACTION_FAILED;
                        }
                        break;
                }
            } catch (Exception e) {
                // A SecurityException from tag I/O is treated as a stale tag. Dropping all tag
                // references forces the next presence check to ask for a new tap.
                if(e instanceof SecurityException) {
                    e.printStackTrace();
                    mNFCTag = null;
                    mST25DVTag = null;
                    mFtmCommands = null;

                    if (mAction == Action.CHECK_NFC_TAG_PRESENCE) {
                        status = ActionStatus.TAG_NOT_IN_THE_FIELD;
                    } else {
                        status = ActionStatus.ACTION_FAILED;
                    }
                }
                else if(e.getCause() instanceof VolleyError) {
                    VolleyError volleyError =  (VolleyError)e.getCause();
                    NetworkResponse networkResponse = volleyError.networkResponse;

                    if (networkResponse == null) {
                        // No HTTP response (e.g. no connection or timeout)
                        e.printStackTrace();
                        status = ActionStatus.ACTION_FAILED;
                    } else {
                        try {
                            Log.e(TAG, "networkResponse: " + networkResponse.toString());
                            Log.e(TAG, "networkResponse.statusCode: " + String.valueOf(networkResponse.statusCode));
                            String responseBody = new String(networkResponse.data, "UTF-8");
                            Log.e(TAG, "networkResponse.body: " + responseBody);
                            // The body must be a JSON object with a "message" string; otherwise
                            // the catch below gives ACTION_FAILED. Example: a 409 during
                            // ADD_END_DEVICE_TO_TTN gives ID_ALREADY_TAKEN, while a 409 in any
                            // other step gives TTN_ERROR with the server's message.
                            JSONObject json = new JSONObject(responseBody);
                            mErrorMessage = (String)json.get("message");

                            switch (networkResponse.statusCode) {
                                case HttpURLConnection.HTTP_CONFLICT:
                                    if(mAction == Action.ADD_END_DEVICE_TO_TTN) {
                                        status = ActionStatus.ID_ALREADY_TAKEN;
                                    }
                                    else {
                                        status = ActionStatus.TTN_ERROR;
                                    }
                                    break;

                                case HttpURLConnection.HTTP_BAD_REQUEST:
                                    if(mAction == Action.CLAIM_END_DEVICE) {
                                        status = ActionStatus.APPLICATION_NOT_AUTHORIZED;
                                    } else {
                                        status = ActionStatus.TTN_ERROR;
                                    }
                                    break;

                                default:
                                    e.printStackTrace();
                                    status = ActionStatus.ACTION_FAILED;
                            }
                        } catch (UnsupportedEncodingException | JSONException exception) {
                            exception.printStackTrace();
                            status = ActionStatus.ACTION_FAILED;
                        }
                    }
                }
                else {
                    e.printStackTrace();
                    status = ActionStatus.ACTION_FAILED;
                }
            }

            return status;
        }

        /**
         * Runs on the UI thread. It closes whichever progress display doInBackground opened, then
         * on success starts the next step of the chain. The add chain is READ_TAG_EEPROM_CONTENT,
         * READ_RECOMMENDED_SETTINGS, READ_UPLINK_PAYLOAD_FORMATTER, the settings dialog,
         * ADD_END_DEVICE_TO_TTN, CHECK_NFC_TAG_PRESENCE and SEND_APP_KEY_TO_END_DEVICE. Other
         * results lead to toasts or dialogs.
         */
        @Override
        protected void onPostExecute(ActionStatus result) {
            if(mAction == Action.FIRMWARE_UPGRADE) {
                UIHelper.dismissProgressBar();
            }
            else {
                dismissCircularProgressBar();
            }

            switch (result) {
                case ACTION_SUCCESSFUL:
                    switch (mAction) {
                        case REQUEST_BASIC_AUTHENTICATION_SCHEME:
                            // With a token in hand, the application list is fetched next.
                            executeAsynchronousAction(Action.GET_TTN_APPLICATION_LIST);
                            break;

                        case CHECK_IF_CONNECTED_TO_INTERNET:
                            if(mIsConnectedToInternet) {
                                executeAsynchronousAction(Action.GET_TTN_APPLICATION_LIST);
                            } else {
                                displayNoInternetConnectionMessage();
                            }

                            break;

                        case CHECK_NFC_TAG_PRESENCE:
                            // The tag answered, so the waiting step runs now. Clearing
                            // mPendingAction keeps onTagDiscoveryCompleted from starting it a
                            // second time.
                            if(mPendingAction != Action.NONE) {
                                executeAsynchronousAction(mPendingAction);
                                mPendingAction = Action.NONE;
                            }

                            break;

                        case GET_TTN_APPLICATION_LIST:
                            displayApplicationList();
                            break;

                        case WRITE_LORA_NDEF_URI:
                            showToast(R.string.tag_updated);
                            break;

                        case READ_TAG_EEPROM_CONTENT: {

                            // A URI with an owner token needs the user's confirmation before the
                            // add flow continues.
                            if (mOwnerToken != null) {
                                askConfirmationWhenAddingADeviceWithOwnerToken();
                            } else {
                                // Only ST25DV tags can report recommended settings and the
                                // formatter; other tags go straight to the settings dialog with
                                // the defaults.
                                if (mNFCTag instanceof ST25DVTag) {
                                    executeAsynchronousAction(Action.READ_RECOMMENDED_SETTINGS);
                                } else if (mDevEUI != null) {
                                    confirmSettingsOfEndDeviceToAdd();
                                }
                            }

                            break;
                        }

                        case READ_RECOMMENDED_SETTINGS:
                            executeAsynchronousAction(Action.READ_UPLINK_PAYLOAD_FORMATTER);
                            break;

                        case REMOVE_END_DEVICE_FROM_TTN:
                            showToast(R.string.device_removed);
                            break;

                        case ADD_END_DEVICE_TO_TTN:
                            // Registration is done, but the App Key still has to be written into
                            // the device, so a second tap is requested. If the tag still answers,
                            // the presence check starts the key write at once without a new tap.
                            mPendingAction = Action.SEND_APP_KEY_TO_END_DEVICE;
                            mMessageForPendingAction = "Device added to The Things Network. Please tap the LoRa device again to configure its app key";
                            executeAsynchronousAction(Action.CHECK_NFC_TAG_PRESENCE);
                            break;

                        case CLAIM_END_DEVICE:
                            showToast(R.string.claiming_done);
                            break;

                        case SET_DEVICE_LOCATION:
                            showToast(R.string.location_set);
                            break;

                        case SEND_APP_KEY_TO_END_DEVICE:
                            showToast(R.string.device_added);
                            // Location is offered only when GPS was on at the last resume.
                            if(mIsGPS) {
                                askIfLocationShouldBeSet();
                            }
                            break;

                        case READ_UPLINK_PAYLOAD_FORMATTER:
                            if(mDevEUI != null) {
                                confirmSettingsOfEndDeviceToAdd();
                            }
                            break;

                        case FIRMWARE_UPGRADE:
                            showToast(R.string.action_successful);
                            break;

                        default:
                            break;
                    }

                    break;

                case ACTION_FAILED:
                    // A failed key write leaves a registered device without its key, so removal is
                    // offered in addition to the failure message.
                    if (mAction == Action.SEND_APP_KEY_TO_END_DEVICE) {
                        askIfDeviceShouldBeRemoved(R.string.error_while_adding_device);
                    }

                    String failedMsg = getResources().getString(R.string.command_failed);

                    if(mErrorMessage != null) {
                        failedMsg += "\n\n" + mErrorMessage;
                    }

                    UIHelper.displayMessage( LoraActivity.this, failedMsg );
                    break;

                case TAG_NOT_IN_THE_FIELD:

                    // Only the presence check opens the tap dialog; for other steps this result
                    // shows nothing.
                    if( mAction == Action.CHECK_NFC_TAG_PRESENCE ) {
                        displayTapTagDialog();
                    }

                    break;

                case ID_ALREADY_TAKEN:
                    askIfDeviceShouldBeRemoved(R.string.already_existing_end_device);
                    break;

                case APPLICATION_NOT_AUTHORIZED:
                    showToast( R.string.claiming_is_not_authorized_for_the_application_owning_the_device);
                    break;

                case TTN_ERROR:
                    // Shows the "message" text that TTN returned in its error body.
                    UIHelper.displayMessage( LoraActivity.this, "Error:\n" + mErrorMessage );
                    break;

                case NOT_A_ST25DV_TAG:
                    showToast(R.string.not_a_st25dv_tag);
                    break;

                case TAG_DOES_NOT_CONTAIN_A_VALID_LORA_URI:
                    showToast(R.string.the_tag_doesn_t_contain_a_valid_lora_uri);
                    break;

                case INVALID_RECOMMENDED_PARAMS:
                    showToast(R.string.invalid_recommended_params);
                    break;

                case ERROR_NO_OWNER_TOKEN:
                    showToast(R.string.error_no_owner_token);
                    break;

                case ERROR_TAS_HAC_CHANGED_AT_SECOND_TAP:
                    UIHelper.displayMessage( LoraActivity.this, R.string.a_different_device_has_been_taped);
                    break;

                default:
                    break;
            }
        }
    }
}
