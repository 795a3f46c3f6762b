/*
 * Shows the music site in a WebView on its own screen. onCreate inflates the layout, hides the VIP
 * label, then calls setupWebView, which installs the page and popup clients, turns on scripts,
 * popups and storage, and loads the site's home page. Windows the page tries to open are caught by
 * ActivityPopupChromeClient, which sends links with one fixed prefix to DWebActivity, where
 * downloads are handled. The WebView is destroyed together with the screen.
 */
package com.pririvan.dnewmusicplayer.dmyfreemp3s;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pririvan.dnewmusicplayer.R;

public class DMyFreeMp3sActivity extends AppCompatActivity {
    private WebView webView;
    private TextView vipTextView;

    /**
     * The label is looked up each time this runs, so it must be called after setContentView, as
     * onCreate does.
     */
    private void hideVipText() {
        vipTextView = findViewById(R.id.tv_vip_kg_majia_gone);
        vipTextView.setVisibility(View.GONE);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d_activity_my_free_mp3s);
        // setupWebView reads this field, so the lookup has to come before that call.
        webView = findViewById(R.id.webView);
        hideVipText();
        setupWebView();
    }
    protected void setupWebView() {
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ActivityPopupChromeClient());
        // Downloads started from this page are dropped here; file downloads happen in DWebActivity
        // instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            }
        });
        // The default agent is read and written back unchanged, so the page sees the stock WebView
        // agent.
        String ua = webView.getSettings().getUserAgentString();
        WebSettings webSettings = webView.getSettings();
        webSettings.setUserAgentString(ua);
        webSettings.setJavaScriptEnabled(true);
        // With multiple windows on, a link that opens a new window goes to onCreateWindow in the
        // chrome client instead of loading in this view.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Wide viewport together with overview mode scales a desktop-width page down to the screen
        // width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webView.loadUrl("https://my-free-mp3s.com/");
    }
    @Override
    public void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }


    /**
     * Each popup request gets a new WebView that is never added to the screen. Its client returns
     * true for every URL, so it loads nothing itself. Only URLs with the fixed download-page
     * prefix go anywhere: they are opened in DWebActivity. All other URLs are dropped.
     */
    class ActivityPopupChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView newWebView = new WebView(view.getContext());
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("https://unrefs.me/")) {
                        DWebActivity.start(view.getContext(), url, "MP3 download,click \"ENTER\"");
                    }
                    return true;
                }
            });
            // WebView receives the new window through the transport in resultMsg.obj. Sending the
            // message completes the hand-off, and returning true reports that a window was
            // created.
            WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
            webViewTransport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }
    }

    /**
     * Every override defers to WebViewClient, so pages load inside this WebView with default
     * behaviour.
     */
    class PageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
