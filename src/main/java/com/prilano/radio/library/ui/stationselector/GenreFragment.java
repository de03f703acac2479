/*
 * Shows the stations of one genre in a list, offers a search field over every station, and keeps a
 * list of recently chosen stations. Both station lists arrive as JSON strings in the fragment
 * arguments and are parsed in onViewCreated, which also loads the recent list from
 * SharedPreferences, so that method must run before any tap, search or updateRecentList call. Taps
 * in the list, picks from the search dropdown and updateRecentList all reorder the recent list the
 * same way; onPause then hands it to the activity and stores it again.
 */
package com.prilano.radio.library.ui.stationselector;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.prilano.library.util.Devices;
import com.prilano.library.util.Logs;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.station.Station;
import com.prilano.radio.library.ui.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's genre fragment
 */
public class GenreFragment extends Fragment implements BaseRecyclerAdapter.RecyclerClickListener {

    public static final String NAME = GenreFragment.class.getSimpleName();

    /**
     * Set in onViewCreated and read by the click, search, update and pause paths, so none of them
     * may run before that.
     */
    private ApplicationActivity activity;

    public static final String KEY_RECENT_LIST = "key_recent_list";
    public static final String KEY_GENRE_LIST = "key_genre_list";
    public static final String KEY_STATION_LIST = "key_station_list";
    /**
     * Backs the genre list, so onClick positions index into it; allStationList only feeds the
     * search dropdown.
     */
    private List<Station> stationList;
    private List<Station> allStationList;
    private RecyclerView recyclerView;
    /**
     * Entry 0 is never removed or moved by the reordering code; a new pick is always inserted at
     * index 1. It starts as the current station's JSON when nothing is stored.
     */
    private JSONArray recentList;
    private SharedPreferences sharedPreferences;

    public static GenreFragment newInstance(final Bundle args) {
        GenreFragment genreFragment = new GenreFragment();
        genreFragment.setArguments(args);
        return genreFragment;
    }

    /**
     * Reorders the recent list for a chosen station, but switches station only when it is already
     * the current one, in which case the list is left alone. Example: [X, B, C] with C chosen
     * removes C at index 2, stays under 10, and becomes [X, C, B].
     */
    public void updateRecentList(JSONObject stationJSON) {
        try {
            String requestedCallLetterSelector = stationJSON.optString("call_letters");

            if (requestedCallLetterSelector.equals(activity.getStationCallLetters())) {
                activity.changeStation(stationJSON);
            } else {
                // Starts at 1 so entry 0 is kept even when it has the same call letters as the
                // pick.
                for (int i = 1; i < recentList.length(); i++) {
                    JSONObject recentStation = recentList.getJSONObject(i);
                    String callLetters = recentStation.optString("call_letters");
                    if (callLetters.equals(stationJSON.optString("call_letters"))) {
                        recentList.remove(i);
                    }
                }
                // Frees one slot before the insert below, so a list of 10 stays at 10: drop the
                // tenth, then add the pick at index 1. Lists longer than 10 are not trimmed.
                if (recentList.length() == 10) {
                    recentList.remove(recentList.length() - 1); // Remove last item in recentList
                }
                Station selectedStationModel = new Station(stationJSON);
                if (!selectedStationModel.callLetters.equals(activity.getStationCallLetters())) {
                    // JSONArray has no insert-at-index, so a new array is built: entry 0 first,
                    // the pick second, then the remaining entries in their old order.
                    JSONArray updatedRecentList = new JSONArray();
                    // On an empty list get(0) throws JSONException, which the catch only prints;
                    // removals already made remain in recentList.
                    updatedRecentList.put(recentList.get(0));
                    updatedRecentList.put(stationJSON);
                    for (int i = 1; i < recentList.length(); i++) {
                        updatedRecentList.put(recentList.get(i));
                    }
                    recentList = updatedRecentList;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.genrefragment, container, false);
        // Only the RecyclerView is kept here; its layout manager and adapter are set in
        // onViewCreated.
        recyclerView = (RecyclerView) v.findViewById(R.id.genreRecycler);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the search item never appears.
        setHasOptionsMenu(true);
        activity = (ApplicationActivity) getActivity();
        // Shown here and hidden only after both lists parse; a JSONException leaves it visible.
        activity.appLaunchProgressBar.setVisibility(View.VISIBLE);
        stationList = new ArrayList<>();
        allStationList = new ArrayList<>();
        try {
            // Each entry is a station JSON string. A malformed one stops the list at the catch
            // below; the recent list is still loaded.
            for (String stationJsonString : getArguments().getStringArrayList(KEY_GENRE_LIST)) {
                stationList.add(new Station(new JSONObject(stationJsonString)));
            }
            for (String stationJsonString : getArguments().getStringArrayList(KEY_STATION_LIST)) {
                allStationList.add(new Station(new JSONObject(stationJsonString)));
            }
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.setAdapter(new StationAdapter(stationList, this));
            activity.appLaunchProgressBar.setVisibility(View.GONE);
        } catch (JSONException e) {
            Logs.printStackTrace(e);
        }

        // The same file and key that onPause writes, so the recent list carries over to the next
        // instance.
        sharedPreferences = activity.getSharedPreferences("appSharedPreferences", Context.MODE_PRIVATE);
        String recentListString = sharedPreferences.getString(KEY_RECENT_LIST, null);
        if (recentListString != null) {
            try {
                // A stored value that fails to parse gives a list of the current station, as
                // with nothing stored.
                recentList = new JSONArray(recentListString);
            } catch (JSONException e) {
                Logs.printStackTrace(e);
                recentList = new JSONArray();
                recentList.put(activity.station.json);
            }
        } else {
            recentList = new JSONArray();
            recentList.put(activity.station.json);
        }
    }

    @Override
    public void onClick(final View v, final int position) {
        try {
            AutoCompleteTextView search = (AutoCompleteTextView) activity.findViewById(R.id.searchAutocompleteView);
            // Clearing focus fires the listener set in onOptionsItemSelected, which empties the
            // field and hides the keyboard.
            if (search != null && search.hasFocus()) {
                search.clearFocus();
            }
            JSONObject stationJSON = stationList.get(position).json;
            String requestedCallLetterSelector = stationJSON.optString("call_letters");
            // Choosing the station already playing calls changeStation without touching the recent
            // list.
            if (requestedCallLetterSelector.equals(activity.getStationCallLetters())) {
                activity.changeStation(stationJSON);
            } else {
                for (int i = 1; i < recentList.length(); i++) {
                    JSONObject recentStation = recentList.getJSONObject(i);
                    String callLetters = recentStation.optString("call_letters");
                    if (callLetters.equals(stationJSON.optString("call_letters"))) {
                        recentList.remove(i);
                    }
                }
                if (recentList.length() == 10) {
                    recentList.remove(recentList.length() - 1); // Remove last item in recentList
                }
                Station selectedStationModel = new Station(stationJSON);
                if (!selectedStationModel.callLetters.equals(activity.getStationCallLetters())) {
                    JSONArray updatedRecentList = new JSONArray();
                    updatedRecentList.put(recentList.get(0));
                    updatedRecentList.put(stationJSON);
                    for (int i = 1; i < recentList.length(); i++) {
                        updatedRecentList.put(recentList.get(i));
                    }
                    recentList = updatedRecentList;
                }
                activity.changeStation(stationJSON);
            }
        } catch (JSONException e) {
            Logs.printStackTrace(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Removes any existing items first so only the search menu's items remain.
        menu.clear();
        inflater.inflate(R.menu.menusearch, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Turns the search item's action view into an autocomplete over every station, then
        // focuses it and opens the keyboard.
        if (item.getItemId() == R.id.selectorSearchItem) {
            final AutoCompleteTextView search = (AutoCompleteTextView) item.getActionView().findViewById(R.id.searchAutocompleteView);
            // A threshold of 1 shows suggestions after the first typed character.
            search.setThreshold(1);
            search.setAdapter(new SelectorFragment.DropdownAdapter(activity, R.layout.stationitem, allStationList));
            search.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Dropdown items are Station objects from allStationList; a null item or null
                    // JSON does nothing.
                    if (parent.getAdapter().getItem(position) != null) {
                        final JSONObject stationJSON = ((Station) parent.getAdapter().getItem(position)).json;
                        if (stationJSON != null) {
                            try {
                                String requestedCallLetterSelector = stationJSON.optString("call_letters");
                                if (requestedCallLetterSelector.equals(activity.getStationCallLetters())) {
                                    activity.changeStation(stationJSON);
                                    // Returns early so changeStation is not called a second time
                                    // below.
                                    return;
                                } else {
                                    for (int i = 1; i < recentList.length(); i++) {
                                        JSONObject recentStation = recentList.getJSONObject(i);
                                        String callLetters = recentStation.optString("call_letters");
                                        if (callLetters.equals(stationJSON.optString("call_letters"))) {
                                            recentList.remove(i);
                                        }
                                    }
                                    if (recentList.length() == 10) {
                                        recentList.remove(recentList.length() - 1); // Remove last item in recentList
                                    }
                                    Station selectedStationModel = new Station(stationJSON);
                                    if (!selectedStationModel.callLetters.equals(activity.getStationCallLetters())) {
                                        JSONArray updatedRecentList = new JSONArray();
                                        updatedRecentList.put(recentList.get(0));
                                        updatedRecentList.put(stationJSON);
                                        for (int i = 1; i < recentList.length(); i++) {
                                            updatedRecentList.put(recentList.get(i));
                                        }
                                        recentList = updatedRecentList;
                                    }
                                }
                            } catch (JSONException e) {
                                Logs.printStackTrace(e);
                            }
                            // Outside the try, so the switch happens even when the reorder throws.
                            activity.changeStation(stationJSON);
                            // Deferred to a later pass of the view's message queue instead of
                            // running inside the click callback.
                            search.post(new Runnable() {

                                @Override
                                public void run() {
                                    Devices.hideKeyboard(activity, search, false);
                                }
                            });
                        }
                    }
                }
            });
            // Posted to run on a later pass of the message queue; the focus listener is only
            // installed then, and after that any loss of focus clears the typed text and hides the
            // keyboard.
            search.post(new Runnable() {

                @Override
                public void run() {
                    search.requestFocus();
                    Devices.showKeyboard(activity, search);
                    search.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) {
                                search.setText("");
                                Devices.hideKeyboard(activity, v, false);
                            }
                        }
                    });
                }
            });
            // Marks the search item as handled; any other item returns false.
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The activity gets the same array object; apply writes the preferences to disk
        // asynchronously.
        activity.recentStationList = recentList;
        sharedPreferences.edit().putString(KEY_RECENT_LIST, recentList.toString()).apply();
    }

    /**
     * Binds each Station to a row: the logo loaded by Glide from hiResLogoImageUrl, the name as
     * title and the city as subtitle. Each holder receives the listener given to the adapter.
     */
    public static final class StationAdapter extends BaseRecyclerAdapter<Station, StationViewHolder> {

        private final RecyclerClickListener listener;

        public StationAdapter(final List<Station> data, final RecyclerClickListener listener) {
            super(data);
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(final StationViewHolder holder, final int position) {
            final Station model = data.get(position);

            Glide.with(holder.logo.getContext()).load(model.hiResLogoImageUrl).into(holder.logo);
            holder.title.setText(model.name);
            holder.subtitle.setText(model.city);
        }

        @Override
        public StationViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new StationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.stationitem, parent, false), listener);
        }
    }

    /**
     * Looks up the three row views once per inflated row so binding does not search the layout
     * again.
     */
    public static final class StationViewHolder extends BaseRecyclerAdapter.BaseViewHolder {

        public final ImageView logo;
        public final TextView title;
        public final TextView subtitle;

        public StationViewHolder(final View itemView, final BaseRecyclerAdapter.RecyclerClickListener listener) {
            super(itemView, listener);

            logo = (ImageView) itemView.findViewById(R.id.searchLogo);
            title = (TextView) itemView.findViewById(R.id.searchTitle);
            subtitle = (TextView) itemView.findViewById(R.id.searchSubtitle);
        }
    }
}
