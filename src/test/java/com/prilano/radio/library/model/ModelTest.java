/*
 * Builds the station, menu item, song, schedule, show and feed models from literal JSON and checks
 * the fields the screens read. It covers the fallbacks for missing or wrongly typed fields and
 * equality between entries. The test itself reads the menu items, keeps those of the main menu and
 * sorts them by order_rank.
 */
package com.prilano.radio.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.prilano.radio.library.model.song.NowPlayingSong;
import com.prilano.radio.library.model.song.RecentlyPlayedSong;
import com.prilano.radio.library.model.station.Station;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The models as the screens read them: a station, its menu, now playing and the schedule. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void stationReadsItsFieldsColoursAndMenu() throws Exception {
        // The JSON keys don't match the field names: am_fm feeds amOrFmBand, twitter feeds
        // twitterUrl, and mobile_highlight_text2_colour feeds mobileMenuHighlightColour.
        Station station = new Station(new JSONObject("{\"id\":7,\"name\":\"Rock 101\",\"call_letters\":\"CKRK\","
                + "\"frequency\":101.1,\"am_fm\":\"FM\",\"station_type\":\"Music\",\"twitter\":\"https://t.example/ckrk\","
                + "\"mobile_player_background_colour\":\"1A2B3C\",\"mobile_highlight_text2_colour\":\"FF0000\","
                + "\"mobile_highlight_text_colour\":\"00FF00\",\"enable_voice_notes\":true,\"menu_items\":["
                + "{\"title\":\"Contests\",\"menu_item_type\":\"Contests\",\"menu_type\":\"main\",\"order_rank\":2,\"visible\":true},"
                + "{\"title\":\"Alarm\",\"menu_item_type\":\"Alarm Clock\",\"menu_type\":\"more\",\"order_rank\":0},"
                + "{\"title\":\"News\",\"menu_item_type\":\"News\",\"menu_type\":\"main\",\"order_rank\":1,\"visible\":true}]}"));
        assertEquals(7, station.id);
        assertEquals("CKRK", station.callLetters);
        assertEquals(101.1, station.frequency, 0.001);
        assertEquals("FM", station.amOrFmBand);
        // The station_type "Music" maps to the Station.MUSIC constant.
        assertEquals(Station.MUSIC, station.stationType);
        assertEquals("https://t.example/ckrk", station.twitterUrl);
        // Colours are kept as six hex digits without "#", so one is added before Color.parseColor.
        assertEquals(Color.rgb(0x1A, 0x2B, 0x3C), Color.parseColor("#" + station.mobileBackgroundColour));
        assertEquals("FF0000", station.mobileMenuHighlightColour);
        assertEquals("00FF00", station.mobileHighlightTextColour);
        assertTrue(station.enableVoiceNotes);

        List<NavMenuItem> main = new ArrayList<>();
        // menuItems holds the raw JSON array, and each item is parsed here one by one.
        for (int i = 0; i < station.menuItems.length(); i++) {
            NavMenuItem item = new NavMenuItem(station.menuItems.getJSONObject(i));
            if (NavMenuItem.TYPE_MAIN.equals(item.menuType)) {
                main.add(item);
            }
        }
        // Sorting by order_rank puts News (1) before Contests (2); Alarm belongs to the "more"
        // menu and was left out.
        main.sort(Comparator.comparingInt(item -> item.orderRank));
        assertEquals(2, main.size());
        assertEquals(NavMenuItem.TYPE_NEWS, main.get(0).menuItemtype);
        assertEquals(NavMenuItem.TYPE_CONTESTS, main.get(1).menuItemtype);
        assertTrue(main.get(1).visible);
    }

    @Test
    public void nowPlayingAndScheduleComeFromTheNowPlayingJson() throws Exception {
        JSONObject json = new JSONObject("{\"now_playing\":{\"artist\":\"The Band\",\"song_title\":\"Annulled\","
                + "\"album\":null,\"art_url\":\"http://127.0.0.1/a.png\",\"length\":215,\"sent_warning_flag\":true},"
                + "\"on_air\":{\"name\":\"Mornings\",\"personality\":\"Sam\",\"start_time\":\"6:00\",\"end_time\":\"10:00\"},"
                + "\"coming_up_on_air\":[{\"name\":\"Middays\",\"show_url\":\"http://127.0.0.1/middays\"}]}");
        // A JSON null album reads as "", not null.
        NowPlayingSong song = new NowPlayingSong(json.getJSONObject("now_playing"));
        assertEquals("The Band", song.artist);
        assertEquals("Annulled", song.songTitle);
        assertEquals("", song.album);
        assertEquals(215, song.length);
        assertTrue(song.sentWarningFlag);

        // Schedule takes the whole object and picks out on_air and coming_up_on_air itself.
        Schedule schedule = new Schedule(json);
        assertEquals("Mornings", schedule.onAirNow.name);
        assertEquals("Sam", schedule.onAirNow.personality);
        assertEquals(1, schedule.comingUpOnAir.size());
        assertEquals("http://127.0.0.1/middays", schedule.comingUpOnAir.get(0).showUrl);
        // A Show built from equal JSON equals the parsed one, so Show compares by value.
        assertEquals(new Show(new JSONObject("{\"name\":\"Middays\",\"show_url\":\"http://127.0.0.1/middays\"}")),
                schedule.comingUpOnAir.get(0));

        // A recently played song is built from just artist and song_title.
        RecentlyPlayedSong played = new RecentlyPlayedSong(new JSONObject("{\"artist\":\"A\",\"song_title\":\"B\"}"));
        assertEquals("B", played.songTitle);
    }

    @Test
    public void missingOrMalformedFieldsFallBack() throws Exception {
        // id is a word and menu_items a string, neither of the type read.
        Station station = new Station(new JSONObject("{\"call_letters\":\"CKRK\",\"id\":\"seven\",\"menu_items\":\"none\"}"));
        assertEquals(0, station.id);
        assertTrue(Double.isNaN(station.frequency));
        assertNull(station.menuItems);
        assertEquals("", station.name);

        // A null object gives an empty schedule, marked by isEmpty, rather than an exception.
        assertTrue(new Schedule(null).isEmpty);
        assertNull(new Schedule(new JSONObject()).onAirNow);
        Schedule noneComing = new Schedule(new JSONObject("{\"on_air\":{\"name\":\"Nights\"}}"));
        // on_air alone leaves comingUpOnAir null, not an empty list.
        assertNull(noneComing.comingUpOnAir);
        // An empty object gives no on-air show, but any other object without on_air, {"x":1} here,
        // gives one named "".
        assertEquals("", new Schedule(new JSONObject("{\"x\":1}")).onAirNow.name);
        assertFalse(new NowPlayingSong(new JSONObject("{}")).sentWarningFlag);
    }

    @Test
    public void feedEntriesWithoutADateStayAndEqualEntriesHashAlike() throws Exception {
        // The second entry has a date but no timestamp; it stays in the list with a null
        // timestamp.
        AudioFeed audios = new AudioFeed(new JSONObject("{\"audios\":[{\"id\":1},{\"id\":2,\"date\":{\"display\":\"May 1\"}}]}"));
        assertEquals(2, audios.audioList.size());
        assertNull(audios.audioList.get(1).date.timestamp);
        String video = "{\"videos\":[{\"id\":1,\"bcid\":5,\"date\":{\"timestamp\":\"1700000000\"}}]}";
        VideoFeed videos = new VideoFeed(new JSONObject(video));
        // The timestamp arrives as a string and is read as a Long.
        assertEquals(1700000000L, (long) videos.videoList.get(0).date.timestamp);
        // A video with no date at all is kept too.
        assertEquals(1, new VideoFeed(new JSONObject("{\"videos\":[{\"id\":1,\"bcid\":5}]}")).videoList.size());

        // Six entries are expected to leave three: the two videos from the same JSON, the two
        // audios with id 1, and the two Nights shows, which differ only in start_time.
        java.util.Set<Object> set = new java.util.HashSet<>(java.util.Arrays.asList(
                videos.videoList.get(0), new VideoFeed(new JSONObject(video)).videoList.get(0),
                audios.audioList.get(0), new AudioFeed(new JSONObject("{\"audios\":[{\"id\":1}]}")).audioList.get(0),
                new Show(new JSONObject("{\"name\":\"Nights\",\"show_url\":\"http://127.0.0.1/nights\"}")),
                new Show(new JSONObject("{\"name\":\"Nights\",\"show_url\":\"http://127.0.0.1/nights\",\"start_time\":\"8:00\"}"))));
        assertEquals(3, set.size());
    }
}
