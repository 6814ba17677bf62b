/*
 * Checks the landing screen MainActivity and the application class it runs in. The tests cover the
 * default English layout and the values first saved to preferences, and language switching through
 * the Hindi row and the other-languages dialog. They also cover restoring a saved language, the
 * throttled version refresh, organization tiles that open Dashboard only when online, and the
 * connectivity broadcast path. A language change finishes the activity and starts a new
 * MainActivity, which follow builds from the started intent so the restarted screen can be
 * inspected. Offline is simulated by clearing the active network, which NetworkChecker reads
 * through the application's ConnectivityManager.
 */
package com.dalretix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.prefs.AppPreferences;

import com.dalretix.R;
import com.dalretix.network.ConnectivityReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        // Drops the preferences singleton so that it binds to this test's new Application.
        AppPreferences.instance = null;
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts MainActivity as the launcher does. */
    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the manifest makes MainActivity the launcher before building it from that
        // intent.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Starts the activity that the given one started last, as the system would. */
    private MainActivity follow(MainActivity activity) {
        // next is null when nothing was started, and getComponent then throws, so follow is only
        // used after a step that restarts the screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AppPreferences prefs() {
        return AppPreferences.getInstance(app);
    }

    private void setOffline() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // isOnline needs a non-null active network, so clearing it makes the app see itself as
        // offline.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @Test
    public void startShowsLandingScreenInEnglish() {
        MainActivity activity = launch();

        // The manifest's application class must be SwachhBaratApplication, because the locale code
        // and the connectivity listener are held there.
        assertTrue(app instanceof SwachhBaratApplication);
        assertEquals("Help us keep our fuel stations clean.", text(activity, R.id.tvLandingDesc));
        assertEquals("English", text(activity, R.id.tvLangEng));
        assertTrue(activity.findViewById(R.id.rlLangEng).isSelected());
        // 0xFFFFFFFF is opaque white, expected for both the selected English label and the status
        // bar.
        assertEquals(0xFFFFFFFF, ((TextView) activity.findViewById(R.id.tvLangEng)).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, activity.getWindow().getStatusBarColor());
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Tile width is derived from the screen width: subtract 59 pixels and split three ways. A
        // 480-pixel screen gives (480 - 59) / 3 = 140 with integer division.
        assertEquals((width - 59) / 3, activity.findViewById(R.id.llHPCL).getLayoutParams().width);
        // The BPCL tile sits in a LinearLayout and holds the Hindi BPCL sub-tile as a direct
        // child.
        assertTrue(activity.findViewById(R.id.llBPCL).getLayoutParams() instanceof LinearLayout.LayoutParams);
        assertSame(activity.findViewById(R.id.llBPCL), activity.findViewById(R.id.llBPCLHin).getParent());
        // The first start saves English, marks later runs as not the first, and stores version
        // "1.0" and device token "12345". The token is expected even without phone state
        // permission, as the next test checks.
        assertEquals("en", prefs().getString(AppPreferences.languageKey));
        assertEquals("false", prefs().getString(AppPreferences.firstRunKey));
        assertEquals("1.0", prefs().getString(AppPreferences.currentVersionKey));
        assertEquals("12345", prefs().getString(AppPreferences.deviceTokenKey));
    }

    @Test
    public void startWithoutPhoneStatePermissionStillShowsLandingScreen() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Denying phone state permission must neither stop the landing screen nor change the
        // stored token.
        shadowOf(telephony).setReadPhoneStatePermission(false);

        MainActivity activity = launch();

        assertTrue(activity.findViewById(R.id.rlLangEng).isSelected());
        assertEquals("12345", prefs().getString(AppPreferences.deviceTokenKey));
    }

    @Test
    public void hindiRowSwitchesTheScreenToHindi() {
        MainActivity activity = launch();
        // Choosing Hindi saves its code and finishes the activity. The restarted MainActivity must
        // show Hindi text and mark only the Hindi row.
        activity.findViewById(R.id.rlLangHin).performClick();

        assertEquals("hi", prefs().getString(AppPreferences.languageKey));
        assertTrue(activity.isFinishing());
        MainActivity restarted = follow(activity);
        assertEquals("अपनी भाषा चुनें", text(restarted, R.id.tvLandingDescSec));
        assertTrue(restarted.findViewById(R.id.rlLangHin).isSelected());
        assertFalse(restarted.findViewById(R.id.rlLangEng).isSelected());
    }

    @Test
    public void otherLanguageItemSavesItsCodeAndRestarts() {
        MainActivity activity = launch();
        activity.findViewById(R.id.rlLangOthers).performClick();

        assertTrue(activity.findViewById(R.id.rlLangOthers).isSelected());
        // Tapping other languages selects that row and shows a list dialog of nine languages,
        // where index 7 is Tamil.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Select language:-", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(9, dialog.getListView().getAdapter().getCount());
        assertEquals("Tamil", dialog.getListView().getAdapter().getItem(7));

        // Codes in dialog order. Item i must save codes[i] and the position i as a string, then
        // restart with the others row selected; for example, item 7 saves "ta" and "7".
        String[] codes = {"or", "bn", "pa", "gu", "mr", "ml", "te", "ta", "kn"};
        for (int i = 0; i < codes.length; i++) {
            if (i > 0) {
                // Each pick restarts the screen, so for every item after the first the dialog is
                // reopened on the new activity.
                activity.findViewById(R.id.rlLangOthers).performClick();
            }
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);

            assertEquals(codes[i], prefs().getString(AppPreferences.languageKey));
            assertEquals("" + i, prefs().getString(AppPreferences.selectedItemPosKey));
            activity = follow(activity);
            assertTrue(activity.findViewById(R.id.rlLangOthers).isSelected());
        }
    }

    @Test
    public void cancelClosesLanguageDialogAndKeepsTheLanguage() {
        MainActivity activity = launch();
        activity.findViewById(R.id.rlLangOthers).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        // Cancel only dismisses: the language stays en, no position is saved and nothing is
        // started.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog closes through a message on the main looper, which must run before isShowing
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals("en", prefs().getString(AppPreferences.languageKey));
        assertNull(prefs().getString(AppPreferences.selectedItemPosKey));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterStartRestoresTheSavedLanguage() {
        prefs().setString(AppPreferences.firstRunKey, "false");
        prefs().setString(AppPreferences.languageKey, "hi");
        // Rerunning the application's onCreate repeats the cold-start path, which applies the
        // saved Hindi locale before the screen launches.
        app.onCreate();
        MainActivity activity = launch();
        assertTrue(activity.findViewById(R.id.rlLangHin).isSelected());
        assertEquals("अपनी भाषा चुनें", text(activity, R.id.tvLandingDescSec));

        // A saved code other than en or hi maps to the others row, and launching must keep that
        // code unchanged.
        prefs().setString(AppPreferences.languageKey, "ta");
        activity = launch();
        assertTrue(activity.findViewById(R.id.rlLangOthers).isSelected());
        assertFalse(activity.findViewById(R.id.rlLangHin).isSelected());
        assertEquals("ta", prefs().getString(AppPreferences.languageKey));
    }

    @Test
    public void versionIsRefreshedOnlyOnlineAndAtMostEvery72Hours() {
        prefs().setString(AppPreferences.currentVersionKey, "0.9");
        // A check one hour ago is within 72 hours, so the launch must leave version 0.9 and the
        // stored time untouched.
        long anHourAgo = System.currentTimeMillis() - 3600000L;
        prefs().setLong(AppPreferences.lastCheckedTimeKey, anHourAgo);
        launch();
        assertEquals("0.9", prefs().getString(AppPreferences.currentVersionKey));
        assertEquals(anHourAgo, prefs().getLong(AppPreferences.lastCheckedTimeKey));

        // Time 0 is long past 72 hours, but offline the refresh must be skipped and both values
        // must stay as they were.
        prefs().setLong(AppPreferences.lastCheckedTimeKey, 0);
        setOffline();
        launch();
        assertEquals("0.9", prefs().getString(AppPreferences.currentVersionKey));
        assertEquals(0, prefs().getLong(AppPreferences.lastCheckedTimeKey));
    }

    @Test
    public void organizationTileOpensDashboardWhenOnline() {
        MainActivity activity = launch();
        int[] tiles = {R.id.llBPCLEng, R.id.llBPCLHin, R.id.llHPCL, R.id.llIOCL};
        String[] organizations = {"bpcl", "bpcl", "hpcl", "iocl"};
        for (int i = 0; i < tiles.length; i++) {
            // Resetting to "none" before each tap shows that the tap itself writes the
            // organization; both BPCL sub-tiles save "bpcl".
            prefs().setString(AppPreferences.organizationKey, "none");
            long before = System.currentTimeMillis();
            activity.findViewById(tiles[i]).performClick();

            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
            assertEquals(organizations[i], prefs().getString(AppPreferences.organizationKey));
            // The time stamp is stored as a string of epoch milliseconds and must not be earlier
            // than the tap.
            assertTrue(Long.parseLong(prefs().getString(AppPreferences.timeStampKey)) >= before);
        }
    }

    @Test
    public void organizationTileOfflineShowsToastOnly() {
        MainActivity activity = launch();
        setOffline();
        // Offline, the tap only raises a toast: nothing starts and the organization stays "bpcl".
        activity.findViewById(R.id.llHPCL).performClick();

        assertEquals("Please enable internet", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("bpcl", prefs().getString(AppPreferences.organizationKey));
    }

    @Test
    public void connectivityBroadcastReachesTheRegisteredListener() {
        MainActivity activity = launch();
        // Launching registers the activity itself as the receiver's static listener.
        assertSame(activity, ConnectivityReceiver.connectivityListener);

        // A one-element array lets the lambda record the reported value; null would mean no call
        // arrived.
        final Boolean[] told = new Boolean[1];
        // Setting a listener through the application overwrites the receiver's static field,
        // replacing the activity.
        SwachhBaratApplication.getInstance().setConnectivityListener(isConnected -> told[0] = isConnected);
        setOffline();
        // Once the main looper runs, the broadcast reaches ConnectivityReceiver, which asks
        // NetworkChecker and passes false on to the listener.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Boolean.FALSE, told[0]);
    }
}
