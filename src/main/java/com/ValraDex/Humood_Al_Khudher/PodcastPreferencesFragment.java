package com.ValraDex.Humood_Al_Khudher;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the DEFAULT_PLAY_MODE list and keeps list summaries current while the screen is visible.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen = a.a(d_3, b());
        final PreferenceManager manager = a;
        boolean result = false;
        if (preferenceScreen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = preferenceScreen;
            result = true;
        }
        if (result && preferenceScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // onResume dereferences playModePreference, so it must be set here before the fragment
        // resumes.
        playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {

        super.onPause();

        // Unregister the listener
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            // Paired with the registration in onResume, so no change callbacks arrive while the
            // screen is paused.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Show the current values in the UI
        playModePreference.a((CharSequence) playModePreference.f().toString());

        // Register listener
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            // Registered only after the summary is refreshed, so later changes update it from
            // here.
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Called when a setting is changed.
        Preference pref = a(key);
        // Non-list preferences and keys not on this screen are ignored; for those, pref is null or
        // not a ListPreference.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
