/*
 * Hosts a WebView that opens the home site, adds two extra request headers to each load it starts,
 * and switches between the page, a progress view and an error view. The error callbacks and the
 * title check record the kind of failure in errorState and load a bundled error page.
 * onPageFinished reads that state to choose which views to show, and onPageStarted keeps the last
 * real URL in backupurl so retry can reload it. onResume loads the URL that Setting saved under
 * "durl" once after start and again after each visit to Setting, which opens after three long
 * presses on the page.
 */
package in.norvotro;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class HomeScreen extends AppCompatActivity implements View.OnClickListener {

    WebView webview;
    ProgressBar mProgress;
    ImageView mRetry;
    RelativeLayout rlerror, rlerror2;
    TextView error;
    ImageView localLogo;
    int loadingFirst = 0;
    String urlMain = "www.storefront.example/";
    String website = "http://" + urlMain;
    boolean mErrorHappen;
    LinearLayout mHeader;

    FloatingActionButton fab;
    /**
     * Page that the floating button opens.
     */
    String webjobseeker = "http://www.storefront.example/";

    /**
     * Set when a page title contains "404", and cleared when back skips over the error page.
     */
    boolean is404Error = false;

    /**
     * 0 means no error, 1 a failed load and 2 a not-found title. onPageStarted clears it for each
     * new load and onPageFinished reads it to pick the views.
     */
    int errorState = 0;
    /**
     * Counts long presses on the page and goes back to 0 after the third one opens Setting.
     */
    int press = 0;

    /**
     * Replaced by each URL passed to onPageStarted but the error page's; retry reloads it.
     */
    String backupurl = urlMain;

    /**
     * Set at start and when Setting opens, so that onResume loads the saved URL only then.
     */
    boolean loadSavedUrl = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initWeb must run before setupWebView, because setupWebView uses the webview field that
        // initWeb looks up.
        setContentView(R.layout.activity_main);
        mErrorHappen = false;
        initWeb();
        setupWebView();

        // The client is set before the first loadUrl so that the first load's page and error
        // events reach it.
        webview.setWebViewClient(new OpenWebClient());

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                String notFound = "404";
                // A not-found page is spotted only by its title, so a title such as "404 Not
                // Found" switches to the error page even when the server sent content.
                if (title.contains(notFound)) {
                    displayError(notFound);
                    errorState = 2;
                    // Not found page
                    is404Error = true;
                    view.stopLoading();
                    view.loadUrl("file:///android_asset/error-page.html", getHeader());
                }

            }
        });

        // onResume runs right after onCreate with loadSavedUrl still true, so it starts a second
        // load, either of the saved URL or of website again.
        webview.loadUrl(website, getHeader());

        // Called after each layout pass of the view tree, for example when the soft keypad opens
        // or closes.
        webview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                webview.getWindowVisibleDisplayFrame(r);
                int screenHeight = webview.getRootView().getHeight();
                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;
            }
        });

    }

    /**
     * Looks up every view this screen uses and connects the click listeners. It must run before
     * any other method touches these fields.
     */
    void initWeb() {
        rlerror = (RelativeLayout) findViewById(R.id.rlerror);
        rlerror2 = (RelativeLayout) findViewById(R.id.rlerror2);
        error = (TextView) findViewById(R.id.error);
        webview = (WebView) findViewById(R.id.webview);
        mRetry = (ImageView) findViewById(R.id.retry);
        localLogo = (ImageView) findViewById(R.id.local_logo);
        mProgress = (ProgressBar) findViewById(R.id.progres);
        mHeader = (LinearLayout) findViewById(R.id.header);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        // The header starts hidden, and onPageFinished hides it again on every load.
        mHeader.setVisibility(View.GONE);

        mRetry.setOnClickListener(this);
        localLogo.setOnClickListener(this);
        fab.setOnClickListener(this);

        // Three long presses open the settings screen.
        webview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                press++;
                // True on the third long press. press then goes back to 0, so every third press
                // opens Setting.
                if (press > 2) {
                    Intent i = new Intent(HomeScreen.this, Setting.class);
                    // Set before Setting starts, so that when the user comes back, onResume loads
                    // whatever URL was picked there.
                    loadSavedUrl = true;
                    startActivity(i);
                    press = 0;
                }
                // Returning true marks the long press as handled, so the WebView does not run its
                // own long-press action.
                return true;
            }
        });
    }

    /**
     * Turns on a 5 MB app cache in the app's cache directory and enables JavaScript. LOAD_DEFAULT
     * lets HTTP cache headers decide when cached copies are used.
     */
    void setupWebView() {
        webview.getSettings().setAppCacheMaxSize(5 * 1024 * 1024); // 5MB
        webview.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setAppCacheEnabled(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Stays hidden until onPageFinished sees a load that finished with errorState 0 or 2.
        webview.setVisibility(View.GONE);
    }

    /**
     * Shows the overlay with only the spinner while a page loads.
     */
    void displayProgress() {
        rlerror.setVisibility(View.VISIBLE);
        rlerror2.setVisibility(View.GONE);
        error.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        mRetry.setVisibility(View.GONE);
    }

    /**
     * Hides every overlay view so that only the WebView area is left.
     */
    void displayNone() {
        loadingFirst = 0;
        rlerror.setVisibility(View.GONE);
        rlerror2.setVisibility(View.GONE);
        error.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
        mRetry.setVisibility(View.GONE);
    }

    /**
     * Shows the message and the retry button in place of the page.
     */
    void displayError(String txt) {
        rlerror.setVisibility(View.VISIBLE);
        rlerror2.setVisibility(View.VISIBLE);
        error.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
        error.setText(txt);
        mRetry.setVisibility(View.VISIBLE);
        webview.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id) {
            case R.id.local_logo:
                // The logo always goes back to the home site.
                webview.loadUrl(website, getHeader());
                break;
            case R.id.retry:
                mErrorHappen = false;
                // Reloads the last non-error URL that onPageStarted recorded.
                webview.loadUrl(backupurl, getHeader());
                break;
            case R.id.fab:
                mErrorHappen = false;
                webview.loadUrl(webjobseeker, getHeader());
                break;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow steps back in WebView history and closes the screen only when
            // there is no history left.
            case android.R.id.home:
                if (webview.canGoBack()) {
                    webview.goBack();
                } else {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (webview.canGoBack()) {
            // The error page shows that a page did not load or does not exist: go back 2 pages.
            if ("file:///android_asset/error-page.html".equals(webview.getUrl())) {
                webview.goBack();
                webview.goBack();
                is404Error = false;
            } else {
                webview.goBack();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Turns failed loads into the bundled error page and sends every link through loadUrl so that
     * the extra headers go with it.
     */
    class OpenWebClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mErrorHappen = true;
            errorState = 1;
            view.stopLoading();
            view.loadUrl("file:///android_asset/error-page.html", getHeader());
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // On API 23 and later this is called for failed requests of any resource on the page;
            // only a failed main page swaps in the error page, which this loads itself.
            if (request.isForMainFrame()) {
                errorState = 1;
                view.stopLoading();
                view.loadUrl("file:///android_asset/error-page.html", getHeader());
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel(); // Do not load pages with an invalid certificate.
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link again with getHeader() adds the custom headers. Returning true
            // stops the WebView from also loading the link by itself.
            view.loadUrl(url, getHeader());
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Hide web page after an error.
            if (errorState > 0) {
                webview.setVisibility(View.GONE);
            }
            errorState = 0;
            displayProgress();
            // The error page is left out so that retry reloads the page that failed, not the error
            // page itself.
            if (!url.equals("file:///android_asset/error-page.html")) {
                backupurl = url; // If request is fail or resource request then use this backupurl
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Example: a failed load sets 1 and keeps the WebView hidden. The error page's own
            // load then starts with 0, so it is shown when it finishes.
            switch (errorState) {
                case 0:
                    // No error
                    displayNone();
                    webview.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    // Load error.
                    webview.setVisibility(View.GONE);
                    break;
                case 2:
                    // Page not found.
                    displayNone();
                    webview.setVisibility(View.VISIBLE);
                    break;
            }

            if (!url.contains(urlMain)) {
                mHeader.setVisibility(View.GONE);
            } else {
                mHeader.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Builds a new map on each call that marks the request as coming from the Android app and
     * carries Splash.APP_VERSION.
     */
    private Map<String, String> getHeader() {

        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("x-app", "android");
        extraHeaders.put("x-app-version", Splash.APP_VERSION);

        return extraHeaders;
    }

    @Override
    protected void onResume() {
        // Loads on the first resume and on the return from Setting, so a URL picked there and
        // saved as "durl" is loaded. An empty value loads the home site instead.
        super.onResume();
        if (loadSavedUrl) {
            // Cleared first so that later resumes, such as coming back from the background, keep
            // the current page.
            loadSavedUrl = false;
            ShareData sharedData = new ShareData(this);
            String data = sharedData.getSharedVal("durl");
            // getSharedVal returns "" for a missing key, so on first start the home site loads.
            if (!data.equalsIgnoreCase("")) {
                Toast.makeText(this,"Checking ...   "+data,Toast.LENGTH_LONG).show();
                webview.loadUrl(data, getHeader());
            } else {
                webview.loadUrl(website, getHeader());
            }
        }
    }
}
