/*
 * Shows one notification, chosen by the "notificationId" extra of the starting intent, and lets
 * the user mark it in progress or acknowledged through the bound CoreService. onCreate reads the
 * extras and posts a poll that waits for onStart's binding to deliver the service interface, then
 * loads the details and marks the event as read. While the activity is started, a broadcast
 * receiver reloads the details when "EventlistChanged" names this event, updates the status line
 * on "ConnectionChanged" and shows "ErrorOccurred" texts as toasts. A state change sets
 * WaitingForServer, which spins the status icon until showState receives ResponseReceived.
 */
package mitalor.aip.app.client.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

public class View_EventDetails extends AppCompatActivity
{
    // Verbindungsversuche zur Serverkommunikation
    private int _connectionTrials = 0;
    /**
     * Runs the service-binding poll; it is created with the activity, so the poll runs on the
     * activity's thread.
     */
    private Handler _handler = new Handler();


    // Verbindungsstatus
    private Enums.ConnectionState _currentConnectionState = Enums.ConnectionState.Disconnected;
    /**
     * The status text and icon that showState and busyAnimator update.
     */
    private TextView _textViewState;
    private ImageView _imageViewState;
    /**
     * Connection state name and text passed by the starting intent; onStart shows them again on
     * every start.
     */
    private String _currentState;
    private String _currentStateText;
    /**
     * Handler of its own for the self-reposting busyAnimator loop.
     */
    private Handler _busyIconHandler = new Handler();

    /**
     * Both are built once in onCreate, registered in onStart and unregistered in onStop.
     */
    private IntentFilter intentFilter;
    private BroadcastReceiver _broadcastReceiver;
    /**
     * Values filled by getEventDetails from the detail list the service returns.
     */
    private Date _dateTime;
    private String _time;
    private String _name;
    private String _eventtext;
    private String _state;
    private Date _inProgressTime;
    private String _inProgressReceiverName;
    private Date _acknowledgedTime;
    private String _acknowledgedReceiverName;
    private Date _goneTime;
    private Bundle _extras;
    /**
     * Id of the shown event; it is sent with every service call and compared with the "some_msg"
     * extra of EventlistChanged broadcasts.
     */
    private String _notificationId;


    /**
     * Used by Log to write each message through writeDebugInfo as well.
     */
    private Helper _helper;


    // This is the interface to communicate with the service
    private ICoreServiceRemote _iCoreService;
    private Intent _serviceIntent;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_details);

        // if calling activity send some values we stored it.
        _extras = getIntent().getExtras();
        // The activity must be started with extras: getExtras returns null otherwise, and this
        // call throws.
        _notificationId = _extras.getString("notificationId");
        _currentState = _extras.getString("currentConnectionState");
        _currentStateText = _extras.getString("currentConnectionText");


        _helper = new Helper(this);

        Toolbar myToolbar = findViewById(R.id.toolbarDetails);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Log.v(getClass().getSimpleName(), "new Intent");
        _serviceIntent = new Intent();
        Log.v(getClass().getSimpleName(), "setClassName");
        // Names the service component directly, so the binding in onStart targets CoreService in
        // this package.
        _serviceIntent.setClassName("mitalor.aip.app.client.android", "mitalor.aip.app.client.android.CoreService");

        _textViewState = findViewById(R.id.textViewState);
        _imageViewState = findViewById(R.id.imageViewState);

        // The filter and receiver must exist before onStart registers them.
        setBroadcastReceiver();

        // repeatedly check if CoreService bound successfully
        _handler.postDelayed(runnable, 100);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log(Enums.LogLevel.DEBUG, "onStart()", "");

        // Binding completes asynchronously. _iCoreService is only set once onServiceConnected
        // runs. Bound here and unbound in onStop, so a screen the user returns to is bound again.
        bindService(_serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // Both buttons start disabled; only getEventDetails enables them, according to the event's
        // state.
        Button bConfirm = findViewById(R.id.button_confirm);
        bConfirm.setEnabled(false);

        Button bAcknowledge = findViewById(R.id.button_acknowledge);
        bAcknowledge.setEnabled(false);


        // Restores the status the starting activity passed, until a broadcast changes it.
        showState(_currentState,_currentStateText);

        Log(Enums.LogLevel.VERBOSE, "onStart()", "register _broadcastReceiver ...");
        // Broadcasts are received only between onStart and onStop.
        registerReceiver(_broadcastReceiver, intentFilter);
        Log(Enums.LogLevel.VERBOSE, "onStart()", "register _broadcastReceiver done");
    }

    @Override
    protected void onStop()
    {
        Log(Enums.LogLevel.DEBUG, "onStop()", "");

        try
        {
            // The service status is only read for the log.
            if (_iCoreService == null)
                Log(Enums.LogLevel.VERBOSE, "onStop()", "service status = null");
            else
            {
                String status = _iCoreService.getStatus();
                Log(Enums.LogLevel.VERBOSE, "onStop()", "service status = " + status);
            }
            // Unbinds the binding that onStart made, whether or not its binder has arrived.
            Log(Enums.LogLevel.VERBOSE, "onStop()", "unbindService");
            // Both steps run in one try, so a failing status call skips the unbind.
            unbindService(mServiceConnection);
        }
        catch (RemoteException re)
        {
            Log(Enums.LogLevel.ERROR, "onStop()", "RemoteException: " + re.getMessage());
        }
        catch (Exception e)
        {
            Log(Enums.LogLevel.ERROR, "onStop()", e.getMessage());
        }

        try
        {
            Log(Enums.LogLevel.VERBOSE, "onStop()", "unregisterReceiver(_broadcastReceiver)");
            // Kept in a separate try so unregistering still runs when the unbind fails, and
            // super.onStop is always reached.
            unregisterReceiver(_broadcastReceiver);
        }
        catch(Exception e)
        {
            Log(Enums.LogLevel.ERROR, "onStop()", e.getMessage());
        }

        super.onStop();
        }

    // Funktion für den Zurück-Button, der als Up-Button der Toolbar angezeigt wird.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar's up arrow (android.R.id.home) closes this screen and returns to the
        // previous one.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // This is used to establish connection to the CoreService running in the background
    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Wraps the binder in the remote interface; the poll in runnable waits for this field
            // to become non-null.
            _iCoreService = ICoreServiceRemote.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only logs; _iCoreService keeps its earlier reference.
            Log(Enums.LogLevel.WARN, "onServiceDisconnected()", "");
        }
    };

    /**
     * Ein Intent Filter wird erstellt mit dem definiert wird welche Broadcasts
     * an diese Activity weiterzuleiten sind. Dann wird ein BroadcastReceiver erstellt,
     * der die Broadcasts in der onReceive() Methode entgegennimmt.
     * Diese BroadcastReceiver Instanz wird mit dem intentFilter in der onStart()
     * Methode registriert und in onStop wieder aufgehoben.
     */
    private void setBroadcastReceiver()
    {
        // intentFilter erstellen
        intentFilter = new IntentFilter("EventlistChanged");
        // Exactly these three actions reach the receiver; onReceive tests each one in turn.
        intentFilter.addAction("ConnectionChanged");
        intentFilter.addAction("ErrorOccurred");

        // create the broadcastReceiver to receive Broadcasts
        _broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                try
                {
                    Log(Enums.LogLevel.DEBUG, "_broadcastReceiver.onReceive()", "");
                    // Mit dieser Zeile kann eine Message entgegengenommen werden, wenn von
                    // anderen Activities ein intent mit this.putExtra() mitgeschickt wurde
                    String message = intent.getStringExtra("some_msg");

                    if (intent.getAction().equals("EventlistChanged"))
                    {
                        Log(Enums.LogLevel.VERBOSE, "_broadcastReceiver.onReceive() ", "EventlistChanged " + message);
                        // Sets the state without changing the icon; a later Connected broadcast
                        // carrying the standard Connected text is then skipped in showState.
                        _currentConnectionState = Enums.ConnectionState.Connected;
                        // Broadcasts about other events are ignored; a null message never matches.
                        if (_notificationId.equals(message))
                        {
                            // Update data
                            getEventDetails();
                        }
                    }

                    if (intent.getAction().equals("ConnectionChanged"))
                    {
                        String connectionState = intent.getStringExtra("ConnectionState");
                        Log(Enums.LogLevel.VERBOSE, "setBroadcastReceiver()", "_broadcastReceiver.onReceive() ConnectionChanged " + message);
                        // The state name comes from the "ConnectionState" extra and the text from
                        // "some_msg".
                        showState(connectionState, message);
                    }

                    if (intent.getAction().equals("ErrorOccurred"))
                    {
                        Log(Enums.LogLevel.WARN, "setBroadcastReceiver()", "_broadcastReceiver.onReceive() ErrorOccurred " + message);
                        showToast(message);
                    }
                }
                catch (Exception ex)
                {
                    // Any exception drops this broadcast and leaves the screen as it was.
                    Log(Enums.LogLevel.ERROR, "setBroadcastReceiver()", "_broadcastReceiver.onReceive() " + ex.getMessage());
                }
            }
        };
    }

    /**
     * Aktualisiert die angezeigte Statusmeldung
     * @param connectionState
     * @param message
     */
    private void showState(String connectionState, String message)
    {
        Log(Enums.LogLevel.DEBUG, "showState()", connectionState +" " +message);
        // Each test compares the passed name with an enum name, so a name that matches none
        // changes neither state nor icon, but its text is still shown at the end.
        if (connectionState.equals(Enums.ConnectionState.Connected.toString()))
        {
            // Example: already Connected and the message is getString(R.string.Connected), so the
            // method returns and the text stays as it is.
            if (_currentConnectionState == Enums.ConnectionState.Connected && message.equals(getString(R.string.Connected)))
            {
                Log(Enums.LogLevel.VERBOSE, "showState()", "Verbindung besteht bereits, Statusmeldung wird nicht überschrieben");
                // wenn die Verbindung schon besteht reicht es wenn die alte Nachricht stehen bleibt, ansonsten wird hier die Nachricht sonst wieder überschrieben und man merkt dies dann nicht...
                return;
            }

            // While waiting for the server, a Connected report is ignored, so the busy animation
            // and the waiting text stay until ResponseReceived arrives.
            if (_currentConnectionState == Enums.ConnectionState.WaitingForServer)
            {
            return;
            }
            else
            {
                _currentConnectionState = Enums.ConnectionState.Connected;
                Log(Enums.LogLevel.VERBOSE, "showState()", "currentConnectionState: " + _currentConnectionState.toString());
                _imageViewState.setImageResource(R.drawable.bullet_ball_glass_green);
            }
        }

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


        // NoChange keeps state and icon, but the message below is still written.
        if(connectionState.equals(Enums.ConnectionState.NoChange.toString()))
        {

        }

        // Returns before setText: busyAnimator writes the waiting text itself every 2 seconds.
        if (connectionState.equals(Enums.ConnectionState.WaitingForServer.toString()))
        {
            _currentConnectionState = Enums.ConnectionState.WaitingForServer;
            startBusyAnimation();
            return;
        }

        // Ends the wait: with the state no longer WaitingForServer, busyAnimator stops reposting
        // itself at its next run.
        if (connectionState.equals(Enums.ConnectionState.ResponseReceived.toString()))
        {
            _currentConnectionState = Enums.ConnectionState.Connected;

            // A rotation from 0 to 0 degrees lasting 1 ms replaces the running spin, so the icon
            // stops turning at once.
            RotateAnimation anim = new RotateAnimation(0f, 0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            anim.setDuration(1);
            anim.setRepeatCount(0);
            _imageViewState.startAnimation(anim);

            _imageViewState.setImageResource(R.drawable.bullet_ball_glass_green);
        }

        // Reached by every case except the early returns. Example: "Disconnected" with message "x"
        // gives a red icon and the text "x".
        _textViewState.setText(message);
    }

    /**
     * Startet die Animation "Die Anwendung erledigt etwas im Hintergrund"
     */
    private void startBusyAnimation()
    {
        // busyAnimator keeps itself going. A loop already running is removed first, so only one
        // runs however often this is called.
        _busyIconHandler.removeCallbacks(busyAnimator);
        // The first frame comes after 100 ms; each later one follows 2000 ms after the one before.
        _busyIconHandler.postDelayed(busyAnimator, 100);
    }

    /**
     * Check Connection to CoreService repeatedly, if this is not possible abort
     */
    private Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            Log(Enums.LogLevel.VERBOSE, "EventDetails Runnable run()", "Connect to CoreService...");

            // Example: _connectionTrials runs from 0 to 101, so the check runs 102 times at 100 ms
            // spacing, about ten seconds, before it gives up and only logs.
            if(_iCoreService == null)
            {
                if(_connectionTrials <= 100)
                {
                    _connectionTrials++;
                    _handler.postDelayed(this, 100);
                }
                else
                {
                    Log(Enums.LogLevel.ERROR, "EventDetails Runnable run()", "Connection to CoreService failed");
                }
            }
            else
            {
                Log(Enums.LogLevel.VERBOSE, "EventDetails Runnable run()", "Connect to CoreService done");
                // Runs once per activity instance, because this runnable is not reposted after
                // success; later reloads come only from EventlistChanged broadcasts.
                getEventDetails();

                markAsRead();
            }
        }
    };

    /**
     * Eine Animation die abgespielt wird um zu zeigen, das die App irgendwas macht
     */
    private Runnable busyAnimator = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                Log(Enums.LogLevel.VERBOSE, "busyAnimator run()", "Start busy animation");
                // The state is checked before each frame, so the loop ends as soon as showState or
                // setState moves away from WaitingForServer.
                if (_currentConnectionState == Enums.ConnectionState.WaitingForServer)
                {
                    _textViewState.setText(getString(R.string.WaitingForServerRecognition));
                    _imageViewState.setImageResource(R.drawable.atom);

                    // One full turn in 2000 ms, reposted after 2000 ms, so the icon keeps spinning
                    // without pause.
                    RotateAnimation anim = new RotateAnimation(0f, 360f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);

                    anim.setDuration(2000);
                    anim.setRepeatCount(0);
                    _imageViewState.startAnimation(anim);

                    _busyIconHandler.postDelayed(this, 2000);
                }
                else
                    Log(Enums.LogLevel.VERBOSE, "busyAnimator run()", "Stop busy animation");
            } catch (Exception ex)
            {
                Log(Enums.LogLevel.ERROR, "busyAnimator run()", "Stop busy animation " + ex.getMessage());
            }
        }
    };

    /**
     * Details der Benachrichtigung vom CoreService holen und anzeigen
     */
    private void getEventDetails()
    {
        try
        {
            // The list is read by position: 3 is the time, 4 the name, 6 the text, 7 the state, 8
            // and 9 the in-progress and acknowledged times, 10 and 11 their receiver names, and 12
            // the gone time.
            List<String> details = _iCoreService.getEventsDetails(_notificationId);

            // wenn keine Exception geworfen wurde dann waren die Daten da
            Log(Enums.LogLevel.VERBOSE, "getEventDetails()", "Details successfully read");

            _time = details.get(3);
            // Parsed with the Date(String) constructor; if it fails, the outer catch skips the
            // whole update before any view is written.
            _dateTime = new Date(_time);
            _name = details.get(4);
            _eventtext = details.get(6);
            _state = details.get(7);

            try
            {
                // Each optional time has its own try: an unparsable value is logged, and the field
                // keeps its previous value, which is null on the first load.
                _inProgressTime = new Date(details.get(8));
            } catch (IllegalArgumentException ex)
            {
                Log(Enums.LogLevel.WARN, "getEventDetails()", "IllegalArgumentException _inProgressTime " + ex.getMessage());
            }

            try
            {
                _acknowledgedTime = new Date(details.get(9));
            } catch (IllegalArgumentException ex)
            {
                Log(Enums.LogLevel.WARN, "getEventDetails()", "IllegalArgumentException _acknowledgedTime " + ex.getMessage());
            }

            try
            {
                _goneTime = new Date(details.get(12));
            } catch (IllegalArgumentException ex)
            {
                Log(Enums.LogLevel.WARN, "getEventDetails()", "IllegalArgumentException _goneTime " + ex.getMessage());
            }

            _inProgressReceiverName = details.get(10);
            _acknowledgedReceiverName = details.get(11);

            // write detail values to screen
            Log(Enums.LogLevel.VERBOSE, "getEventDetails()", "Show details");
            TextView text;
            text = findViewById(R.id.event_time);
            text.setText(Helper.LocalizedTimestamp(_dateTime));

            text = findViewById(R.id.event_name);
            text.setText(_name);

            text = findViewById(R.id.event_text);
            text.setText(_eventtext);

            text = findViewById(R.id.event_status);
            text.setText(Helper.ParseLocalizedState(_state));

            // The in-progress, acknowledged and gone lines are written only when their time was
            // parsed.
            if (_inProgressTime != null)
            {
                text = findViewById(R.id.event_inProgressBy);
                text.setText(_inProgressReceiverName + " " + Helper.LocalizedTimestamp(_inProgressTime));
            }

            if (_acknowledgedTime != null)
            {
                text = findViewById(R.id.event_acknowledgedBy);
                text.setText(_acknowledgedReceiverName + " " + Helper.LocalizedTimestamp(_acknowledgedTime));
            }


            if (_goneTime != null)
            {
                text = findViewById(R.id.Timestamp_gone);
                text.setText(Helper.LocalizedTimestamp(_goneTime));
            }


            // Occurred and HasGone enable both buttons, the two InProgress states enable only
            // acknowledge, the two Acknowledged states disable both, and an unknown state leaves
            // the buttons and icon unchanged.
            if (_state.equals(Enums.NotificationState.Occurred.toString()))
            {
                Button b = findViewById(R.id.button_confirm);
                b.setEnabled(true);
                b = findViewById(R.id.button_acknowledge);
                b.setEnabled(true);
                ImageView img = findViewById(R.id.event_state_image);
                img.setImageResource(R.drawable.sign_warning);
            }
            else if (_state.equals(Enums.NotificationState.OccurredInProgress.toString()))
            {
                Button b = findViewById(R.id.button_confirm);
                b.setEnabled(false);
                b = findViewById(R.id.button_acknowledge);
                b.setEnabled(true);
                ImageView img = findViewById(R.id.event_state_image);
                img.setImageResource(R.drawable.sign_warning_wrench);
            }
            else if (_state.equals(Enums.NotificationState.Acknowledged.toString()))
            {
                Button b = findViewById(R.id.button_confirm);
                b.setEnabled(false);
                b = findViewById(R.id.button_acknowledge);
                b.setEnabled(false);
                ImageView img = findViewById(R.id.event_state_image);
                img.setImageResource(R.drawable.ok_sign_warning);
            }
            else if (_state.equals(Enums.NotificationState.AcknowledgedHasGone.toString()))
            {
                Button b = findViewById(R.id.button_confirm);
                b.setEnabled(false);
                b = findViewById(R.id.button_acknowledge);
                b.setEnabled(false);
                ImageView img = findViewById(R.id.event_state_image);
                img.setImageResource(R.drawable.ok);
            }
            else if (_state.equals(Enums.NotificationState.HasGoneInProgress.toString()))
            {
                Button b = findViewById(R.id.button_confirm);
                b.setEnabled(false);
                b = findViewById(R.id.button_acknowledge);
                b.setEnabled(true);
                ImageView img = findViewById(R.id.event_state_image);
                img.setImageResource(R.drawable.information_wrench);
            }
            else if (_state.equals(Enums.NotificationState.HasGone.toString()))
            {
                Button b = findViewById(R.id.button_confirm);
                b.setEnabled(true);
                b = findViewById(R.id.button_acknowledge);
                b.setEnabled(true);
                ImageView img = findViewById(R.id.event_state_image);
                img.setImageResource(R.drawable.information);
            }


            // For this one fixed id, both buttons are disabled whatever the state; setState also
            // returns early for it.
            if (_notificationId.equals("00000000-0000-0000-0000-000000000000"))
            {
                Button b = findViewById(R.id.button_confirm);
                b.setEnabled(false);
                b = findViewById(R.id.button_acknowledge);
                b.setEnabled(false);
            }

        }
        catch (RemoteException re)
        {
            // Failures end the update at that point. Since all views are written after parsing, a
            // missing index or a null _iCoreService leaves the screen unchanged.
            Log(Enums.LogLevel.ERROR, "getEventDetails()", "RemoteException " + re.getMessage());
        }
        catch (Exception ex)
        {
            Log(Enums.LogLevel.ERROR, "getEventDetails()", ex.getMessage());
        }


    }

    /**
     * Messagingprozess als gelesen markieren
     */
    private void markAsRead()
    {
        try
        {
            // Called once, right after the first successful load of the details.
            _iCoreService.markMessagingProcessAsRead(_notificationId);
        }
        catch (Exception ex)
        {
            Log(Enums.LogLevel.ERROR, "markAsRead()", ex.getMessage());
        }
    }

    /**
     * Warnung wird bearbeitet
     * @param v
     */
    public void confirmEvent(View v)
    {
        // Takes a View so it can serve as a click handler; it sends SetInProgress.
        setState(Enums.NotificationStateChange.SetInProgress);
    }

    /**
     * Warnung wird quittiert
     * @param v
     */
    public void acknowledgeEvent(View v)
    {
        setState(Enums.NotificationStateChange.SetAcknowledged);
    }

    private void setState(Enums.NotificationStateChange newState)
    {
        try
        {
            Log(Enums.LogLevel.VERBOSE, "setState()", newState.toString());

            // No request is sent for this fixed id, and the status stays untouched.
            if (_notificationId.equals("00000000-0000-0000-0000-000000000000"))
            {
                return;
            }

            // The state is set before the remote call so showState starts the busy animation. A
            // later ResponseReceived broadcast ends it, or the catch below if the call fails.
            _currentConnectionState = Enums.ConnectionState.WaitingForServer;
            showState(Enums.ConnectionState.WaitingForServer.toString(), getString(R.string.WaitingForServerRecognition));
            // The requested change is passed by its enum name.
            _iCoreService.setNotificationState(_notificationId, newState.toString());
        }
        catch (RemoteException e)
        {
            Log(Enums.LogLevel.ERROR, "setState()", "RemoteException" + e.getMessage());
            // The request never left: end the waiting state as the service does for a failed reply.
            showState(Enums.ConnectionState.ResponseReceived.toString(), getString(newState == Enums.NotificationStateChange.SetInProgress ? R.string.NotificationInProgressFailed : R.string.AcknowledgingFailed));
        }
    }

    /**
     * Writes to logcat at the matching level, tagged with the class name, then to the helper's
     * debug output.
     */
    public void Log(Enums.LogLevel logLevel, String caption, String message)
    {
        try
        {
            switch (logLevel)
            {
                case ERROR:
                    Log.e(getClass().getSimpleName(), caption + ": " + message);
                    break;
                case WARN:
                    Log.w(getClass().getSimpleName(), caption + ": " + message);
                    break;
                case INFO:
                    Log.i(getClass().getSimpleName(), caption + ": " + message);
                    break;
                case DEBUG:
                    Log.d(getClass().getSimpleName(), caption + ": " + message);
                    break;
                case VERBOSE:
                    Log.v(getClass().getSimpleName(), caption + ": " + message);
                    break;
                default:
                    Log.i(getClass().getSimpleName(), caption + ": " + message);
                    break;
            }
            // If _helper is not set yet, the exception is caught here after the logcat line has
            // already been written.
            _helper.writeDebugInfo(this, logLevel.toString(), getClass().getSimpleName() + " " + caption + ": " + message);
        }
        catch(Exception ex)
        {
            // Logging never throws to its caller; failures are only reported to logcat.
            Log.e("View_EventList", "Log: " + ex.getMessage());
        }
    }

    /**
     * Zeigt eine kurze Warnung an
     * @param warntext
     */
    public void showToast(String warntext)
    {
        // The toast stays visible for the long duration.
        Toast.makeText(this, warntext, Toast.LENGTH_LONG).show();
    }
}
