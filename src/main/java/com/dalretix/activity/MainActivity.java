/*
 * Landing screen where the user picks a language and then an organization tile that opens
 * Dashboard. Language choices are written to AppPreferences and applied to the application's
 * locale, after which the activity restarts itself; the Others tile opens a dialog of further
 * languages. An organization tile stores the organization and a millisecond timestamp, but only
 * when NetworkChecker reports a connection, then starts Dashboard, which reads those values.
 * onCreate also records the app version at most once per 259200000 ms (72 hours) while online,
 * stores the device ID, and restores the highlighted language from preferences.
 */
package com.dalretix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.prefs.AppPreferences;

import com.dalretix.R;
import com.dalretix.network.NetworkChecker;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, com.dalretix.network.ConnectivityReceiver.ConnectivityListener {
    RelativeLayout hindiLayout, othersLayout, englishLayout;
    ImageView bpclEnglishIcon, bpclHindiIcon, hpclIcon, ioclIcon;
    LinearLayout bpclLayout;
    TextView hindiText, englishText, othersText;
    String appVersion;
    AppPreferences prefs;
    NetworkChecker connectivityChecker;
    /**
     * Highlights one language tile and sets the text colors. The Hindi and English branches also
     * save the language code and apply it as the app locale, while Others only changes the
     * highlight and leaves saving to the dialog. Every caller passes exactly one true; with
     * several true, the last matching block would decide the final look. It uses prefs, so it must
     * run after getInstance.
     */
    public void selectLanguage(boolean hindi, boolean english, boolean others) {
        if (hindi) {
            hindiLayout.setSelected(true);
            englishLayout.setSelected(false);
            othersLayout.setSelected(false);
            hindiText.setTextColor(ContextCompat.getColor(this, R.color.white));
            englishText.setTextColor(ContextCompat.getColor(this, R.color.black));
            othersText.setTextColor(ContextCompat.getColor(this, R.color.black));
            prefs.setString(AppPreferences.languageKey, "hi");
            ((SwachhBaratApplication) getApplicationContext()).setLocale("hi");
        }
        if (english) {
            hindiLayout.setSelected(false);
            othersLayout.setSelected(false);
            englishLayout.setSelected(true);
            hindiText.setTextColor(ContextCompat.getColor(this, R.color.black));
            othersText.setTextColor(ContextCompat.getColor(this, R.color.black));
            englishText.setTextColor(ContextCompat.getColor(this, R.color.white));
            prefs.setString(AppPreferences.languageKey, "en");
            ((SwachhBaratApplication) getApplicationContext()).setLocale("en");
        }

        if (others) {
            hindiLayout.setSelected(false);
            englishLayout.setSelected(false);
            othersLayout.setSelected(true);
            hindiText.setTextColor(ContextCompat.getColor(this, R.color.black));
            englishText.setTextColor(ContextCompat.getColor(this, R.color.black));
            othersText.setTextColor(ContextCompat.getColor(this, R.color.white));
        }
    }

    /**
     * Finds the views and sizes the organization tiles; must run after setContentView.
     */
    public void initViews() {
        //main view
        hindiLayout = findViewById(R.id.rlLangHin);
        hindiLayout.setOnClickListener(this);

        othersLayout = findViewById(R.id.rlLangOthers);
        othersLayout.setOnClickListener(this);

        englishLayout = findViewById(R.id.rlLangEng);
        englishLayout.setOnClickListener(this);

        bpclEnglishIcon = findViewById(R.id.llBPCLEng);
        bpclEnglishIcon.setOnClickListener(this);

        bpclHindiIcon = findViewById(R.id.llBPCLHin);
        bpclHindiIcon.setOnClickListener(this);

        hpclIcon = findViewById(R.id.llHPCL);
        hpclIcon.setOnClickListener(this);

        ioclIcon = findViewById(R.id.llIOCL);
        ioclIcon.setOnClickListener(this);

        bpclLayout = findViewById(R.id.llBPCL);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The integer division happens before widening to double. A 1080 px wide screen gives
        // (1080 - 59) / 3 = 340, and the height is 340 / 0.796, cast down to 427 px.
        double tileWidth = (displaymetrics.widthPixels - 59) / 3;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) tileWidth, (int) (tileWidth / 0.796));
        // These margins apply only to the views given layoutParams. The two inner icons of the
        // first tile use layoutParamsBpcl, which has the same size but no margins.
        layoutParams.setMargins(7, 10, 7, 10);

        LinearLayout.LayoutParams layoutParamsBpcl = new LinearLayout.LayoutParams((int) tileWidth, (int) (tileWidth / 0.796));
        // One LayoutParams object is shared by three views, so any later change to it affects all
        // three.
        bpclLayout.setLayoutParams(layoutParams);
        bpclEnglishIcon.setLayoutParams(layoutParamsBpcl);
        bpclHindiIcon.setLayoutParams(layoutParamsBpcl);

        hpclIcon.setLayoutParams(layoutParams);
        ioclIcon.setLayoutParams(layoutParams);

        hindiText = findViewById(R.id.tvLangHin);
        englishText = findViewById(R.id.tvLangEng);
        othersText = findViewById(R.id.tvLangOthers);

        TextView desc = findViewById(R.id.tvLandingDesc);
        TextView descSec = findViewById(R.id.tvLandingDescSec);
        TextView feedback = findViewById(R.id.tvFeedback);
        TextView tvBottom = findViewById(R.id.tvBottom);
    }

    public void openDashboard() {
        Intent intent = new Intent(MainActivity.this, Dashboard.class);
        startActivity(intent);
    }

    /**
     * Starts a fresh copy of this screen and finishes the current one, so the views are inflated
     * again after a locale change.
     */
    public void restartActivity() {
        Intent intent = new Intent(MainActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Offers nine further languages. The order of the adapter entries must match the switch below,
     * positions 0 to 8.
     */
    public void showLanguageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle(getString(R.string.select_lang) + ":-");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);

        arrayAdapter.add(getString(R.string.text_oriya));
        arrayAdapter.add(getString(R.string.text_bengali));
        arrayAdapter.add(getString(R.string.text_punjabi));
        arrayAdapter.add(getString(R.string.text_gujarati));
        arrayAdapter.add(getString(R.string.text_marathi));
        arrayAdapter.add(getString(R.string.text_malayalam));
        arrayAdapter.add(getString(R.string.text_telugu));
        arrayAdapter.add(getString(R.string.text_tamil));
        arrayAdapter.add(getString(R.string.text_kannada));

        // Cancel only dismisses the dialog: no language is stored and the screen does not restart.
        builder.setNegativeButton(getString(R.string.text_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Each position sets the locale and stores its language code. The position is then saved
        // as text, for example "4" for the fifth entry, before the screen restarts.
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        ((SwachhBaratApplication) getApplicationContext()).setLocale("or");
                        prefs.setString(AppPreferences.languageKey, "or");
                        break;
                    case 1:
                        ((SwachhBaratApplication) getApplicationContext()).setLocale("bn");
                        prefs.setString(AppPreferences.languageKey, "bn");
                        break;
                    case 2:
                        ((SwachhBaratApplication) getApplicationContext()).setLocale("pa");
                        prefs.setString(AppPreferences.languageKey, "pa");
                        break;
                    case 3:
                        ((SwachhBaratApplication) getApplicationContext()).setLocale("gu");
                        prefs.setString(AppPreferences.languageKey, "gu");
                        break;
                    case 4:
                        ((SwachhBaratApplication) getApplicationContext()).setLocale("mr");
                        prefs.setString(AppPreferences.languageKey, "mr");
                        break;
                    case 5:
                        ((SwachhBaratApplication) getApplicationContext()).setLocale("ml");
                        prefs.setString(AppPreferences.languageKey, "ml");
                        break;
                    case 6:
                        ((SwachhBaratApplication) getApplicationContext()).setLocale("te");
                        prefs.setString(AppPreferences.languageKey, "te");
                        break;
                    case 7:
                        ((SwachhBaratApplication) getApplicationContext()).setLocale("ta");
                        prefs.setString(AppPreferences.languageKey, "ta");
                        break;
                    case 8:
                        ((SwachhBaratApplication) getApplicationContext()).setLocale("kn");
                        prefs.setString(AppPreferences.languageKey, "kn");
                        break;
                }
                prefs.setString(AppPreferences.selectedItemPosKey,""+which);
                restartActivity();
            }
        });

        builder.show();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.rlLangHin:
                // Hindi and English are saved inside selectLanguage, so the restarted screen shows
                // the new locale.
                selectLanguage(true, false, false);
                restartActivity();
                break;

            case R.id.rlLangEng:
                selectLanguage(false, true, false);
                restartActivity();
                break;

            case R.id.rlLangOthers:
                // Others only changes the highlight here; the dialog picks and saves the actual
                // language.
                selectLanguage(false, false, true);
                showLanguageDialog();
                break;

            case R.id.llBPCLEng:
                // setPressed gives visual feedback on the tapped tile.
                bpclEnglishIcon.setPressed(true);
                // Organization and timestamp are stored, and Dashboard opened, only when online.
                // Offline, a toast appears and nothing is changed.
                if (connectivityChecker.isOnline()) {
                    prefs.setString(AppPreferences.organizationKey, "bpcl");
                    // The timestamp is the current time in milliseconds as decimal text; Dashboard
                    // sends it as time_stamp.
                    prefs.setString(AppPreferences.timeStampKey, System.currentTimeMillis() + "");
                    openDashboard();
                } else {
                    Toast.makeText(this, getString(R.string.text_enable_internet), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.llBPCLHin:
                bpclHindiIcon.setPressed(true);
                if (connectivityChecker.isOnline()) {
                    // Same flow as the English tile, storing the same organization value.
                    prefs.setString(AppPreferences.organizationKey, "bpcl");
                    prefs.setString(AppPreferences.timeStampKey, System.currentTimeMillis() + "");
                    openDashboard();
                } else {
                    Toast.makeText(this, getString(R.string.text_enable_internet), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.llHPCL:
                hpclIcon.setPressed(true);
                if (connectivityChecker.isOnline()) {
                    // Same flow, storing this tile's organization, which also selects the matching
                    // colors in Dashboard.
                    prefs.setString(AppPreferences.organizationKey, "hpcl");
                    prefs.setString(AppPreferences.timeStampKey, System.currentTimeMillis() + "");
                    openDashboard();
                } else {
                    Toast.makeText(this, getString(R.string.text_enable_internet), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.llIOCL:
                ioclIcon.setPressed(true);
                if (connectivityChecker.isOnline()) {
                    // Same flow; Dashboard styles any organization other than the first two with
                    // the third color set.
                    prefs.setString(AppPreferences.organizationKey, "iocl");
                    prefs.setString(AppPreferences.timeStampKey, System.currentTimeMillis() + "");
                    openDashboard();
                } else {
                    Toast.makeText(this, getString(R.string.text_enable_internet), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 21) {
            // White status bar on API 21 and later; the light-status-bar flag below makes the
            // status icons draw dark so they stay visible on it.
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));
        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_main);
        initViews();

        // prefs is assigned after initViews but before any selectLanguage call, which depends on
        // it.
        prefs = AppPreferences.getInstance(this);
        connectivityChecker = new NetworkChecker();
        if (connectivityChecker.isOnline()) {
            Log.e("Last Checked Time ", "" + prefs.getLong(AppPreferences.lastCheckedTimeKey));
            // A stored time of 0, meaning never checked, passes this test on the first online
            // launch. After that, the version is read again only once 259200000 ms have passed
            // since the last check.
            if (prefs.getLong(AppPreferences.lastCheckedTimeKey) + 259200000L < System.currentTimeMillis()) {
                try {
                    appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    // If the package lookup fails, the stored version is left as it was, but the
                    // check time is still updated.
                    prefs.setString(AppPreferences.currentVersionKey, appVersion);
                } catch (PackageManager.NameNotFoundException ex) {
                }

                long tsLong = System.currentTimeMillis();
                prefs.setLong(AppPreferences.lastCheckedTimeKey, tsLong);
            }
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(getApplicationContext().TELEPHONY_SERVICE);
        // Reading the device ID requires the phone-state permission; without it the call throws and
        // the stored token is kept. Its value is sent as device_token in the Dashboard URL.
        try {
            prefs.setString(AppPreferences.deviceTokenKey, telephonyManager.getDeviceId());
        } catch (SecurityException ex) {
        }

        // First run forces English, which saves "en", and sets the flag to "false". Later launches
        // pick the tile from the stored code, and any code other than en or hi highlights Others.
        if (prefs.getString(AppPreferences.firstRunKey).equals("true")) {
            selectLanguage(false, true, false);
            prefs.setString(AppPreferences.firstRunKey, "false");
        } else if (prefs.getString(AppPreferences.languageKey).equals("en")) {
            selectLanguage(false, true, false);
        } else if (prefs.getString(AppPreferences.languageKey).equals("hi")) {
            selectLanguage(true, false, false);
        } else {
            selectLanguage(false, false, true);
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
    }

    @Override
    protected void onResume() {
        // Registration is repeated on each resume, so this instance is the listener whenever it is
        // in front.
        super.onResume();

        // register connection status listener
        SwachhBaratApplication.getInstance().setConnectivityListener(this);
    }
}
