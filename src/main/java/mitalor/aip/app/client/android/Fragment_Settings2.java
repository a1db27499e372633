/*
 * Settings screen backed by the same "app" preferences file that the boot receiver reads. After
 * loading the preference layout, it shows the stored server address, setup code and ringtone as
 * their summaries. It then listens for changes to keep the summaries current, and asks for
 * permission to write external storage when logging is turned on. The listener is registered in
 * onCreate and removed in onDestroy.
 */
package mitalor.aip.app.client.android;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class Fragment_Settings2 extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Must come before addPreferencesFromResource so that the preferences read and write the
        // "app" file and not the default one.
        getPreferenceManager().setSharedPreferencesName("app");
        addPreferencesFromResource(R.xml.preferences);

        initSummaries();

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    private void initSummaries()
    {
        Preference serverAddress = findPreference("serverAddress");
        Preference setupCode = findPreference("setupCode");
        Preference ringtone = findPreference("ringtone");

        String serverAddressPref = getPreferenceScreen().getSharedPreferences().getString("serverAddress", "");
        String setupCodePref = getPreferenceScreen().getSharedPreferences().getString("setupCode", "");
        String ringtonePref = getPreferenceScreen().getSharedPreferences().getString("ringtone", "");

        // An empty stored value leaves the summary given in the layout resource.
        if(!serverAddressPref.isEmpty())
            serverAddress.setSummary(serverAddressPref);

        if(!setupCodePref.isEmpty())
            setupCode.setSummary(setupCodePref);

        if(!ringtonePref.isEmpty())
        {
            // The stored value is a ringtone URI; the summary shows the ringtone's title instead
            // of the URI.
            Uri uri = Uri.parse(ringtonePref);
            Ringtone r = RingtoneManager.getRingtone(getActivity(), uri);
            ringtone.setSummary(r.getTitle(getActivity()));
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {

        // A key with no matching preference gives null, which fails both instanceof checks below.
        Preference pref = findPreference(key);

        if (pref instanceof EditTextPreference)
        {
            EditTextPreference etp = (EditTextPreference) pref;
            pref.setSummary(etp.getText());
        }

        if (pref instanceof RingtonePreference)
        {
            // The ringtone is read back from storage by its fixed key, not through the preference
            // object, and its title is shown as the summary.
            String soundUriString = sharedPreferences.getString("ringtone", "");

            Uri uri = Uri.parse(soundUriString);
            Ringtone r = RingtoneManager.getRingtone(getActivity(), uri);

            pref.setSummary(r.getTitle(getActivity()));
        }

        // Only turning logging on asks for permission; turning it off asks nothing.
        if(key.equals("logging"))
        {
            if (getPreferenceScreen().getSharedPreferences().getBoolean("logging", false))
            {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
                {
                    // 0x25 is the request code passed back to the activity's permission-result
                    // callback.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0x25);
                }
            }
        }
    }
}
