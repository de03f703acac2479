/*
 * Shows a chat room for the home station's event. It loads the 50 newest posts from the chat API,
 * polls for newer ones every 30 seconds, and lets the user post messages. A chat identity (id,
 * auth key, name, avatar) is kept in private shared preferences, and an id of 0 means no one is
 * signed in. When no one is signed in, a quick-login dialog creates a user, optionally uploads a
 * picked avatar, then sends the pending message. A sent message is appended to the list at once as
 * a local copy that reuses the newest post's ID, and the poller drops such copies when newer
 * server posts arrive. MessageAdapter renders the post list and picks an own or other bubble by
 * comparing each creator's ID with the signed-in ID.
 */
package com.prilano.radio.library.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.prilano.library.util.Devices;
import com.prilano.library.util.Times;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.chat.ChatRoom;
import com.prilano.radio.library.model.chat.Post;
import com.prilano.radio.library.util.HttpPostFileTask;
import com.prilano.radio.library.util.HttpTask;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen fragment hosted by ApplicationActivity; onCreateView casts its activity and uses
 * homeStation, toolbar and the launch progress bar without checks, so it only works inside that
 * activity.
 */
@Deprecated
public class ChatFragment extends Fragment {

    public static final String NAME = "ChatFragment";
    /**
     * Tag set on the toolbar logout icon; every add and remove finds the icon by this tag, which
     * is how repeated addLogoutButton calls end with at most one icon.
     */
    public static final String TAG_LOGOUT_ICON = "logoutIcon";

    /**
     * Event whose posts are loaded and to which messages are sent, parsed from
     * homeStation.scribbleLiveId in onCreateView; a non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int eventId;
    public String scribbleLiveToken, scribbleLiveAuthKey;
    public RecyclerView recyclerView;

    /**
     * Request code passed to requestPermissions when reading the picked avatar file needs storage
     * access.
     */
    public static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 1;
    private ApplicationActivity applicationActivity;
    /**
     * dialogView is the quick-login layout that setAvatar draws into; contentView is the
     * fragment's root view, used to post and cancel the poll runnable.
     */
    private View dialogView, contentView;
    private ChatRoom chatRoom;
    /**
     * Posts in display order, oldest first, so the last element is the newest and its Id is the
     * mark the poller compares new posts against.
     */
    private ArrayList<Post> posts = new ArrayList<>();
    /**
     * The currently scheduled poll, kept so updateMessages and onStop can cancel it with
     * removeCallbacks.
     */
    private Runnable updateMessageRunnable;
    /**
     * avatarPath is the file path of the image picked in the quick-login dialog, or null when none
     * was picked; myAvatar is the avatar value the chat API returned for this user.
     */
    private String avatarPath, myAvatar;

    /**
     * Private preferences file holding chat_id, chat_auth, chat_name and chat_avatar across
     * launches.
     */
    private final String sharedPreferencesName = "CHAT_SHAREDPREFERENCES";
    /**
     * Chat user ID of the signed-in user; 0 means no identity, which makes the send button open
     * the quick-login dialog and the adapter draw every post as someone else's.
     */
    private int myId = 0;
    private String myAuthKey, myUserName;

    public ChatFragment() {
    }

    /**
     * Stores the extras as arguments; onCreateView takes its settings from the activity and never
     * reads these arguments.
     */
    public static ChatFragment newInstance(final Bundle extras) {
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Throws ClassCastException if the host activity is not an ApplicationActivity.
        applicationActivity = (ApplicationActivity) getActivity();

        applicationActivity.chatFragment = this;

        eventId = Integer.parseInt(applicationActivity.homeStation.scribbleLiveId);
        scribbleLiveToken = applicationActivity.getScribbleLiveToken();
        scribbleLiveAuthKey = applicationActivity.getScribbleLiveAuth();

        // Restores the saved chat identity; missing keys fall back to 0 and empty strings, which
        // is the signed-out state.
        SharedPreferences preferences = applicationActivity.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        myId = preferences.getInt("chat_id", 0);
        myAuthKey = preferences.getString("chat_auth", "");
        myUserName = preferences.getString("chat_name", "");
        myAvatar = preferences.getString("chat_avatar", "");

        // The progress bar stays visible until the first post list parses in onDataReady below.
        applicationActivity.appLaunchProgressBar.setVisibility(View.VISIBLE);
        applicationActivity.resetContainerAbovePlayerView();

        // The tag check keeps a second icon off the toolbar when the view is recreated;
        // addLogoutButton makes the same check again.
        if (myId != 0 && applicationActivity.toolbar.findViewWithTag(TAG_LOGOUT_ICON) == null) addLogoutButton();

        final View view = inflater.inflate(R.layout.chatfragment, container, false);
        contentView = view;

        new Runnable() {
            @Override
            public void run() {
                final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(1000);
                animation.setRepeatMode(Animation.REVERSE);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.findViewById(R.id.ad).setVisibility(View.GONE);
                    }
                });
                view.findViewById(R.id.ad).startAnimation(animation);
            }
        };

        Devices.getScreenSizeType(applicationActivity.getApplicationContext());

        // Initial load asks for the 50 newest posts in descending order, so chatRoom.Posts arrives
        // newest first.
        new HttpTask(getString(R.string.chat_api_url) + "event/" + eventId + "/posts/?" +
                "Token=" + scribbleLiveToken +
                "&" +
                "Max=50&" +
                "Order=desc" +
                "&" +
                "Auth=" + scribbleLiveAuthKey +
                "&" +
                "Format=json") {
            @Override
            public void onDataReady(String result) {
                try {
                    chatRoom = new ChatRoom(new JSONObject(result));
                    posts = new ArrayList<>();
                    // Walks the response backwards so posts ends up oldest first, keeping only
                    // undeleted TEXT posts; a response with IDs 30, 29, 28 yields posts 28, 29,
                    // 30.
                    for (int index = chatRoom.Posts.size() - 1; index >= 0; index--) {
                        Post message = chatRoom.Posts.get(index);
                        if (message.Type.equals("TEXT") && message.IsDeleted == 0) posts.add(chatRoom.Posts.get(index));
                    }
                    // Strip the ScribbleLive count image from the newest post
                    if (posts.size() > 0) {
                        Post message = posts.get(posts.size() - 1);
                        String messageString = message.Content;
                        // The escaped Java string yields a regex that matches a literal quote
                        // after class=, and the greedy .* runs to the last "/>" in the content.
                        final String regex = "<img class=\\\"ScribbleLiveCountImage.*/>";
                        final Pattern pattern = Pattern.compile(regex);
                        final Matcher matcher = pattern.matcher(messageString);
                        // Everything from the start of the image tag onward is cut, including any
                        // text after it, so "Hi<img class=... />" becomes "Hi".
                        if (matcher.find()) messageString = messageString.substring(0,  matcher.start());
                        // Rebuilds the Post with the trimmed content and all other fields copied,
                        // then swaps it in as the last element so the order is unchanged.
                        message = new Post(message.Id, messageString, message.Creator, message.Type, message.LastModified, message.IsComment, message.Created, message.IsDeleted, message.IsApproved, message.EventId);
                        posts.remove(posts.size() - 1);
                        posts.add(message);
                    }

                    applicationActivity.appLaunchProgressBar.setVisibility(View.GONE);

                    // The adapter is attached only here, after the first load; until then
                    // sendMessage and the poller find no adapter and skip their list refresh.
                    recyclerView = view.findViewById(R.id.chatMessages);
                    recyclerView.setAdapter(new MessageAdapter(posts, applicationActivity, myId));
                    recyclerView.setLayoutManager(new LinearLayoutManager(applicationActivity));
                    recyclerView.scrollToPosition(posts.size() - 1);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }

            @Override
            public void onError(String result) {
                // A failed first load only shows a retry message; no second request is started
                // from here.
                applicationActivity.showDialogWithMessage(getString(R.string.message_error), getString(R.string.message_try_again), false);
            }
        }.execute();

        {
            // Starts polling right away; onStart calls updateMessages again, and each call cancels
            // the previously scheduled poll first, so only one stays queued.
            updateMessages();
        }

        // Touching the list drops focus from the text field, which hides the keyboard through the
        // focus listener below; returning false lets the list still scroll.
        view.findViewById(R.id.chatMessages).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                view.findViewById(R.id.chatSendText).clearFocus();
                return false;
            }
        });

        view.findViewById(R.id.chatSendText).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasfocus) {
                if (!hasfocus) {
                    InputMethodManager imm = (InputMethodManager) applicationActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        view.findViewById(R.id.chatSendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field shows a toast, a signed-out user gets the quick-login dialog, and
                // otherwise the message is sent; whitespace-only text counts as non-empty.
                if (((EditText) view.findViewById(R.id.chatSendText)).getText().toString().equals("")) {
                    Toast.makeText(applicationActivity.getApplicationContext(), getString(R.string.message_enter_a_message), Toast.LENGTH_LONG).show();
                } else if (myId == 0) {
                    // Kept in dialogView so that setAvatar, run after the image picker returns,
                    // can put the chosen picture into this layout.
                    final View quickLogin = LayoutInflater.from(applicationActivity.getApplicationContext()).inflate(R.layout.quick_login_box, null);
                    dialogView = quickLogin;
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                    dialog.setView(quickLogin);
                    quickLogin.findViewById(R.id.quickLoginAvatar).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            quickLogin.findViewById(R.id.quickLoginName).clearFocus();

                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("image/*");
                            // Request code 1 must match the check in onActivityResult, which turns
                            // the picked content URI into avatarPath.
                            startActivityForResult(intent, 1);
                        }
                    });
                    quickLogin.findViewById(R.id.quickLoginButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (((EditText) quickLogin.findViewById(R.id.quickLoginName)).getText().toString().equals("")) {
                                Toast.makeText(applicationActivity.getApplicationContext(), getString(R.string.message_enter_a_name), Toast.LENGTH_LONG).show();
                            } else {
                                // Creates a chat user from the URL-encoded name; optInt gives 0
                                // for a missing Id, which leaves the user signed out for the next
                                // send.
                                new HttpTask(getString(R.string.chat_api_url) + "user/create?" +
                                        "Name=" + Uri.encode(((TextView) quickLogin.findViewById(R.id.quickLoginName)).getText().toString()) +
                                        "&" +
                                        "Token=" + scribbleLiveToken +
                                        "&" +
                                        "Auth=" + scribbleLiveAuthKey +
                                        "&" +
                                        "Format=json") {
                                    @Override
                                    public void onDataReady(String result) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(result);
                                            myId = jsonObject.optInt("Id");
                                            myAuthKey = jsonObject.optString("Auth");
                                            myUserName = jsonObject.optString("Name");
                                            myAvatar = jsonObject.optString("Avatar");

                                            // Saved before any avatar upload, so the new identity
                                            // survives even if the upload or the send below fails.
                                            applicationActivity.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE).edit()
                                                    .putInt("chat_id", myId)
                                                    .putString("chat_auth", myAuthKey)
                                                    .putString("chat_name", myUserName)
                                                    .putString("chat_avatar", myAvatar)
                                                    .apply();

                                            // With an avatar picked, the message is sent only
                                            // after the upload succeeds; without one it is sent at
                                            // once. Either way sendMessage reads the text from the
                                            // input field at that moment.
                                            if (avatarPath != null) {
                                                // Upload the chosen avatar before sending the message
                                                new HttpPostFileTask(getString(R.string.chat_api_url) + "user/?" +
                                                        "Token=" + scribbleLiveToken +
                                                        "&" +
                                                        "Name=" + Uri.encode(myUserName) +
                                                        "&" +
                                                        "Auth=" + myAuthKey +
                                                        "&" +
                                                        "Format=json", avatarPath) {
                                                    // Handles the reply to the avatar upload, which
                                                    // posts avatarPath to the user endpoint with the
                                                    // Auth key just received from user/create.
                                                    @Override
                                                    public void onDataReady(String result) {
                                                        try {
                                                            JSONObject jsonObject = new JSONObject(result);
                                                            myId = jsonObject.optInt("Id");
                                                            myUserName = jsonObject.optString("Name");
                                                            myAvatar = jsonObject.optString("Avatar");

                                                            // The upload reply replaces ID, name and avatar but
                                                            // not the auth key, which stays as saved from
                                                            // user/create.
                                                            applicationActivity.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE).edit()
                                                                    .putInt("chat_id", myId)
                                                                    .putString("chat_name", myUserName)
                                                                    .putString("chat_avatar", myAvatar)
                                                                    .apply();

                                                            if (applicationActivity.toolbar.findViewWithTag(TAG_LOGOUT_ICON) == null)
                                                                addLogoutButton();

                                                            sendMessage();
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(String result) {
                                                        applicationActivity.showDialogWithMessage(getString(R.string.message_error), getString(R.string.message_try_again), false);
                                                    }
                                                }.execute();
                                            } else {
                                                if (applicationActivity.toolbar.findViewWithTag(TAG_LOGOUT_ICON) == null)
                                                    addLogoutButton();

                                                sendMessage();
                                            }
                                        } catch (JSONException exception) {
                                            exception.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(String result) {
                                        applicationActivity.showDialogWithMessage(getString(R.string.message_error), getString(R.string.message_try_again), false);
                                    }
                                }.execute();
                                // The dialog closes as soon as the request starts, before any
                                // reply; a failed request is reported through
                                // showDialogWithMessage.
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog.show();
                } else {
                    view.findViewById(R.id.chatSendText).clearFocus();
                    // Clearing focus first hides the keyboard through the focus listener, then the
                    // message goes out under the saved identity.
                    sendMessage();
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Polling and the logout icon that onStop took away come back.
        updateMessages();
        if (myId != 0) addLogoutButton();
    }

    @Override
    public void onStop() {
        // Polling stops here. The logout icon is removed because the toolbar belongs to the
        // activity and would keep it after the fragment stops. onStart adds both back.
        contentView.removeCallbacks(updateMessageRunnable);
        if (applicationActivity.toolbar.findViewWithTag(TAG_LOGOUT_ICON) != null)
            applicationActivity.toolbar.removeView(applicationActivity.toolbar.findViewWithTag(TAG_LOGOUT_ICON));
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the image picked from the quick-login avatar button, which used request code 1.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                avatarPath = getPath(data.getData());
                // A provider that gives no path leaves no avatar to show or upload.
                if (avatarPath == null) return;
                // The extension is the text after the last dot; with no dot lastIndexOf gives -1
                // and the whole path is compared. The comparison is case-sensitive, so "photo.JPG"
                // is not shown.
                String extension = avatarPath.substring(avatarPath.lastIndexOf(".") + 1);
                if (extension.equals("img") || extension.equals("jpg") || extension.equals("jpeg") || extension.equals("gif") || extension.equals("png")) {
                    // Without read permission only the permission request is made; this method
                    // does not call setAvatar in that branch.
                    if (ContextCompat.checkSelfPermission(applicationActivity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(applicationActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
                    } else {
                        setAvatar();
                    }
                }
            }
        }
    }

    /**
     * Adds a tappable logout image at the end of the activity's toolbar unless one tagged
     * TAG_LOGOUT_ICON is already there. Margin and size limits are raw pixels, not dp.
     */
    public void addLogoutButton() {
        if (applicationActivity.toolbar.findViewWithTag(TAG_LOGOUT_ICON) == null) {
            final ImageView logoutIcon = new ImageView(applicationActivity);
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.END;
            layoutParams.setMarginEnd(40);
            logoutIcon.setAdjustViewBounds(true);
            logoutIcon.setMaxHeight(160);
            logoutIcon.setMaxWidth(320);
            logoutIcon.setMinimumHeight(160);
            logoutIcon.setMinimumWidth(320);
            logoutIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_logout));

            logoutIcon.setTag(TAG_LOGOUT_ICON);
            logoutIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logout clears both the saved and the in-memory identity, so the next send
                    // opens the quick-login dialog again.
                    applicationActivity.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE).edit()
                            .putInt("chat_id", 0)
                            .putString("chat_auth", "")
                            .putString("chat_name", "")
                            .putString("chat_avatar", "")
                            .apply();
                    myId = 0;
                    myAuthKey = "";
                    myUserName = "";
                    myAvatar = "";

                    // Removes this icon itself; onStart adds it back only while myId is non-zero.
                    if (applicationActivity.toolbar.findViewWithTag(TAG_LOGOUT_ICON) != null)
                        applicationActivity.toolbar.removeView(applicationActivity.toolbar.findViewWithTag(TAG_LOGOUT_ICON));

                    // Before the first load has set up the list there is nothing to redraw.
                    if (recyclerView != null) {
                        ((MessageAdapter) recyclerView.getAdapter()).userId = myId;
                        // With userId 0 set just above, getItemViewType returns OTHER_MESSAGE for
                        // every post, so the user's own bubbles redraw as others'.
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }

                    Toast.makeText(applicationActivity.getApplicationContext(), getString(R.string.chat_log_out), Toast.LENGTH_LONG).show();
                }
            });

            applicationActivity.toolbar.addView(logoutIcon, layoutParams);
        }
    }

    /**
     * getPath returns the file path from the MediaStore DATA column of the first row, or null when
     * the provider has no such column or row.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = applicationActivity.getContentResolver().query(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String path = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return path;
    }

    /**
     * Decodes the picked file and shows it as a circular drawable on the quick-login avatar
     * button; it needs avatarPath set and dialogView inflated, which holds when onActivityResult
     * calls it after a pick from that dialog.
     */
    public void setAvatar() {
        File imgFile = new File(avatarPath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Default options decode the whole image at full size, with no subsampling.
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(applicationActivity.getResources(), bitmap);
        roundedBitmapDrawable.setCircular(true);
        ((ImageView) dialogView.findViewById(R.id.quickLoginAvatar)).setImageDrawable(roundedBitmapDrawable);
    }

    /**
     * Appends the typed message to posts at once, refreshes the list, then sends it to the server;
     * the server's copy of the post arrives later through the poller.
     */
    public void sendMessage() {
        // Newlines become <br /> because content is shown with Html.fromHtml, where plain newlines
        // collapse into spaces; "a\nb" is stored and sent as "a<br />b".
        String message = ((EditText) contentView.findViewById(R.id.chatSendText)).getText().toString().replaceAll("\\n", "<br />");

        ((EditText) contentView.findViewById(R.id.chatSendText)).setText("");
        ((EditText) contentView.findViewById(R.id.chatSendText)).setText("");
        ((EditText) contentView.findViewById(R.id.chatSendText)).clearFocus();

        // Local copy of the post; the six-character prefix matches the offset at which the timestamp is read when binding
        Post post = null;
        // The local copy reuses the newest post's Id, or -1 on an empty list, and the poller
        // treats trailing posts with equal IDs as local copies; sending after posts 10, 11 gives
        // 10, 11, 11.
        if (posts.size() == 0) post = new Post(myUserName, message, "xxxxxx" + System.currentTimeMillis(), myId, myAvatar, -1);
        else post = new Post(myUserName, message, "xxxxxx" + System.currentTimeMillis(), myId, myAvatar, posts.get(posts.size() - 1).Id);
        posts.add(post);

        // The list is found through the activity, so the refresh is skipped when the fragment's
        // view is not attached, or before the first load has given the list its adapter.
        RecyclerView recyclerView = applicationActivity.findViewById(R.id.chatMessages);
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            ((MessageAdapter) recyclerView.getAdapter()).userId = myId;
            recyclerView.getAdapter().notifyDataSetChanged();
            recyclerView.scrollToPosition(posts.size() - 1);
        }
        // Sends the user's own auth key and the URL-encoded name and content as query parameters;
        // the reply body is ignored.
        new HttpTask(getString(R.string.chat_api_url) + "event/" + eventId + "/" +
                "?Token=" + scribbleLiveToken +
                "&" +
                "UserName=" + Uri.encode(myUserName) +
                "&" +
                "Content=" + Uri.encode(message) +
                "&" +
                "Format=json" +
                "&" +
                "Auth=" + myAuthKey) {
            @Override
            public void onDataReady(String result) { }

            @Override
            public void onError(String result) {
                applicationActivity.showDialogWithMessage(getString(R.string.message_error), getString(R.string.message_try_again), false);
            }
        }.execute();
    }

    /**
     * Cancels any pending poll and queues a new one at once on contentView; each run fetches the
     * 50 newest posts, merges those newer than the last local post, and queues itself again 30
     * seconds later.
     */
    public void updateMessages() {
        if (updateMessageRunnable != null) {
            contentView.removeCallbacks(updateMessageRunnable);
            updateMessageRunnable = null;
        }
        // Only a successfully parsed reply queues the next run; an error callback or bad JSON ends
        // the chain until updateMessages is called again, as onStart does.
        updateMessageRunnable = new Runnable() {
            @Override
            public void run() {
                new HttpTask(getString(R.string.chat_api_url) + "event/" + eventId + "/" +
                        "posts/" +
                        "?Token=" + scribbleLiveToken +
                        "&" +
                        "Max=50&" +
                        "Order=desc" +
                        "&" +
                        "Auth=" + scribbleLiveAuthKey +
                        "&" +
                        "Format=json") {
                    @Override
                    public void onDataReady(String result) {
                        try {
                            chatRoom = new ChatRoom(new JSONObject(result));

                            boolean isUpdated = false, isCleared = true;
                            // The mark is the newest local post's Id, or -1 for an empty list so
                            // every post counts as new; only posts with a larger Id are merged.
                            int latestPostId = posts.size() > 0 ? posts.get(posts.size() - 1).Id : -1;
                            // Server order is newest first, so walking backwards appends new posts
                            // oldest first and keeps posts in order.
                            for (int index = chatRoom.Posts.size() - 1; index >= 0; index--) {
                                Post post = chatRoom.Posts.get(index);
                                if (post.Id > latestPostId && post.Type.equals("TEXT") && post.IsDeleted == 0) {
                                    // Trailing posts sharing the same ID (local copies): drop the extra copies once
                                    if (isCleared && posts.size() >= 2 && posts.get(posts.size() - 1).Id == posts.get(posts.size() - 2).Id) {
                                        // Drops trailing equal-ID copies down to one, so 10, 11,
                                        // 11, 11 becomes 10, 11 before the server's post 12 is
                                        // appended; isCleared limits this to once per poll.
                                        while (posts.size() >= 2 && posts.get(posts.size() - 1).Id == posts.get(posts.size() - 2).Id)
                                            posts.remove(posts.size() - 1);
                                        isCleared = false;
                                    }

                                    posts.add(chatRoom.Posts.get(index));
                                    isUpdated = true;
                                }
                            }

                            // Only the newest post is trimmed, as in the first load; older posts
                            // merged in the same poll keep any count image.
                            if (isUpdated) {
                                Post message = posts.get(posts.size() - 1);
                                String messageString = message.Content;

                                final String regex = "<img class=\\\"ScribbleLiveCountImage.*/>";
                                final Pattern pattern = Pattern.compile(regex);
                                final Matcher matcher = pattern.matcher(messageString);
                                if (matcher.find()) messageString = messageString.substring(0, matcher.start());

                                message = new Post(message.Id, messageString, message.Creator, message.Type, message.LastModified, message.IsComment, message.Created, message.IsDeleted, message.IsApproved, message.EventId);

                                posts.remove(posts.size() - 1);
                                posts.add(message);
                            }

                            RecyclerView recyclerView = applicationActivity.findViewById(R.id.chatMessages);
                            // The list is refreshed only when new posts arrived and the first load
                            // has given it its adapter.
                            if (isUpdated && recyclerView != null && recyclerView.getAdapter() != null) {
                                recyclerView.getAdapter().notifyDataSetChanged();
                                recyclerView.scrollToPosition(posts.size() - 1);
                            }
                            // Posts whatever runnable the field holds at this moment, so the chain
                            // continues with the one updateMessages last installed.
                            contentView.postDelayed(updateMessageRunnable, 30 * 1000);
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String result) { }
                }.execute();
            }
        };
        // post runs the first fetch on the UI thread as soon as possible rather than after the
        // 30-second delay.
        contentView.post(updateMessageRunnable);
    }

    /**
     * Adapter over Post items with two view types, own posts (creator ID equal to userId) and
     * everyone else's; the fragment sets userId after login and logout and then calls
     * notifyDataSetChanged.
     */
    public static final class MessageAdapter extends BaseRecyclerAdapter<Post, BaseRecyclerAdapter.BaseViewHolder> {
        public static final int MY_MESSAGE = 0;
        public static final int OTHER_MESSAGE = 1;

        public ApplicationActivity activity;
        public int userId;

        public MessageAdapter(ArrayList<Post> data, ApplicationActivity activity, int userId) {
            super(data);
            this.activity = activity;
            this.userId = userId;
        }

        @Override
        public int getItemViewType(int position) {
            // userId 0 means signed out, so no post is drawn as the user's own even if its
            // creator's Id is also 0.
            if (userId == 0 || data.get(position).Creator.Id != userId) return OTHER_MESSAGE;
            else return MY_MESSAGE;
        }

        @Override public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            MessageHolder messageHolder;

            if (viewType == MY_MESSAGE) {
                messageHolder = new MessageHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.message_my, viewGroup, false));

                Drawable bubbleDrawable = activity.getResources().getDrawable(R.drawable.chat_bubble_my);
                // Own bubbles are tinted by the station accent colour, with the transparency
                // string resource put in front to form the parseColor argument; MULTIPLY scales
                // the bubble's pixels by that colour, and an invalid joined string makes
                // parseColor throw IllegalArgumentException.
                bubbleDrawable.setColorFilter(Color.parseColor(activity.getString(R.string.transparency_colour_append) + activity.homeStation.mobileAccentColour), PorterDuff.Mode.MULTIPLY);
                messageHolder.itemView.findViewById(R.id.message).setBackground(bubbleDrawable);
            } else {
                messageHolder = new MessageHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.message_other, viewGroup, false));
            }

            return messageHolder;
        }

        @Override public void onBindViewHolder(final BaseViewHolder holder, int position) {
            final MessageHolder messageHolder = (MessageHolder) holder;

            String time = data.get(position).LastModified;
            // Reads the 13 characters from index 6 of LastModified as epoch milliseconds, which is
            // why local copies put the millis right after a six-character prefix; a string shorter
            // than 19 characters throws StringIndexOutOfBoundsException.
            Long millis = Long.parseLong(time.substring(6, 19));

            // The builder gets one string resource per recent-time bucket plus a date-time
            // pattern, and build returns the label for this timestamp.
            time = Times.recentTime().timestamp(millis)
                    .justNow(activity.getString(R.string.feed_just_now))
                    .oneMinuteAgo(activity.getString(R.string.feed_a_minute_ago))
                    .minutesAgo(activity.getString(R.string.feed_minutes_ago))
                    .oneHourAgo(activity.getString(R.string.feed_an_hour_ago))
                    .hoursAgo(activity.getString(R.string.feed_hours_ago))
                    .yesterday(activity.getString(R.string.feed_yesterday))
                    .twoDaysAgo(activity.getString(R.string.feed_two_days_ago))
                    .threeDaysAgo(activity.getString(R.string.feed_three_days_ago))
                    .fourDaysAgo(activity.getString(R.string.feed_four_days_ago))
                    .fiveDaysAgo(activity.getString(R.string.feed_five_days_ago))
                    .sixDaysAgo(activity.getString(R.string.feed_six_days_ago))
                    .oneWeekAgo(activity.getString(R.string.feed_one_week_ago))
                    .dateTimePattern(activity.getResources().getString(R.string.feed_datetime_template))
                    .build();

            messageHolder.time.setText(time);
            messageHolder.user.setText(data.get(position).Creator.Name);
            // Content is parsed as HTML, so the <br /> inserted by sendMessage shows as a line
            // break.
            messageHolder.message.setText(Html.fromHtml(data.get(position).Content));

            // Avatar URLs are URL-decoded before loading, the default avatar shows while loading
            // and on error, and setResource swaps the loaded bitmap for a circular drawable.
            Glide.with(activity.getApplicationContext()).load(Uri.decode(data.get(position).Creator.Avatar)).asBitmap().centerCrop()
                    .error(R.drawable.icon_avatar).placeholder(R.drawable.icon_avatar).into(new BitmapImageViewTarget(messageHolder.avatar) {
                @Override protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable avatarDrawable = RoundedBitmapDrawableFactory.create(activity.getResources(), resource);
                    avatarDrawable.setCircular(true);
                    messageHolder.avatar.setImageDrawable(avatarDrawable);
                }
            });
        }

        /**
         * Holds the four views of one message row; both row layouts must contain these IDs because
         * both view types use this holder.
         */
        public static final class MessageHolder extends BaseViewHolder {
            public final TextView  message, user, time;
            public final ImageView avatar;

            public MessageHolder(final View itemView) {
                super(itemView, null);
                avatar = (ImageView)itemView.findViewById(R.id.messageAvatar);
                message = (TextView)itemView.findViewById(R.id.message);
                user = (TextView)itemView.findViewById(R.id.messageUser);
                time = (TextView)itemView.findViewById(R.id.messageTime);
            }
        }
    }
}
