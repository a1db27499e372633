/*
 * Base class for screens that bind to the core service and react to its broadcasts. onCreate
 * builds the explicit service intent, reads the connection state from the launching intent's
 * extras, lets the subclass find its views, and builds the receiver. onStart binds the service and
 * registers the receiver; onStop unbinds and unregisters. One receiver handles event, connection,
 * error and configuration broadcasts and hands them to handlers that subclasses can override.
 * Connection changes end up in showState, which tracks _currentConnectionState.
 */
package mitalor.aip.app.client.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class CoreServiceBoundActivity extends AppCompatActivity
{
    /**
     * Built in setBroadcastReceiver during onCreate, registered with intentFilter in onStart, and
     * unregistered in onStop. Both must therefore exist before onStart runs.
     */
    protected BroadcastReceiver    _broadcastReceiver;
    /**
     * Stays null until onServiceConnected runs; onServiceDisconnected only logs and leaves it as
     * it is.
     */
    protected ICoreServiceRemote   _iCoreService;
    protected IntentFilter         intentFilter;
    protected Bundle _extras;
    protected String _currentState;
    protected String _currentStateText;
    protected TextView _textViewState;
    protected ImageView _imageViewState;
    protected Intent               _serviceIntent;
    /**
     * Changed only in showState.
     */
    protected Enums.ConnectionState     _currentConnectionState = Enums.ConnectionState.Disconnected;


    protected ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name,IBinder service)
        {
            // Wraps the raw binder in the AIDL interface, which is then used for calls such as
            // getStatus.
            _iCoreService = ICoreServiceRemote.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className)
        {
            Log(Enums.LogLevel.WARN, "onServiceDisconnected()", "");
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.v(this.getClass().getSimpleName(), "new Intent");
        _serviceIntent = new Intent();

        Log.v(this.getClass().getSimpleName(), "setClassName");
        _serviceIntent.setClassName("mitalor.aip.app.client.android", "mitalor.aip.app.client.android.CoreService");

        // The launching intent must carry extras; if it has none, _extras is null and the next
        // line throws.
        _extras = getIntent().getExtras();
        _currentState = _extras.getString("currentConnectionState");
        _currentStateText = _extras.getString("currentConnectionText");

        // Subclasses fill in their view fields here; showState later animates _imageViewState.
        getElementsFromView ();

        setBroadcastReceiver();
    }

    /**
     * Implementations should set _imageViewState, because showState animates it when
     * ResponseReceived arrives.
     */
    protected abstract void getElementsFromView();

    @Override
    public void onStart() {
        super.onStart();

        Log(Enums.LogLevel.DEBUG, "onStart()", "");

        // Bound in onStart and unbound in onStop, so a screen the user returns to is bound again.
        bindService(_serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        Log(Enums.LogLevel.VERBOSE, "onStart()", "register _broadcastReceiver ...");
        // Registered here and unregistered in onStop, so broadcasts reach the screen only while it
        // is started.
        registerReceiver(_broadcastReceiver, intentFilter);
        Log(Enums.LogLevel.VERBOSE, "onStart()", "register _broadcastReceiver done");
    }

    /**
     * Unbinds the binding that onStart made, whether or not its binder has arrived. Every path
     * ends in super.onStop(), called once.
     */
    protected void onStop()
    {
        Log(Enums.LogLevel.DEBUG, "onStop()", "");

        try
        {
            String serviceStatus;

            // The binder may not have arrived yet, so status is read only when the interface
            // exists; unbinding follows in both cases.
            if(_iCoreService == null)
            {
                serviceStatus = null;
                Log(Enums.LogLevel.VERBOSE, "onStop()", "service status = "+serviceStatus);
            }
            else
            {
                // If this call throws, control goes to a catch block and the unbindService call
                // below is skipped.
                serviceStatus = _iCoreService.getStatus();
                Log(Enums.LogLevel.VERBOSE, "onStop()", "service status = "+serviceStatus);
            }

            Log(Enums.LogLevel.VERBOSE, "onStop()", "unbindService");
            unbindService(mServiceConnection);
        }
        catch (RemoteException ex)
        {
            // The inner catch returns early only if logging itself fails. Normally execution falls
            // through to unregister the receiver.
            try
            {
                Log(Enums.LogLevel.ERROR, "onStop()", "RemoteException: " + ex.getMessage());
            }
            catch (Exception inner)
            {
                Log(Enums.LogLevel.ERROR, "onStop()", inner.getMessage());
                super.onStop();
                return;
            }
        }
        catch (Exception ex)
        {
            try
            {
                Log(Enums.LogLevel.ERROR, "onStop()", ex.getMessage());
            }
            catch (Exception inner)
            {
                Log(Enums.LogLevel.ERROR, "onStop()", inner.getMessage());
                super.onStop();
                return;
            }
        }

        // super.onStop is called both inside the try and in the catch, so it runs once whether or
        // not unregistering throws.
        try
        {
            Log(Enums.LogLevel.VERBOSE, "onStop()", "unregisterReceiver(_broadcastReceiver)");
            unregisterReceiver(_broadcastReceiver);

            super.onStop();
        }
        catch (Exception ex)
        {
            Log(Enums.LogLevel.ERROR, "onStop()", ex.getMessage());
            super.onStop();
        }
    }

    protected void showState(String state, String statetext)
    {
        Log(Enums.LogLevel.DEBUG, "showState()", state+" "+statetext);

        // Connected is ignored while in WaitingForServer. Only ResponseReceived, Disconnected or
        // Connecting move the screen out of that state.
        if(state.equals(Enums.ConnectionState.Connected.toString()))
        {
            if (_currentConnectionState == Enums.ConnectionState.WaitingForServer)
                return;
            _currentConnectionState = Enums.ConnectionState.Connected;
            Log(Enums.LogLevel.VERBOSE, "showState()", "currentConnectionState: " + _currentConnectionState.toString());
        }

        // These checks are not chained with else, but each compares against a different name, so
        // at most one of them matches.
        if(state.equals(Enums.ConnectionState.Disconnected.toString()))
            _currentConnectionState = Enums.ConnectionState.Disconnected;

        if(state.equals(Enums.ConnectionState.Connecting.toString()))
            _currentConnectionState = Enums.ConnectionState.Connecting;

        if(state.equals(Enums.ConnectionState.NoChange.toString()))
        { }

        // Returns early, leaving the state image as it is.
        if (state.equals(Enums.ConnectionState.WaitingForServer.toString()))
        {
            _currentConnectionState = Enums.ConnectionState.WaitingForServer;
            return;
        }

        if (state.equals(Enums.ConnectionState.ResponseReceived.toString()))
        {
            _currentConnectionState = Enums.ConnectionState.Connected;

            // Starting a zero-degree, one-millisecond rotation about the view's centre replaces
            // whatever animation is running on the state image, so the image comes to rest.
            RotateAnimation rotate = new RotateAnimation(0, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1);
            rotate.setRepeatCount(0);
            this._imageViewState.startAnimation(rotate);
        }
    }

    protected void setBroadcastReceiver()
    {
        // Only these four actions are delivered. An action needs both a filter entry here and a
        // branch in onReceive to be handled.
        intentFilter = new IntentFilter("EventlistChanged");
        intentFilter.addAction("ConnectionChanged");

        intentFilter.addAction("ErrorOccurred");

        intentFilter.addAction("ConfigChangedString");

        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                try
                {
                    String some_msg;

                    Log(Enums.LogLevel.DEBUG, "_broadcastReceiver.onReceive()", "");

                    // The action strings all differ, so only one branch runs per broadcast.
                    // Exceptions thrown by the handlers are logged here and not rethrown.
                    if (intent.getAction().equals("EventlistChanged"))
                        HandleEventlistChanged(intent);

                    if (intent.getAction().equals("ConnectionChanged"))
                        HandleConnectionChanged(intent);

                    if (intent.getAction().equals("ErrorOccurred"))
                    {
                        some_msg = intent.getStringExtra("some_msg");
                        Log(Enums.LogLevel.VERBOSE, "setBroadcastReceiver()", "_broadcastReceiver.onReceive() ErrorOccurred " + some_msg);
                        // NoChange matches no branch that changes state, so in this class the call
                        // only logs the message.
                        showState(Enums.ConnectionState.NoChange.toString(), some_msg);
                    }

                    if (intent.getAction().equals("ConfigChangedString"))
                        HandleConfigStringChanged(intent);
                }
                catch (Exception ex)
                {
                    Log(Enums.LogLevel.ERROR, "setBroadcastReceiver()", "_broadcastReceiver.onReceive() " + ex.getMessage());
                }
            }
        };
    }

    /**
     * Empty hook that subclasses override to react to event list changes.
     */
    protected void HandleEventlistChanged(Intent intent)
    {

    }

    /**
     * Empty hook that subclasses override to react to configuration changes.
     */
    protected void HandleConfigStringChanged(Intent intent)
    {

    }

    protected void HandleConnectionChanged(Intent intent)
    {
        String some_msg;
        String state;

        some_msg = intent.getStringExtra("some_msg");
        // The ConnectionState extra holds the name of an Enums.ConnectionState. If it is missing,
        // showState throws on state.equals, and the receiver catches and logs that.
        state = intent.getStringExtra("ConnectionState");
        Log(Enums.LogLevel.VERBOSE, "setBroadcastReceiver()", "_broadcastReceiver.onReceive() ConnectionChanged "+some_msg);

        showState(state, some_msg);
    }

    protected void Log(Enums.LogLevel logLevel, String methodName, String text)
    {
        try
        {

            // Maps each level to the matching android.util.Log method, using the concrete
            // subclass's simple name as the tag.
            switch (logLevel)
            {
                case ERROR:
                    Log.e(this.getClass().getSimpleName(), methodName + ": " + text);
                    break;
                case WARN:
                    Log.w(this.getClass().getSimpleName(), methodName + ": " + text);
                    break;
                case INFO:
                    Log.i(this.getClass().getSimpleName(), methodName + ": " + text);
                    break;
                case DEBUG:
                    Log.d(this.getClass().getSimpleName(), methodName + ": " + text);
                    break;
                case VERBOSE:
                    Log.v(this.getClass().getSimpleName(), methodName + ": " + text);
                    break;
                default:
                    Log.i(this.getClass().getSimpleName(), methodName + ": " + text);
                    break;
            }
        }
        catch (Exception ex)
        {
            Log.e("View_EventList", "Log: " + ex.getMessage());
        }
    }
}
