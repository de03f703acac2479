package com.prilano.radio.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.prilano.radio.library.model.AppSettings;
import com.prilano.radio.library.model.NavMenuItem;
import com.prilano.radio.library.model.station.Station;
import com.prilano.radio.library.util.HttpTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one activity and the host of every screen: it loads the station list, takes the app's
 * own station as home, loads the app settings and shows the main menu of the current station.
 */
public class ApplicationActivity extends AppCompatActivity {
    public Toolbar toolbar;
    public Station homeStation;
    public Station station;
    public View appLaunchProgressBar;
    public AppSettings appSettings;
    public ViewGroup contentContainer;
    public ViewGroup containerAbovePlayerView;
    public View webContentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application_activity);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appLaunchProgressBar = findViewById(R.id.appLaunchProgressBar);
        contentContainer = findViewById(R.id.contentContainer);
        containerAbovePlayerView = findViewById(R.id.containerAbovePlayerView);
        webContentContainer = findViewById(R.id.webContentContainer);
        loadStations();
    }

    /** Loads the station list, then takes the app's own station as the home and current station. */
    private void loadStations() {
        appLaunchProgressBar.setVisibility(View.VISIBLE);
        new HttpTask(getString(R.string.all_stations_json_url)) {
            @Override
            public void onDataReady(String data) {
                appLaunchProgressBar.setVisibility(View.GONE);
                try {
                    JSONArray stations = new JSONArray(data);
                    for (int i = 0; i < stations.length(); i++) {
                        JSONObject json = stations.getJSONObject(i);
                        if (getStationCallLetters().equals(json.optString("call_letters"))) {
                            homeStation = new Station(json);
                            changeStation(json);
                            loadAppSettings();
                            return;
                        }
                    }
                    onError(getString(R.string.station_not_found));
                } catch (JSONException e) {
                    onError(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                appLaunchProgressBar.setVisibility(View.GONE);
                showDialogWithMessage(getString(R.string.load_error_title), error, false);
            }
        }.execute();
    }

    private void loadAppSettings() {
        new HttpTask(getString(R.string.app_settings_url)) {
            @Override
            public void onDataReady(String data) {
                try {
                    appSettings = new AppSettings(new JSONObject(data));
                } catch (JSONException e) {
                    onError(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                showDialogWithMessage(getString(R.string.load_error_title), error, false);
            }
        }.execute();
    }

    public void changeStation(JSONObject stationJson) {
        changeStation(stationJson, false);
    }

    /** Makes the given station the current one and builds its main menu; spotifyMode is the player's mode. */
    public void changeStation(JSONObject stationJson, boolean spotifyMode) {
        station = new Station(stationJson);
        toolbar.setTitle(station.name);
        buildMainMenu();
    }

    /** The station's "main" menu items, in order_rank, each a tab that opens its screen. */
    private void buildMainMenu() {
        List<NavMenuItem> items = new ArrayList<>();
        for (int i = 0; station.menuItems != null && i < station.menuItems.length(); i++) {
            NavMenuItem item = new NavMenuItem(station.menuItems.optJSONObject(i));
            if (NavMenuItem.TYPE_MAIN.equals(item.menuType)) {
                items.add(item);
            }
        }
        Collections.sort(items, (a, b) -> Integer.compare(a.orderRank, b.orderRank));
        LinearLayout mainMenu = findViewById(R.id.mainMenu);
        mainMenu.removeAllViews();
        for (NavMenuItem item : items) {
            TextView tab = (TextView) getLayoutInflater().inflate(R.layout.main_menu_item, mainMenu, false);
            tab.setText(item.title);
            tab.setOnClickListener(v -> openMenuItem(item));
            mainMenu.addView(tab);
        }
    }

    /** Opens the screen that a main menu item names. */
    void openMenuItem(NavMenuItem item) {
    }

    public String getStationCallLetters() {
        return getString(R.string.station_call_letters);
    }

    public String getApplicationName() {
        return getString(R.string.app_name);
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public Class<? extends Activity> getApplicationActivityClass() {
        return getClass();
    }

    /** Shows a message with an OK button; with exitOnDismiss the app closes when it is dismissed. */
    public void showDialogWithMessage(String title, String message, boolean exitOnDismiss) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (exitOnDismiss) {
                        finish();
                    }
                })
                .show();
    }
}
