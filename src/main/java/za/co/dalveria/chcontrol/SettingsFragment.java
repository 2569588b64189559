/*
 * Builds the settings screen from the pref_general XML and wires two of its entries by position. A
 * multi-select list is filled with every feeder's name and id, rebuilt from the stored profile
 * data each time the fragment is created. Changing that selection only sets a blacklist-sync flag
 * in AppPreferences. Another entry restarts the intro screen in place of the settings activity.
 */
package za.co.dalveria.chcontrol;

import android.content.Intent;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.Log;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragment {

    String TAG = CHControl.TAG + "Settings Frag";
    ArrayList<Feeder> feeders;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_general);

        setCH_Whitelist();
        enableReplay();

    }

    private void setCH_Whitelist(){
        // Entries are found by index: the screen's third preference must be a PreferenceCategory
        // whose fourth child is a MultiSelectListPreference. Reordering pref_general breaks these
        // casts or lookups.
        PreferenceCategory headerCategory = (PreferenceCategory) getPreferenceScreen().getPreference(2);
        MultiSelectListPreference feeder_lp = (MultiSelectListPreference) headerCategory.getPreference(3);

        final AppPreferences appPrefs = new AppPreferences(getActivity());
        String profileStr = appPrefs.getProfileData();

        feeders = CHControl.buildFeeders(profileStr);

        // Names and ids are paired by index, so entry i shows feeder i's name and stores feeder
        // i's id as its value.
        CharSequence[] feedersNames = new CharSequence[feeders.size()];
        CharSequence[] feedersIds = new CharSequence[feeders.size()];
        for (int i = 0; i < feeders.size(); i++) {
            Feeder f = feeders.get(i);
            feedersNames[i] = f.getName();
            feedersIds[i] = f.getId();
        }
        feeder_lp.setEntryValues(feedersIds);
        feeder_lp.setEntries(feedersNames);

        feeder_lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.d(TAG, "Blacklist changed");
                // Returning true lets the new selection be saved; the flag records that the stored
                // blacklist has changed since the last sync.
                appPrefs.setCHBlacklistSyncNeeded(true);
                return true;
            }
        });
    }

    private void enableReplay(){
        // The second top-level preference (index 1) is the intro replay entry.
        Preference replayIntro = getPreferenceScreen().getPreference(1);

        replayIntro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), IntroActivity.class);
                startActivity(i);
                // Finishing the host activity after starting the intro keeps the settings screen
                // off the back stack.
                getActivity().finish();
                return true;
            }
        });

    }
}
