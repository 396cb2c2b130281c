/*
 * Robolectric tests that drive HomeScreen through its WebView shadow. setUp gives each test a
 * fresh, fully resumed activity and captures its WebViewClient. The tests then call the client and
 * chrome-client callbacks directly, as the WebView would, and check three things: the last loaded
 * URL, the extra headers sent with it, and which views are visible. assertLoaded is the shared
 * check that every load carries the "x-app" and version headers. Setting is reached through
 * SettingTest.openFrom, the same three long presses a user makes. Saved URLs are written through
 * ShareData under "durl".
 */
package in.norvotro;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * The site HomeScreen loads at start, and on resume when the saved "durl" is empty.
     */
    static final String HOME = "http://www.storefront.example/";
    /**
     * The bundled asset HomeScreen loads after a failed main-frame load or a 404 title.
     */
    static final String ERROR_PAGE = "file:///android_asset/error-page.html";

    ActivityController<HomeScreen> controller;
    HomeScreen home;
    ShadowWebView web;
    WebViewClient client;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so HomeScreen's first load has already happened
        // when a test begins.
        controller = Robolectric.buildActivity(HomeScreen.class).setup();
        home = controller.get();
        web = shadowOf(home.webview);
        // Captured once per test; the back/up test rebuilds the activity and refreshes only web,
        // never this client.
        client = web.getWebViewClient();
    }

    /**
     * The shadow keeps only the most recent load, so this checks the last call alone and not any
     * earlier ones.
     */
    void assertLoaded(String url) {
        assertEquals(url, web.getLastLoadedUrl());
        Map<String, String> headers = web.getLastAdditionalHttpHeaders();
        assertEquals("android", headers.get("x-app"));
        assertEquals(Splash.APP_VERSION, headers.get("x-app-version"));
    }

    @Test
    public void launchOpensSplashThenHomeScreenWithTheHomeSite() {
        // The launch intent comes from the manifest, which proves Splash is the launcher entry.
        Intent launch = home.getPackageManager().getLaunchIntentForPackage("in.norvotro");
        assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        // Robolectric does not start the next activity by itself, so HomeScreen is built from the
        // intent Splash sent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(HomeScreen.class, next).setup();
        home = controller.get();
        web = shadowOf(home.webview);
        assertLoaded(HOME);
    }

    @Test
    public void resumeKeepsThePageButAfterSettingLoadsTheSavedUrlWithAToastElseTheHomeSite() {
        // The URL is saved before any trip to Setting, so the first resume below must ignore it.
        new ShareData(home).SaveVal("durl", "http://saved.example/");
        client.shouldOverrideUrlLoading(home.webview, "http://a.example/");
        // Nothing has opened Setting yet, so resume keeps the page the link loaded.
        controller.pause().resume();
        assertLoaded("http://a.example/");
        // Opening Setting is what arms the reload; the next resume loads the saved "durl".
        SettingTest.openFrom(home);
        controller.pause().resume();
        assertLoaded("http://saved.example/");
        // The toast is "Checking ..." and three spaces, followed by the loaded URL.
        assertEquals("Checking ...   http://saved.example/", ShadowToast.getTextOfLatestToast());
        // With "durl" empty, the resume after Setting falls back to HOME.
        new ShareData(home).SaveVal("durl", "");
        SettingTest.openFrom(home);
        controller.pause().resume();
        assertLoaded(HOME);
    }

    @Test
    public void pageStartShowsTheSpinnerAndACleanFinishShowsThePage() {
        // Between start and finish, rlerror and its spinner are shown while rlerror2 stays hidden.
        client.onPageStarted(home.webview, "http://a.example/", null);
        assertEquals(View.VISIBLE, home.rlerror.getVisibility());
        assertEquals(View.VISIBLE, home.mProgress.getVisibility());
        assertEquals(View.GONE, home.rlerror2.getVisibility());
        client.onPageFinished(home.webview, "http://a.example/");
        assertEquals(View.GONE, home.rlerror.getVisibility());
        assertEquals(View.VISIBLE, home.webview.getVisibility());
    }

    @Test
    public void failedPagesLoadTheErrorPageAndKeepThePageHiddenButAFailedImageDoesNot() {
        final boolean[] mainFrame = {true};
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://bad.example/"); }
            public boolean isForMainFrame() { return mainFrame[0]; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "down"; }
        };
        // Form 0 uses the older callback that takes an error code, and form 1 the
        // WebResourceRequest overload; both must load the error page.
        for (int form = 0; form < 2; form++) {
            // HOME is loaded and finished first, so the page is visible before the failure and the
            // hidden check below means something.
            home.webview.loadUrl(HOME);
            client.onPageStarted(home.webview, HOME, null);
            client.onPageFinished(home.webview, HOME);
            client.onPageStarted(home.webview, "http://bad.example/", null);
            if (form == 0) {
                client.onReceivedError(home.webview, WebViewClient.ERROR_HOST_LOOKUP, "down", "http://bad.example/");
            } else {
                client.onReceivedError(home.webview, request, error);
            }
            assertLoaded(ERROR_PAGE);
            // Finishing the failed URL must not reveal the page, although a clean finish does.
            client.onPageFinished(home.webview, "http://bad.example/");
            assertEquals(View.GONE, home.webview.getVisibility());
        }
        // An error on a request that is not for the main frame, such as an image, must neither
        // load the error page nor hide the page.
        mainFrame[0] = false;
        home.webview.loadUrl(HOME);
        client.onPageStarted(home.webview, HOME, null);
        client.onReceivedError(home.webview, request, error);
        client.onPageFinished(home.webview, HOME);
        assertEquals(HOME, web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, home.webview.getVisibility());
    }

    @Test
    public void titleWith404ShowsTheErrorWithRetryAndLoadsTheErrorPage() {
        // Any title containing 404 is enough; the error label shows only "404".
        web.getWebChromeClient().onReceivedTitle(home.webview, "Error 404 Not Found");
        assertEquals("404", home.error.getText().toString());
        assertEquals(View.VISIBLE, home.error.getVisibility());
        assertEquals(View.VISIBLE, home.mRetry.getVisibility());
        assertLoaded(ERROR_PAGE);
    }

    @Test
    public void certificateErrorCancelsTheLoad() {
        final boolean[] cancelled = {false};
        // Only cancel is overridden, and the SslError passed is null, so cancelling must not
        // depend on the error's contents.
        client.onReceivedSslError(home.webview, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void linksAreLoadedAgainWithTheHeaders() {
        // Returning true stops the WebView's own navigation; HomeScreen loads the link itself so
        // the headers are added.
        assertTrue(client.shouldOverrideUrlLoading(home.webview, "http://link.example/"));
        assertLoaded("http://link.example/");
    }

    @Test
    public void buttonsLoadTheLastStartedUrlTheHomeSiteAndTheFloatingButtonsSite() {
        client.onPageStarted(home.webview, "http://a.example/", null);
        // Starting the error page must not replace the remembered URL. The link below is never
        // started, so Retry still targets a.example.
        client.onPageStarted(home.webview, ERROR_PAGE, null);
        client.shouldOverrideUrlLoading(home.webview, "http://other.example/");
        home.mRetry.performClick();
        assertLoaded("http://a.example/");
        home.localLogo.performClick();
        assertLoaded(HOME);
        client.shouldOverrideUrlLoading(home.webview, "http://other.example/");
        // The expected URL is read from the activity's webjobseeker field rather than written out
        // here.
        home.fab.performClick();
        assertLoaded(home.webjobseeker);
    }

    @Test
    public void backAndUpWalkTheHistorySkippingTheFailedPageThenLeave() {
        // The history is a, b, the failed URL, then the error page; the first Back must skip both
        // of the last two and land on b.
        web.pushEntryToHistory("http://a.example/");
        web.pushEntryToHistory("http://b.example/");
        web.pushEntryToHistory("http://bad.example/");
        web.pushEntryToHistory(ERROR_PAGE);
        home.onBackPressed();
        assertEquals("http://b.example/", home.webview.getUrl());
        home.onBackPressed();
        assertEquals("http://a.example/", home.webview.getUrl());
        assertFalse(home.isFinishing());
        // With no history left at a, Back finishes the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());

        // A new activity is needed because the first one is already finishing.
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        web = shadowOf(home.webview);
        web.pushEntryToHistory("http://a.example/");
        web.pushEntryToHistory("http://b.example/");
        // The Up item follows the same history walk as Back and reports the item handled.
        assertTrue(home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals("http://a.example/", home.webview.getUrl());
        assertFalse(home.isFinishing());
        home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(home.isFinishing());
    }

    @Test
    public void threeLongPressesOpenSetting() {
        // The WebView's shadow does not hand long clicks on, so the listener is called as View would.
        View.OnLongClickListener press = web.getOnLongClickListener();
        // The first press is consumed; only the third, not the second, starts Setting.
        assertTrue(press.onLongClick(home.webview));
        press.onLongClick(home.webview);
        assertNull(shadowOf(home).getNextStartedActivity());
        press.onLongClick(home.webview);
        assertEquals(Setting.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
