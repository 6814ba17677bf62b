/*
 * Checks the survey screen Dashboard under Robolectric: the URL built from the landing choices,
 * the organization colour theme, the WebView client's progress and error handling, back and home
 * navigation, restore on recreate, and the file chooser path that answers page uploads. Each test
 * seeds AppPreferences through open as the landing screen would, then builds Dashboard and drives
 * its WebView through Robolectric shadows. setUp clears the AppPreferences singleton so each test
 * gets a preferences object bound to its own application.
 */
package com.dalretix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import app.prefs.AppPreferences;
import app.prefs.ServerUrls;

import com.dalretix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() {
        // Robolectric gives each test a new Application, so the static singleton is cleared before
        // getInstance binds it to the current one.
        AppPreferences.instance = null;
        app = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance(app);
    }

    /** Opens Dashboard the way the landing screen does, for the given organization. */
    private ActivityController<Dashboard> open(String language, String organization) {
        prefs.setString(AppPreferences.languageKey, language);
        prefs.setString(AppPreferences.organizationKey, organization);
        // A fixed value in epoch milliseconds, so the page Dashboard loads does not depend on the
        // clock.
        prefs.setString(AppPreferences.timeStampKey, "1700000000000");
        // setup runs the activity through create, start and resume, so the theme and the first
        // page load are in place when this returns.
        return Robolectric.buildActivity(Dashboard.class, new Intent(app, Dashboard.class)).setup();
    }

    private WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.wvFeedback);
    }

    @Test
    public void dashboardLoadsSurveyUrlFromTheLandingChoices() {
        // The fake device id is expected at the end of the loaded URL as device_token.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("abc");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the HPCL tile stores the organization and a fresh time stamp, then starts
        // Dashboard. The started intent is reused so Dashboard receives exactly what the landing
        // screen sent.
        main.findViewById(R.id.llHPCL).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, next).setup().get();

        // The time stamp is read back from preferences because the tile wrote the current clock
        // value, which the test cannot know in advance.
        assertEquals(ServerUrls.baseUrl + "language=en&organization=hpcl&time_stamp="
                        + prefs.getString(AppPreferences.timeStampKey) + "&device_token=abc",
                shadowOf(webView(dashboard)).getLastLoadedUrl());
    }

    @Test
    public void titleBarTakesTheOrganizationTheme() {
        // The three arrays are indexed together, so organization i expects colour i and title i.
        // Running both languages shows that the theme does not depend on language.
        String[] organizations = {"bpcl", "hpcl", "iocl"};
        int[] colors = {R.color.bpcl_color, R.color.hpcl_color, R.color.iocl_color};
        int[] titles = {R.string.text_bpcl, R.string.text_hpcl, R.string.text_iocl};
        for (String language : new String[]{"en", "hi"}) {
            for (int i = 0; i < organizations.length; i++) {
                Dashboard dashboard = open(language, organizations[i]).get();
                // bpcl, at index 0, is the only organization that expects black title text, the
                // black home icon and the grey back icon; the others expect white.
                boolean bpcl = i == 0;

                int color = app.getColor(colors[i]);
                // The status bar and the title bar background must both carry the organization
                // colour.
                assertEquals(color, dashboard.getWindow().getStatusBarColor());
                assertEquals(color, ((ColorDrawable) dashboard.findViewById(R.id.rlTitleBar).getBackground()).getColor());
                TextView title = (TextView) dashboard.findViewById(R.id.tvTitle);
                assertEquals(app.getString(titles[i]), title.getText().toString());
                assertEquals(app.getColor(bpcl ? R.color.black : R.color.white), title.getCurrentTextColor());
                assertEquals(bpcl ? R.drawable.home_black : R.drawable.home_white, drawableOf(dashboard, R.id.ivHome));
                assertEquals(bpcl ? R.drawable.back_grey : R.drawable.back_white, drawableOf(dashboard, R.id.ivBack));
            }
        }
    }

    private int drawableOf(Activity activity, int id) {
        // getCreatedFromResId gives the resource the drawable was inflated from, so icons are
        // compared by resource id rather than by pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pageLoadShowsProgressAndErrorClosesScreen() {
        Dashboard dashboard = open("en", "iocl").get();
        WebViewClient client = shadowOf(webView(dashboard)).getWebViewClient();

        // The first page start must show a progress dialog.
        client.onPageStarted(webView(dashboard), "u", null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // A second start while loading must reuse the same dialog instead of stacking another one.
        client.onPageStarted(webView(dashboard), "u2", null);
        assertSame(progress, ShadowDialog.getLatestDialog());
        client.onPageFinished(webView(dashboard), "u");
        assertFalse(progress.isShowing());

        // After a load error the screen must show the toast and finish.
        client.onReceivedError(webView(dashboard), -2, "host", "u");
        assertEquals("Unable to load!", ShadowToast.getTextOfLatestToast());
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void backStepsThroughHistoryThenCloses() {
        Dashboard dashboard = open("en", "bpcl").get();
        // Three history entries are pushed; the last one pushed is the current page.
        shadowOf(webView(dashboard)).pushEntryToHistory("page1");
        shadowOf(webView(dashboard)).pushEntryToHistory("page2");
        shadowOf(webView(dashboard)).pushEntryToHistory("page3");

        // llBack and the hardware back key each step back once while history remains, page3 to
        // page2 to page1. The key returning true means Dashboard consumed it.
        dashboard.findViewById(R.id.llBack).performClick();
        assertTrue(dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("page1", webView(dashboard).getUrl());
        assertFalse(dashboard.isFinishing());

        // At page1 there is nothing left to go back to, so back closes the screen.
        dashboard.findViewById(R.id.llBack).performClick();
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void homeClosesDashboard() {
        Dashboard dashboard = open("en", "hpcl").get();
        shadowOf(webView(dashboard)).pushEntryToHistory("page1");
        shadowOf(webView(dashboard)).pushEntryToHistory("page2");

        // Home finishes the screen even with history left, unlike back.
        dashboard.findViewById(R.id.ivHome).performClick();
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void recreatedDashboardRestoresItsPage() {
        ActivityController<Dashboard> controller = open("en", "iocl");
        shadowOf(webView(controller.get())).pushEntryToHistory("page2");

        // recreate destroys the activity and builds it again from its saved instance state; the
        // new WebView must show the page that was current before.
        controller.recreate();

        WebView restored = webView(controller.get());
        assertEquals("page2", restored.getUrl());
    }

    /**
     * Every answer the page callback receives is appended, so the list size counts answers and a
     * null element means an empty answer.
     */
    private List<Uri[]> showChooser(Dashboard dashboard) {
        final List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        // No chooser params are passed, so Dashboard must build the chooser intent itself.
        shadowOf(webView(dashboard)).getWebChromeClient().onShowFileChooser(webView(dashboard), callback, null);
        return answers;
    }

    @Test
    public void fileChooserAnswersPageWithPickedUri() {
        Dashboard dashboard = open("en", "bpcl").get();
        List<Uri[]> answers = showChooser(dashboard);
        ShadowActivity.IntentForResult chooser = shadowOf(dashboard).getNextStartedActivityForResult();
        // Request code 1 is the value that ties the activity result back to the pending upload
        // callback.
        assertEquals(1, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        Uri picked = Uri.parse("content://media/external/images/1");
        // A picked item comes back as the result intent's data and must reach the page as a
        // one-element array.
        shadowOf(dashboard).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(1, answers.size());
        assertEquals(picked, answers.get(0)[0]);
    }

    @Test
    public void cameraCaptureWithoutDataAnswersThePhotoPath() {
        // Registers a fake camera so the package manager resolves ACTION_IMAGE_CAPTURE, which
        // leads Dashboard to offer a capture intent in the chooser.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The pictures directory must exist for Dashboard to create the photo file that it hands
        // to the camera.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();

        Dashboard dashboard = open("en", "bpcl").get();
        List<Uri[]> answers = showChooser(dashboard);
        ShadowActivity.IntentForResult chooser = shadowOf(dashboard).getNextStartedActivityForResult();
        // The capture intent is the first initial intent offered beside the chooser, and its
        // EXTRA_OUTPUT is where the camera writes.
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // A camera result carries no data, so the page must be answered with the output file's
        // path instead.
        shadowOf(dashboard).receiveResult(chooser.intent, Activity.RESULT_OK, null);

        assertEquals(1, answers.size());
        assertEquals(output.getPath(), answers.get(0)[0].getPath());
    }

    @Test
    public void cancelAndRepeatedRequestAnswerNull() {
        Dashboard dashboard = open("en", "bpcl").get();
        // Opening a second chooser before the first is answered gives the pending callback null at
        // once, and the new callback replaces it.
        List<Uri[]> first = showChooser(dashboard);
        List<Uri[]> second = showChooser(dashboard);
        assertEquals(1, first.size());
        assertNull(first.get(0));

        ShadowActivity.IntentForResult chooser = shadowOf(dashboard).getNextStartedActivityForResult();
        // Cancelling answers the pending callback with null, and the first callback must not be
        // answered a second time.
        shadowOf(dashboard).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, second.size());
        assertNull(second.get(0));
        assertEquals(1, first.size());
    }
}
