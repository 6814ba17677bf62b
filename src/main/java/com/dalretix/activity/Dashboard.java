/*
 * Shows the survey web page for the chosen organization and language inside a WebView, with a
 * title bar styled from the stored organization. onCreate reads the language, organization,
 * timestamp and device token from AppPreferences, builds the query URL from ServerUrls, and loads
 * it unless restored state already holds a page. LoadingWebViewClient shows a progress dialog
 * while pages load and closes the screen when a load fails. A file input on the page opens a
 * chooser with the gallery and, when a temp file can be made, the camera; the pick comes back
 * through onActivityResult to the stored callback.
 */
package com.dalretix.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.prefs.AppPreferences;
import app.prefs.ServerUrls;

import com.dalretix.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Dashboard extends AppCompatActivity implements View.OnClickListener {
    WebView webView;
    RelativeLayout titleBar;
    TextView titleView;
    ImageView backIcon;
    ImageView homeIcon;
    LinearLayout backButton;
    String url;
    AppPreferences prefs;
    /**
     * Non-null only while a load is showing the dialog; the client sets it back to null on finish
     * or error, so the next load creates a new dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Pending answer for the page's file input. onShowFileChooser sets it, and onActivityResult
     * clears it after passing the picked URI or null.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * file: URI of the last temp image handed to the camera; used when the camera result comes
     * back without a data string.
     */
    private String photoPath;

    @TargetApi(11)
    private void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        // Wide viewport together with overview mode fits the page to the screen width. Built-in
        // pinch zoom stays on, while the on-screen zoom buttons are hidden on newer APIs.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        if (android.os.Build.VERSION.SDK_INT > 11) {
            settings.setDisplayZoomControls(false);
        }

        // Remote debugging of page content is turned on only for debuggable builds on API 19 or
        // later, where this static call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);
        // Installs the client whose callbacks drive the progress dialog and the error handling.
        this.webView.setWebViewClient(new LoadingWebViewClient());
    }

    private File createImageFile() throws IOException {
        // Creates an empty .jpg in the public Pictures directory, named JPEG_ plus a
        // yyyyMMdd_HHmmss stamp. createTempFile inserts random characters before the suffix, so
        // two calls in the same second still get different files. Throws IOException when the file
        // cannot be created.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        return imageFile;
    }

    /**
     * Must run after setContentView. The back area and the home icon both report to onClick.
     */
    public void initViews() {
        backIcon = findViewById(R.id.ivBack);
        backButton = findViewById(R.id.llBack);
        backButton.setOnClickListener(this);

        homeIcon = findViewById(R.id.ivHome);
        homeIcon.setOnClickListener(this);

        titleView = findViewById(R.id.tvTitle);
        titleBar = findViewById(R.id.rlTitleBar);

        webView = findViewById(R.id.wvFeedback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is the one onShowFileChooser passes to startActivityForResult; any other
        // result goes to the superclass.
        if (requestCode == 1 && filePathCallback != null) {

            Uri[] results = null;

            if (resultCode == RESULT_OK) {

                // A camera app writes to the EXTRA_OUTPUT file and may return no data, so the
                // stored photoPath is used instead. A gallery pick returns its URI as the data
                // string.
                if (intent == null || intent.getDataString() == null) {
                    if (photoPath != null) {
                        results = new Uri[]{Uri.parse(photoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // The callback is answered even on cancel or failure, with results left null, and is
            // then cleared so the page can open the chooser again.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView history first; only when there is none does the activity
        // itself go back and close.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBack:
                onBackPressed();
                break;
            case R.id.ivHome:
                // Home closes this screen at once, skipping any page history, and returns to the
                // activity that started it.
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These values are read after MainActivity has stored the organization and timestamp and
        // then started this screen.
        prefs = AppPreferences.getInstance(this);

        // Status bar color needs API 21. A missing organization reads as the first value checked,
        // since that is its getString default; any value the first two checks don't match gets the
        // third color.
        if (Build.VERSION.SDK_INT >= 21) {
            if (prefs.getString(AppPreferences.organizationKey).equals("bpcl")) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.bpcl_color));
            } else if (prefs.getString(AppPreferences.organizationKey).equals("hpcl")) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.hpcl_color));
            } else {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.iocl_color));
            }
        }
        setContentView(R.layout.activity_dashboard);
        initViews();

        // Example: with language en, the URL is the base followed by
        // language=en&organization=<org>&time_stamp=<millis>&device_token=<token>, with each value
        // joined exactly as stored.
        url = ServerUrls.baseUrl + ServerUrls.languageParam + prefs.getString(AppPreferences.languageKey)
                + "&" + ServerUrls.organizationParam + prefs.getString(AppPreferences.organizationKey)
                + "&" + ServerUrls.timeStampParam + prefs.getString(AppPreferences.timeStampKey)
                + "&" + ServerUrls.deviceTokenParam + prefs.getString(AppPreferences.deviceTokenKey);

        Log.e("url", url);

        // Both language branches set the same title, colors and icons for each organization. The
        // first organization gets black title text and dark icons on its bar; the other two get
        // white icons.
        if (prefs.getString(AppPreferences.languageKey).equals("hi")) {
            if (prefs.getString(AppPreferences.organizationKey).equals("bpcl")) {
                titleView.setText(getString(R.string.text_bpcl));

                titleView.setTextColor(ContextCompat.getColor(this, R.color.black));
                titleBar.setBackgroundColor(ContextCompat.getColor(this, R.color.bpcl_color));
                homeIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.home_black));
                backIcon.setImageResource(R.drawable.back_grey);

            } else if (prefs.getString(AppPreferences.organizationKey).equals("hpcl")) {
                titleView.setText(getString(R.string.text_hpcl));
                titleBar.setBackgroundColor(ContextCompat.getColor(this, R.color.hpcl_color));
                backIcon.setImageResource(R.drawable.back_white);
                homeIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.home_white));

            } else {
                titleView.setText(getString(R.string.text_iocl));
                titleBar.setBackgroundColor(ContextCompat.getColor(this, R.color.iocl_color));
                backIcon.setImageResource(R.drawable.back_white);
                homeIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.home_white));
            }
        } else {
            if (prefs.getString(AppPreferences.organizationKey).equals("bpcl")) {
                titleView.setText(getString(R.string.text_bpcl));
                titleView.setTextColor(ContextCompat.getColor(this, R.color.black));
                titleBar.setBackgroundColor(ContextCompat.getColor(this, R.color.bpcl_color));
                backIcon.setImageResource(R.drawable.back_grey);
                homeIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.home_black));


            } else if (prefs.getString(AppPreferences.organizationKey).equals("hpcl")) {
                titleView.setText(getString(R.string.text_hpcl));
                titleBar.setBackgroundColor(ContextCompat.getColor(this, R.color.hpcl_color));
                backIcon.setImageResource(R.drawable.back_white);
                homeIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.home_white));


            } else {
                titleView.setText(getString(R.string.text_iocl));
                titleBar.setBackgroundColor(ContextCompat.getColor(this, R.color.iocl_color));
                backIcon.setImageResource(R.drawable.back_white);
                homeIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.home_white));

            }
        }

        // Settings and the client are installed before state is restored and before any page
        // loads.
        configureWebView(webView);

        // After recreation, such as a rotation, this brings back the saved WebView history, which
        // also gives the WebView a current URL.
        if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, WebChromeClient.FileChooserParams fileChooserParams) {

                // A chooser that is still pending gets null first, so its page callback is not
                // left waiting.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }

                filePathCallback = filePath;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera option is offered only if some app handles image capture and the temp
                // file could be made; otherwise only the gallery picker is offered.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", photoPath);
                    } catch (IOException ex) {
                        Log.e("Landing", "Unable to create Image File", ex);
                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // Stored for onActivityResult, which falls back to it when the camera
                        // returns no data.
                        photoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }

                // The gallery side asks for any openable image. The camera intent, if there is
                // one, is added to the chooser as an extra initial choice.
                Intent contentSelectionIntent = new Intent(
                        Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, 1);

                // Returning true tells the WebView that this activity handles the chooser and will
                // answer the callback.
                return true;
            }

        });

        // Loads the built URL only when restored state gave no page, so history survives
        // recreation instead of being replaced.
        if (webView.getUrl() == null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Ties the progress dialog to page loading: a dialog is created when a load starts and no
     * dialog exists, and it is dismissed when a page finishes or fails.
     */
    public class LoadingWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // create progress dialog instance if it has not created yet
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(Dashboard.this);
                progressDialog.setMessage("Loading...");
                progressDialog.show();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // A failed load shows a toast, dismisses the dialog and closes the screen, returning
            // to the activity below.
            Toast.makeText(getApplicationContext(),
                    "Unable to load!", Toast.LENGTH_SHORT)
                    .show();
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history into the same bundle that onCreate passes to restoreState.
        webView.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps through page history while there is any; otherwise normal key
        // handling applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
