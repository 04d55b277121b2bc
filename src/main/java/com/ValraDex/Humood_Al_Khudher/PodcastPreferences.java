/*
 * Settings screen that hosts PodcastPreferencesFragment in its content container, uses the
 * layout's toolbar as the action bar with an up button that closes the screen, and tells AdLoader
 * when it stops. The static getDefaultPlayMode reads the DEFAULT_PLAY_MODE value that the
 * fragment's list preference edits in the default shared preferences.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;
    /**
     * Returns STREAM when nothing is stored; a stored value is turned back with valueOf, so it
     * must be a PlaybackMode constant name.
     */
    public static PlaybackMode getDefaultPlayMode(Context context) {

        PlaybackMode defaultPlayMode = PlaybackMode.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            defaultPlayMode =
                    PlaybackMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE",
                            PlaybackMode.STREAM.name()));
        }
        return defaultPlayMode;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace swaps out any fragment already in the container, so recreating the activity does
        // not stack a second copy.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        AdLoader.onActivityStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        switch (id){
            // The up button finishes this activity, and the event still goes on to super.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
