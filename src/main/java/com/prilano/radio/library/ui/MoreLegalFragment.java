/*
 * Builds a menu with one group of legal links (privacy, terms, FAQ) from the host activity's app
 * settings, and opens the chosen link in a web-view fragment. onCreateView stores the host
 * activity. onViewCreated then reads strings and URL settings from it, builds a header list and a
 * map from header text to child labels, passes both to the inner adapter, and expands every group.
 * Because the adapter finds children by header text, each header must also be a key in the map.
 * The click handler on each child row compares the row's text with the localized labels to decide
 * which URL to open.
 */
package com.prilano.radio.library.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prilano.library.util.Devices;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoreLegalFragment extends Fragment {

    public static final String NAME = "MoreLegalFragment";

    public static final String KEY_MENU_ITEMS = "menuItemsKey";

    private ApplicationActivity applicationActivity;

    public ExpandableListAdapter adapter;
    public ExpandableListView menu;

    /**
     * Stores the bundle as the fragment's arguments, so the framework can hand the same arguments
     * back if it recreates the fragment.
     */
    public static MoreLegalFragment newInstance(Bundle arguments) {
        MoreLegalFragment fragment = new MoreLegalFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the host is any other activity type. onViewCreated
        // and the row click handlers depend on this field being set here first.
        applicationActivity = (ApplicationActivity) getActivity();
        return inflater.inflate(R.layout.more_menu_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        menu = (ExpandableListView) view.findViewById(R.id.moreMenu);
        // The divider takes the same background color as the header rows, and its height is
        // Devices.dipsToPixels(1).
        menu.setDivider(getResources().getDrawable(R.color.background));
        menu.setDividerHeight(1 * Devices.dipsToPixels(1));

        List<String> listDataHeader = new ArrayList<String>();
        HashMap<String, List<String>> listDataChild = new HashMap<String, List<String>>();

        // The header text is also the map key at the put below. Both calls resolve the same string
        // resource, so getChild and getChildrenCount can find the child list by header.
        listDataHeader.add(applicationActivity.getString(R.string.menu_legal_title));

        List<String> legal = new ArrayList<String>();

        // An entry is listed only when its URL setting is non-empty. With only termsUrl set, the
        // group has a single child, the terms label. The order of these checks is the on-screen
        // order. If all three URLs are empty, the group is shown with no children.
        if(!applicationActivity.appSettings.privacyUrl.equals(""))
            legal.add(applicationActivity.getString(R.string.menu_privacy));
        if(!applicationActivity.appSettings.termsUrl.equals(""))
            legal.add(applicationActivity.getString(R.string.menu_terms));
        if(!applicationActivity.appSettings.faqUrl.equals(""))
            legal.add(applicationActivity.getString(R.string.menu_faq));

        listDataChild.put(applicationActivity.getString(R.string.menu_legal_title), legal);
        // The adapter keeps these two collections by reference and inflates its rows with the
        // application context.
        adapter = new ExpandableListAdapter( applicationActivity.getApplicationContext(), listDataHeader, listDataChild);
        menu.setAdapter(adapter);

        // Every group is expanded up front. Because the group click listener below consumes header
        // clicks, the user can never collapse them.
        for(int i=0; i < listDataHeader.size(); i++) {
            menu.expandGroup(i);
        }

        menu.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                // We don't want to do anything on header click
                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Maps each header string to its list of child labels. Group and child positions index into
     * listDataHeader and then into the matching child list.
     */
    public class ExpandableListAdapter extends BaseExpandableListAdapter {

        private Context context;
        private List<String> listDataHeader;
        private HashMap<String, List<String>> listDataChild;

        public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listChildData) {
            this.context = context;
            this.listDataHeader = listDataHeader;
            this.listDataChild = listChildData;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The child list is found through the header text. If a header has no entry in the
            // map, this throws NullPointerException.
            return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Positions serve as IDs. hasStableIds returns false, so the list does not treat them
            // as identities across data changes.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final String childText = (String) getChild(groupPosition, childPosition);

            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on each call. The click listener below captures this row's
            // TextView.
            convertView = inflater.inflate(R.layout.more_menu_item, null);

            final TextView moreMenuItem = (TextView) convertView.findViewById(R.id.moreMenuItem);
            moreMenuItem.setText(childText);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The branch is chosen by comparing the row's text with the localized label
                    // strings. The URL is read again from settings at click time and checked for
                    // emptiness before any navigation happens.
                    if(moreMenuItem.getText().equals(applicationActivity.getString(R.string.menu_privacy))) {
                        String url = applicationActivity.appSettings.privacyUrl;
                        if(!url.equals("")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("webUrl", url);

                            SimpleWebViewFragment simpleWebViewFragment = SimpleWebViewFragment.newInstance(bundle);
                            // The web view is added on top of contentContainer, with its URL under
                            // the key "webUrl". Because it is pushed onto the back stack, Back
                            // returns to this menu.
                            getFragmentManager().beginTransaction().add(R.id.contentContainer, simpleWebViewFragment, SimpleWebViewFragment.NAME).addToBackStack(SimpleWebViewFragment.NAME).commit();
                        }
                    }
                    else if(moreMenuItem.getText().equals(applicationActivity.getString(R.string.menu_terms))) {
                        String url = applicationActivity.appSettings.termsUrl;
                        if(!url.equals("")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("webUrl", url);

                            SimpleWebViewFragment simpleWebViewFragment = SimpleWebViewFragment.newInstance(bundle);
                            getFragmentManager().beginTransaction().add(R.id.contentContainer, simpleWebViewFragment, SimpleWebViewFragment.NAME).addToBackStack(SimpleWebViewFragment.NAME).commit();
                        }
                    }
                    else if(moreMenuItem.getText().equals(applicationActivity.getString(R.string.menu_faq))) {
                        String url = applicationActivity.appSettings.faqUrl;
                        if(!url.equals("")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("webUrl", url);

                            SimpleWebViewFragment simpleWebViewFragment = SimpleWebViewFragment.newInstance(bundle);
                            getFragmentManager().beginTransaction().add(R.id.contentContainer, simpleWebViewFragment, SimpleWebViewFragment.NAME).addToBackStack(SimpleWebViewFragment.NAME).commit();
                        }
                    }
                }
            });

            // Child rows are white, while the headers and dividers use the background color.
            convertView.setBackgroundColor(getResources().getColor(R.color.white));

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // This uses the same header-keyed lookup as getChild, and fails the same way if the
            // map has no entry for the header.
            return this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.listDataHeader.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.listDataHeader.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);

            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.more_menu_header, null);

            TextView moreMenuHeader = (TextView) convertView.findViewById(R.id.moreMenuHeader);
            moreMenuHeader.setTypeface(null, Typeface.BOLD);
            moreMenuHeader.setText(headerTitle);

            convertView.setBackgroundColor(getResources().getColor(R.color.background));

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children report themselves as selectable. The actual click handling lives on each
            // row's own click listener.
            return true;
        }


    }

}
