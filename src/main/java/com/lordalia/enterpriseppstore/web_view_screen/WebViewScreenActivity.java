/*
 * Opens the web app passed in the launching intent, preferring a Chrome Custom Tab and falling
 * back to an in-app WebView. onCreate reads the app model and openWebApp picks a path. The Custom
 * Tab path finishes this activity right after launching. The WebView path inflates its layout and
 * keeps the activity open, with back navigation through the page history. Exceptions on the Custom
 * Tab path fall through to the WebView.
 */
package com.lordalia.enterpriseppstore.web_view_screen;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.FileLogger;
import app.model2.DownloadingAppModel;

import com.lordalia.R;

import java.net.MalformedURLException;
import java.net.URL;

import storeutil.AppInstallUtils;
import storeutil.NetworkUtils;
import browser.BrowserUtils;
import androidx.browser.customtabs.CustomTabsIntent;

public class WebViewScreenActivity extends AppCompatActivity {

    /**
     * Read from the "selectedWebApp" extra in onCreate; its URL, icon, description and category
     * feed both display paths.
     */
    private DownloadingAppModel webApp;
    /**
     * Set only on the WebView path and stays null when a Custom Tab is used, which onBackPressed
     * checks.
     */
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Returns the shared cookie manager, or null if creating the sync manager or getting the
     * instance throws; callers use the result directly inside their own try blocks.
     */
    private CookieManager getCookieManager(){
        CookieManager cookieManager  = null;
        try{
            CookieSyncManager.createInstance(this);
            cookieManager = CookieManager.getInstance();
        }catch (Exception ignored){

        }
        return cookieManager;
    }

    private void openWebApp() {
        // Custom Tabs are only tried on API 16 (Jelly Bean) or later; older devices go straight to
        // the WebView.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            openInCustomTab();
        }else{
            loadInWebView();
        }
    }

    private void openInCustomTab() {
        // Without the Chrome package installed, the WebView is used before any Custom Tabs package
        // lookup.
        if(AppInstallUtils.isAppInstalled("com.android.chrome", this.getApplicationContext()) == false) {
            loadInWebView();
            return;
        }
        FileLogger.logEntering();
        try {
            String customTabsPackageName = BrowserUtils.getCustomTabsPackage(getApplicationContext());

            if (customTabsPackageName == null) {
                //Didn't find any CustomTabs aware browser. Open url using WebView
                loadInWebView();
            } else {
                getCookieManager().setAcceptCookie(true);
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setShowTitle(true);
                builder.enableUrlBarHiding();
                // The icon is Base64 text; null or the literal string "null" falls back to the
                // bundled default icon for the toolbar action button.
                String icon = webApp.getAppIcon();
                Bitmap iconBitmap;
                if (icon == null || icon.equals("null")) {
                    iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_icon);
                } else {
                    byte[] decodedString = Base64.decode(webApp.getAppIcon(), Base64.DEFAULT);
                    iconBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                }

                // The action button sends a broadcast with the "eam_web_app_button_action" action
                // and is labelled with the app description.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 100,
                        new Intent("eam_web_app_button_action"), 0);
                builder.setActionButton(iconBitmap, webApp.getAppDescription(), pendingIntent, false);
                CustomTabsIntent customTabsIntent = builder.build();
                // Pins the intent to the package found above so the URL opens in that browser; the
                // activity finishes once the tab is launched.
                customTabsIntent.intent.setPackage(customTabsPackageName);
                customTabsIntent.launchUrl(this, Uri.parse(webApp.getAppUrl()));
                finish();
            }
        } catch (Exception e) {
            FileLogger.logError(e);
            e.printStackTrace();
            loadInWebView();
            FileLogger.logExiting();
        }
    }

    private void loadInWebView() {
        setContentView(R.layout.web_view_screen);
        setTitle(webApp.getAppCategory());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        final TextView errorText = findViewById(R.id.textViewError);
        FileLogger.logEntering();
        try {
            URL mURL;
            try {
                // Parses the URL only to validate it: a malformed address shows the load error
                // text and returns before any WebView setup, so nothing loads.
                mURL = new URL(webApp.getAppUrl());
            } catch (MalformedURLException e) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.page_load_error));
                FileLogger.logError(e);
                FileLogger.logExiting();
                return;
            }
            webView.setWebViewClient(new WebViewClient());

            getCookieManager().setAcceptCookie(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onProgressChanged(WebView webView, int p) {
                    progressBar.setProgress(p);
                    // At 100 the bar hides; any lower value shows it again if hidden, so it
                    // reappears when a new page starts loading.
                    if(p == 100){
                        progressBar.setVisibility(View.INVISIBLE);
                    } else if (progressBar.getVisibility() == View.INVISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Replaces the plain client set above. When a page starts, the error text is hidden.
            // On a load error it shows the network warning when no network is available, and the
            // page load error otherwise.
            webView.setWebViewClient(new WebViewClient(){

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    errorText.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(NetworkUtils.isNetworkAvailable(WebViewScreenActivity.this) ? getString(R.string.page_load_error) : getString(R.string.network_warning));
                }
            });
            webView.loadUrl(webApp.getAppUrl());

            progressBar.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            FileLogger.logError(e);
        }

        FileLogger.logExiting();
    }


    @Override
    public void onBackPressed() {
        // Walks back through the WebView history first and closes only when there is nothing left
        // to go back to.
        if(webView != null && webView.canGoBack()){
            webView.goBack();
        }else{
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webApp = (DownloadingAppModel) getIntent().getSerializableExtra("selectedWebApp");
        openWebApp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The up arrow enabled in loadInWebView closes the screen.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
