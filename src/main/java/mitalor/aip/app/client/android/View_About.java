/*
 * Shows the about screen: it sets the layout, makes the toolbar the action bar with an up arrow,
 * and writes the version name and code from the package manager into textViewVersion. Tapping the
 * up arrow finishes the activity; any other menu item goes to the superclass.
 */
package mitalor.aip.app.client.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows the app's name and version, opened from the event list's menu.
 */
public class View_About extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbarAbout);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // version as View_Settings shows it, e.g. "Version: 1.0 (1)"
        TextView textViewVersion = findViewById(R.id.textViewVersion);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            textViewVersion.setText(getString(R.string.version) + ": " + info.versionName + " (" + info.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the version text stays as the layout set it and the
            // failure is only logged.
            Log.e(getClass().getSimpleName(), "onCreate(): " + e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
