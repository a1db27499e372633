/*
 * Test screen that talks to the app's CoreService through the ICoreServiceRemote binder, with
 * buttons that show a counter, send a TCP watchdog, open the event list and stop the service.
 * onCreate builds the explicit service intent, onStart binds with it, and the ServiceConnection
 * fills _iCoreService once the binder arrives; until then the button actions see null and do
 * nothing or return an error text. _serviceBound is shared by onStop and stopCoreService so the
 * connection is unbound once, whichever path runs first. The stop button unbinds, schedules
 * stopService 2000 ms later, sets Helper.UserPressedFinish and finishes the activity.
 */
package mitalor.aip.app.client.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class View_Test extends Activity {

    private EditText editText1;
    private Button button1;
    private Button btnSendTCP;
    private Button btnStopService;
    private Button btnSendUDP;
    private Intent serviceIntent;
    /**
     * Set true right after bindService in onStart and cleared by whichever of stopCoreService or
     * onStop unbinds first, so unbindService is not called a second time for the same connection.
     */
    private boolean _serviceBound = false;

    /**
     * Created in onCreate; stopCoreService uses it for debug output, so it relies on onCreate
     * having run.
     */
    private Helper _helper;

    // Interface für die Funktionen des CoreService
    private ICoreServiceRemote _iCoreService;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);


        _helper = new Helper(this);

        // The pattern gives a four-digit year, two-digit month and two-digit day joined by
        // hyphens, using the device's default time zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        // Get the date today.
        Date today = new Date();

        // Using DateFormat format method we can create a string
        // representation of a date with the defined format.
        String reportDate = df.format(today);

        Log.v(getClass().getSimpleName(), reportDate);
        _helper.writeDebugInfo(this, Enums.LogLevel.DEBUG.toString(), reportDate);

        editText1 = findViewById(R.id.editText1);

        button1 = findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getCounterFromService returns the service counter, the RemoteException message,
                // or a fixed error text while the binder is still null.
                editText1.setText(getCounterFromService());
            }
        });

        btnSendTCP = findViewById(R.id.sendTCP);
        btnSendTCP.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is sent and nothing is shown if the binder has not arrived yet.
                sendWatchdogTCP();
            }
        });

        btnSendUDP = findViewById(R.id.btnSendUDP);
        btnSendUDP.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openEventListView();
            }
        });

        btnStopService = findViewById(R.id.btnStopService);
        btnStopService.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The service is unbound before it is stopped, so onStop does not unbind it again.
                stopCoreService();

                // flag that the user stopped the service
                Helper.UserPressedFinish = true;
                finish();
            }
        });

        Log.v(getClass().getSimpleName(), "new Intent");
        // This one intent serves both bindService in onStart and the delayed stopService, and
        // onCreate always runs before onStart, so it is set when binding starts.
        serviceIntent = new Intent();
        Log.v(getClass().getSimpleName(), "setClassName");
        // The service is addressed by explicit package and class name: the app's own CoreService.
        serviceIntent.setClassName("mitalor.aip.app.client.android", "mitalor.aip.app.client.android.CoreService");

    }

    private void openEventListView() {
        Intent intent = new Intent(View_Test.this, View_EventList.class);
        startActivity(intent);
    }


    private String getCounterFromService() {
        if (_iCoreService != null) {
            try {
                return _iCoreService.getCounterAsString();
            } catch (RemoteException e) {
                Log.e(getClass().getSimpleName(), " getCounterFromService(): " + e.getMessage());
                return e.getMessage();
            }

        } else {
            return "Fehler: coreService == null";
        }
    }

    private void sendWatchdogTCP() {
        if (_iCoreService != null) {
            try {
                _iCoreService.sendWatchdogOverTCP();
            } catch (RemoteException e) {
                Log.e(getClass().getSimpleName(), "sendWatchdogTCP(): " + e.getMessage());
            }
        }
    }

    /**
     * Unbinds first, then stops the service after a delay; any exception from either step is only
     * logged.
     */
    private void stopCoreService() {

        Log.d(getClass().getSimpleName(), "stopCoreService()");
        try
        {
            Log.v(getClass().getSimpleName(), "unbindService");
            _helper.writeDebugInfo(this, Enums.LogLevel.DEBUG.toString(), getClass().getSimpleName() + " Unbind service");

            // unbind and disconnect service
            unbindService(mServiceConnection);
            _serviceBound = false;

            // Stops the service 2000 ms after unbinding, without holding up the main thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Log.v(View_Test.class.getSimpleName(), "stopService");

                    // stop service
                    stopService(serviceIntent);
                }
            }, 2000);
        }
        catch (Exception e) {
            Log.e(getClass().getSimpleName(),"stopCoreService(): " + e.getMessage());
        }
    }

    @Override
    protected void onStart() {
        Log.d(getClass().getSimpleName(), "onStart()");
        super.onStart();

        // bind service
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        _serviceBound = true;
    }

    @Override
    protected void onStop() {
        Log.d(getClass().getSimpleName(), "onStop()");
        try
        {
            if (_iCoreService == null) {
                Log.d(getClass().getSimpleName(), "onStop(): service status = null");
            } else {
                // getStatus is a remote call, so a dead service process surfaces here as the
                // RemoteException handled below.
                Log.d(getClass().getSimpleName(), "onStop(): service status = " + _iCoreService.getStatus());
            }
            // Unbinding happens whenever onStart bound the service, whether or not its binder has
            // arrived, unless the stop button has unbound it already.
            if (_serviceBound) {
                Log.d(getClass().getSimpleName(), "onStop(): unbindService");
                unbindService(mServiceConnection);
                _serviceBound = false;
            }
            // super.onStop runs on every path, here and in each catch, as the Activity lifecycle
            // requires.
            super.onStop();
        } catch (RemoteException e) {
            Log.e(getClass().getSimpleName(), "onStop() RemoteException: " + e.getMessage());
            super.onStop();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "onStop() " + e.getMessage());
            super.onStop();
        }
    }


    //
    //   ServiceConnection
    //
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            // asInterface wraps the binder in a proxy for the AIDL interface;
            // onServiceDisconnected below only logs, so this field keeps the last proxy after a
            // disconnect.
            _iCoreService = ICoreServiceRemote.Stub.asInterface(boundService);
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.w(getClass().getSimpleName(), "onServiceDisconnected()");
        }
    };
}
