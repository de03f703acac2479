/*
 * Tests changing station through the selector, opened from the More menu against the local server.
 * The activity's location and the staging preference are set before the menu is opened. Helpers
 * find views by their text, read genre names and call letters back from the views and their JSON
 * tags, and type into the toolbar search to pick the one suggestion. The tests check which station
 * plays, the recents that are shown and saved, the nearby list, the genre screens, how many on-air
 * requests one choice makes, and the staging list. The server's request log is shared by every
 * test, so each count is compared against a baseline read first.
 */
package com.prilano.radio.library.ui.stationselector;

import static com.prilano.radio.library.ApplicationActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.station.Station;
import com.prilano.radio.stubs.LocalServer;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Changing station: the selector from the More menu, a genre's stations, search, recents and the staging list. */
@RunWith(RobolectricTestRunner.class)
public class StationSelectorTest {
    /**
     * Started once for the class; its log keeps the requests of every test, which is why counts
     * are taken as differences.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Waits for done, then a little longer, so that a second request of the same address would show. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // Twelve rounds of a 25 ms sleep and a main-looper idle give about 300 ms for a duplicate
        // request to reach the server after the first one has.
        waitFor(done);
        for (int i = 0; i < 12; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static long requests(String path) {
        // Matches by suffix, so every logged request line ending in path is counted, whatever its
        // method.
        return server.requests().stream().filter(r -> r.endsWith(path)).count();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals text
     * exactly, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Putting the instanceof check in the loop condition makes a plain view end the loop
        // before any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Starts the app (at the given location), taps More, then Change Station; waits for the selector's list. */
    private static ApplicationActivity openSelector(Location location, boolean staging) throws Exception {
        ApplicationActivity activity = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        waitFor(() -> activity.appSettings != null);
        // Both the location and the staging flag are set before the menu is opened, so the
        // selector is built with them.
        activity.location = location;
        // commit() writes synchronously, so the flag is stored before anything reads it.
        activity.getPreferences(0).edit().putBoolean("StagingEnvironment_Enabled", staging).commit();
        find(activity.findViewById(R.id.mainMenu), "More").performClick();
        waitFor(() -> find(activity.contentContainer, "Change Station") != null);
        View row = find(activity.contentContainer, "Change Station");
        // Climbs from the matched label to its ancestor that is a direct child of the ListView,
        // and clicks that row.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Ready only once the fragment is registered under its tag and at least one genre row
        // carries a label.
        waitFor(() -> selector(activity) != null && genres(activity).size() > 0);
        return activity;
    }

    private static SelectorFragment selector(ApplicationActivity activity) {
        return (SelectorFragment) activity.getSupportFragmentManager().findFragmentByTag(SelectorFragment.NAME);
    }

    private static List<String> genres(ApplicationActivity activity) {
        List<String> genres = new ArrayList<>();
        // Only children that contain a selectorCellText are counted, so any other child of the
        // layout is skipped.
        ViewGroup layout = selector(activity).getView().findViewById(R.id.selectorGenreLayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            TextView text = layout.getChildAt(i).findViewById(R.id.selectorCellText);
            if (text != null) {
                genres.add(text.getText().toString());
            }
        }
        return genres;
    }

    private static List<String> callLetters(ViewGroup icons) {
        List<String> letters = new ArrayList<>();
        for (int i = 0; i < icons.getChildCount(); i++) {
            // Each icon carries its station's JSON object as its tag; the call letters are read
            // from it.
            letters.add(((JSONObject) icons.getChildAt(i).getTag()).optString("call_letters"));
        }
        return letters;
    }

    private static List<String> callLetters(JSONArray stations) {
        List<String> letters = new ArrayList<>();
        for (int i = 0; i < stations.length(); i++) {
            letters.add(stations.optJSONObject(i).optString("call_letters"));
        }
        return letters;
    }

    private static View icon(ViewGroup icons, String callLetters) {
        // indexOf gives -1 for an absent station, and getChildAt returns null for an index out of
        // range, so a missing station yields null.
        return icons.getChildAt(callLetters(icons).indexOf(callLetters));
    }

    private static String savedRecents(ApplicationActivity activity) {
        // The raw JSON the app keeps for recents, in the same preferences file the tests seed.
        return activity.getSharedPreferences("appSharedPreferences", 0).getString("key_recent_list", "");
    }

    /** Types into the search of the fragment shown and picks the one suggestion. */
    private static void search(ApplicationActivity activity, Fragment fragment, String text, String expectedName) throws Exception {
        MenuItem item = activity.toolbar.getMenu().findItem(R.id.selectorSearchItem);
        // The fragment on screen must handle the search item itself; the item's action view then
        // holds the autocomplete field.
        assertTrue(fragment.onOptionsItemSelected(item));
        AutoCompleteTextView search = item.getActionView().findViewById(R.id.searchAutocompleteView);
        search.setText(text);
        // Suggestions are filtered asynchronously, and the helper insists on exactly one match.
        waitFor(() -> search.getAdapter().getCount() == 1);
        assertEquals(expectedName, ((Station) search.getAdapter().getItem(0)).name);
        // The click listener is called directly with position 0 and a new ListView over the
        // search's own adapter as its parent.
        ListView list = new ListView(activity);
        list.setAdapter(search.getAdapter());
        search.getOnItemClickListener().onItemClick(list, null, 0, 0);
    }

    @Test
    public void selectorShowsRecentsNearbyAndGenresAndChangesStation() throws Exception {
        // Seeds ten recents, CKRD then OLD1 to OLD9, before the activity starts, so the selector
        // opens with a full list.
        JSONArray ten = new JSONArray().put(new JSONObject().put("name", "Radio 101.1").put("call_letters", "CKRD"));
        for (int i = 1; i < 10; i++) {
            ten.put(new JSONObject().put("name", "Old " + i).put("call_letters", "OLD" + i));
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("appSharedPreferences", 0).edit().putString("key_recent_list", ten.toString()).commit();
        Location edmonton = new Location("gps");
        edmonton.setLatitude(53.54);
        edmonton.setLongitude(-113.49);
        ApplicationActivity activity = openSelector(edmonton, false);
        View view = selector(activity).getView();
        assertEquals(View.VISIBLE, view.getVisibility());
        // The three genres, and the single nearby station for the location above, come from the
        // local server's station list.
        assertEquals(3, genres(activity).size());
        assertTrue(genres(activity).containsAll(List.of("Rock", "News/Talk", "Sports")));
        LinearLayout nearby = view.findViewById(R.id.selectorNearbyLayout);
        assertEquals(List.of("CFNW"), callLetters(nearby));
        LinearLayout recent = view.findViewById(R.id.selectorRecentLayout);
        assertEquals(10, recent.getChildCount());

        // A nearby station: it plays, the player takes its colour, it leads the recents (still ten)
        icon(nearby, "CFNW").performClick();
        assertEquals("CFNW", activity.station.callLetters);
        assertEquals("News 880", activity.toolbar.getTitle().toString());
        assertEquals(Color.parseColor("#" + activity.station.mobileBackgroundColour),
                ((ColorDrawable) activity.playerView.getBackground()).getColor());
        List<String> recents = callLetters(recent);
        // CKRD stays first and CFNW goes in second, pushing OLD1 to third. With ten kept, OLD9
        // drops off the end, in the view and in the saved JSON.
        assertEquals(List.of("CKRD", "CFNW", "OLD1"), recents.subList(0, 3));
        assertEquals(10, recents.size());
        assertEquals(10, new JSONArray(savedRecents(activity)).length());
        assertTrue(savedRecents(activity).contains("CFNW") && !savedRecents(activity).contains("OLD9"));

        // Search by city, then by name
        search(activity, selector(activity), "vancouver", "Sports 590");
        assertEquals("CJSP", activity.station.callLetters);
        // Each new choice lands second, after CKRD, and the previous one shifts down: CJSP then
        // CFNW, and after the next search CFNW then CJSP.
        assertEquals(List.of("CKRD", "CJSP", "CFNW"), callLetters(recent).subList(0, 3));
        search(activity, selector(activity), "news 8", "News 880");
        assertEquals("CFNW", activity.station.callLetters);
        assertEquals(List.of("CKRD", "CFNW", "CJSP"), callLetters(recent).subList(0, 3));
        // Choosing a station already in the list moves it instead of adding a copy, so the count
        // stays ten.
        assertEquals(10, recent.getChildCount());
    }

    @Test
    public void aGenreListsItsStationsAndAChoiceChangesStationOnce() throws Exception {
        // With no location, the nearby heading is hidden.
        ApplicationActivity activity = openSelector(null, false);
        assertEquals(View.GONE, selector(activity).getView().findViewById(R.id.selectorNearbyText).getVisibility());
        ((View) find(selector(activity).getView(), "Sports").getParent()).performClick();
        // The click goes to the parent of the Sports label, which opens a GenreFragment registered
        // under its tag.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(GenreFragment.NAME) != null);
        GenreFragment genre = (GenreFragment) activity.getSupportFragmentManager().findFragmentByTag(GenreFragment.NAME);
        RecyclerView recycler = genre.getView().findViewById(R.id.genreRecycler);
        waitFor(() -> recycler.getChildCount() > 0);
        // The Sports genre lists a single station, Sports 590.
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertTrue(find(recycler, "Sports 590") != null);
        // The shared log makes this the baseline; settle waits for one more request and then
        // lingers, so a repeated request would show as before + 2.
        long before = requests("/onair/cjsp.json");
        recycler.getChildAt(0).performClick();
        assertEquals("CJSP", activity.station.callLetters);
        settle(() -> requests("/onair/cjsp.json") > before);
        assertEquals(before + 1, requests("/onair/cjsp.json"));

        // Search from the genre's screen finds every station; the choice changes station once
        long cfnw = requests("/onair/cfnw.json");
        // Search from the genre screen reaches a station outside the genre, and again exactly one
        // on-air request must follow.
        search(activity, genre, "edmonton", "News 880");
        assertEquals("CFNW", activity.station.callLetters);
        settle(() -> requests("/onair/cfnw.json") > cfnw);
        assertEquals(cfnw + 1, requests("/onair/cfnw.json"));
    }

    @Test
    public void aGenreWithUnreadableRecentsChangesStationAndOneWithABadEntryStillPauses() throws Exception {
        // A recents value that is not JSON is stored before launch; the activity must still start,
        // and a genre choice must still change station.
        RuntimeEnvironment.getApplication().getSharedPreferences("appSharedPreferences", 0).edit().putString("key_recent_list", "not a list").commit();
        ApplicationActivity activity = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        waitFor(() -> activity.appSettings != null && activity.station != null);
        // The full station list is fetched, and each station is passed as its JSON text; the genre
        // list holds only the third entry, CJSP.
        JSONArray all = new JSONArray(new String(new URL(server.url("/json/stations.json")).openStream().readAllBytes()));
        ArrayList<String> stations = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            stations.add(all.getJSONObject(i).toString());
        }
        Bundle args = new Bundle();
        args.putStringArrayList(GenreFragment.KEY_GENRE_LIST, new ArrayList<>(stations.subList(2, 3)));
        args.putStringArrayList(GenreFragment.KEY_STATION_LIST, stations);
        GenreFragment genre = GenreFragment.newInstance(args);
        // commitNow creates the fragment's view at once, so the recycler can be read straight
        // after.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, genre).commitNow();
        RecyclerView recycler = genre.getView().findViewById(R.id.genreRecycler);
        waitFor(() -> recycler.getChildCount() > 0);
        recycler.getChildAt(0).performClick();
        assertEquals("CJSP", activity.station.callLetters);

        // The same bundle is reused with an entry that does not parse. Showing that screen and
        // replacing it with an empty Fragment must not throw, and the saved recents must read CKRD
        // then CJSP.
        args.putStringArrayList(GenreFragment.KEY_GENRE_LIST, new ArrayList<>(List.of("{not a station")));
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, GenreFragment.newInstance(args)).commitNow();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, new Fragment()).commitNow();
        assertEquals(List.of("CKRD", "CJSP"), callLetters(new JSONArray(savedRecents(activity))));
    }

    @Test
    public void theStagingSwitchReadsTheStagingList() throws Exception {
        // Baseline first, because the log is shared; opening the selector with the flag on must
        // fetch the staging list exactly once.
        long before = requests("/json/stations_stg.json");
        ApplicationActivity activity = openSelector(null, true);
        assertEquals(List.of("Staging Talk"), genres(activity));
        assertEquals(before + 1, requests("/json/stations_stg.json"));
        // Search draws on the staging list as well.
        search(activity, selector(activity), "staging 9", "Staging 99.9");
        assertEquals("CSTG", activity.station.callLetters);
    }

    @Test
    public void aCarModeTileUpdatesTheOpenSelectorsRecents() throws Exception {
        Location edmonton = new Location("gps");
        edmonton.setLatitude(53.54);
        edmonton.setLongitude(-113.49);
        // Robolectric gives each test a fresh application, so no seeded recents remain and the
        // list starts with CKRD alone.
        ApplicationActivity activity = openSelector(edmonton, false);
        LinearLayout recent = selector(activity).getView().findViewById(R.id.selectorRecentLayout);
        assertEquals(List.of("CKRD"), callLetters(recent));
        // Car mode's tiles load asynchronously; choosing one must update the recents row of the
        // selector still open underneath.
        activity.playerView.openCarMode();
        LinearLayout tiles = activity.findViewById(R.id.nearbyCarModeStations);
        waitFor(() -> callLetters(tiles).contains("CFNW"));
        icon(tiles, "CFNW").performClick();
        assertEquals("CFNW", activity.station.callLetters);
        assertEquals(List.of("CKRD", "CFNW"), callLetters(recent));
    }
}
