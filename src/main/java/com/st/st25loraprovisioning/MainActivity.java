/*
 * Saves the chosen region to the shared preferences and opens the browser on that region's OAuth
 * authorize page. The login button's listener calls login. login reads the text of the checked
 * radio button, so the labels must read exactly "US" or "AU" to pick those hosts, and any other
 * label falls to eu1. MY_PREFS_NAME and the "REGION_SELECTED" key are the state this screen shares
 * with the signed-in screen.
 */
package com.st.st25loraprovisioning;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher screen. The user picks the TTN region and logs in: the region is stored for
 * LoraActivity, and the browser opens TTN's OAuth authorize page, whose redirect comes back into
 * LoraActivity through the app link.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Preference file name, also used by the tests to read the stored region and the last chosen
     * application.
     */
    public static final String MY_PREFS_NAME = "ST25LoraProvisioningPrefs";
    /**
     * OAuth client registered on TTN. LoraActivity sends the same id with its secret.
     */
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    /**
     * Sent URL-encoded in the authorize request. The tests start their server with this same
     * value, so the two must change together.
     */
    private static final String REDIRECT_URI = "https://provisioning.example/lora/login";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        RadioGroup regionRadioGroup = findViewById(R.id.regionRadioGroup);
        RadioButton regionRadioButton = findViewById(regionRadioGroup.getCheckedRadioButtonId());
        String region = regionRadioButton.getText().toString();

        // Saved before the browser opens, using apply so the click does not wait on disk. The
        // button text is kept, not the host.
        getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit().putString("REGION_SELECTED", region).apply();

        String host;
        // Example: the US button gives nam1.cloud.thethings.network, which MainActivityTest
        // asserts. A label such as "EU" matches no case and gives eu1.
        switch (region) {
            case "US":
                host = "nam1.cloud.thethings.network";
                break;
            case "AU":
                host = "au1.cloud.thethings.network";
                break;
            default:
                host = "eu1.cloud.thethings.network";
                break;
        }

        // Only the redirect URI is encoded, since it holds ':' and '/'. response_type=code asks
        // for an authorization code, which is exchanged for a token after the redirect.
        String authorizeUrl = "https://" + host + "/oauth/authorize?client_id=" + CLIENT_ID
                + "&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&response_type=code";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authorizeUrl)));
    }
}
