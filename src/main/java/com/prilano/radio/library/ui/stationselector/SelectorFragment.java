/*
 * Builds the station picker screen. It downloads a JSON array of every station, from a staging or
 * a production URL chosen by a saved flag, and turns it into three rows: tappable genre rows,
 * logos of stations within 100 km of the activity's location, and a recently played row. Tapping a
 * logo switches the activity's station and records it in recents. Tapping a genre row opens
 * GenreFragment with that genre's stations and the full list as JSON strings. The search menu item
 * filters stations by name or city. onResume fills recentList and onPause saves it to shared
 * preferences. onJsonReady reads recentList to refresh its entries, so it relies on onResume
 * having set it.
 */
package com.prilano.radio.library.ui.stationselector;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.prilano.library.util.Devices;
import com.prilano.library.util.Logs;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.station.Station;
import com.prilano.radio.library.util.HttpTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectorFragment extends Fragment implements View.OnClickListener
{
    /**
     * Tag used when this fragment is added to a fragment transaction.
     */
    public static final String   NAME               = "SelectorFragment";
    /**
     * JSON key compared to tell recent stations apart and to match the activity's current station.
     */
    public static final String   CALL_LETTERS       = "call_letters";
    /**
     * Assigned only inside getLastKnownLocation.
     */
    LocationManager              mLocationManager;

    private ApplicationActivity  activity;
    private List<Station>        stations;
    /**
     * Genre name to its stations. Genre rows are added in HashMap iteration order, not feed order.
     */
    private Map<String, List<Station>> genreMap;
    /**
     * Stations within 100 km of the activity's location, rebuilt on each download.
     */
    private List<Station>        nearbyStations;
    private LinearLayout         recentLayout;
    private LinearLayout         nearbyLayout;
    private LinearLayout         genreLayout;
    private View                 nearbyTextView;
    private View                 nearbyScroll;
    private LayoutInflater       inflater;
    private SharedPreferences    sharedPreferences;
    /**
     * Station JSON objects shown in the recent row, in the same order as recentLayout's children.
     * Index 0 stays first, and addStationToRecentList caps the list at ten entries.
     */
    private JSONArray            recentList;

    public static SelectorFragment newInstance(final Bundle args) {
        final SelectorFragment fragment = new SelectorFragment();
        fragment.setArguments(args); return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View result = inflater.inflate(R.layout.selectorfragment, container, false);
        recentLayout = (LinearLayout) result.findViewById(R.id.selectorRecentLayout);
        nearbyLayout = (LinearLayout) result.findViewById(R.id.selectorNearbyLayout);
        genreLayout = (LinearLayout) result.findViewById(R.id.selectorGenreLayout);
        nearbyTextView = result.findViewById(R.id.selectorNearbyText);
        nearbyScroll = result.findViewById(R.id.selectorNearbyScroll);
        return result;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        activity = (ApplicationActivity) getActivity();
        // The content stays hidden, with the launch progress bar showing, until the station JSON
        // arrives. onDataReady shows the view and onJsonReady hides the bar.
        view.setVisibility(View.GONE);
        activity.appLaunchProgressBar.setVisibility(View.VISIBLE);
        sharedPreferences = activity.getSharedPreferences("appSharedPreferences", Context.MODE_PRIVATE);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This flag comes from the activity's own preferences, not from the appSharedPreferences
        // file opened above.
        boolean useStgEnv = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("StagingEnvironment_Enabled", false);
        if (useStgEnv) {
            new HttpTask(getResources().getString(R.string.all_stations_json_url_stg)) {
                @Override public void onDataReady(String data) { onJsonReady(data); view.setVisibility(View.VISIBLE); }
                // On a failed download only a dialog is shown. The view stays GONE and the
                // progress bar stays visible.
                @Override public void onError(String data) { activity.showDialogWithMessage(activity.getString(R.string.message_error), activity.getString(R.string.message_try_again), false); }
            }.execute();
        } else {
            new HttpTask(getResources().getString(R.string.all_stations_json_url)) {
                @Override public void onDataReady(String data) { onJsonReady(data); view.setVisibility(View.VISIBLE); }
                @Override public void onError(String data) { activity.showDialogWithMessage(activity.getString(R.string.message_error), activity.getString(R.string.message_try_again), false); }
            }.execute();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears the activity's menu items so that only the search item shows on this screen.
        menu.clear(); menuInflater.inflate(R.menu.menusearch, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A list handed over by the activity is used once and then nulled, so the next resume
        // reads the saved copy instead.
        if (activity.recentStationList != null) {
            recentList = activity.recentStationList;
            activity.recentStationList = null;
        } else {
            final String savedList = sharedPreferences.getString(GenreFragment.KEY_RECENT_LIST, null);
            recentLayout.removeAllViews();
            // A missing or empty saved string starts recents with the current station.
            if ((savedList == null) || (savedList.isEmpty())) {
                recentList = new JSONArray(); recentList.put(activity.station.json);
            } else {
                try {
                    recentList = new JSONArray(savedList);
                    // A saved array that parses but has no entries is seeded with the home station
                    // rather than the current one.
                    if (recentList.length() == 0) {
                        recentList.put(activity.homeStation.json);
                    }
                } catch (JSONException e) {
                    Logs.printStackTrace(e);
                    recentList = new JSONArray();
                    recentList.put(activity.station.json);
                }
            }
        }
        try {
            // One malformed entry ends the loop, so later recents get no icon.
            for (int x = 0; x < recentList.length(); x++) {
                recentLayout.addView(createStationIconForStation(new Station(recentList.getJSONObject(x))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the recent list so the next onResume can restore it from the same key.
        sharedPreferences.edit().putString(GenreFragment.KEY_RECENT_LIST, recentList.toString()).apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.selectorSearchItem) {
            final AutoCompleteTextView search = (AutoCompleteTextView) item.getActionView().findViewById(R.id.searchAutocompleteView);
            // A threshold of 1 starts filtering after the first typed character. The adapter
            // searches the downloaded stations list.
            search.setThreshold(1); search.setAdapter(new DropdownAdapter(activity, R.layout.stationitem, stations));
            search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Ignores taps on rows the adapter has no item for.
                    if (parent.getAdapter().getItem(position) == null) return;
                    JSONObject station = ((Station) parent.getAdapter().getItem(position)).json;
                    if (station != null) {
                        addStationToRecentList(station); activity.changeStation(station);
                        // Hiding the keyboard is posted so it runs after the dropdown has finished
                        // handling the click.
                        search.post(new Runnable() {
                            @Override public void run() {
                                Devices.hideKeyboard(activity, search, false);
                            }
                        });
                    }
                }
            });
            // Focus and the keyboard are requested in a posted runnable, after the action view has
            // been set up. The focus listener is installed only then, so only a later loss of
            // focus clears the query and hides the keyboard.
            search.post(new Runnable() {
                @Override public void run() {
                    search.requestFocus();
                    Devices.showKeyboard(activity, search);
                    search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) {
                                search.setText("");
                                Devices.hideKeyboard(activity, v, false);
                            }
                        }
                    });
                }
            });
            // Returning true marks the search item as handled.
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Only tagged views are handled: station logos carry their station JSON and genre rows
        // carry their genre name.
        if (view.getTag() == null) return;
        final AutoCompleteTextView autoCompleteTextView = activity.findViewById(R.id.searchAutocompleteView);
        // Clearing focus fires the search box listener, which empties the query and hides the
        // keyboard before the tap is handled.
        if (autoCompleteTextView != null && autoCompleteTextView.hasFocus()) {
            autoCompleteTextView.clearFocus();
        }
        // The view type tells the two tap targets apart, because createStationIconForStation makes
        // ImageViews and genre cells are RelativeLayouts.
        if ((view instanceof ImageView)) {
            JSONObject station = (JSONObject) view.getTag();
            addStationToRecentList(station); activity.changeStation(station);
        } else if ((view instanceof RelativeLayout)) {
            ArrayList<String> genre = new ArrayList();
            // Stations are passed as JSON strings because a Bundle holds string lists but not
            // Station objects.
            for (Station station : genreMap.get((String) view.getTag())) { genre.add(station.json.toString()); }
            ArrayList<String> stations = new ArrayList();
            for (Station station : this.stations) { stations.add(station.json.toString()); }
            Bundle arguments = new Bundle(); arguments.putStringArrayList(GenreFragment.KEY_GENRE_LIST, genre);  arguments.putStringArrayList(GenreFragment.KEY_STATION_LIST, stations);
            // Adding to the back stack lets Back return to this selector.
            getFragmentManager().beginTransaction().replace(R.id.contentContainer, GenreFragment.newInstance(arguments), GenreFragment.NAME).addToBackStack(GenreFragment.NAME).commit();
        }
    }

    /**
     * Parses the station feed and fills the genre, nearby and recent rows. A JSON or number parse
     * error stops the rest of the setup, and the progress bar then stays visible.
     */
    private void onJsonReady(String jsonReady) {
        try {
            JSONArray stationJSONSArray = new JSONArray(jsonReady);
            stations = new ArrayList();
            genreMap = new HashMap();
            // Groups stations by genre. For example, stations a (Rock), b (Jazz) and c (Rock) give
            // {Rock: [a, c], Jazz: [b]}.
            for (int x = 0; x < stationJSONSArray.length(); x++) {
                Station item = new Station(stationJSONSArray.getJSONObject(x));
                stations.add(item);
                if (!genreMap.containsKey(item.genre)) {
                    List<Station> temp = new ArrayList();
                    temp.add(item);
                    genreMap.put(item.genre, temp);
                } else {
                    genreMap.get(item.genre).add(item);
                }
            }
            Iterator iterator = genreMap.keySet().iterator();
            while (iterator.hasNext()) {
                String genre = (String)iterator.next();
                RelativeLayout genreCell = (RelativeLayout) inflater.inflate(R.layout.selectorfragment_cellgenre, null);
                ((TextView) genreCell.findViewById(R.id.selectorCellText)).setText(genre);
                genreCell.setTag(genre);
                genreCell.setOnClickListener(this);
                genreLayout.addView(genreCell);
                View divider = new View(activity);
                // getResources needs an attached fragment, so if the download finishes after
                // detach the genre cells are still added but their dividers are skipped.
                if (isAdded()) {
                    divider.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            Devices.dipsToPixels(1)));
                    divider.setPadding(Devices.dipsToPixels(16), 0, Devices.dipsToPixels(16), 0);
                    divider.setBackgroundColor(getResources().getColor(R.color.background));
                    genreLayout.addView(divider);
                }
            }
            // Location.distanceTo returns metres, so this radius is 100 km.
            float maxRadius = 100000.0F;
            nearbyStations = new ArrayList();
            if (activity.location != null) {
                Location location;
                for (Station station : stations) {
                    // A fresh Location is created for each station, with the device fix's provider
                    // name, to hold the station's coordinates.
                    location = new Location(activity.location.getProvider());
                    // Stations without both coordinates get no distance and are never shown as
                    // nearby. A non-numeric coordinate throws NumberFormatException, which is
                    // caught below and ends the whole setup.
                    if (!TextUtils.isEmpty(station.latitude) && !TextUtils.isEmpty(station.longitude)) {
                        location.setLatitude(Double.parseDouble(station.latitude));
                        location.setLongitude(Double.parseDouble(station.longitude));
                        station.distance = location.distanceTo(activity.location);
                        if (station.distance <= maxRadius) {
                            nearbyStations.add(station);
                        }
                    }
                }
                // DistanceComparator sorts from farthest to nearest. Inserting each icon at index
                // 0 below reverses that, so the nearest station shows first. For example,
                // distances 800, 20000 and 5000 sort to 20000, 5000, 800 and display as 800, 5000,
                // 20000.
                Collections.sort(nearbyStations, new DistanceComparator() {
                });
                for (Station station : nearbyStations) {
                    nearbyLayout.addView(createStationIconForStation(station), 0);
                }
            } else {
                // Without a device location the whole nearby section is hidden.
                nearbyLayout.setVisibility(View.GONE);
                nearbyScroll.setVisibility(View.GONE);
                nearbyTextView.setVisibility(View.GONE);
            }
            // Saved recent entries are swapped for the freshly downloaded JSON of the station with
            // the same name, so restored recents pick up current fields such as logo URLs.
            for (Station station : stations) {
                try {
                    int recentListLength = recentList.length();
                    for (int x = 0; x < recentListLength; x++) {
                        if (station.name.equals(recentList.getJSONObject(x).getString("name"))) {
                            recentList.put(x, station.json);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The recent row is rebuilt from scratch because onResume may already have drawn the
            // older entries.
            recentLayout.removeAllViews();
            for (int x = 0; x < recentList.length(); x++) {
                recentLayout.addView(createStationIconForStation(new Station(recentList.getJSONObject(x))));
            }
            // The progress bar is hidden only when parsing succeeds.
            activity.appLaunchProgressBar.setVisibility(View.GONE);
        } catch (JSONException e) {
            Logs.printStackTrace(e);
        } catch (NumberFormatException nfe) {
            Logs.printStackTrace(nfe);
        }
    }

    /**
     * Inserts a station at position 1 of the recent list and row, keeping entry 0 first. The
     * change is saved at once. Nothing happens when the station's call letters equal the
     * activity's current station.
     */
    public void addStationToRecentList(JSONObject station) {
        try {
            if (station.optString(CALL_LETTERS).equals(activity.getStationCallLetters())) return;
            // drop the station if it is already in recents; it is re-added after the first entry below
            for (int x = 1; x < recentList.length(); x++) {
                // Duplicates are matched by call letters. Index 0 is never checked, so a duplicate
                // of the first entry stays.
                if (recentList.getJSONObject(x).optString(CALL_LETTERS).equals(station.optString(CALL_LETTERS))) {
                    recentList.remove(x);
                    // The same index is removed from the row so views stay aligned with list
                    // entries. The guard covers a row with fewer children than the list.
                    if (recentLayout.getChildAt(x) != null) {
                        recentLayout.removeViewAt(x);
                    }
                }
            }
            // Keeps at most ten entries. After the remove the length is 9, so removeViewAt(9)
            // drops the tenth icon.
            if (recentList.length() == 10) {
                recentList.remove(recentList.length() - 1);
                recentLayout.removeViewAt(recentList.length());
            }

            // The new list is the old first entry, then this station, then the rest. For example,
            // adding D to [A, B, C] gives [A, D, B, C], and the icon goes in at view index 1 to
            // match.
            if (!new Station(station).callLetters.equals(activity.getStationCallLetters())) {
                JSONArray newList = new JSONArray();
                newList.put(recentList.get(0)); newList.put(station);
                for (int x = 1; x < recentList.length(); x++) {
                    newList.put(recentList.get(x));
                }
                recentList = newList; recentLayout.addView(createStationIconForStation(new Station(station)), 1);
            }
            sharedPreferences.edit().putString(GenreFragment.KEY_RECENT_LIST, recentList.toString()).apply();
        } catch (JSONException e) {
            Logs.printStackTrace(e);
        }
    }

    /**
     * Builds a 100 dp square logo. Its tag holds the station JSON that onClick passes to the
     * activity.
     */
    private ImageView createStationIconForStation(Station station) {
        ImageView stationCell = (ImageView) inflater.inflate(R.layout.selectorfragment_cellstation, null);
        stationCell.setLayoutParams(new ViewGroup.LayoutParams(Devices.dipsToPixels(100), Devices.dipsToPixels(100)));
        stationCell.setOnClickListener(this);
        Glide.with(activity).load(station.hiResLogoImageUrl).into(stationCell);
        stationCell.setTag(station.json);
        return stationCell;
    }

    /**
     * Orders stations by descending distance. The float difference is rounded away from zero
     * before the int cast, so 0.3 m becomes 1 rather than 0. Only equal distances compare as 0.
     */
    public class DistanceComparator implements Comparator<Station> {
        @Override
        public int compare(final Station lhs, final Station rhs) {
            float distanceDifference = rhs.distance - lhs.distance;
            return (int) (distanceDifference > 0 ? Math.ceil(distanceDifference) : Math.floor(distanceDifference));
        }

    }

    /**
     * Starts with no items because nothing is passed to super. Each filter pass puts its matches
     * into the adapter, and getView reads rows from the suggestions list the filter fills.
     */
    public static final class DropdownAdapter extends ArrayAdapter<Station> implements Filterable {
        private final Context context;
        private final List<Station> suggestions;
        private final Filter filter;

        public DropdownAdapter(final Context context, final int droppedDownResource, final List<Station> stations) {
            super(context, droppedDownResource); this.context = context; suggestions = new ArrayList();
            this.filter = new Filter() {
                @Override
                public String convertResultToString(final Object resultValue) {
                    // The selected station's name is what appears in the search box.
                    return ((Station) resultValue).name;
                }

                @Override
                protected FilterResults performFiltering(final CharSequence constraint) {
                    final FilterResults results = new FilterResults();
                    // Non-empty input matches a case-insensitive substring of either the name or
                    // the city. For example, "bos" matches a station in Boston whatever its name.
                    if (constraint != null && constraint.length() != 0) {
                        suggestions.clear();
                        for (final Station station : stations)
                            if (station.name.toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                    station.city.toLowerCase().contains(constraint.toString().toLowerCase()))
                                suggestions.add(station);
                        results.values = suggestions; results.count = suggestions.size();
                    } else {
                        // Empty input returns every station unfiltered.
                        results.values = stations; results.count = stations.size();
                    }
                    return results;
                }

                @Override
                protected void publishResults(final CharSequence constraint, final FilterResults results) {
                    // With no matches the adapter keeps its previous items and is only
                    // invalidated.
                    if (results != null && results.count > 0) {
                        clear(); addAll((List<Station>) results.values); notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Rows are read from suggestions, not from the adapter's own items. A position past
            // its end returns the recycled view unchanged.
            if ((suggestions.size() <= position) || (suggestions.get(position) == null))
                return convertView;
            DropdownViewHolder dropdownViewHolder;
            // A new row gets a view holder stored in its tag, and recycled rows reuse it instead
            // of looking up children again.
            if (convertView == null) {
                convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.stationitem, parent, false); dropdownViewHolder = new DropdownViewHolder(convertView); convertView.setTag(dropdownViewHolder);
            } else {
                dropdownViewHolder = (DropdownViewHolder) convertView.getTag();
            }
            Station station = suggestions.get(position); Glide.with(dropdownViewHolder.logo.getContext()).load(station.hiResLogoImageUrl).into(dropdownViewHolder.logo);
            dropdownViewHolder.title.setText(station.name); dropdownViewHolder.subtitle.setText(station.city);
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        /**
         * Caches the logo, title and subtitle views of one dropdown row.
         */
        public static final class DropdownViewHolder {
            public final ImageView logo;
            public final TextView  title;
            public final TextView  subtitle;

            public DropdownViewHolder(final View view) {
                logo = (ImageView) view.findViewById(R.id.searchLogo);
                title = (TextView) view.findViewById(R.id.searchTitle);
                subtitle = (TextView) view.findViewById(R.id.searchSubtitle);
            }
        }
    }

    /**
     * Checks the last fix of each enabled provider and returns the one with the smallest accuracy
     * radius. It returns null when no provider has a fix.
     */
    private Location getLastKnownLocation() {
        mLocationManager = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) continue;
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }
}
