/*
 * Embeds the same music site in a fragment and shows a one-time notice about slow searches when
 * the fragment first becomes visible. onCreateView inflates the layout and calls setupWebView,
 * which enables scripts, popups and storage and loads the home page. Visibility reaches
 * showSearchIntroduction by two routes: onHiddenChanged for show and hide transactions, and
 * setUserVisibleHint for pager use. A flag in the "setting" preferences keeps the notice from
 * appearing again. Windows opened by the page go to FragmentPopupChromeClient, which forwards
 * links with a fixed prefix to DWebActivity.
 */
package com.pririvan.dnewmusicplayer.dmyfreemp3s;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pririvan.dnewmusicplayer.R;

public class DMyFreeMp3sFragment extends Fragment {
    private WebView webView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.d_activity_my_free_mp3s, container, false);
        webView = view.findViewById(R.id.webView);
        setupWebView();
        return view;
    }

    protected void setupWebView() {
        // Setting a plain WebViewClient keeps link navigation inside this WebView rather than
        // handing it to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new FragmentPopupChromeClient());

        String ua = webView.getSettings().getUserAgentString();
        WebSettings webSettings = webView.getSettings();
        webSettings.setUserAgentString(ua);
        webSettings.setJavaScriptEnabled(true);
        // This is needed so that links opening a new window reach onCreateWindow in the popup
        // client.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        // 设置webview自适应手机屏幕
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webView.loadUrl("https://my-free-mp3s.com/");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // This callback fires on show and hide changes, not when the fragment is first added.
        if (!hidden) {
            // Show the introduction when the fragment becomes visible
            showSearchIntroduction();
        }
    }

    /* Search Introduction Prompt to User */
    private void showSearchIntroduction() {
        // Without an attached activity there is no context for preferences or the dialog. Nothing
        // happens, and the flag stays set for the next visibility change.
        if (getActivity() != null) {
            SharedPreferences preferences = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
            // The default is true, so the notice appears on first run, before the key has ever
            // been written.
            boolean isShowWebSearchDialog = preferences.getBoolean("isShowWebSearchIntroductionDialog", true);
            if (isShowWebSearchDialog) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("VIP Search Introduction")
                        .setMessage("Due to the huge VIP music resources, the search may not be responded. Please try again.Or please check the network and restart the app.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                // The flag is cleared as soon as the dialog is shown, not when Ok is pressed.
                // Closing the dialog in any way therefore counts as seen.
                preferences.edit().putBoolean("isShowWebSearchIntroductionDialog", false).apply();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cache, including its disk files, is cleared before the view is destroyed.
        webView.clearCache(true);
        webView.destroy();
    }

    /**
     * Each new window gets a WebView that is never shown and whose client blocks every URL. Only
     * URLs with the fixed share-page prefix are forwarded to DWebActivity, without a title.
     */
    class FragmentPopupChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView newWebView = new WebView(view.getContext());
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("https://sendto.club/")) {
                        DWebActivity.start(view.getContext(), url, null);
                    }
                    return true;
                }
            });
            // Handing the new view back through the transport and sending the message lets the
            // page's popup open; returning true confirms it.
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


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can be called before onCreateView or before the fragment is attached.
        // showSearchIntroduction needs only the activity, so it does not depend on the WebView
        // existing.
        if (isVisibleToUser) {
            showSearchIntroduction();
        }
    }
}
