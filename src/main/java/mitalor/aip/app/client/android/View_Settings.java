package mitalor.aip.app.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * The Settings activity. The user changes settings for the AIP client and initiates a registration with an AIP server.
 */
public class View_Settings
    extends CoreServiceBoundActivity {

    private String _sound;
    private String _serverAddress;
    private boolean _vibrationActive;
    private boolean _soundActive;
    private boolean _autostartActive;
    private boolean _loggingActive;
    private Handler _handler = new Handler();
    private int _connectionTrials = 0;


    /**
     * The layout is set before super.onCreate, and _editTextServerAddress, which the listener
     * below uses, is only assigned in getElementsFromView. So the views must be looked up by the
     * time super.onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // set layout
        setContentView(R.layout.activity_settings);
        super.onCreate(savedInstanceState);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbarSettings);
        // This must come before getSupportActionBar(), which has no action bar to return until the
        // toolbar is installed.
        setSupportActionBar(toolbar);

        // Add back button to toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Textbox for server IP/name
        _editTextServerAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {

                // The registration button is enabled for any non-empty text, including text that
                // is only spaces. Clearing the field disables it again.
                if (_editTextServerAddress.getText().toString().length() != 0 )
                    _btn_registration.setEnabled(true);
                else
                    _btn_registration.setEnabled(false);
            }
        });

        Log(Enums.LogLevel.DEBUG, "onCreate()", "");

        // show version
        _textViewVersion.setText(getVersionNumber() + " " + getVersionCode());

        // show www link
        _textViewWWW.setMovementMethod(LinkMovementMethod.getInstance());

        // show aip demo link
        _textViewAipDemo.setMovementMethod(LinkMovementMethod.getInstance());

        // get settings after 10ms to allow core service bind
        _handler.postDelayed(runnable, 10);
    }


    /**
     * Looks up the views of activity_settings. Each ID must exist in that layout, because the
     * fields are used without null checks in onCreate and getSettings.
     */
    @Override
    protected void getElementsFromView() {
        // get elements from current view

        // set up layout fields
        _editTextServerAddress = findViewById(R.id.editTextServerAddress);
        _checkBoxVibrationActive = findViewById(R.id.checkBoxVibrationActive);
        _checkBoxSoundActive = findViewById(R.id.checkBoxSoundActive);
        _checkBoxAutostart = findViewById(R.id.checkBoxAutostartActive);
        _checkBoxLogging = findViewById(R.id.CheckBoxLoggingActive);
        _textViewState = findViewById(R.id.textViewState);
        _imageViewState = findViewById(R.id.imageViewState);
        _btn_registration = findViewById(R.id.btn_registration);
        _textViewVersion = findViewById(R.id.textViewVersion);
        _textViewWWW = findViewById(R.id.textViewWWW);
        _textViewAipDemo = findViewById(R.id.textViewAipDemo);
    }


    ///////////////////////////////////////////////////////
    //
    // Settings
    //
    //////////////////////////////////////////////////////

    /// Eigenschaften
    private EditText _editTextServerAddress;
    private CheckBox _checkBoxVibrationActive;
    private CheckBox _checkBoxSoundActive;
    private CheckBox _checkBoxAutostart;
    private CheckBox _checkBoxLogging;
    private TextView _textViewVersion;
    private TextView _textViewWWW;
    private TextView _textViewAipDemo;
    private Button _btn_registration;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Get the id of the pressed button
        int id = item.getItemId();

        // Up (home) finishes this activity, so the previous activity is resumed.
        switch (id) {
            // go back to parent Activity
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /***
     * getSettings()
     *
     * Reads the settings file and initializes all settings-corresponding UI elements with their defined values.
     */
    private void getSettings() {

        // This runs only from the runnable, once _iCoreService is non-null. If
        // readSettingsFromFile stops early, the fields it did not reach keep their previous values
        // (false or null at first), and the views show those.
        Log(Enums.LogLevel.DEBUG, "getSettings()", "");

        // get settings from file
        readSettingsFromFile();

        // set to settings view elements
        _editTextServerAddress.setText(_serverAddress);
        _checkBoxVibrationActive.setChecked(_vibrationActive);
        _checkBoxSoundActive.setChecked(_soundActive);
        _checkBoxAutostart.setChecked(_autostartActive);
        _checkBoxLogging.setChecked(_loggingActive);

        // Set logging in Helper
        Helper.setLoggingActive(_loggingActive);
    }


    /**
     * Finishes without calling saveSettings. Checkbox changes so far exist only in the fields.
     */
    @Override
    public void onBackPressed() {
        finish();
    }


    /***
     * registration()
     *
     * This method should always be called when the user presses the registration button.
     * Saves all settings and sends setup code by calling sendSetupCodeRequest().
     * @param view
     */
    public void registration(View view) {

        // saveSettings hands the screen's values to the service before the dialog opens.
        Log(Enums.LogLevel.DEBUG, "registration()", "User pressed button");

        // save settings
        saveSettings();

        // show AlertDialog with Input for setup-code
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog_Alert);
        builder.setMessage(getString(R.string.insertSetupCode));
        // Each dialog gets its own input box. It is final so the OK listener can read it when
        // pressed.
        final EditText input = new EditText(this);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log(Enums.LogLevel.DEBUG, "registration()", "OK");
                Editable setupCode = input.getText();
                // Only hyphens are removed, so "AB-12-CD" becomes "AB12CD". Spaces and other
                // characters are kept.
                sendSetupCodeRequest(setupCode.toString().replace("-", ""));
            }
        });
        builder.setNegativeButton(getString(R.string.btn_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log(Enums.LogLevel.DEBUG, "registration()", getString(R.string.btn_Cancel));
            }
        });

        builder.show();
    }


    /***
     * sendSetupCodeRequest()
     *
     * Passes the setup code to the core service, which initiates a new registration with the AIP server.
     *
     * @param setupCode The setup code including letters and numbers and no minus symbol
     */
    private void sendSetupCodeRequest(String setupCode) {

        // If _iCoreService is null, the call throws. The general catch below only logs it, and no
        // registration starts.
        try {

            // the setup code itself is not written to the log
            Log(Enums.LogLevel.DEBUG, "sendSetupCodeRequest()", "");

            // Empty input, or input made only of hyphens such as "---", returns without contacting
            // the service.
            if (setupCode == null || setupCode.equals(""))
                return;

            // set the setup code and initiate a new registration
            _iCoreService.setupCodeChanged(setupCode);
        }
        catch(RemoteException e) {
            Log(Enums.LogLevel.ERROR, "sendSetupCodeRequest()", e.getMessage());
        }
        catch (Exception e) {
            Log(Enums.LogLevel.ERROR, "sendSetupCodeRequest()", e.getMessage());
        }
    }


    /***
     * save()
     *
     * This method should always be called when the user presses the save button.
     * Saves all settings from the view by calling saveSettings().
     *
     * @param view
     */
    public void save(View view) {

        Log(Enums.LogLevel.DEBUG, "save()", "User pressed button");

        // save
        saveSettings();

        // after saving, navigate back
        finish();
    }

    /**
     * saveSettings()
     * <p>
     * Takes the current server address from the view and hands the screen's values to the service.
     */
    private void saveSettings() {
        try {

            Log(Enums.LogLevel.DEBUG, "saveSettings()", "");

            // read current setting fields
            _serverAddress = _editTextServerAddress.getText().toString();
            _iCoreService.updateSettings(_serverAddress, "", _sound, "", _vibrationActive, _soundActive, _loggingActive);
        }
        catch (Exception e) {
            Log(Enums.LogLevel.ERROR, "save()", e.getMessage());
        }
    }

    /**
     * The checkbox handlers only update fields. Nothing is written to storage here.
     */
    public void onCheckboxVibrationClicked(View view) {
        // Is the view now checked?
        _vibrationActive = ((CheckBox) view).isChecked();
    }

    public void onCheckboxSoundClicked(View view) {
        // Is the view now checked?
        _soundActive = ((CheckBox) view).isChecked();

        // The picker opens only when sound is being switched on. Unchecking just clears
        // _soundActive and leaves _sound unchanged.
        if (((CheckBox) view).isChecked() == true) {

            // Soundauswahl für Benachrichtigung
            Uri uri;

            // Last used sound
            try
            {
                // _sound stays null until the file provides it or a sound is picked.
                // Uri.parse(null) then throws NullPointerException, and the picker starts on the
                // default notification sound.
                uri = Uri.parse(_sound);
            }
            catch(NullPointerException e)
            {
                // Default sound
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            // Request code 1 must match the check in onActivityResult.
            startActivityForResult(intent, 1);
        }
    }

    /**
     * A cancelled picker (result not RESULT_OK) leaves _sound unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Alert only when Settings Activity data request is a ringtone picker
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            _sound = uri.toString();

            // show the title of the picked sound
            Ringtone ringtone = RingtoneManager.getRingtone(this, uri);

            Toast.makeText(getBaseContext(), ringtone.getTitle(this), Toast.LENGTH_SHORT).show();
        }
    }

    public void onCheckboxAutostartClicked(View view) {
        // Is the view now checked?
        _autostartActive = ((CheckBox) view).isChecked();
    }

    public void onCheckboxLoggingClicked(View view) {
        // Is the view now checked?
        _loggingActive = ((CheckBox) view).isChecked();
    }

    // Version number
    private String getVersionNumber() {

        // On lookup failure this returns an empty string, so the label shows only the code part.
        String versionNumber = "";

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionNumber = getString(R.string.version) + ": " + pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            Log(Enums.LogLevel.ERROR, "getVersionNumber()", e.getMessage());
        }
        return versionNumber;
    }

    // Build number
    private String getVersionCode() {
        String versionCode = "";

        try {
            PackageManager manager =this.getPackageManager();
            PackageInfo info =manager.getPackageInfo(this.getPackageName(),0);

            versionCode = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log(Enums.LogLevel.ERROR, "getVersionCode()", e.getMessage());
        }

        // A versionCode of 42 gives "(42)". On failure it gives "()".
        return "(" + versionCode + ")";
    }


    /**
     * readSettingsFromFile()
     *
     * Reads the stored settings from the filesystem into the current view.
     */
    private void readSettingsFromFile() {

        // Expects one line of ';'-separated fields after a leading byte: 0 address, 3 to 6 the
        // four flags, 7 the sound URI. Indices 1 and 2 are not read. n counts fields consumed for
        // the warning. With a 5-field line, params[5] throws while n is 4, which logs "Settings
        // missing: 4".
        int n = 0;
        try (FileInputStream fis = this.openFileInput("settings")) {
            String line;

            // The first byte of the file is not part of the settings line.
            fis.read(); // skip the first byte

            DataInputStream dis = new DataInputStream(fis);

            // If nothing follows the first byte, readLine returns null. The split below then
            // throws, and the general catch logs it.
            line = dis.readLine();

            String[] params = line.split(";");

            _serverAddress = params[Helper.POSITION_Settings_tcpServerAddress];
            n = 2;

            // Any text other than "true" (in any case) gives false.
            _vibrationActive = Boolean.valueOf(params[Helper.POSITION_Settings_vibrationActive]);
            n++;
            _soundActive = Boolean.valueOf(params[Helper.POSITION_Settings_soundActive]);
            n++;
            _autostartActive = Boolean.valueOf(params[Helper.POSITION_Settings_autostart]);
            n++;
            _loggingActive = Boolean.valueOf(params[Helper.POSITION_Settings_logging]);
            n++;
            _sound = params[Helper.POSITION_Settings_sound];


            Log(Enums.LogLevel.DEBUG, "readSettingsFromFile()", "done");
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            Log(Enums.LogLevel.WARN, "readSettingsFromFile()", "Settings missing: " + String.valueOf(n));
        }
        catch (FileNotFoundException e) {
            Log(Enums.LogLevel.ERROR, "readSettingsFromFile()", "File not found");
        }
        catch (Exception e) {
            if (e == null || e.equals(null))
            {
                Log(Enums.LogLevel.ERROR, "readSettingsFromFile()", "exception == null");
            }
            else {
                Log(Enums.LogLevel.ERROR, "readSettingsFromFile()", e.getMessage());
            }
        }
    }



    /**
     * Polls for the core service every 10 ms. _connectionTrials runs from 0 to 11, so there are at
     * most 12 runs, the last about 120 ms after onCreate. After that the failure is logged and the
     * settings are never loaded. The counter is never reset.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Log(Enums.LogLevel.VERBOSE, "Runnable run()", "Connect to CoreService...");

            if(_iCoreService == null) {
                if(_connectionTrials <= 10) {
                    _connectionTrials++;
                    _handler.postDelayed(this, 10);
                } else {
                    Log(Enums.LogLevel.ERROR, "Runnable run()", "Connect to CoreService failed");
                }
            } else {
                Log(Enums.LogLevel.VERBOSE, "Runnable run()", "Connect to CoreService done");
                getSettings();
            }
        }
    };
}
