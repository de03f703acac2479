package com.prilano.radio.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.prilano.radio.library.model.AppSettings;
import com.prilano.radio.library.model.NavMenuItem;
import com.prilano.radio.library.model.Schedule;
import com.prilano.radio.library.model.SocialFeed;
import com.prilano.radio.library.model.VideoFeed;
import com.prilano.radio.library.model.song.NowPlayingSong;
import com.prilano.radio.library.model.station.LightStation;
import com.prilano.radio.library.model.station.Station;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The stand-in servers inside the host: their data read by the app's models, paging, 404, posts. */
@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {
    private LocalServer server;

    @Before
    public void startServer() throws IOException {
        server = new LocalServer(0).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void stationListAndHomeStationReadByTheModels() throws Exception {
        String listText = get("/json/stations.json", 200);
        JSONArray list = new JSONArray(listText);
        List<String> types = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            LightStation light = new LightStation(list.getJSONObject(i));
            Station station = new Station(list.getJSONObject(i));
            assertEquals(light.callLetters, station.callLetters);
            types.add(station.stationType);
            Double.parseDouble(light.latitude);
            Double.parseDouble(light.longitude);
        }
        assertEquals(List.of(Station.MUSIC, Station.NEWS, Station.SPORTS), types);

        String homeText = get("/json/ckrd_station.json", 200);
        Station home = new Station(new JSONObject(homeText));
        assertEquals("the list carries the home station's full JSON",
                JsonParser.parseString(listText).getAsJsonArray().get(0), JsonParser.parseString(homeText));
        assertEquals(Station.MUSIC, home.stationType);
        // links inside the data lead back to this server, whatever port it has
        assertEquals(server.url("/rss/news.xml"), home.newsFeedUrl);

        List<NavMenuItem> main = new ArrayList<>();
        List<String> more = new ArrayList<>();
        for (int i = 0; i < home.menuItems.length(); i++) {
            NavMenuItem item = new NavMenuItem(home.menuItems.getJSONObject(i));
            if (NavMenuItem.TYPE_MAIN.equals(item.menuType)) main.add(item);
            else if (NavMenuItem.TYPE_MORE.equals(item.menuType)) more.add(item.menuItemtype);
        }
        main.sort(Comparator.comparingInt(item -> item.orderRank));
        List<String> mainTypes = new ArrayList<>();
        for (NavMenuItem item : main) mainTypes.add(item.menuItemtype);
        assertEquals(List.of("News", "Contests", "Social", "On Demand", "More"), mainTypes);
        assertTrue(more.containsAll(List.of(NavMenuItem.TYPE_CHANGE_STATION, NavMenuItem.TYPE_FAVOURITES,
                NavMenuItem.TYPE_CAR_MODE, NavMenuItem.TYPE_LEGAL, NavMenuItem.TYPE_WEBVIEW, NavMenuItem.TYPE_SEPARATOR)));

        for (int i = 0; i < list.length(); i++) {
            Station station = new Station(list.getJSONObject(i));
            assertTrue(new Schedule(new JSONObject(fetch(station.onAirAndComingUpOnAirJsonUrl, 200))).comingUpOnAir.size() > 0);
            NowPlayingSong song = new NowPlayingSong(new JSONObject(fetch(station.nowPlayingAndRecentlyPlayedJsonUrl, 200))
                    .getJSONObject("now_playing"));
            assertEquals(station.callLetters, song.radioStation);
        }
    }

    @Test
    public void everyLinkInTheDataAnswers() throws Exception {
        String data = get("/json/stations.json", 200) + get("/json/app_settings.json", 200) + get("/rss/news.xml", 200)
                + get("/social/feed.json", 200) + get("/videos/feed.json", 200) + get("/onair/ckrd.json", 200);
        Matcher link = Pattern.compile(Pattern.quote(server.url("/")) + "[^\"<#]*").matcher(data);
        int links = 0;
        while (link.find()) {
            fetch(link.group(), 200);
            links++;
        }
        assertTrue(links > 50);
        assertEquals(server.url("/pages/legal.html#privacy"),
                new AppSettings(new JSONObject(get("/json/app_settings.json", 200))).privacyUrl);
    }

    @Test
    public void rssFeedsHoldDatedItemsWithImages() throws Exception {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        for (String feed : new String[] {"/rss/news.xml", "/rss/contests.xml"}) {
            NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(get(feed, 200).getBytes(UTF_8))).getElementsByTagName("item");
            assertTrue(items.getLength() >= 2);
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                rfc822.parse(item.getElementsByTagName("pubDate").item(0).getTextContent());
                assertTrue(((Element) item.getElementsByTagName("itunes:image").item(0)).getAttribute("href").startsWith(server.url("/")));
                assertTrue(item.getElementsByTagName("link").item(0).getTextContent().startsWith(server.url("/pages/")));
            }
        }
    }

    @Test
    public void feedsPageThenEndEmpty() throws Exception {
        String social = new Station(new JSONObject(get("/json/ckrd_station.json", 200))).socialFeedUrl;
        SocialFeed first = new SocialFeed(new JSONObject(fetch(social + "&page=1", 200)));
        SocialFeed second = new SocialFeed(new JSONObject(fetch(social + "&page=2", 200)));
        SocialFeed past = new SocialFeed(new JSONObject(fetch(social + "&page=3", 200)));
        assertEquals(2, first.data.twitter.data.size());
        assertEquals("ok", second.status);
        assertEquals(1, second.data.twitter.data.size());
        assertTrue(second.data.twitter.data.get(0).id != first.data.twitter.data.get(0).id);
        assertEquals("ok", past.status);
        assertTrue(past.data.twitter.data.isEmpty() && past.data.instagram.data.isEmpty());

        VideoFeed videos = new VideoFeed(new JSONObject(get("/videos/feed.json", 200)));
        VideoFeed page2 = new VideoFeed(new JSONObject(get("/videos/feed.json?page=2", 200)));
        assertEquals(videos.total, videos.videoList.size() + page2.videoList.size());
        assertEquals(2, videos.maxPages);
        assertTrue(new VideoFeed(new JSONObject(get("/videos/feed.json?page=3", 200))).videoList.isEmpty());
        get("/json/stations.json?page=2", 404);
    }

    @Test
    public void unknownPathIs404AndPostsAreKept() throws Exception {
        get("/json/nowhere.json", 404);

        assertEquals("ok", new JSONObject(post("/api/voice_notes", "{\"subject\":\"Hi\"}", 200)).getString("status"));
        post("/api/voice_notes", "second", 200);
        assertEquals(List.of("{\"subject\":\"Hi\"}", "second"), server.posted("/api/voice_notes"));

        server.route("/echo/", exchange -> LocalServer.reply(exchange, 201, "text/plain",
                exchange.getRequestBody().readAllBytes()));
        assertEquals("hello", post("/echo/user/?Token=t", "hello", 201));
        assertEquals(List.of("hello"), server.posted("/echo/user/"));
        assertTrue(server.requests().contains("GET /json/nowhere.json"));
    }

    private String get(String path, int code) throws IOException {
        return fetch(server.url(path), code);
    }

    private String fetch(String url, int code) throws IOException {
        return answer((HttpURLConnection) new URL(url).openConnection(), code);
    }

    private String post(String path, String body, int code) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url(path)).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(UTF_8));
        }
        return answer(connection, code);
    }

    private static String answer(HttpURLConnection connection, int code) throws IOException {
        assertEquals(connection.getURL().toString(), code, connection.getResponseCode());
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }
}
