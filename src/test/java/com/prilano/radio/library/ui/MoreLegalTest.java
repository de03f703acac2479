/*
 * Exercises the More menu of a fully started app under Robolectric, against one LocalServer that
 * the whole class shares. Before each test a fresh ApplicationActivity is built, and the test
 * waits until its settings and station have loaded. The helpers open More through the main menu,
 * find a row by its title across the adapter groups, click it and idle the main looper so that the
 * fragment transaction has run before the result is looked up by tag. The tests cover group order
 * and where each row goes, rank ties and empty groups, the push switch and inbox count, the legal
 * list, the footer's legal panel, the logo taps that open the debug login, and the debug list with
 * its server switch.
 */
package com.prilano.radio.library.ui;

import static com.prilano.radio.library.ApplicationActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.ui.stationselector.SelectorFragment;
import com.prilano.radio.stubs.LocalServer;
import com.urbanairship.UAirship;
import com.urbanairship.messagecenter.MessageCenter;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The More menu, its legal pages, push and messages, the legal panel and the debug screens, from the started app. */
@RunWith(RobolectricTestRunner.class)
public class MoreLegalTest {
    /**
     * A single server serves the whole class: it starts before the first test and stops after the
     * last, so every fresh activity loads from the same routes.
     */
    private static LocalServer server;
    /**
     * Replaced in start before every test, so no test sees fragments or a back stack left behind
     * by another.
     */
    private ApplicationActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void start() throws Exception {
        // setup() drives create, start and resume; waitFor then polls until appSettings and
        // station are both non-null, because the menu, footer and legal links read them.
        activity = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        waitFor(() -> activity.appSettings != null && activity.station != null);
    }

    private MoreFragment openMore() {
        ViewGroup mainMenu = activity.findViewById(R.id.mainMenu);
        // The last child of the main menu is taken to be the More entry; if it is not, no
        // MoreFragment is found and this returns null.
        mainMenu.getChildAt(mainMenu.getChildCount() - 1).performClick();
        // Idling runs the queued fragment transaction; without it findFragmentByTag would not yet
        // see the new MoreFragment.
        shadowOf(Looper.getMainLooper()).idle();
        return (MoreFragment) activity.getSupportFragmentManager().findFragmentByTag(MoreFragment.NAME);
    }

    /**
     * Child titles of group g, in adapter order; a group with no children gives an empty list.
     */
    private static List<String> group(MoreFragment.ExpandableListAdapter adapter, int g) {
        List<String> titles = new ArrayList<>();
        for (int c = 0; c < adapter.getChildrenCount(g); c++) {
            titles.add((String) adapter.getChild(g, c));
        }
        return titles;
    }

    private View row(MoreFragment more, String title) {
        // The bound stops one short of getGroupCount, so the last group is never searched; with
        // the default four groups only groups 0 to 2 are searched, and the first matching title
        // wins.
        for (int g = 0; g < more.adapter.getGroupCount() - 1; g++) {
            for (int c = 0; c < more.adapter.getChildrenCount(g); c++) {
                if (more.adapter.getChild(g, c).equals(title)) {
                    // A fresh row is built with no convertView and more.menu as parent, so
                    // clicking it depends on the listeners that getChildView attaches, not on a
                    // view that is on screen.
                    return more.adapter.getChildView(g, c, false, null, more.menu);
                }
            }
        }
        // The assertion message is the title that no searched group contained.
        throw new AssertionError(title);
    }

    /**
     * Callers that pass a null tag only want the click and ignore what is returned.
     */
    private Fragment tap(MoreFragment more, String title, String tag) {
        row(more, title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void moreListsItsGroupsInRankAndEachRowOpensItsScreen() {
        MoreFragment more = openMore();
        // The fourth group has an empty title; it holds the footer that is read next.
        assertEquals(List.of("Listen", "Connect", "About", ""), List.of(more.adapter.getGroup(0), more.adapter.getGroup(1), more.adapter.getGroup(2), more.adapter.getGroup(3)));
        assertEquals(List.of("Change Station", "Favourites", MoreFragment.RECORD_MESSAGE_NAME, "Car Mode", "Alarm Clock"), group(more.adapter, 0));
        assertEquals(List.of("Chat", "Messages", "Send a Song", "Push Notifications"), group(more.adapter, 1));
        assertEquals(List.of("About Us", "Legal", "Other Apps"), group(more.adapter, 2));
        TextView footer = more.adapter.getGroupView(3, false, null, more.menu).findViewById(R.id.copyright_text);
        // Only the end of the footer text is compared, because that part is built from the app's
        // version name.
        assertTrue(footer.getText().toString().endsWith("Version " + activity.getVersionName()));

        assertNotNull(tap(more, "Change Station", SelectorFragment.NAME));
        // Each pop returns to More, so the next tap reuses the same MoreFragment and adapter.
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertNotNull(tap(more, "Alarm Clock", AlarmFragment.NAME));
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertNotNull(tap(more, "Chat", ChatFragment.NAME));
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertNotNull(tap(more, MoreFragment.RECORD_MESSAGE_NAME, RecordMessageFragment.class.getSimpleName()));
        activity.getSupportFragmentManager().popBackStackImmediate();
        Fragment web = tap(more, "About Us", SimpleWebViewFragment.NAME);
        // The About Us row opens a web fragment whose webUrl argument points at the local server's
        // about page.
        assertEquals("http://127.0.0.1:8765/pages/about.html", web.getArguments().getString("webUrl"));
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Favourites and Car Mode open no tagged fragment, so each is checked by its effect: a
        // container with a known tag, or the player's carmode flag.
        tap(more, "Favourites", null);
        assertNotNull(activity.contentContainer.findViewWithTag("favourites_container"));
        tap(more, "Car Mode", null);
        assertTrue(activity.playerView.carmode);
        tap(more, "Other Apps", null);
        // Other Apps starts an activity rather than a fragment; the shadow's started-activity
        // queue gives its intent.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://search?q=pub:Rogers%20Digital%20Media", store.getDataString());
    }

    @Test
    public void equalRanksKeepTheirOrderAndMenusWithoutMoreItemsOrWithAnEmptyGroupStillOpen() throws Exception {
        Bundle args = new Bundle();
        // Two items share rank 2, and the expected order First then Second shows that ties keep
        // their order in the JSON; the Separator at rank 1 heads group 0 and is not itself a child
        // row.
        args.putString(MoreFragment.KEY_MENU_ITEMS, "[{\"menu_type\":\"more\",\"menu_item_type\":\"Separator\",\"title\":\"S\",\"order_rank\":1,\"visible\":true},"
                + "{\"menu_type\":\"more\",\"menu_item_type\":\"Favourites\",\"title\":\"First\",\"order_rank\":2,\"visible\":true},"
                + "{\"menu_type\":\"more\",\"menu_item_type\":\"Legal\",\"title\":\"Second\",\"order_rank\":2,\"visible\":true}]");
        MoreFragment more = MoreFragment.newInstance(args);
        // commitNow attaches the fragment synchronously, so its adapter is built before the
        // assertion.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, more).commitNow();
        // The record-message row does not come from the JSON; the fragment adds it itself, and
        // here it follows both listed items.
        assertEquals(List.of("First", "Second", MoreFragment.RECORD_MESSAGE_NAME), group(more.adapter, 0));

        // The only item has menu_type main, so More gets no items of its own.
        args.putString(MoreFragment.KEY_MENU_ITEMS, "[{\"menu_type\":\"main\",\"menu_item_type\":\"News\",\"title\":\"News\",\"order_rank\":1,\"visible\":true}]");
        MoreFragment empty = MoreFragment.newInstance(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, empty).commitNow();
        // With no More items, a single group is left.
        assertEquals(1, empty.adapter.getGroupCount());

        // A separator with nothing under it before the next one heads an empty group
        args.putString(MoreFragment.KEY_MENU_ITEMS, "[{\"menu_type\":\"more\",\"menu_item_type\":\"Separator\",\"title\":\"A\",\"order_rank\":1,\"visible\":true},"
                + "{\"menu_type\":\"more\",\"menu_item_type\":\"Separator\",\"title\":\"B\",\"order_rank\":2,\"visible\":true},"
                + "{\"menu_type\":\"more\",\"menu_item_type\":\"Legal\",\"title\":\"Legal\",\"order_rank\":3,\"visible\":true}]");
        MoreFragment gap = MoreFragment.newInstance(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, gap).commitNow();
        // Separator A is followed directly by B, so group 0 is empty, and group 1 holds Legal plus
        // the record-message row.
        assertEquals(List.of(), group(gap.adapter, 0));
        assertEquals(List.of("Legal", MoreFragment.RECORD_MESSAGE_NAME), group(gap.adapter, 1));
    }

    @Test
    public void pushSwitchStoresTheChoiceAndMessagesFetchTheInbox() {
        MoreFragment more = openMore();
        tap(more, "Push Notifications", null);
        // The Push Notifications row puts a container tagged notification_container into
        // contentContainer; its news toggle starts checked.
        SwitchCompat toggle = activity.contentContainer.findViewWithTag("notification_container").findViewById(R.id.notificationNewsToggle);
        assertTrue(toggle.isChecked());
        // Unchecking stores disableNewsNotification as true in appSharedPreferences and turns user
        // notifications off on the push manager; checking it again turns them back on.
        toggle.setChecked(false);
        assertTrue(activity.getSharedPreferences("appSharedPreferences", Context.MODE_PRIVATE).getBoolean("disableNewsNotification", false));
        assertFalse(UAirship.shared().getPushManager().getUserNotificationsEnabled());
        toggle.setChecked(true);
        assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());

        // The message is added before Messages is tapped, so the inbox the tap fetches holds one
        // unread.
        MessageCenter.shared().getInbox().addMessage("m1");
        tap(more, "Messages", null);
        assertEquals(1, MessageCenter.shared().getInbox().getUnreadCount());
        // A freshly built Messages row reflects the fetched inbox; the last child of its item
        // container shows the unread count, here "1".
        ViewGroup container = row(more, "Messages").findViewById(R.id.moreMenuItemContainer);
        assertEquals("1", ((TextView) container.getChildAt(container.getChildCount() - 1)).getText().toString());
    }

    @Test
    public void legalListsPrivacyTermsAndFaqEachInAWebView() {
        MoreFragment more = openMore();
        MoreLegalFragment legal = (MoreLegalFragment) tap(more, "Legal", MoreLegalFragment.NAME);
        assertNotNull(legal);
        // The legal group holds three rows, in the same order as the urls array: privacy, terms,
        // FAQ.
        assertEquals(3, legal.adapter.getChildrenCount(0));
        String[] urls = {activity.appSettings.privacyUrl, activity.appSettings.termsUrl, activity.appSettings.faqUrl};
        for (int c = 0; c < 3; c++) {
            // Each row is built fresh and clicked, and idling lets its web fragment commit; the
            // pop afterwards leaves only the next row's fragment under that tag.
            legal.adapter.getChildView(0, c, false, null, legal.menu).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment web = activity.getSupportFragmentManager().findFragmentByTag(SimpleWebViewFragment.NAME);
            assertEquals(urls[c], web.getArguments().getString("webUrl"));
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Test
    public void theFooterOpensTheLegalPanelWithItsLinks() {
        MoreFragment more = openMore();
        // Clicking the last list position, the footer group, adds a LegalView to flo_legal_view,
        // read back as its first child.
        more.menu.performItemClick(null, more.menu.getCount() - 1, 0);
        ViewGroup panels = activity.findViewById(R.id.flo_legal_view);
        LegalView legal = (LegalView) panels.getChildAt(0);
        int[] links = {R.id.privacyPolicyTextView, R.id.termsTextView, R.id.facebookLogo, R.id.twitterLogo};
        String[] urls = {activity.appSettings.privacyUrl, activity.appSettings.termsUrl, activity.station.facebookUrl, activity.station.twitterUrl};
        for (int i = 0; i < links.length; i++) {
            legal.findViewById(links[i]).performClick();
            // Each link starts one activity whose data is the expected URL; getNextStartedActivity
            // removes it from the queue, so each pass sees only its own intent.
            assertEquals(urls[i], shadowOf(activity).getNextStartedActivity().getDataString());
        }
        legal.findViewById(R.id.politicalAdTextView).performClick();
        // The political-ad text starts no activity here.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A handler is registered for a mailto SENDTO intent before the email link is tapped; the
        // intent that starts then carries the station email as the first EXTRA_EMAIL entry.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:")), mailApp());
        legal.findViewById(R.id.emailUsTextView).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.station.email, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /**
     * A minimal ResolveInfo with only a package and an activity name, which is enough for the
     * shadow package manager to list it for the mailto intent.
     */
    private static android.content.pm.ResolveInfo mailApp() {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "mail.app";
        info.activityInfo.name = "mail.app.Compose";
        return info;
    }

    @Test
    public void sevenLogoTapsOpenTheDebugScreens() {
        // A panel built without args still opens the debug login
        LegalView bare = new LegalView(activity, null);
        ((ViewGroup) activity.findViewById(R.id.flo_legal_view)).addView(bare);
        // Seven clicks on the logo of a panel built with null args are enough to open the
        // SIDESET_AUTH fragment.
        for (int i = 0; i < 7; i++) {
            bare.onClick(bare.findViewById(R.id.rogersLogoImageView));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SIDESET_AUTH"));
        activity.getSupportFragmentManager().popBackStackImmediate();

        Bundle args = new Bundle();
        args.putString(LegalView.URL_DECORATED, "http://127.0.0.1:8765/stream/live.mp3?ad=1");
        args.putString(LegalView.URL_NONDECORATED, "http://127.0.0.1:8765/stream/live.mp3");
        ViewGroup panels = activity.findViewById(R.id.flo_legal_view);
        LegalView legal = new LegalView(activity, args);
        panels.addView(legal);
        View logo = legal.findViewById(R.id.rogersLogoImageView);
        // A new panel starts counting from zero: six clicks leave no SIDESET_AUTH fragment, and
        // the seventh opens it.
        for (int i = 0; i < 6; i++) {
            legal.onClick(logo);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SIDESET_AUTH"));
        legal.onClick(logo);
        shadowOf(Looper.getMainLooper()).idle();
        Sideset_Auth auth = (Sideset_Auth) activity.getSupportFragmentManager().findFragmentByTag("SIDESET_AUTH");
        // The fragment gets the decorated stream URL as url_decorated and some value for the ad
        // flag argument.
        assertEquals("http://127.0.0.1:8765/stream/live.mp3?ad=1", auth.getArguments().getString("url_decorated"));
        assertNotNull(auth.getArguments().getString("adswizz_enabled_flag"));

        ((EditText) auth.getView().findViewById(R.id.input_password)).setText("wrong1");
        // With a wrong password the login shows a "Login failed" toast and does not open the list
        // fragment.
        auth.getView().findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SIDESET_LISTFRAGMENT"));
    }

    @Test
    public void debugListShowsTheAppFactsAndOpensDetailsAndTheServerSwitch() {
        // The staging flag is set in the activity preferences before the list is built, so the
        // server row reads "staging".
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("StagingEnvironment_Enabled", true).commit();
        Bundle args = new Bundle();
        args.putString("appname", "Radio");
        args.putString("adswizz_enabled_flag", "Disabled!");
        Sideset_Auth auth = Sideset_Auth.newInstance();
        auth.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, auth).commitNow();
        // The arguments are set directly and onLoginSuccess is called, which skips the password
        // form.
        auth.onLoginSuccess();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment list = activity.getSupportFragmentManager().findFragmentByTag("SIDESET_LISTFRAGMENT");
        RecyclerView rows = list.getView().findViewById(R.id.recycler_view);
        // Measuring and laying out at 1080 by 4000 px gives the RecyclerView room to bind rows 0
        // to 4; without a layout, findViewHolderForAdapterPosition returns null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        // Row 0 shows an "AppName: " label and the appname argument as its value.
        assertEquals("AppName: ", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("Radio", ((TextView) first.findViewById(R.id.rowdesc)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("staging", ((TextView) rows.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.rowdesc)).getText().toString());

        // Row 4 opens setDetails showing the ad flag argument that was passed in.
        rows.findViewHolderForAdapterPosition(4).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View details = activity.getSupportFragmentManager().findFragmentByTag("setDetails").getView();
        assertEquals("Disabled!", ((TextView) details.findViewById(R.id.description1a)).getText().toString());
        activity.getSupportFragmentManager().popBackStackImmediate();

        // After the pop the list is looked up and laid out again instead of reusing the old
        // reference, so its rows are bound before they are clicked.
        rows = activity.getSupportFragmentManager().findFragmentByTag("SIDESET_LISTFRAGMENT").getView().findViewById(R.id.recycler_view);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        rows.findViewHolderForAdapterPosition(3).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View serverSwitch = activity.getSupportFragmentManager().findFragmentByTag("setDetails").getView();
        assertEquals("STAGING", ((TextView) serverSwitch.findViewById(R.id.tv_StagingOrProd_Indicator)).getText().toString());
        // Prod is chosen and a reset requested, but the dialog is declined with its negative
        // button, so the staging flag stays true.
        serverSwitch.findViewById(R.id.tv_TargetServer_Prod).performClick();
        serverSwitch.findViewById(R.id.bt_reset_now).performClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("StagingEnvironment_Enabled", false));
        activity.getSupportFragmentManager().popBackStackImmediate();

        // On a short screen the rows scroll; a row that was 3 or 4 before it was reused opens nothing
        rows = activity.getSupportFragmentManager().findFragmentByTag("SIDESET_LISTFRAGMENT").getView().findViewById(R.id.recycler_view);
        // At 150 px only a few rows fit; twenty scrolls of 60 px move 1200 px, enough for rows to
        // be recycled before every visible child is clicked.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 150);
        for (int i = 0; i < 20; i++) {
            rows.scrollBy(0, 60);
        }
        for (int i = 0; i < rows.getChildCount(); i++) {
            rows.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("setDetails"));
    }
}
