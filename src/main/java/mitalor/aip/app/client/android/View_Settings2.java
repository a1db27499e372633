package mitalor.aip.app.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/***
 * View_Settings2
 * Settings activity showing Fragment_Settings2.
 */
public class View_Settings2
        extends CoreServiceBoundActivity {

    /**
     * The layout is set before super.onCreate, as in View_Settings. Migration runs before the
     * fragment is added, so the "app" preferences already hold the migrated values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // set layout
        setContentView(R.layout.activity_settings2);

        super.onCreate(savedInstanceState);

        // Add back button to toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // migrate from old settings-file-system to preferences
        migrateSettingsFromFile();

        // TODO check whether or not this is done before or after onPause() of Fragment
        getFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment_Settings2()).commit();

    }

    @Override
    protected void getElementsFromView() {
        // get elements from current view only fragment in it
        _imageViewState = null;

    }

    /**
     * Config string changes are not acted on in this activity.
     */
    @Override
    protected void HandleConfigStringChanged(Intent intent) {
        // ignored
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Get the id of the pressed button
        int id = item.getItemId();

        switch (id) {
            // go back to parent Activity
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Builds a line in the legacy layout read by migrateSettingsFromFile: server name at 0,
     * loginID at 2, and the four flags at 3 to 6. Index 1 is not migrated.
     */
    private void writeTestFile()
    {
        // Write setting file
        StringBuilder sb = new StringBuilder();

        sb.append("servername")
                .append(";");
        sb.append("28207")
                .append(";");
        sb.append("00000000-0000-0000-0000-000000000000")
                .append(";");
        sb.append(String.valueOf(false))
                .append(";");
        sb.append(String.valueOf(false))
                .append(";");
        sb.append(String.valueOf(false))
                .append(";");
        sb.append(String.valueOf(false));

        // call function to write settings string to file
        Helper.WriteStringToFile(this, sb.toString(), "settings");
    }



    // Settings were saved into a separate file. Now migrating to preferences
    /***
     * migrateSettingsFromFile
     *
     * Read settings from old internal storage and migrate to preference system.
     */
    private void migrateSettingsFromFile() {

        boolean hInternal = false;

        Log(Enums.LogLevel.DEBUG, "migrateSettingsFromFile()", "");

        // read if there is an old app file
        File sFileptr = new File(this.getApplicationInfo().dataDir + "/files", "settings");

        hInternal = sFileptr.exists();
        sFileptr.canRead();
        sFileptr.canWrite();
        sFileptr.canExecute();


        // check if exists as internal storage file
        if (!hInternal) {
            sFileptr = new File(this.getApplicationInfo().dataDir, "settings");
            hInternal = sFileptr.exists();
        }

        if (!hInternal)
            return;

        Log(Enums.LogLevel.INFO, "migrateSettingsFromFile()", "Found settings to migrate");

        int n = 0;
        // the file found above, in the files folder or directly in the data folder
        try (FileInputStream fis = new FileInputStream(sFileptr)) {
            String line;

            fis.read(); // skip the first byte

            DataInputStream dis = new DataInputStream(fis);

            line = dis.readLine();

            SharedPreferences.Editor preferenceEditor = this.getSharedPreferences("app", Context.MODE_PRIVATE).edit();

            String[] params = line.split(";");

            // n counts fields consumed for the warning. A 5-field line throws at params[5] with n
            // at 5. The sound URI at index 7 is not migrated.
            String serverName = params[Helper.POSITION_Settings_tcpServerAddress];
            n++; // 1
            String loginId = params[Helper.POSITION_Settings_loginId];
            n += 2; // 3

            boolean vibrationActive = Boolean.valueOf(params[Helper.POSITION_Settings_vibrationActive]);
            n++;
            boolean soundActive = Boolean.valueOf(params[Helper.POSITION_Settings_soundActive]);
            n++;
            boolean autostartActive = Boolean.valueOf(params[Helper.POSITION_Settings_autostart]);
            n++;
            boolean loggingActive = Boolean.valueOf(params[Helper.POSITION_Settings_logging]);

            // set to preferences
            preferenceEditor.putString("serverAddress", serverName);
            preferenceEditor.putString("loginID", loginId);
            preferenceEditor.putBoolean("vibration", vibrationActive);
            preferenceEditor.putBoolean("sound", soundActive);
            preferenceEditor.putBoolean("logging", loggingActive);
            preferenceEditor.putBoolean("autostart", autostartActive);
            // commit writes synchronously, so the preferences are stored before the old file is
            // deleted below.
            preferenceEditor.commit();

            // delete old settings file
            if (!sFileptr.delete())
                Log(Enums.LogLevel.ERROR, "migrateSettingsFromFile()", "Deletion of settings file failed");

        } catch (ArrayIndexOutOfBoundsException e) {
            Log(Enums.LogLevel.WARN, "migrateSettingsFromFile()", "Settings missing: " + String.valueOf(n));
        } catch (FileNotFoundException e) {
            Log(Enums.LogLevel.ERROR, "migrateSettingsFromFile()", "File not found");
        } catch (Exception e) {
            if (e == null || e.equals(null)) {
                Log(Enums.LogLevel.ERROR, "migrateSettingsFromFile()", "exception == null");
            } else {
                Log(Enums.LogLevel.ERROR, "migrateSettingsFromFile()", e.getMessage());
            }
        }

        Log(Enums.LogLevel.DEBUG, "migrateSettingsFromFile()", "finished");
    }


    /***
     * onRequestPermissionResult
     *
     * Handles the result of the request for writing external storage. If the user refuses the permission,
     * logging is switched off and the settings fragment is reloaded.
     *
     * @param requestCode The request code passed in {@link #requestPermissions(String[], int)}
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *     which is either {@link PackageManager#PERMISSION_GRANTED}
     *     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        // request code of the external storage permission request
        if(requestCode != 37)
            return;

        // An empty grantResults, as from an interrupted request, counts as a refusal.
        if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission is granted
            Log(Enums.LogLevel.INFO, "onRequestPermissionResult()", "got permission for writing external storage");
        } else {
            Log(Enums.LogLevel.WARN, "onRequestPermissionResult()", "permission for writing external storage refused by user");

            // therefore switch logging off
            SharedPreferences settings = this.getSharedPreferences("app", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferenceEditor = settings.edit();
            preferenceEditor.putBoolean("logging", false);
            // Logging is stored as off before the fragment is replaced, so the new fragment is
            // created after the change.
            preferenceEditor.commit();

            // reload the settings fragment
            getFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment_Settings2()).commit();
        }
    }
}
