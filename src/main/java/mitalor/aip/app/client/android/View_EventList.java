/*
 * Shows the list of events held by a bound background service, along with a coloured status icon
 * and text for the service's connection state. On start the activity registers a broadcast
 * receiver, binds and starts the service, then polls on a Handler until the binder arrives; after
 * that it fetches the rows, filters and sorts them, and shows the connection state. Broadcasts
 * from the service refresh the list, show errors, update the state display, or store a login id.
 * Context and options menus forward state changes, deletions, clearing and quitting to the
 * service, and open the details, settings and about screens. Each list row is a
 * semicolon-separated string whose first field is the notification state and whose second field is
 * the notification id.
 */
package mitalor.aip.app.client.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the service proxy, the filter and sort choices, and the last displayed connection state;
 * all list, menu, broadcast and Handler callbacks read and change these fields on the main thread.
 */
public class View_EventList extends AppCompatActivity
{
    private TextView _textViewState;
    private ImageView _imageViewState;
    /**
     * Stays null until onServiceConnected runs; the polling runnables, the list refresh and
     * updateSettingsForService check it before use, while the menu handlers call it without a null
     * check.
     */
    private ICoreServiceRemote _iCoreService;
    private ListView _listViewMessagingProcesses;
    private BroadcastReceiver _broadcastReceiver;
    private Intent _serviceIntent;
    private IntentFilter intentFilter;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; it runs the
     * connect poll, the resume notifier and the delayed stopService.
     */
    private Handler _handler = new Handler();
    /**
     * Counts connect retries; onStart resets it to 0 before each new poll.
     */
    private int _connectionTrials = 0;
    /**
     * Counts resume-notify retries; onResume resets it to 0.
     */
    private int _resumeConnectionTrials = 0;
    /**
     * Set to true right after bindService and to false after any unbind, so onStop and the quit
     * path unbind only once.
     */
    private boolean _serviceBound = false;
    private Helper _helper;
    /**
     * Reused by the no-argument SetEventlist, so broadcast-driven refreshes keep the last chosen
     * order.
     */
    private Enums.SortBy _currentSorting = Enums.SortBy.DateTime;
    /**
     * Starts with all three filter states, and SetEventlist treats a list of size 3 as no
     * filtering; the double-brace initializer creates an anonymous ArrayList subclass.
     */
    private List<Enums.FilterState> _filterList = new ArrayList<Enums.FilterState>()
    {
        {add(Enums.FilterState.InProgress);add(Enums.FilterState.HasGone);add(Enums.FilterState.Acknowledged);}
    };

    /**
     * The state last shown. WaitingForServer keeps the busy animation looping and causes a
     * Connected report to be ignored, and the value is also passed to the details and settings
     * screens.
     */
    private Enums.ConnectionState _currentConnectionState = Enums.ConnectionState.Disconnected;

    /**
     * A separate Handler for the busy animation, so removeCallbacks(busyAnimator) affects only
     * that loop.
     */
    private Handler _busyIconHandler  = new Handler();

    //region ServiceConnection
    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Wraps the binder in the AIDL proxy; this only sets the field, and the polling
            // runnables notice the change on their next pass.
            _iCoreService = ICoreServiceRemote.Stub.asInterface(service);
        }
        public void onServiceDisconnected(ComponentName name)
        {
            // Only logs; _iCoreService keeps its last proxy, so the null checks elsewhere do not
            // detect a lost connection.
            Log(Enums.LogLevel.WARN, "onServiceDisconnected()", "");
        }
    };
    //endregion

    /**
     * runnable: Service andocken
     */
    private Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            Log(Enums.LogLevel.VERBOSE, "Runnable run()", "Connect to CoreService...");
            // Binding is asynchronous, so this polls every 50 ms. The counter advances from 0 to
            // 101, which gives 101 reposts and about 5 seconds before it stops with an error.
            if (_iCoreService == null)
            {
                if (_connectionTrials <= 100)
                {
                    _connectionTrials++;
                    _handler.postDelayed(this, 50);
                } else
                    Log(Enums.LogLevel.ERROR, "Runnable run()", "Connect to CoreService failed");
            }
            else
            {
                Log(Enums.LogLevel.VERBOSE, "Runnable run()", "Connect to CoreService done");
                // Fills the list as soon as the proxy exists, before asking for the connection
                // state.
                SetEventlist();

                try
                {
                    String connectionState = _iCoreService.getConnectionState();
                    String connectionText = "";

                    if (connectionState != null && !connectionState.equals(null))
                    {
                        // Both Connected and ResponseReceived map to the same "Connected" label,
                        // while Disconnected gets its own label; any other state leaves the text
                        // empty.
                        if (connectionState.equals(Enums.ConnectionState.Connected.toString()) || connectionState.equals(Enums.ConnectionState.ResponseReceived.toString()))
                            connectionText = getString(R.string.Connected);

                        if (connectionState.equals(Enums.ConnectionState.Disconnected.toString()))
                            connectionText = getString(R.string.Disconnected);
                    }

                    // A null state from the service makes showState throw on equals, and the
                    // generic catch below logs that.
                    showState(connectionState, connectionText);
                }
                catch (RemoteException ex)
                {
                    Log(Enums.LogLevel.ERROR, "Runnable run()", ex.getMessage());
                }
                catch (Exception ex)
                {
                    Log(Enums.LogLevel.ERROR, "Runnable run()", ex.getMessage());
                }
            }
        }
    };

    private Runnable resumeNotifier = new Runnable()
    {
        @Override
        public void run()
        {
            Log(Enums.LogLevel.VERBOSE, "resumeNotifier run()", "Connect to CoreService...");
            // Same polling pattern as the connect runnable, but every 10 ms; after 101 reposts,
            // roughly one second, it gives up.
            if (_iCoreService == null)
            {
                if (_resumeConnectionTrials <= 100)
                {
                    _resumeConnectionTrials++;
                    _handler.postDelayed(this, 10);
                } else
                    Log(Enums.LogLevel.ERROR, "resumeNotifier run()", "Connect to CoreService failed");
            } else
            {
                Log(Enums.LogLevel.VERBOSE, "resumeNotifier run()", "Connect to CoreService done");
                try {
                    // Tells the service that the list screen is in the foreground again.
                    _iCoreService.notifyListActivityResumed();
                } catch (Exception ex)
                {
                    Log(Enums.LogLevel.ERROR, "resumeNotifier run()", ex.getMessage());
                }
            }
        }
    };

    private Runnable busyAnimator = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                Log(Enums.LogLevel.VERBOSE, "busyAnimator run()", "Start busy animation");
                // The loop continues only while the state is WaitingForServer. Each pass shows the
                // waiting text, spins the icon 360 degrees over 2000 ms and reposts itself after
                // 2000 ms, so any other state ends the loop on the next pass.
                if (_currentConnectionState == Enums.ConnectionState.WaitingForServer)
                {
                    _textViewState.setText(getString(R.string.WaitingForServerRecognition));
                    _imageViewState.setImageResource(R.drawable.atom);
                    RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    anim.setDuration(2000);
                    anim.setRepeatCount(0);
                    _imageViewState.startAnimation(anim);
                    _busyIconHandler.postDelayed(this, 2000);
                }
                else
                    Log(Enums.LogLevel.VERBOSE, "busyAnimator run()", "Stop busy animation");
            }
            catch (Exception ex)
            {
                Log(Enums.LogLevel.ERROR, "busyAnimator run()", "Stop busy animation " + ex.getMessage());
            }
        }
    };

    //--------------------------------------------------------------------------------------------------
    //region Events
    //--------------------------------------------------------------------------------------------------
    /***************************************************************************************************
     * onCreate method
     * @params android.os.Bundle
     **************************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Uses the platform log directly because _helper does not exist yet; the Log method would
        // write to the platform log and then fail on _helper.writeDebugInfo.
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " onCreate()");
        this.setContentView(R.layout.activity_event_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.AIPEvents));
        setSupportActionBar(toolbar);
        // Loads default preference values into the private "app" file; with readAgain false they
        // are applied only if the defaults have not been set before.
        PreferenceManager.setDefaultValues(this, "app", Context.MODE_PRIVATE, R.xml.preferences, false);
        _listViewMessagingProcesses = findViewById(R.id.listView);
        _listViewMessagingProcesses.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick (AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter item's text is split on ';'; the second field is the notification
                // id, so a row with no ';' would throw ArrayIndexOutOfBounds here.
                String[] row = parent.getAdapter().getItem(position).toString().split(";");
                Intent showEventDetails = new Intent(view.getContext(), View_EventDetails.class);
                showEventDetails.putExtra("notificationId", row[1]);
                // The current state and status text go to the details screen so it can show the
                // same status without querying the service.
                showEventDetails.putExtra("currentConnectionState", _currentConnectionState.toString());
                showEventDetails.putExtra("currentConnectionText", _textViewState.getText());
                startActivity(showEventDetails);
            }
        });
        // A long press on a row then opens menu_longclick, handled in onContextItemSelected.
        registerForContextMenu(_listViewMessagingProcesses);
        _textViewState = findViewById(R.id.textViewState);
        _imageViewState = findViewById(R.id.imageViewState);
        // Registers this activity with Helper and clears the quit flag that onBackPressed sets, so
        // a fresh create always starts the screen.
        Helper.SetMainActivity(this);
        Helper.UserPressedFinish = false;
        _helper =  new Helper(this);

        Log(Enums.LogLevel.INFO, "-----------Start AIP Messenger EventList-----------", "");
        Log(Enums.LogLevel.VERBOSE,"onCreate()" , "new Intent");
        _serviceIntent = new Intent();

        Log(Enums.LogLevel.VERBOSE,"onCreate()" , "setClassName");
        // An explicit component name for the service; both binding and starting use this one
        // intent, and the delayed stopService uses it as well.
        _serviceIntent.setClassName("mitalor.aip.app.client.android", "mitalor.aip.app.client.android.CoreService");

        // Only builds the receiver and filter; registration happens in onStart and removal in
        // onStop, so broadcasts are handled only while the screen is started.
        setBroadcastReceiver();
    }

    /***************************************************************************************************
     * onStart method
     **************************************************************************************************/
    @Override
    protected void onStart()
    {
        super.onStart();
        Log(Enums.LogLevel.DEBUG,"onStart()" , "");
        // After back was pressed, the next start closes the screen without registering or binding;
        // onStop's outer catch then absorbs the failed unregisterReceiver.
        if (Helper.UserPressedFinish)
        {
            Log(Enums.LogLevel.INFO,"onStart()" , "Stop activity because user pressed finish");
            this.finish();
        }
        else
        {
            Log(Enums.LogLevel.VERBOSE,"onStart()" , "register _broadcastReceiver ...");
            // Only senders holding the app's own signature permission reach the receiver.
            registerReceiver(this._broadcastReceiver, this.intentFilter, "mitalor.aip.app.client.android.permission.APP_BROADCAST", null);
            Log(Enums.LogLevel.VERBOSE,"onStart()" , "register _broadcastReceiver done");

            Log(Enums.LogLevel.VERBOSE,"onStart()" , "bindService");
            // BIND_AUTO_CREATE creates the service if needed. startService also starts it, which
            // keeps it running after this screen unbinds.
            bindService(_serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
            _serviceBound = true;

            Log(Enums.LogLevel.VERBOSE,"onStart()" , "startService");
            startService(_serviceIntent);

            // The counter is reset so that each start gets a full retry budget before the first
            // poll 50 ms later.
            _connectionTrials = 0;
            _handler.postDelayed(runnable, 50);
        }
    }

    /***************************************************************************************************
     * onResume method
     **************************************************************************************************/
    @Override
    protected void onResume()
    {
        super.onResume();
        Log(Enums.LogLevel.DEBUG,"onResume()" , "");
        _resumeConnectionTrials = 0;
        // The notifier is posted instead of called directly, because the binder may still be on
        // its way after onStart.
        _handler.postDelayed(resumeNotifier, 10);
        // Runs immediately; if the proxy is still null, nothing is sent and the stored values
        // remain for a later resume.
        updateSettingsForService();
    }

    /***************************************************************************************************
     * updateSettingsForService method
     **************************************************************************************************/
    void updateSettingsForService()
    {
        Log(Enums.LogLevel.DEBUG,"updateSettingsForService()" , "");

        SharedPreferences settings = getSharedPreferences("app", Context.MODE_PRIVATE);
        String serverAddress = settings.getString("serverAddress", "");
        String loginID = settings.getString("loginID", "");
        // When no ringtone is stored, a fixed placeholder string is sent to the service.
        String ringtone = settings.getString("ringtone", "I N V A L I D");
        boolean vibrate = settings.getBoolean("vibration", true);
        boolean sound = settings.getBoolean("sound", true);
        String setupCode = settings.getString("setupCode", "");
        // The logging preference takes effect in Helper immediately, even if the service is not
        // yet reachable.
        boolean logToFile = settings.getBoolean("logging", false);
        Helper.setLoggingActive(logToFile);

        try
        {
            if (_iCoreService != null)
            {
                // Passes the current preference values to the service in one call; vibrate and
                // sound default to true and logging to false when unset.
                _iCoreService.updateSettings(serverAddress, loginID, ringtone, setupCode, vibrate, sound, logToFile);

                // After a successful push, setupCode and loginID are blanked in the preferences,
                // so they are sent only once; a ConfigChangedString broadcast can later write the
                // login id back.
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("setupCode", "");
                editor.putString("loginID", "");
                editor.commit();
            }
        }
        catch (RemoteException ex)
        {
            Log(Enums.LogLevel.ERROR,"updateSettingsForService()" , "iCoreService.updateSettings, ex: " + ex.getMessage());
        }

        Log(Enums.LogLevel.DEBUG,"updateSettingsForService()" , "done");
    }

    /***************************************************************************************************
     * onStop method
     **************************************************************************************************/
    @Override
    protected void onStop()
    {
        Log(Enums.LogLevel.DEBUG,"onStop()" , "");
        try
        {
            try
            {
                if (_iCoreService == null)
                    Log(Enums.LogLevel.DEBUG,"onStop()" , "service status = null");
                else
                {
                    // Only queried for the log; the result does not affect the rest of onStop.
                    String serviceStatus = _iCoreService.getStatus();
                    Log(Enums.LogLevel.DEBUG,"onStop()" , "service status = " + serviceStatus);
                }
                // onStart bound the service, whether or not its binder has arrived, unless quitting
                // has unbound it already.
                if (_serviceBound)
                {
                    Log(Enums.LogLevel.DEBUG,"onStop()" , "onStop(): unbindService");
                    this.unbindService(mServiceConnection);
                    _serviceBound = false;
                }
            }
            catch (IllegalArgumentException ex)
            {
                Log(Enums.LogLevel.WARN,"onStop()" , "IllegalArgumentException: " + ex.getMessage());
            }

            catch (RemoteException ex)
            {
                Log(Enums.LogLevel.ERROR,"onStop()" , "RemoteException: " + ex.getMessage());
            }

            Log(Enums.LogLevel.VERBOSE,"onStop()" , "unregisterReceiver(_broadcastReceiver)");
            // Kept in the outer try, so an exception here, for example when onStart finished early
            // and never registered, still reaches super.onStop through the outer catch.
            this.unregisterReceiver(this._broadcastReceiver);
            super.onStop();
        }
        catch (Exception ex)
        {
            Log(Enums.LogLevel.ERROR,"onStop()" , ex.getMessage());
            // The platform requires super.onStop, so the error path calls it too.
            super.onStop();
        }
    }

    /***************************************************************************************************
     * onBackPressed method
     **************************************************************************************************/
    @Override
    public void onBackPressed()
    {
        // A static flag checked in onStart: once back is pressed, any later start of this activity
        // finishes at once until onCreate clears the flag.
        Helper.UserPressedFinish = true;
        super.onBackPressed();
    }

    /***************************************************************************************************
     * openSettings method
     **************************************************************************************************/
    private void openSettings()
    {
        Log(Enums.LogLevel.DEBUG,"openSettings()" , "");
        Intent showSettings = new Intent(this, View_Settings.class);
        // Like the details screen, the settings screen receives the current state and status text.
        showSettings.putExtra("currentConnectionState", _currentConnectionState.toString());
        showSettings.putExtra("currentConnectionText", _textViewState.getText());
        startActivity(showSettings);
    }

    /***************************************************************************************************
     * openSettings2 method
     **************************************************************************************************/
    private void openSettings2()
    {
        Log(Enums.LogLevel.DEBUG,"openSettings2()" , "");
        Intent showSettings = new Intent(this, View_Settings2.class);
        showSettings.putExtra("currentConnectionState", _currentConnectionState.toString());
        showSettings.putExtra("currentConnectionText", _textViewState.getText());
        startActivity(showSettings);
    }

    /***************************************************************************************************
     * openAbout method
     **************************************************************************************************/
    private void openAbout()
    {
        Log(Enums.LogLevel.DEBUG,"openAbout()" , "");
        // No state is passed to the about screen.
        Intent showAbout = new Intent(this, View_About.class);
        startActivity(showAbout);
    }

    /***************************************************************************************************
     * setBroadcastReceiver method
     **************************************************************************************************/
    private void setBroadcastReceiver()
    {
        // The four actions handled in onReceive; registration in onStart also requires senders to
        // hold the app's broadcast permission.
        this.intentFilter = new IntentFilter("EventlistChanged");
        this.intentFilter.addAction("ErrorOccurred");
        this.intentFilter.addAction("ConnectionChanged");
        this.intentFilter.addAction("ConfigChangedString");

        this._broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                try
                {
                    Log(Enums.LogLevel.DEBUG,"setBroadcastReceiver()" , "_broadcastReceiver.onReceive()");

                    // The actions are tested in turn, each with its own if, and the filter admits
                    // only these four actions. A null action would throw here and be logged by the
                    // catch below.
                    if (intent.getAction().equals("EventlistChanged"))
                    {
                        String strMsg = intent.getStringExtra("some_msg");

                        Log(Enums.LogLevel.VERBOSE,"setBroadcastReceiver()" , "_broadcastReceiver.onReceive() EventlistChanged " + strMsg);
                        // A list change is taken as proof that the link works, so the state is set
                        // to Connected without updating the icon or text.
                        _currentConnectionState = Enums.ConnectionState.Connected;
                        Log(Enums.LogLevel.VERBOSE,"_broadcastReceiver.onReceive()" , "currentConnectionState: " +_currentConnectionState.toString());
                        SetEventlist();
                    }

                    if (intent.getAction().equals("ErrorOccurred"))
                    {
                        String strMsg = intent.getStringExtra("some_msg");
                        Log(Enums.LogLevel.VERBOSE,"setBroadcastReceiver()" , "_broadcastReceiver.onReceive() ErrorOccurred " + strMsg);
                        // Shows the error text from the service as a long toast.
                        showToast(strMsg);
                    }

                    if (intent.getAction().equals("ConnectionChanged"))
                    {
                        String connectionState = intent.getStringExtra("ConnectionState");
                        String connectionText = intent.getStringExtra("some_msg");

                        Log(Enums.LogLevel.VERBOSE,"setBroadcastReceiver()" , "_broadcastReceiver.onReceive() ConnectionChanged " + connectionText);
                        // Passes the service's state name and display text to showState, which
                        // picks the icon; a missing ConnectionState extra makes showState throw,
                        // and the catch logs it.
                        showState(connectionState, connectionText);
                    }

                    if (intent.getAction().equals("ConfigChangedString"))
                    {
                        String loginID = intent.getStringExtra("loginID");
                        SharedPreferences settings = getSharedPreferences("app", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // Writes back the login id sent by the service, undoing the blanking that
                        // updateSettingsForService performs after a push.
                        editor.putString("loginID", loginID);
                        editor.commit();
                    }
                }
                catch (Exception ex)
                {
                    Log(Enums.LogLevel.ERROR,"setBroadcastReceiver()" , "_broadcastReceiver.onReceive() " + ex.getMessage());
                }
            }
        };
    }

    /***************************************************************************************************
     * updateEventlist method
     **************************************************************************************************/
    private String [] updateEventlist()
    {
        // Returns an empty array when the proxy is null or the remote call fails, so the list
        // empties instead of the method throwing.
        String [] rows = {};
        if (_iCoreService != null)
        {
            try
            {
                // Each returned string is one row in the "state;id;..." form that the list code
                // splits on ';'.
                rows = _iCoreService.getEvents();
            }
            catch (RemoteException ex)
            {
                Log(Enums.LogLevel.ERROR,"updateEventlist()" , ex.getMessage());
            }
        }
        else
            Log(Enums.LogLevel.WARN,"updateEventlist()" , "service is null");

        return rows;
    }

    /***************************************************************************************************
     * onCreateContextMenu method
     * @params android.view.ContextMenu
     * @params android.view.View
     * @params android.view.ContextMenu.ContextMenuInfo
     **************************************************************************************************/
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_longclick, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /***************************************************************************************************
     * onContextItemSelected method
     * @params android.view.MenuItem
     **************************************************************************************************/
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Log(Enums.LogLevel.DEBUG,"onContextItemSelected()" , "");
        // The context menu was registered on the ListView, so the menu info is an
        // AdapterContextMenuInfo whose position points to the pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Object selectedItem = _listViewMessagingProcesses.getAdapter().getItem(info.position);
        String[] row = selectedItem.toString().split(";");
        // Taken from the second field of the row, as in the click handler, and used by every
        // context action below.
        String notificationId = row[1];
        switch (item.getItemId())
        {
            case R.id.menuItem_acknowledge:
            {
                Log(Enums.LogLevel.VERBOSE,"onContextItemSelected()" , "menuItem_acknowledge");
                try
                {
                    // If the id equals the fixed all-zero id, nothing is sent and the state stays
                    // the same.
                    if (!notificationId.equals("00000000-0000-0000-0000-000000000000"))
                    {
                        // Set before the remote call so that showState starts the busy loop, and
                        // any Connected report that arrives before the server's response is
                        // ignored.
                        _currentConnectionState = Enums.ConnectionState.WaitingForServer;
                        showState(Enums.ConnectionState.WaitingForServer.toString(), getString(R.string.WaitingForServerRecognition));
                        _iCoreService.setNotificationState(notificationId, Enums.NotificationStateChange.SetAcknowledged.toString());
                    }
                } catch (RemoteException ex)
                {
                    Log(Enums.LogLevel.ERROR,"onContextItemSelected()" , ex.getMessage());
                    // NoChange leaves busyAnimator's condition false, so a failed call stops the
                    // animation on its next pass.
                    _currentConnectionState = Enums.ConnectionState.NoChange;
                }
                return true;
            }
            case R.id.menuItem_delete:
            {
                Log(Enums.LogLevel.VERBOSE,"onContextItemSelected()" , "menuItem_delete");
                try
                {
                    // Unlike the other actions, deletion does not check for the all-zero id and
                    // does not show the busy state.
                    _iCoreService.deleteMessagingProcess(notificationId);
                }
                catch (RemoteException ex)
                {
                    Log(Enums.LogLevel.ERROR,"onContextItemSelected()" , ex.getMessage());
                }
                return true;
            }
            case R.id.menuItem_setInProgress:
            {
                Log(Enums.LogLevel.VERBOSE,"onContextItemSelected()" , "menuItem_setInProgress");
                try
                {
                    if (!notificationId.equals("00000000-0000-0000-0000-000000000000"))
                    {
                        // Same flow as acknowledge, with the SetInProgress change sent instead.
                        _currentConnectionState = Enums.ConnectionState.WaitingForServer;
                        showState(Enums.ConnectionState.WaitingForServer.toString(), getString(R.string.WaitingForServerRecognition));
                        _iCoreService.setNotificationState(notificationId, Enums.NotificationStateChange.SetInProgress.toString());
                    }
                } catch (RemoteException ex)
                {
                    Log(Enums.LogLevel.ERROR,"onContextItemSelected()" , ex.getMessage());
                    _currentConnectionState = Enums.ConnectionState.NoChange;
                }
                return true;
            }
            default:
                // Any other item resets the state to NoChange, which also ends a running busy
                // loop, before the platform handles it.
                _currentConnectionState = Enums.ConnectionState.NoChange;
                return super.onContextItemSelected(item);
        }
    }

    /***************************************************************************************************
     * onCreateOptionsMenu method
     * @params android.view.Menu
     **************************************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_eventlistview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /***************************************************************************************************
     * onOptionsItemSelected method
     * @params android.view.MenuItem
     **************************************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            switch (item.getItemId())
            {
                case R.id.menu_settings2:
                {
                    Log(Enums.LogLevel.DEBUG,"onOptionsItemSelected()" , "menu_settings2");
                    openSettings2();
                    return true;
                }
                case R.id.menu_about:
                {
                    Log(Enums.LogLevel.DEBUG, "onOptionsItemsSelected()", "menu_about");
                    openAbout();
                    return true;
                }
                case R.id.menu_sort:
                {
                    Log(Enums.LogLevel.DEBUG, "onOptionsItemSelected()", "menu_sort");
                    // The sort choice is made in the dialog; this method only opens it.
                    DialogSort dialogSort = new DialogSort();
                    dialogSort.show(getSupportFragmentManager(), "SortBy");
                    return true;
                }
                case R.id.menu_filter:
                {
                    Log(Enums.LogLevel.DEBUG, "onOptionsItemSelected()", "menu_filter");
                    DialogFragment dialogFilter = new DialogFilter();
                    Bundle bundle = new Bundle();
                    int count = 0;
                    // Turns the current filter list into an int array of each filter's Rank(), in
                    // list order, for the dialog. For example, the default list gives three ranks.
                    int[] filterList = new int[_filterList.size()];
                    for (Enums.FilterState filter: _filterList)
                    {
                        filterList[count] = filter.Rank();
                       count++;
                    }

                    // Passed as the "filterList" argument of the fragment, which keeps it across
                    // fragment re-creation.
                    bundle.putIntArray("filterList", filterList);
                    dialogFilter.setArguments(bundle);
                    dialogFilter.show(getSupportFragmentManager(), "Filter");
                    return true;
                }
                case R.id.menu_clear:
                {
                    Log(Enums.LogLevel.DEBUG, "onOptionsItemsSelected()", "menu_clear");

                    AlertDialog.Builder clearListDialog = new AlertDialog.Builder(this, R.style.AppTheme_Dialog_Alert);
                    clearListDialog
                            .setTitle(getText(R.string.DeleteListTitle))
                            .setMessage(getText(R.string.DeleteListQuestion))
                            .setPositiveButton(getText(R.string.Answer_yes), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    try
                                    {
                                        // Runs only when the user confirms; a failure, including a
                                        // proxy that is still null, is only logged.
                                        _iCoreService.clearList();
                                    }
                                    catch (Exception ex)
                                    {
                                        Log(Enums.LogLevel.ERROR,"clearList", ex.getMessage());
                                    }
                                }
                            })
                            .setNegativeButton(getText(R.string.Answer_no), null)
                            .show();

                    return true;
                }
                case R.id.menu_quit:
                {
                    Log(Enums.LogLevel.DEBUG,"onOptionsItemSelected()" , "menu_quit");

                    AlertDialog.Builder quitDialog = new AlertDialog.Builder(this, R.style.AppTheme_Dialog_Alert);
                    quitDialog
                            .setTitle(getText(R.string.StopServiceTitle))
                            .setMessage(getText(R.string.StopServiceQuestion))
                            .setPositiveButton(getText(R.string.Answer_yes), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // Unbinds and schedules stopService before finish, so onStop
                                    // later sees _serviceBound false and does not unbind again.
                                    stopCoreService();
                                    finish();
                                }
                            })
                            .setNegativeButton(getText(R.string.Answer_no), null)
                            .show();

                    return true;
                }
                // Unknown items are logged and fall through to return false, which lets the
                // platform handle them.
                default: Log(Enums.LogLevel.ERROR,"onOptionsItemSelected()" , "Default");
            }
        }
        catch(Exception ex)
        {
            Log(Enums.LogLevel.ERROR,"onOptionsItemSelected()" , ex.getMessage());
        }

        return false;
    }
    //endregion

/***************************************************************************************************
 * stopCoreService
 **************************************************************************************************/
    private void stopCoreService()
    {
        Log(Enums.LogLevel.DEBUG, "stopCoreService()", "");

        try
        {
            Log(Enums.LogLevel.VERBOSE, "stopCoreService()", "unbindService");
            // If the binding is already gone, unbindService throws IllegalArgumentException, the
            // catch below logs it, and stopService is not scheduled.
            this.unbindService(mServiceConnection);
            _serviceBound = false;
            // The service is stopped 2000 ms after unbinding, without holding up the main thread.
            _handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Log(Enums.LogLevel.VERBOSE, "stopCoreService()" ,"stopService");
                    stopService(_serviceIntent);
                }
            }, 2000);
        }
        catch (Exception ex)
        {
            Log(Enums.LogLevel.ERROR,"stopCoreService()" , ex.getMessage());
        }
    }

    //--------------------------------------------------------------------------------------------------
    //region Public methods
    //--------------------------------------------------------------------------------------------------
/***************************************************************************************************
 * SetEventlist Methode
 **************************************************************************************************/
    public void SetEventlist(Enums.SortBy sorting)
    {
        try
        {
            Log(Enums.LogLevel.DEBUG, "SetEventlist(SortBy)", "sorting: " + sorting.toString());
            // Stored before the list is built, so a later SetEventlist() reuses this order even if
            // building the list fails.
            _currentSorting = sorting;

            String [] eventList = updateEventlist();

            // Three entries equals the default of all three filters, in which case every row is
            // kept; any other size runs the per-row state check below.
            if (_filterList.size() != 3)
            {
                List<Integer> filteredIndices = new ArrayList<Integer>();

                for (int i = 0; i < eventList.length; i++)
                {
                    String[] row = eventList[i].split(";");
                    // The state name is the first field of each row; the parsed value decides
                    // whether the row stays.
                    Enums.NotificationState state = Enums.NotificationState.Parse(row[0]);
                    if (IsNotificationStateFiltered(state))
                        filteredIndices.add(i);
                }

                // Copies the kept rows into a new array in their original order. For example, if
                // rows 0 and 2 of three pass, the result has length 2 and holds rows 0 and 2.
                String[] filteredEventList = new String[filteredIndices.size()];
                for (int i = 0; i < filteredIndices.size(); i++)
                    filteredEventList[i] = eventList[filteredIndices.get(i)];

                eventList = filteredEventList;
            }

            MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(this, eventList);
            // Sorted in the adapter after filtering; the comparator is given the chosen order.
            adapter.sort(new MessagingProcessComparator<String>(sorting));
            // A new adapter replaces the old one on each refresh, so the list always shows the
            // latest rows from the service.
            _listViewMessagingProcesses.setAdapter(adapter);
        }
        catch(Exception ex)
        {
            Log(Enums.LogLevel.ERROR,"SetEventlist(SortBy)" , ex.getMessage());
        }
    }

    /**
     * Returns true when a row in this state should stay visible. Combined states need both of
     * their filters: with only Acknowledged selected, Acknowledged rows stay but
     * AcknowledgedHasGone rows are dropped. States not listed here always stay.
     */
    private boolean IsNotificationStateFiltered(Enums.NotificationState state)
    {
        switch (state)
        {
            case AcknowledgedHasGone:
                return _filterList.contains(Enums.FilterState.HasGone) && _filterList.contains(Enums.FilterState.Acknowledged);
            case Acknowledged:
                return _filterList.contains(Enums.FilterState.Acknowledged);
            case HasGoneInProgress:
                return _filterList.contains(Enums.FilterState.HasGone) && _filterList.contains(Enums.FilterState.InProgress);
            case OccurredInProgress:
                return _filterList.contains(Enums.FilterState.InProgress);
            case HasGone:
                return _filterList.contains(Enums.FilterState.HasGone);
            default:
                return true;
        }
    }

/***************************************************************************************************
 * SetEventlist Methode
 **************************************************************************************************/
    public void SetEventlist()
    {
        Log(Enums.LogLevel.VERBOSE,"SetEventlist()" , "");
        // Refreshes with the last sort order; the connect poll and the EventlistChanged broadcast
        // both use this.
        SetEventlist(_currentSorting);
    }

/***************************************************************************************************
 * SetFilter Methode
 * @param filterList
 **************************************************************************************************/
    public void SetFilter(ArrayList<Enums.FilterState> filterList)
    {
        // Stores the caller's list itself and refreshes at once, so the check in SetEventlist uses
        // its size from now on.
        this._filterList = filterList;
        SetEventlist();
    }
    //endregion

/***************************************************************************************************
 * startBusyAnimation
 **************************************************************************************************/
    private void startBusyAnimation()
    {
        // A loop already running is removed first, so only one runs however often this is called.
        _busyIconHandler.removeCallbacks(busyAnimator);
        // The first frame comes after 100 ms, so it can still see a state that changes right after
        // the call.
        _busyIconHandler.postDelayed(busyAnimator, 100);
    }

/***************************************************************************************************
 * Log Methode
 * @param loglevel
 * @param method
 * @param logEntry
 **************************************************************************************************/
    public void Log(Enums.LogLevel loglevel, String method, String logEntry)
    {
        try
        {
            // Maps the level to the matching platform log call, all tagged with the class's simple
            // name; any level not listed goes to info.
            switch (loglevel)
            {
                case ERROR:
                    Log.e(this.getClass().getSimpleName(), method + ": " + logEntry);
                    break;
                case WARN:
                    Log.w(this.getClass().getSimpleName(), method + ": " + logEntry);
                    break;
                case INFO:
                    Log.i(this.getClass().getSimpleName(), method + ": " + logEntry);
                    break;
                case DEBUG:
                    Log.d(this.getClass().getSimpleName(), method + ": " + logEntry);
                    break;
                case VERBOSE:
                    Log.v(this.getClass().getSimpleName(), method + ": " + logEntry);
                    break;
                default:
                    Log.i(this.getClass().getSimpleName(), method + ": " + logEntry);
                    break;
            }

            // Each entry is also passed to Helper, which receives the level name and a "Class
            // method: text" line.
            _helper.writeDebugInfo(this, loglevel.toString(), this.getClass().getSimpleName() + " " + method + ": " + logEntry);
        }
        catch(Exception ex)
        {
            // A null level makes the switch throw, so this path reports which argument was null
            // along with the exception message.
            if (loglevel == null)
                Log.e("View_EventList", "Log: level == null");
            if (logEntry == null)
                Log.e("View_EventList", "Log: message == null");
            Log.e("View_EventList", "Log: " + ex.getMessage());
        }
    }

/***************************************************************************************************
 * showState
 **************************************************************************************************/
    private void showState(String connectionState, String text)
    {
        // connectionState must not be null, since equals is called on it below; text can be null,
        // and it is then shown as such.
        Log(Enums.LogLevel.DEBUG, "showState()", connectionState + " " + text);

        // A Connected report during WaitingForServer returns before the text changes, so the busy
        // icon and waiting text stay until ResponseReceived or another state arrives.
        if (connectionState.equals(Enums.ConnectionState.Connected.toString()))
        {
            if (_currentConnectionState == Enums.ConnectionState.WaitingForServer)
                return;
            else
            {
                _currentConnectionState = Enums.ConnectionState.Connected;
                Log(Enums.LogLevel.VERBOSE, "showState()", "currentConnectionState: " + _currentConnectionState.toString());
                _imageViewState.setImageResource(R.drawable.bullet_ball_glass_green);
            }
        }

        // Disconnected and Connecting only set the state and icon colour (red and yellow), then
        // fall through so the text below is updated.
        if (connectionState.equals(Enums.ConnectionState.Disconnected.toString()))
        {
            _currentConnectionState = Enums.ConnectionState.Disconnected;
            _imageViewState.setImageResource(R.drawable.bullet_ball_glass_red);
        }

        if (connectionState.equals(Enums.ConnectionState.Connecting.toString()))
        {
            _currentConnectionState = Enums.ConnectionState.Connecting;
            _imageViewState.setImageResource(R.drawable.bullet_ball_glass_yellow);
        }

        connectionState.equals(Enums.ConnectionState.NoChange.toString());

        // The waiting state starts the busy loop and returns without setting the text, because
        // busyAnimator writes the waiting text itself.
        if (connectionState.equals(Enums.ConnectionState.WaitingForServer.toString()))
        {
            _currentConnectionState = Enums.ConnectionState.WaitingForServer;
            startBusyAnimation();
            return;
        }
        else if (connectionState.equals(Enums.ConnectionState.ResponseReceived.toString()))
        {
            _currentConnectionState = Enums.ConnectionState.Connected;
            // A zero-degree, 1 ms rotation replaces any running spin, which stops the busy icon
            // before it turns green; ResponseReceived is then recorded as Connected.
            RotateAnimation anim = new RotateAnimation( 0.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(1);
            anim.setRepeatCount(0);
            _imageViewState.startAnimation(anim);
            _imageViewState.setImageResource(R.drawable.bullet_ball_glass_green);
        }

        // Reached for every state except WaitingForServer and the ignored Connected case,
        // including unknown names, which change only the text.
        _textViewState.setText(text);
    }

    public void showToast(String msg)
    {
        // Toast.LENGTH_LONG; callers pass the service's error text, which may be null.
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }
}
