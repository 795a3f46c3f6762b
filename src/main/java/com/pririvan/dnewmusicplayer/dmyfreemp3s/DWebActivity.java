/*
 * Opens one page in a WebView and turns the page's downloads into files saved by the download
 * service. start puts the URL in an intent. onCreate configures the WebView, loads that URL and
 * binds DDownloadMusicService. When the page starts a download, onDownloadStart parses artist and
 * title from the Content-Disposition header and passes them, with the URL, to the service binder,
 * which saves to the web download folder. Back steps through page history before leaving, and
 * onDestroy undoes the binding.
 */
package com.pririvan.dnewmusicplayer.dmyfreemp3s;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririvan.dnewmusicplayer.R;
import com.pririvan.dnewmusicplayer.util.FileHelper;
import com.pririvan.dnewmusicplayer.util.LogUtil;
import com.pririvan.dnewmusicplayer.ddownload.DDownloadMusicService;

public class DWebActivity extends AppCompatActivity implements DownloadListener  {
    private final String tag = getClass().getSimpleName();
    private WebView webView;
    private String url;
    private ProgressBar progressBar;
    private DDownloadMusicService.DownloadBinder serviceBinder;
    /**
     * The connection sets serviceBinder and downloadService once binding completes. Until then
     * both stay null, and startDownload does nothing.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            serviceBinder = (DDownloadMusicService.DownloadBinder) iBinder;
            downloadService = serviceBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
    private DDownloadMusicService downloadService;
    /**
     * This is true only if bindService accepted the request; onDestroy unbinds only in that case.
     */
    private boolean bound;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d_activity_web);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        url = getIntent().getStringExtra("url");
        webView = findViewById(R.id.webView);
        hideVipText();
        webView.setWebViewClient(new PageLoadClient());
        // This listener is replaced by setDownloadListener(this) below, so downloads end up in
        // this activity's onDownloadStart.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            }
        });

        String ua = webView.getSettings().getUserAgentString();
        WebSettings webSettings = webView.getSettings();
        // "VIP" is appended to the default agent string with no separator, so the server sees a
        // changed agent.
        webSettings.setUserAgentString(ua+"VIP");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);

        webView.setDownloadListener(this);
        // Set this enable  popup window
        webSettings.setSupportMultipleWindows(true);
        //set ui
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // A missing or empty extra leaves the WebView blank, but the service is still bound.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        progressBar = findViewById(R.id.progressbar);
        bindDownloadService();
    }

    /**
     * The popup clients use this entry point; onCreate reads the URL back from the "url" extra.
     */
    public static void start(Context context, String inputUrl,String inputTitle) {
        Intent intent = new Intent(context, DWebActivity.class);
        intent.putExtra("url", inputUrl);
        context.startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void hideVipText() {
        vipTextView = findViewById(R.id.tv_vip_kg_majia_gone);
        vipTextView.setVisibility(View.GONE);
    }

    private TextView vipTextView;

    @Override
    protected void onDestroy() {
        // A successful bind is undone, whether or not the connection has arrived.
        if(bound) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    private void bindDownloadService(){
        bound = bindService(new Intent(this, DDownloadMusicService.class),serviceConnection,BIND_AUTO_CREATE);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        LogUtil.debug(tag,"url="+url);
        LogUtil.debug(tag,"userAgent="+userAgent);
        LogUtil.debug(tag,"contentDisposition="+contentDisposition);
        LogUtil.debug(tag,"mimetype="+mimetype);
        LogUtil.debug(tag,"contentLength="+contentLength);
        String author = "",musicName = "";
        progressBar.setVisibility(View.GONE); //隐藏progressbar
        // For filename="Artist-Title.mp3", the text between the first and last quote is taken. The
        // site name and ".mp3" are removed, and the rest is split on "-": author "Artist", name
        // "Title"; without "-", all is the name. Without quotes, both stay empty.
        if (contentDisposition.contains("\"")) {
            String trimNameFromUrl = contentDisposition.substring(contentDisposition.indexOf("\"") + 1, contentDisposition.lastIndexOf("\""));
            trimNameFromUrl = trimNameFromUrl.replace("my-free-mp3s.com", "");
            trimNameFromUrl = trimNameFromUrl.replace(".mp3", "");
            String[] nameParts = trimNameFromUrl.split("-");
            // "A-B-C" gives author "A" and name "B", and the third part is dropped. Slashes in
            // either part become "_" through fileNamePart.
            author = nameParts.length > 1 ? fileNamePart(nameParts[0]) : "";
            musicName = fileNamePart(nameParts[nameParts.length > 1 ? 1 : 0]);
        }
        // If the callback arrives while the screen is closing, the parsed names are discarded and
        // no download starts.
        if(isFinishing() || isDestroyed()){
            return;
        }
        // Files are saved in the same folder that DMyWebDownloadActivity lists.
        startDownload(url, author,musicName, FileHelper.getWebDownloadDir());
    }


    @Override
    public void onBackPressed() {
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    class PageLoadClient extends WebViewClient  {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The bar is hidden each time a page finishes, including pages reached by redirects.
            progressBar.setVisibility(View.GONE);
            scrollToBottom();
        }
    }


    private void startDownload(String url, String artistName, String songName, String savePath) {
        if (serviceBinder != null)
            serviceBinder.startDownload(url,  artistName,songName, null, DWebActivity.this,savePath);
    }
    private void scrollToBottom() {
        // The vertical scroll is set to the view's own height, which moves one screenful down, not
        // necessarily to the end of the content.
        webView.scrollTo(0, webView.getHeight());
    }

    /**
     * Path separators become "_" so a name from the header cannot add folders: "AC/DC" becomes
     * "AC_DC".
     */
    private static String fileNamePart(String part) {
        return part.replace('/', '_').replace('\\', '_');
    }
}
