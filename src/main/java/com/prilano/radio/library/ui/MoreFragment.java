package com.prilano.radio.library.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.prilano.library.util.Devices;
import com.prilano.library.util.Logs;
import com.prilano.radio.library.AppAnalytics;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.NavMenuItem;
import com.prilano.radio.library.ui.stationselector.SelectorFragment;
import com.prilano.radio.library.util.ComScoreUtils;
import com.urbanairship.UAirship;
import com.urbanairship.messagecenter.InboxListener;
import com.urbanairship.messagecenter.MessageCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Year;

public class MoreFragment extends Fragment
{
    // Tag
    public static final String   NAME       = "MoreFragment";
    public static final String   KEY_MENU_ITEMS = "menuItemsKey";
    public static final String   RECORD_MESSAGE_NAME = "Record A Message";
    
    // Views
    public ExpandableListView    menu;
    public ExpandableListAdapter adapter;
    public InboxListener         messageListener;
    
    // Variables
    private ApplicationActivity  applicationActivity;
    private String menuItemsArrayString;
    
    // MUST HAVE
    // public newInstance
    // default constructor
    public static MoreFragment newInstance(Bundle arguments)
    {
        MoreFragment fragment = new MoreFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The host activity must be an ApplicationActivity; its station, player and container
        // fields are used throughout.
        applicationActivity = (ApplicationActivity) getActivity();
        
        View mainView = inflater.inflate(R.layout.more_menu_list, container, false);
     
        // Arguments must be present, so newInstance has to be given a non-null bundle.
        menuItemsArrayString = getArguments().getString(KEY_MENU_ITEMS);
        
        return mainView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // With no menu data no adapter is set, and onStart skips refreshing the list.
        if(menuItemsArrayString != null && !menuItemsArrayString.isEmpty()){
            try
            {
                JSONArray menuItemsArray = new JSONArray(menuItemsArrayString);

                List<NavMenuItem> menuItems = new ArrayList();
                // get menu items of "more" type
                for (int i = 0; i < menuItemsArray.length(); i++) {
                    JSONObject menuItem = menuItemsArray.getJSONObject(i);
                    // optString gives "" for a missing menu_type, so such entries are skipped; the
                    // match ignores case.
                    if (menuItem.optString("menu_type").equalsIgnoreCase("more")) {
                        menuItems.add(new NavMenuItem(menuItem));
                    }
                }

                // add the Record a Message menu item manually if enabled per station
                if(applicationActivity.recordPermissionEnabled && applicationActivity.station.enableVoiceNotes && !menuItems.isEmpty()){
                    JSONObject menuItem = new JSONObject();
                    menuItem.put("id", 100);
                    // Added only with at least one parsed "more" item, since station_id, created_at
                    // and updated_at are borrowed from the first one.
                    menuItem.put("station_id", menuItems.get(0).stationId);
                    menuItem.put("icon_image_url", null);
                    menuItem.put("title", RECORD_MESSAGE_NAME);
                    menuItem.put("menu_item_type", RECORD_MESSAGE_NAME);
                    menuItem.put("visible", true);
                    // Rank 4 sets where this item lands after sorting by orderRank with the items
                    // from the server.
                    menuItem.put("order_rank", 4);
                    menuItem.put("content", "");
                    menuItem.put("menu_type", "more");
                    menuItem.put("created_at", menuItems.get(0).createdAt);
                    menuItem.put("updated_at", menuItems.get(0).updatedAt);

                    menuItems.add(new NavMenuItem(menuItem));
                }

                // menu items to display' order might change by order_rank
                Collections.sort(menuItems, new Comparator<NavMenuItem>() {
                    @Override
                    public int compare(NavMenuItem lhs, NavMenuItem rhs) {
                        return Integer.compare(lhs.orderRank, rhs.orderRank);
                    }
                });

                menu = (ExpandableListView) view.findViewById(R.id.moreMenu);
                menu.setDivider(getResources().getDrawable(R.color.background));
                // A 1dp divider drawn in the background color.
                menu.setDividerHeight(Devices.dipsToPixels(1));

                List<String> groupList = new ArrayList<>();
                HashMap<String, List<String>> childList = new HashMap<>();
                HashMap<String, List<String>> childTagList = new HashMap<>();

                List<String> childListItems = new ArrayList<String>();
                List<String> childTagListItems = new ArrayList<>();
                String group = "";
                // The loop runs one step past the last item (i == size) so the group still being
                // filled when the list ends is stored under its header; separators only flush the
                // items gathered before them.
                for(int i = 0; i <= menuItems.size(); i++)
                {
                    if (i < menuItems.size())
                    {
                    	NavMenuItem navMenuItem = menuItems.get(i);
                    	if (navMenuItem.visible)
						{
							if(navMenuItem.menuItemtype.equalsIgnoreCase("Separator"))
							{
								// Items seen before the first Separator are gathered under the key
								// "", which is also the key of the trailing footer group.
								if (childList.get(group) == null)
								{
									childList.put(group, childListItems);
									childTagList.put(group, childTagListItems);
									childListItems = new ArrayList<String>();
									childTagListItems = new ArrayList<>();
								}
								groupList.add(navMenuItem.title);
								group = navMenuItem.title;
							}
							else if (navMenuItem.menuItemtype.equalsIgnoreCase("Chat"))
							{
								// Chat rows appear only when the home station has a non-empty
								// scribbleLiveId.
								if (!applicationActivity.homeStation.scribbleLiveId.isEmpty())
								{
									childListItems.add(navMenuItem.title);
									// The row tag is menu_item_type followed by content with
									// nothing between, e.g. "Webview" plus "abc" gives
									// "Webviewabc"; click handling and the Send a Song and
									// Messages checks depend on this form.
									childTagListItems.add(navMenuItem.menuItemtype + navMenuItem.content);
								}
							}
							else
							{
								childListItems.add(navMenuItem.title);
								childTagListItems.add(navMenuItem.menuItemtype + navMenuItem.content);
							}
                    	}
                    }
                    else if (i == menuItems.size())
                    {
                        childList.put(group, childListItems);
                        childTagList.put(group, childTagListItems);
                    }
                }

                // trailing empty group holds the copyright footer
                groupList.add("");
                adapter = new ExpandableListAdapter(applicationActivity.getApplicationContext(), groupList, childList, childTagList);
                menu.setAdapter(adapter);

                // Every group except the last footer group is expanded.
                for(int i = 0; i < (groupList.size() - 1); i++)
                {
                    menu.expandGroup(i);
                }

				// Returning true consumes header taps, so groups can't be collapsed and the footer
				// is never expanded; a tap on the footer opens the legal panel.
				menu.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
				{
					@Override
					public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) 
					{
						if (groupPosition == adapter.getGroupCount() - 1) applicationActivity.showLegalView();
						return true;
					}
				});
            }
            catch(JSONException e)
            {
                // A malformed menu is logged and the list is left without an adapter.
                Logs.printStackTrace(e);
            }
        }
    
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        if (adapter != null)
        {
            // Badges read the unread count when rows are drawn, so the list is redrawn on every
            // start to catch changes made while stopped.
            adapter.notifyDataSetChanged();
        }
        
        messageListener = new InboxListener()
        {
            @Override
            public void onInboxUpdated()
            {
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        };
        
        // Registered in onStart and removed in onStop so inbox updates reach the adapter only
        // while the fragment is started.
        MessageCenter.shared().getInbox().addListener(messageListener);
    }
    
    @Override
    public void onStop()
    {
        // Removes the same listener object added in onStart before the field is cleared.
        MessageCenter.shared().getInbox().removeListener(messageListener);
        messageListener = null;
        
        super.onStop();
    }
    
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		getActivity().getApplicationContext();
	}

    
    public class ExpandableListAdapter extends BaseExpandableListAdapter
    {
        // Variables
        private Context                          context;
        private List<String>                     listDataHeader;
        private HashMap<String, List<String>>    listDataChild;
        private HashMap<String, List<String>>    listDataTags;

        
        public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listDataChild, HashMap<String, List<String>> listDataTags)
        {
            this.context = context;
            this.listDataHeader = listDataHeader;
            this.listDataChild = listDataChild;
            this.listDataTags = listDataTags;
        }
        
        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            // Looks up the child list by header title, so two groups with the same title share one
            // entry.
            return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosition);
        }

        public Object getTag(int groupPosition, int childPosition)
        {
            return this.listDataTags.get(this.listDataHeader.get(groupPosition)).get(childPosition);
        }
        
        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }
        
        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            final String childText = (String) getChild(groupPosition, childPosition);
            final String tag = (String) getTag(groupPosition, childPosition);
            
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each row is inflated fresh rather than reusing convertView, because the logo and
            // badge views below are appended to the container and a reused row would keep them.
            convertView = inflater.inflate(R.layout.more_menu_item, null);

			// Exact match, so this applies only to a Send a Song item whose content is empty.
			if(tag.equals("Send a Song"))
			{
				ImageView imageView = new ImageView(context);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				layoutParams.setMargins(Devices.dipsToPixels(8), Devices.dipsToPixels(8), Devices.dipsToPixels(20), Devices.dipsToPixels(8));
				imageView.setLayoutParams(layoutParams);
				Drawable d = getResources().getDrawable(R.drawable.logo_spotify_small);

				imageView.setImageDrawable(d);

				LinearLayout containerLayout = (LinearLayout) convertView.findViewById(R.id.moreMenuItemContainer);
				containerLayout.addView(imageView);
			}
			
            if(tag.equals("Messages"))
            {
                // No badge is added when the count is 0.
                int unreadCount = MessageCenter.shared().getInbox().getUnreadCount();
                if(unreadCount != 0)
                {
                    // Create the view
                    TextView count = new TextView(context);
                    
                    int width = 0;
                    
                    // Styling
                    count.setTextColor(getResources().getColor(R.color.white));
                    count.setBackground(getResources().getDrawable(R.drawable.red_circle));
                    count.setText(String.valueOf(unreadCount));
                    count.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    count.setGravity(Gravity.CENTER);
                    
                    WindowManager wm = (WindowManager) count.getContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
                    {
                        Point size = new Point();
                        display.getSize(size);
                        width = size.x;
                    }
                    else
                    {
                        width = display.getWidth();
                    }
                    
                    // Measures the text against the screen width with no height limit so the
                    // measured size reflects the digits alone.
                    int widthMeasurement = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
                    int heightMeasurement = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    
                    count.measure(widthMeasurement, heightMeasurement);
                    // Makes the badge square by raising its smaller side to the larger, so
                    // red_circle draws as a circle; e.g. measured 40 wide by 60 high sets the
                    // width to 60.
                    if(count.getMeasuredHeight() > count.getMeasuredWidth())
                    {
                        count.setWidth(count.getMeasuredHeight());
                    }
                    else
                    {
                        count.setHeight(count.getMeasuredWidth());
                    }
                    
                    LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    countParams.setMargins(Devices.dipsToPixels(8), Devices.dipsToPixels(16), Devices.dipsToPixels(20), Devices.dipsToPixels(16));
                    
                    count.setLayoutParams(countParams);
                    
                    LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.moreMenuItemContainer);
                    layout.addView(count);
                }
            }
            
            // Set onClick listener for row selection
            TextView moreMenuItem = (TextView) convertView.findViewById(R.id.moreMenuItem);

            moreMenuItem.setText(childText);
            moreMenuItem.setTag(tag);
            
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Analytics
                    AppAnalytics appAnalytics = new AppAnalytics(applicationActivity, applicationActivity.getApplicationName(), applicationActivity.getApplicationContext());
                    // Every row tap is tracked with its tag before it is dispatched below.
                    appAnalytics.trackPageAndSection("section", "more", moreMenuItem.getTag().toString(), null, null, null, null, null);
                    
                    if(moreMenuItem.getTag().equals("Change Station"))
                    {
                        ComScoreUtils.recordComScoreSectionChanges("more:change_station");
                        SelectorFragment selectorFragment = SelectorFragment.newInstance(null);
                        applicationActivity.getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, selectorFragment, SelectorFragment.NAME).addToBackStack(SelectorFragment.NAME).commit();
                    }
                    else if(moreMenuItem.getTag().equals("Favourites"))
                    {
                        ComScoreUtils.recordComScoreSectionChanges("more:favourites");
                        applicationActivity.showFavourites();
                    }
                    else if(moreMenuItem.getTag().equals("Chat"))
                    {
                        ComScoreUtils.recordComScoreSectionChanges("more:chat");
                        ChatFragment chatFragment = ChatFragment.newInstance(null);
                        applicationActivity.getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, chatFragment, ChatFragment.NAME).addToBackStack(ChatFragment.NAME).commit();
                    }
                    else if(moreMenuItem.getTag().equals("Car Mode"))
                    {
                        ComScoreUtils.recordComScoreSectionChanges("more:car_mode");
                        // Car mode is refused while the player is in Spotify mode, with a toast
                        // instead.
                        if (applicationActivity.playerView.spotifyMode){
                            Toast.makeText(applicationActivity.getApplicationContext(), applicationActivity.getString(R.string.car_mode_not_available), Toast.LENGTH_LONG).show();
                        }else {
                            applicationActivity.playerView.expandPlayer();
                            applicationActivity.playerView.openCarMode();
                        }
                    }
                    else if(moreMenuItem.getTag().equals("Push Notifications"))
                    {
                        ComScoreUtils.recordComScoreSectionChanges("more:push_notifications");
                        View notificationView = applicationActivity.getLayoutInflater().inflate(R.layout.notificationlayout, null);
                        TextView notificationNews = notificationView.findViewById(R.id.notificationNewsText);
                        notificationNews.setText(String.format(getResources().getString(R.string.notification_news), applicationActivity.homeStation.name));
                        TextView notificationOther = notificationView.findViewById(R.id.notificationText);
                        notificationOther.setText(String.format(getResources().getString(R.string.notification_text), applicationActivity.homeStation.name));
                        // The overlay is added on top of contentContainer instead of being a
                        // fragment transaction, so the back stack is not touched.
                        notificationView.setTag("notification_container");
                        applicationActivity.contentContainer.addView(notificationView);
                        final SwitchCompat notificationToggle = (SwitchCompat) notificationView.findViewById(R.id.notificationNewsToggle);

                        if (applicationActivity.disableNewsNotification) {
                            // The initial state is set before the listener is attached, so this
                            // does not write preferences or change push settings.
                            notificationToggle.setChecked(false);
                        } else {
                            notificationToggle.setChecked(true);
                        }

                        notificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                                // The switch shows "on" while the stored flag is "disable", so
                                // both values written here are the inverse of isChecked.
                                applicationActivity.disableNewsNotification = !isChecked;
                                applicationActivity.getSharedPreferences("appSharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("disableNewsNotification", !isChecked).apply();
                                // Keeps push delivery in step with the switch as well as the saved
                                // preference.
                                UAirship.shared().getPushManager().setUserNotificationsEnabled(isChecked);
                            }
                        });
                    }
                    else if(moreMenuItem.getTag().equals("Legal"))
                    {
                        ComScoreUtils.recordComScoreSectionChanges("more:legal");
                        MoreLegalFragment legalFragment = MoreLegalFragment.newInstance(null);
                        applicationActivity.getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, legalFragment, MoreLegalFragment.NAME).addToBackStack(MoreLegalFragment.NAME).commit();
                    }
                    else if(moreMenuItem.getTag().toString().startsWith("Webview"))
                    {
                        ComScoreUtils.recordComScoreSectionChanges("more:webview");
                        // Drops the 7-character "Webview" prefix from the tag, so "Webviewabc"
                        // yields "abc"; an item with empty content yields "" and opens nothing.
                        String url = moreMenuItem.getTag().toString().substring(7);
                        if(!url.equals(""))
                        {
                            Bundle arguments = new Bundle();
                            arguments.putString("webUrl", url);
                            SimpleWebViewFragment fragment = SimpleWebViewFragment.newInstance(arguments);
                            // Uses add rather than replace, so this fragment stays in the
                            // container beneath the web view.
                            getFragmentManager().beginTransaction().add(R.id.contentContainer, fragment, SimpleWebViewFragment.NAME).addToBackStack(SimpleWebViewFragment.NAME).commit();
                        }
                    }
                    else if(moreMenuItem.getTag().toString().startsWith("Other Apps"))
                    {
                        ComScoreUtils.recordComScoreSectionChanges("more:other_apps");
                        try
                        {
                            // The market: scheme needs a store app; with no handler this falls
                            // back to the web store search.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Rogers%20Digital%20Media")));
                        }
                        catch(ActivityNotFoundException e)
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Rogers%20Digital%20Media")));
                        }
                    }
                    else if (moreMenuItem.getTag().toString().equals("Alarm Clock"))
                    {
                        ComScoreUtils.recordComScoreSectionChanges("more:alarm");
                        AlarmFragment alarmFragment = AlarmFragment .newInstance(null);
                        applicationActivity.getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, alarmFragment, AlarmFragment.NAME).addToBackStack(AlarmFragment.NAME).commit();
                    }
                    else if(moreMenuItem.getTag().toString().equals("Messages"))
                    {
                        ComScoreUtils.recordComScoreSectionChanges("more:messages");
                        // Fetching messages makes the inbox notify messageListener, which redraws
                        // rows and updates the unread badge.
                        MessageCenter.shared().getInbox().fetchMessages();
                    }
                    else if (moreMenuItem.getText().toString().equals(RECORD_MESSAGE_NAME))
                    {
                        ComScoreUtils.recordComScoreSectionChanges("more:record_message_name");
                        applicationActivity.inflateRecordAMessageFragment(null);
                    }
                }
            });
            
            convertView.setBackgroundColor(getResources().getColor(R.color.white));

            return convertView;
        }
        
        @Override
        public int getChildrenCount(int groupPosition)
        {
            return this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
        }
        
        @Override
        public Object getGroup(int groupPosition)
        {
            return this.listDataHeader.get(groupPosition);
        }
        
        @Override
        public int getGroupCount()
        {
            return this.listDataHeader.size();
        }
        
        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }
        
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            String headerTitle = (String) getGroup(groupPosition);
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            // The last group is the footer: it shows the current year and app version in the
            // menu_rogers text.
            if(groupPosition == getGroupCount() - 1)
            {
                convertView = inflater.inflate(R.layout.rogers_copyright, null);
                TextView copyrightView = convertView.findViewById(R.id.copyright_text);
                // The year is passed as a string, formatted with the Canadian locale.
                String copyright = String.format(Locale.CANADA, getString(R.string.menu_rogers), Year.now().getValue() + "", applicationActivity.getVersionName());
                copyrightView.setText(copyright);
            }
            else
            {
                convertView = inflater.inflate(R.layout.more_menu_header, null);

                TextView moreMenuHeader = (TextView) convertView.findViewById(R.id.moreMenuHeader);
                
                // Styling
                moreMenuHeader.setTypeface(null, Typeface.BOLD);
                
                moreMenuHeader.setText(headerTitle);
                
                convertView.setBackgroundColor(getResources().getColor(R.color.background));
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            // Ids are positions and the lists can be rebuilt, so they are not reported as stable.
            return false;
        }
        
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }
    }
}
