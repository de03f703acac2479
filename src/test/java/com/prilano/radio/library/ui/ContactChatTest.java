/*
 * Covers the contact view shown above the player and the chat screen. ApplicationActivity runs in
 * Robolectric against a LocalServer that is started fresh for each test. Outside apps are
 * registered as resolve infos with the shadow package manager. The intents the view starts are
 * read back from the shadow activity, mostly from inside EXTRA_INTENT. The chat is seeded with
 * plain GET requests to the server's /chat/ endpoints before the app opens. Its background
 * requests are either waited for or captured from the AsyncTask executor and run by hand in a
 * chosen order. A small ContentProvider answers the gallery pick with a file path.
 */
package com.prilano.radio.library.ui;

import static com.prilano.radio.library.ApplicationActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.chat.Post;
import com.prilano.radio.stubs.LocalServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Contacting the DJ from the player, and the chat against the local chat service. */
@RunWith(RobolectricTestRunner.class)
public class ContactChatTest {
    /**
     * Reassigned before every test and stopped after it, so chat users and posts never carry over.
     */
    private static LocalServer server;

    /** A fresh server for each test, so that no test sees the users and posts of another. */
    @Before
    public void startServer() throws Exception {
        server = new LocalServer().start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Waits until the activity has loaded its settings before the test touches it.
     */
    private static ApplicationActivity startApp() throws Exception {
        ApplicationActivity activity = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        waitFor(() -> activity.appSettings != null);
        return activity;
    }

    /**
     * Registers one activity as able to handle exactly this intent. A PackageManager query for a
     * matching intent then finds it, and the view targets that package.
     */
    private static void addApp(Intent intent, String packageName, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = name;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static Intent target(ApplicationActivity activity) {
        // Each call takes the next started intent off the shadow's queue, so calls must match the
        // order of starts. The returned value is the intent carried in EXTRA_INTENT, not the outer
        // one.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void contactViewCallsTextsTweetsOpensPagesAndOpensOneChat() throws Exception {
        ApplicationActivity activity = startApp();
        // The three intents must match what the view asks the package manager for: a dial to
        // tel:555-0111, an SMS to smsto:555-0111, and a plain-text send.
        addApp(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:555-0111")), "com.example.dialer", "com.example.dialer.Dial");
        addApp(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:555-0111")), "com.example.sms", "com.example.sms.Compose");
        addApp(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.twitter.android", "com.twitter.android.composer.ComposerActivity");
        // Adds the contact view to containerAbovePlayerView, where it is found by its NAME tag.
        activity.onContactDjClicked();
        ContactView contact = activity.containerAbovePlayerView.findViewWithTag(ContactView.NAME);
        assertEquals(activity.station.name, ((TextView) contact.findViewById(R.id.contactDjInfo)).getText().toString());

        contact.findViewById(R.id.contactCall).performClick();
        assertEquals("tel:555-0111", target(activity).getDataString());
        contact.findViewById(R.id.contactText).performClick();
        assertEquals("smsto:555-0111", target(activity).getDataString());
        contact.findViewById(R.id.contactTweet).performClick();
        // The plain-text send resolves to the one package registered for it. The asserted tweet
        // text is "ckrd".
        Intent tweet = target(activity);
        assertEquals("com.twitter.android", tweet.getComponent().getPackageName());
        assertEquals("ckrd", tweet.getStringExtra(Intent.EXTRA_TEXT));
        // No Facebook app: the station's page opens in the view's own web view
        contact.findViewById(R.id.contactFb).performClick();
        assertEquals(activity.station.facebookMobileLink, shadowOf(contact.webView).getLastLoadedUrl());
        // A second app is registered for the same plain-text send intent. Now the Fb button starts
        // an activity with the page link as EXTRA_TEXT instead of loading it in the web view.
        addApp(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.facebook.katana", "com.facebook.composer.Share");
        contact.findViewById(R.id.contactFb).performClick();
        assertEquals(activity.station.facebookMobileLink, target(activity).getStringExtra(Intent.EXTRA_TEXT));
        // Tapping the DJ info loads contactUsUrl in the view's web view and shows both the web
        // container and the request button.
        contact.findViewById(R.id.contactDjInfo).performClick();
        assertEquals(activity.station.contactUsUrl, shadowOf(contact.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, contact.webViewContainer.getVisibility());
        assertEquals(View.VISIBLE, contact.findViewById(R.id.contactRequest).getVisibility());
        contact.findViewById(R.id.contactRequest).performClick();
        // The request button's intent is not wrapped: its data is requestASongUrl itself.
        assertEquals(activity.station.requestASongUrl, shadowOf(activity).getNextStartedActivity().getDataString());

        // A second tap finds the chat already shown and stacks no copy
        contact.findViewById(R.id.contactChat).performClick();
        ShadowLooper.idleMainLooper();
        // The second tap must find the ChatFragment by tag, so the back stack holds one entry
        // instead of two.
        contact.findViewById(R.id.contactChat).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.NAME));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Answers a gallery pick with the path of the picked image, as MediaStore does. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before each pick. Null yields a row whose path is null, which leaves the
         * avatar unchosen.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI and the other arguments and always returns one row with a single DATA
         * column holding path.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Sends a GET to the server's /chat/ endpoint and discards the body; only its effect on the
     * server's users and posts matters.
     */
    private static void chat(String path) throws Exception {
        new URL(server.url("/chat/" + path)).openStream().close();
    }

    /**
     * Compares each child's value with title, skipping the last group, and builds a view of the
     * first match. A missing title throws an AssertionError naming it.
     */
    private static View row(ApplicationActivity activity, String title) {
        MoreFragment more = (MoreFragment) activity.getSupportFragmentManager().findFragmentByTag(MoreFragment.NAME);
        for (int g = 0; g < more.adapter.getGroupCount() - 1; g++) {
            for (int c = 0; c < more.adapter.getChildrenCount(g); c++) {
                if (more.adapter.getChild(g, c).equals(title)) return more.adapter.getChildView(g, c, false, null, activity.contentContainer);
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void chatLogsInWithAnAvatarPostsRefreshesAndLogsOut() throws Exception {
        // Creates the DJ user and posts Welcome, so the chat's first load shows exactly one
        // message.
        chat("user/create?Name=DJ&Token=t&Auth=a&Format=json");
        chat("event/1001/?Token=t&UserName=DJ&Content=Welcome&Format=json&Auth=user-auth-1");
        // A temporary PNG filled with the bytes of the server's icon, whose path the gallery will
        // return.
        File avatar = File.createTempFile("avatar", ".png");
        Files.write(avatar.toPath(), new URL(server.url("/images/icon.png")).openStream().readAllBytes());
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        // The shadow application grants READ_EXTERNAL_STORAGE, so any check for it passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        ApplicationActivity activity = startApp();
        LinearLayout mainMenu = activity.findViewById(R.id.mainMenu);
        mainMenu.getChildAt(mainMenu.getChildCount() - 1).performClick();
        ShadowLooper.idleMainLooper();
        row(activity, "Chat").performClick();
        ShadowLooper.idleMainLooper();
        ChatFragment chatFragment = (ChatFragment) activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.NAME);
        waitFor(() -> chatFragment.recyclerView != null);
        assertEquals(1, chatFragment.recyclerView.getAdapter().getItemCount());

        View view = chatFragment.getView();
        ((TextView) view.findViewById(R.id.chatSendText)).setText("Play something loud");
        // Sending with no chat account stored brings up the login dialog, taken here as the latest
        // dialog.
        view.findViewById(R.id.chatSendButton).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        // A pick whose provider gives no path leaves the avatar unchosen; the next pick gives one
        Gallery.path = null;
        login.findViewById(R.id.quickLoginAvatar).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The first result points at the gallery while path is null. The second pick below sets
        // path to the avatar file, and the dialog's image must then have a drawable.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/0")));
        Gallery.path = avatar.getPath();
        login.findViewById(R.id.quickLoginAvatar).performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/1")));
        assertNotNull(((android.widget.ImageView) login.findViewById(R.id.quickLoginAvatar)).getDrawable());
        ((TextView) login.findViewById(R.id.quickLoginName)).setText("Listener");
        login.findViewById(R.id.quickLoginButton).performClick();
        // Waits until the server has seen a request naming the new user, so the login has
        // finished.
        waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("UserName=Listener")));
        // The first multipart POST to /chat/user/ must carry the picked file under its own file
        // name.
        assertTrue(server.posted("/chat/user/").get(0).contains("filename=\"" + avatar.getName() + "\""));
        assertEquals(server.url("/chat/avatar/2"), activity.getSharedPreferences("CHAT_SHAREDPREFERENCES", Context.MODE_PRIVATE).getString("chat_avatar", ""));
        // Two messages: Welcome and the post sent before logging in.
        assertEquals(2, chatFragment.recyclerView.getAdapter().getItemCount());

        // The DJ answers; the 30-second refresh brings the answer and the server's copy of the post
        chat("event/1001/?Token=t&UserName=DJ&Content=Sure&Format=json&Auth=user-auth-1");
        // Advances the main looper's clock by 30 seconds, which runs the refresh due then; the
        // answer arrives on another thread, hence the wait.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // The count is 3: Welcome, the sent post and Sure. So the server's copy of the post takes
        // the place of the local one rather than appearing beside it.
        waitFor(() -> chatFragment.recyclerView.getAdapter().getItemCount() == 3);
        assertEquals(3, chatFragment.recyclerView.getAdapter().getItemCount());

        View logout = activity.toolbar.findViewWithTag(ChatFragment.TAG_LOGOUT_ICON);
        logout.performClick();
        // Logging out removes the logout icon and stores 0 as chat_id.
        assertNull(activity.toolbar.findViewWithTag(ChatFragment.TAG_LOGOUT_ICON));
        assertEquals(0, activity.getSharedPreferences("CHAT_SHAREDPREFERENCES", Context.MODE_PRIVATE).getInt("chat_id", -1));
    }

    /**
     * Stores account 7 with its auth and name before the fragment exists, so the fragment starts
     * logged in. commitNow builds the fragment's view before returning.
     */
    private static ChatFragment openChatWithAStoredAccount(ApplicationActivity activity) {
        activity.getSharedPreferences("CHAT_SHAREDPREFERENCES", Context.MODE_PRIVATE).edit()
                .putInt("chat_id", 7).putString("chat_auth", "stored-auth").putString("chat_name", "Stored").commit();
        ChatFragment chatFragment = ChatFragment.newInstance(null);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, chatFragment, ChatFragment.NAME).commitNow();
        return chatFragment;
    }

    @Test
    public void aStoredAccountSendsAndLogsOutBeforeTheFirstLoadAndARefreshMayAnswerFirst() throws Exception {
        chat("user/create?Name=DJ&Token=t&Auth=a&Format=json");
        chat("event/1001/?Token=t&UserName=DJ&Content=Welcome&Format=json&Auth=user-auth-1");
        ApplicationActivity activity = startApp();
        List<Runnable> requests = new ArrayList<>();
        // From here on, AsyncTask work is added to requests instead of running, so the test
        // decides when and in what order each request runs.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        ChatFragment chatFragment = openChatWithAStoredAccount(activity);
        ShadowLooper.idleMainLooper();
        // Two requests are queued: index 0 is the first load and index 1 is the refresh.
        assertEquals(2, requests.size());

        View view = chatFragment.getView();
        ((TextView) view.findViewById(R.id.chatSendText)).setText("Early");
        // Sends and logs out while neither queued request has run; the logout still stores 0 as
        // chat_id.
        view.findViewById(R.id.chatSendButton).performClick();
        activity.toolbar.findViewWithTag(ChatFragment.TAG_LOGOUT_ICON).performClick();
        assertEquals(0, activity.getSharedPreferences("CHAT_SHAREDPREFERENCES", Context.MODE_PRIVATE).getInt("chat_id", -1));

        // The refresh answers first, then the first load
        requests.get(1).run();
        ShadowLooper.idleMainLooper();
        requests.get(0).run();
        ShadowLooper.idleMainLooper();
        assertEquals(1, chatFragment.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void aChatStartedAgainRefreshesAndShowsItsLogoutAgain() throws Exception {
        // The controller is kept so the test can drive the activity's lifecycle by hand.
        ActivityController<ApplicationActivity> controller = Robolectric.buildActivity(ApplicationActivity.class).setup();
        ApplicationActivity activity = controller.get();
        waitFor(() -> activity.appSettings != null);
        ChatFragment chatFragment = openChatWithAStoredAccount(activity);
        waitFor(() -> chatFragment.recyclerView != null);
        // Pausing and stopping removes the logout icon from the toolbar.
        controller.pause().stop();
        assertNull(activity.toolbar.findViewWithTag(ChatFragment.TAG_LOGOUT_ICON));
        // Counts the /posts/ requests made so far. After restart and resume the icon returns, and
        // the wait needs at least one more such request.
        long refreshes = server.requests().stream().filter(r -> r.contains("/posts/")).count();
        controller.restart().resume();
        assertNotNull(activity.toolbar.findViewWithTag(ChatFragment.TAG_LOGOUT_ICON));
        waitFor(() -> server.requests().stream().filter(r -> r.contains("/posts/")).count() > refreshes);
    }

    @Test
    public void postTimesAreReadInMilliseconds() throws Exception {
        ApplicationActivity activity = startApp();
        ArrayList<Post> posts = new ArrayList<>();
        // The post time is written as /Date(milliseconds+0000)/ for three hours ago. The adapter
        // must read the number as milliseconds to show "3 hours ago".
        posts.add(new Post("DJ", "Hi", "/Date(" + (System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3)) + "+0000)/", 1, "", 1));
        ChatFragment.MessageAdapter adapter = new ChatFragment.MessageAdapter(posts, activity, 0);
        // Creates a holder of the OTHER_MESSAGE type and binds position 0 directly, with no
        // RecyclerView around it.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), ChatFragment.MessageAdapter.OTHER_MESSAGE);
        adapter.onBindViewHolder((BaseRecyclerAdapter.BaseViewHolder) holder, 0);
        assertEquals("3 hours ago", ((ChatFragment.MessageAdapter.MessageHolder) holder).time.getText().toString());
    }
}
