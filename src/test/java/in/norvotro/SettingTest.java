/*
 * Robolectric tests for Setting, the screen that checks typed URLs and keeps them in ShareData
 * under "urllist". Picking an entry hands it to HomeScreen under "durl", and HomeScreen loads it
 * on its next resume. open() builds Setting alone, while openFrom reaches it the app's way so
 * HomeScreen stays behind to be resumed. add types into the field and clicks the button, so every
 * added URL passes through Setting's checks.
 */
package in.norvotro;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /**
     * Fully resumed but started by nothing, so finishing it affects no other screen.
     */
    static Setting open() {
        return Robolectric.buildActivity(Setting.class).setup().get();
    }

    static void add(Setting setting, String url) {
        setting.editText.setText(url);
        setting.add.performClick();
    }

    /** Opens Setting the way the app does: three long presses on HomeScreen's WebView. */
    static Setting openFrom(HomeScreen home) {
        View.OnLongClickListener press = shadowOf(home.webview).getOnLongClickListener();
        for (int i = 0; i < 3; i++) {
            press.onLongClick(home.webview);
        }
        // Building Setting from the intent HomeScreen actually started keeps the two screens
        // paired as in the app.
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(Setting.class, intent).setup().get();
    }

    @Test
    public void addRefusesBadInputAndListsTheNewestUrlFirst() {
        Setting setting = open();
        // Each pair holds an input and its expected toast. The spaced URL would also be invalid,
        // so the space check has to come before validity for its own message to appear.
        String[][] refused = {{"", "Please Enter Url."}, {"http://a b.example", "Remove space between text."},
                {"not-a-url", "Url is not Valid."}};
        for (String[] input : refused) {
            add(setting, input[0]);
            assertEquals(input[1], ShadowToast.getTextOfLatestToast());
            // A refused input stores nothing, and the list reads back as an empty string.
            assertEquals("", new ShareData(setting).getSharedVal("urllist"));
        }
        add(setting, "http://one.example.org/");
        add(setting, "http://two.example.org/");
        ListAdapter list = setting.mLst.getAdapter();
        // The later addition comes first, so new URLs are put at the head of the list.
        assertEquals("http://two.example.org/", list.getItem(0));
        assertEquals("http://one.example.org/", list.getItem(1));
    }

    @Test
    public void chosenUrlIsLoadedByHomeScreenOnResume() {
        ActivityController<HomeScreen> home = Robolectric.buildActivity(HomeScreen.class).setup();
        Setting setting = openFrom(home.get());
        add(setting, "http://one.example.org/");
        // Clicking position 0 saves that entry as "durl" and closes Setting; the row view is not
        // needed, so null is passed.
        setting.mLst.performItemClick(null, 0, 0);
        assertTrue(setting.isFinishing());
        home.pause().resume();
        ShadowWebView web = shadowOf(home.get().webview);
        assertEquals("http://one.example.org/", web.getLastLoadedUrl());
        assertEquals("android", web.getLastAdditionalHttpHeaders().get("x-app"));
    }

    @Test
    public void clearAllEmptiesTheListAndHomeScreenLoadsTheHomeSite() {
        ActivityController<HomeScreen> home = Robolectric.buildActivity(HomeScreen.class).setup();
        new ShareData(home.get()).SaveVal("durl", "http://one.example.org/");
        Setting setting = openFrom(home.get());
        add(setting, "http://one.example.org/");
        // Clearing closes Setting and empties the list. The "durl" preset above is then no longer
        // loaded, so HomeScreen returns to the home site.
        setting.clear.performClick();
        assertTrue(setting.isFinishing());
        assertEquals("", new ShareData(setting).getSharedVal("urllist"));
        home.pause().resume();
        assertEquals("http://www.storefront.example/", shadowOf(home.get().webview).getLastLoadedUrl());
    }

    @Test
    public void upItemClosesSetting() {
        Setting setting = open();
        assertTrue(setting.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(setting.isFinishing());
    }

    @Test
    public void savedListOutlivesTheScreen() {
        add(open(), "http://one.example.org/");
        // The second open() is a new activity, so the entry can only come from the stored list.
        assertEquals("http://one.example.org/", open().mLst.getAdapter().getItem(0));
    }
}
