/*
 * Keeps a long-running Android service that holds a TCP session with a server, turns server
 * traffic and user actions into AppCommand objects, and keeps the list of received messaging
 * processes. onCreate reads the "service" preferences, creates the notification channels and
 * reloads the persisted process map. onStartCommand starts the TCP client, the worker thread and a
 * repeating alarm. Commands from the binder, the alarm, connectivity changes and the network side
 * all pass through EnqueueCommand: it records requests that await a reply by telegram counter and
 * puts every accepted command on a queue that the worker drains. Each change to the process map is
 * broadcast to the UI and saved again through a Handler.
 */
package mitalor.aip.app.client.android;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import mitalor.aip.app.client.android.Enums.ConnectionState;
import mitalor.aip.app.client.android.Enums.ErrorType;
import mitalor.aip.app.client.android.Enums.LogLevel;
import mitalor.aip.app.client.android.Enums.NotificationStateChange;
import mitalor.aip.app.client.android.Enums.NotificationStateForServer;
import mitalor.aip.app.client.android.Enums.ServiceStatus;
import mitalor.aip.app.client.android.command.AppCommand;
import mitalor.aip.app.client.android.command.ErrorResponse;
import mitalor.aip.app.client.android.command.EventAcknowledgementRes;
import mitalor.aip.app.client.android.command.IWaitForResponse;
import mitalor.aip.app.client.android.command.NotificationInProgressRes;

public class CoreService extends Service {
	/**
	 * Assigned in onCreate only after readSettings has run. Until then, Log's call to
	 * writeDebugInfo throws and is caught, so early messages reach only the Android log.
	 */
	private Helper _helper;
	/**
	 * Set by onBind, onUnbind, onRebind and onDestroy; the binder's getStatus reports it as text.
	 */
	private ServiceStatus _status = ServiceStatus.NOT_RUNNING;

	/**
	 * Both are kept after createAlarmmanager so that onDestroy can cancel the same repeating
	 * alarm.
	 */
	private PendingIntent _pendingIntent;
	private AlarmManager _alarmManager;

	/**
	 * Held as text. GetSetupCode parses it as an int when it is needed.
	 */
	private String _setupCode;
	/**
	 * Null means no login is stored or the setup code has just changed. onStartCommand treats a
	 * non-null value as registered.
	 */
	private AppID _loginId;
	/**
	 * Replaced by SetLoggedIn whenever the server hands over a non-null session id.
	 */
	private AppID _sessionId = new AppID("00000000-0000-0000-0000-000000000000");

	private boolean _unicode;

	private TcpClient _tcpClient;
	private String _tcpServerAddress;
	private boolean _vibrationActive;
	private boolean _soundActive;
	private String _sound;
	private boolean _autostartActive;
	private boolean _loggingActive;
	private Notification _notification;

	/**
	 * Written only by EnqueueCommand and read only by the worker thread, so commands run one at a
	 * time in the order they were accepted.
	 */
	private ThreadSafeQueue<AppCommand> _commandQueue = new ThreadSafeQueue<AppCommand>();
	private PendingIntent _pendingIntentNotification;
	private Thread _worker;
	/**
	 * Volatile so that the worker thread sees the write made by onDestroy on the main thread and
	 * leaves its loop.
	 */
	private volatile boolean _stopWorking = false;
	/**
	 * Keyed by the notification ID's string form. A restore from file replaces the whole map.
	 */
	private Map<String, MessagingProcess2> _eventlist = new HashMap<String, MessagingProcess2>();
	@SuppressLint("UseSparseArrays")
	private Map<Integer, IWaitForResponse> _waitingCommands = new HashMap<Integer, IWaitForResponse>();
	private BroadcastReceiver _broadcastReceiver;
	/**
	 * Keeps registerReceiver to a single call, because SetLoggedIn runs on every login.
	 */
	private boolean _receiverRegistered = false;
	private IntentFilter intentFilter;

	/**
	 * Changed through sendBroadcastConnectionChanged and a few direct writes. executeWakeup reads
	 * it to choose between a login and a watchdog.
	 */
	private Enums.ConnectionState _connectionState = ConnectionState.Disconnected;
	private Boolean _registered = false;
	private Boolean _settingsExisting = false;
	/**
	 * Static, so it outlives a single service instance. Holds the wall-clock time in ms of the
	 * last alarm that actually vibrated or rang.
	 */
	static long lastMessageTime;

	/**
	 * One ID serves both the running notification and the alarm notification, so each one replaces
	 * the other.
	 */
	private final int NOTIFICATION_ID = 1;
	/**
	 * -1 until checkConnection first sees a mobile or Wi-Fi network.
	 */
	private int _currentNetwork = -1;

	private final String _alarmChannelId = "alarmChannel";
	private final String _activeIconChannelId = "activeIconChannel";

	/**
	 * Together with FLAG_UPDATE_CURRENT, this fixed request code makes every createAlarmmanager
	 * call reuse the same PendingIntent. A new alarm therefore replaces the old one instead of
	 * adding another.
	 */
	private final int AlarmManagerRequestCode = 192837;

	/**
	 * Advanced only by IncrementTelegramCounter. SendNotificationStateRequest reads the current
	 * value without advancing it.
	 */
	private int _telegramCounter = 0;

	public CoreService() {
	}

	@Override
	public void onCreate() {
		try {
			// Has to run before createNotificationChannels, which reads _sound for the alarm
			// channel.
			readSettings();
			createNotificationChannels();
			SharedPreferences settings = getSharedPreferences("service", 0);

			_helper = new Helper(this);
			_helper.setLoggingActive(settings.getBoolean("logging", false));

			Log(LogLevel.INFO, getClass().getSimpleName(), "-----------Starting CoreService-----------");
			Log(LogLevel.INFO, getClass().getSimpleName(), "onCreate() version: " + getVersionCode());
			Log(LogLevel.VERBOSE, "onCreate()", "set Helper.coreService ...");
			// Publishes this instance in a static field of Helper, so code that has no binder can
			// reach the running service.
			Helper.coreService = this;
			Log(LogLevel.VERBOSE, "onCreate()", "set Helper.coreService done");
			if (Helper.coreService == null) {
				Log(LogLevel.WARN, "onCreate()", "Helper.coreService == null");
			} else {
				Log(LogLevel.VERBOSE, "onCreate()", "Helper.coreService != null");
			}
		} catch (Exception ex) {
			Log(LogLevel.ERROR, "onCreate()", ex.getMessage());
		}
		// Receiver for watchdog wake-ups and connectivity changes
		intentFilter = new IntentFilter("WakeupForWatchdog");
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		_broadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("WakeupForWatchdog")) {
					executeWakeup();
				}
				// if there is a change in connectivity, check the new
				// state and react

				if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
					checkConnection();
				}
			}
		};
		// Sits outside the try block, so the stored processes are reloaded even if reading the
		// settings or creating the channels failed.
		restoreMessagingProcessesFromFile();
		Log(LogLevel.DEBUG, "onCreate()", "done");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log(LogLevel.DEBUG, "onStartCommand()", "");
		try {
			// readSettings leaves _loginId null when the AppID constructor fails. Otherwise a
			// stored login counts as registered.
			if (_loginId != null) {
				_registered = true;
			}
		} catch (Exception e) {
			Log(LogLevel.WARN, "onStartCommand()", "Creating of LoginId failed");
		}
		// A TCP client is started only once readSettings or updateSettings has found a server
		// address.
		if (_settingsExisting) {
			startTcpThread();
		}
		// The worker is created once per service instance. Later start commands reuse it and start
		// it only if it is not running.
		if (_worker == null) {
			_worker = createWorkingThread();
		}
		if (!_worker.isAlive())
			_worker.start();
		// First wake-up 5 s from now, then one every 60 s. Each call replaces the alarm scheduled
		// before.
		createAlarmmanager(5);
		showRunningNotification();
		Log(LogLevel.DEBUG, "onStartCommand()", "done");
		// Returns the default restart mode of Service for started services.
		return super.onStartCommand(intent, flags, startId);

	}

	private void createNotificationChannels() {

		// Notification channels exist only from API 26 on. Below that, showNotification plays the
		// sound and vibration itself.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			SharedPreferences settings = getSharedPreferences("service", 0);
			Uri chosenring;
			try {
				// Uri.parse throws NullPointerException on null, so a missing ringtone setting
				// falls back to the default notification sound.
				chosenring = Uri.parse(_sound);
			} catch (NullPointerException e) {
				chosenring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
			AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();

			String alarmChannelName = getString(R.string.AIPEvents);

			NotificationChannel alarmChannel = new NotificationChannel(_alarmChannelId, alarmChannelName, NotificationManager.IMPORTANCE_HIGH);

			NotificationChannel activeIconChannel = new NotificationChannel(_activeIconChannelId, "Active Icon", NotificationManager.IMPORTANCE_HIGH);
			activeIconChannel.setSound(Uri.parse(""), audioAttributes);

			alarmChannel.enableLights(true);
			alarmChannel.setLightColor(Color.RED);
			alarmChannel.setSound(chosenring, audioAttributes);
			alarmChannel.setVibrationPattern(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });
			// Once a channel exists, Android ignores later changes to its sound and vibration from
			// the app. Settings changed after the first creation therefore do not reach these
			// channels.
			alarmChannel.enableVibration(settings.getBoolean("vibration", true));

			// Recreating a channel that already exists with the same ID does not duplicate it, so
			// running this on every onCreate is harmless.
			notificationManager.createNotificationChannels(Arrays.asList(activeIconChannel, alarmChannel));
		}
	}

	private Thread createWorkingThread() {
		Log(LogLevel.DEBUG, "createWorkingThread", "");
		// Polls the queue rather than blocking on it. An empty queue costs one Size check every 50
		// ms.
		return new Thread(new Runnable() {
			public void run() {

				Log(LogLevel.DEBUG, "worker.run()", "starting,  _stopWorking()=" + _stopWorking);
				int myCounter = 0;
				while (!_stopWorking) {
					try {
						AppCommand myCommand = null;
						// Size is checked before Dequeue. A null from Dequeue is still handled, in
						// case another thread emptied the queue in between.
						if (_commandQueue.Size() > 0) {
							myCounter++;

							Log(LogLevel.VERBOSE, "worker.run()", "[" + myCounter + "]_commandQueue.Size() = " + _commandQueue.Size());
							Log(LogLevel.DEBUG, "worker.run()", "[" + myCounter + "]trying to execute command");
							if (_commandQueue == null)

								Log(LogLevel.ERROR, "worker.run()", "[" + myCounter + "]command queue is null");
							else if (_commandQueue.equals(null))
								Log(LogLevel.ERROR, "worker.run()", "[" + myCounter + "]command queue equals null");
							else {
								myCommand = _commandQueue.Dequeue();
								if (myCommand == null) {
									Log(LogLevel.WARN, "worker.run()", "[" + myCounter + "]_commandQueue is empty");
								} else {
									Log(LogLevel.VERBOSE, "worker.run()", "[" + myCounter + "]execute command " + myCommand.toString());
									// Runs on the worker thread, so whatever Execute does never
									// blocks the main thread or a binder call.
									myCommand.Execute();
								}
							}
						}

						// Sleeps after every pass, even after executing a command. At most one
						// command runs per 50 ms, about 20 per second plus the time Execute takes.
						Thread.sleep(50);
					} catch (Exception ex) {
						Log(LogLevel.ERROR, "worker.run()", "[" + myCounter + "]" + ex.getMessage());
						if (_commandQueue == null)
							Log(LogLevel.ERROR, "worker.run()", "[" + myCounter + "]_commandQueue == null");
					}
				}
				Log(LogLevel.DEBUG, "worker.run()", "worker stopped");

			}
		});
	}

	// ************************************
	// // Notification
	// ************************************

	private void showRunningNotification() {
		showNotification(false, getString(R.string.app_name), getString(R.string.notification_serviceRunning));
	}

	@SuppressLint("NewApi")
	private void showNotification(Boolean alarm, String nText, String contentText) {
		try {
			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
			int icon = R.drawable.atom;
			Date dt = new Date();
			// An alarm counts as short when it comes within 10 s of the last alert that fired.
			// With a first alert at t, alarms at t+5000 and t+9999 ms stay silent, and one at
			// t+10000 ms alerts again.
			boolean shortAlarm = (dt.getTime() - lastMessageTime) < 10 * 1000;
			if (alarm) {
				icon = R.drawable.alarm;
				// if restricted alarm: do not overkill all users with multi
				// vibrations
				if (!shortAlarm && currentapiVersion < android.os.Build.VERSION_CODES.O) {
					// this is a new alarm
					if (_vibrationActive) {
						Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
						long timeInMilliseconds = 2 * 1000;
						// One continuous vibration of 2000 ms, using the pre-API-26 Vibrator call.
						v.vibrate(timeInMilliseconds);
					}
					if (_soundActive) {
						Uri chosenring;
						try {
							chosenring = Uri.parse(_sound);
						} catch (NullPointerException e) {
							chosenring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						}
						Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), chosenring);
						r.play();
					}
					// Updated only when an alert actually fired. A stream of alarms 5 s apart
					// therefore alerts every second alarm and not just once.
					lastMessageTime = dt.getTime();
				}
			}

			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, View_EventList.class), 0);

			// Ongoing notifications cannot be swiped away, so the running icon stays until
			// onDestroy cancels it.
			Notification.Builder builder = new Notification.Builder(this).setSmallIcon(icon).setContentTitle(nText).setOngoing(true).setContentText(contentText);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				if (alarm)
					builder.setChannelId(_alarmChannelId);
				else
					builder.setChannelId(_activeIconChannelId);
			}

			Intent resultIntent = new Intent(this, View_EventList.class);
			TaskStackBuilder stackBuilder;
			stackBuilder = TaskStackBuilder.create(this);

			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(View_EventList.class);

			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(resultIntent);

			// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent, and a tap opens
			// View_EventList above its parent stack.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// the id allows to update the notification later on
			mNotificationManager.notify(NOTIFICATION_ID, builder.build());
		} catch (Exception ex) {
			Log(LogLevel.ERROR, "showNotification()", ex.getMessage());
		}
	}

	private void restoreMessagingProcessesFromFile() {

		// The file is closed on every path, also when the read fails.
		try (FileInputStream in = this.openFileInput("messagingProcesses.ser")) {
			Log(LogLevel.DEBUG, "restoreMessagingProcessesFromFile()", "");
			ObjectInputStream ois = new ObjectInputStream(in);

			@SuppressWarnings("unchecked")
			Map<String, MessagingProcess2> restoredEventlist = (Map<String, MessagingProcess2>) ois.readObject();
			_eventlist = restoredEventlist;
			// Reading the first value as MessagingProcess2 is where a file written with older
			// entries throws ClassCastException. An empty map throws NoSuchElementException
			// instead, which the general catch logs; the empty map is already in place by then.
			MessagingProcess2 mp2 = _eventlist.entrySet().iterator().next().getValue();
			long actualSerial = mp2.getSerialVersionUID();
			Log(LogLevel.VERBOSE, "restoreMessagingProcessesFromFile()", "SerialVersionUID: " + actualSerial);
			Log(LogLevel.VERBOSE, "restoreMessagingProcessesFromFile()", _eventlist.size() + " messaging processes restored");
			ois.close();
			Log(LogLevel.DEBUG, "restoreMessagingProcessesFromFile()", "done");
		} catch (InvalidClassException ex) {
			Log(LogLevel.VERBOSE, "restoreMessagingProcessesFromFile()", "InvalidClassEx");
			migrateMessagingProcesses();
		} catch (ClassCastException ex) {
			Log(LogLevel.VERBOSE, "restoreMessagingProcessesFromFile()", "ClassCastEx");
			migrateMessagingProcesses();
		} catch (Exception e) {
			Log(LogLevel.ERROR, "restoreMessagingProcessesFromFile()", e.toString());
		}
	}

	private void migrateMessagingProcesses() {
		Log(LogLevel.INFO, "migrateMessagingProcesses()", "Migrating persisted messaging processes");
		try (FileInputStream in = this.openFileInput("messagingProcesses.ser")) {
			ObjectInputStream ois = new ObjectInputStream(in);
			@SuppressWarnings("unchecked")
			Map<String, MessagingProcess> oldEventlist = (Map<String, MessagingProcess>) ois.readObject();
			Log(LogLevel.VERBOSE, "migrateMessagingProcesses(),", oldEventlist.size() + " messaging processes restored");
			ois.close();
			for (Entry<String, MessagingProcess> item : oldEventlist.entrySet())
				_eventlist.put(item.getValue().NotificationID().toString(), new MessagingProcess2(item.getValue()));
			Log(LogLevel.DEBUG, "migrateMessagingProcesses()", "done");
		} catch (Exception ex) {
			Log(LogLevel.VERBOSE, "migrateMessagingProcesses()", "failed to migrate persisted messaging processes: " + ex.getMessage());
		}
	}

	public Boolean Registered() {
		return _registered;
	}

	public void checkBatteryStatus() {
		Log.d(getClass().getSimpleName(), "checkBatteryStatus()");
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// With a null receiver, registerReceiver registers nothing and only returns the last
		// sticky battery intent.
		Intent batteryStatus = this.registerReceiver(null, ifilter);
		// The level is -1 when the intent carries no level extra.
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		Log(LogLevel.VERBOSE, "checkBatteryStatus()", "Battery level: " + String.valueOf(level));
	}

	private void readSettings() {
		SharedPreferences settings = getSharedPreferences("service", 0);

		try {
			// If the AppID constructor throws, _loginId keeps its current value (null on the first
			// call) and only a stack trace is printed.
			_loginId = new AppID(settings.getString("loginID", ""));
			Log(LogLevel.INFO, "readSettings()", "lid = " + _loginId.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		_tcpServerAddress = settings.getString("serverAddress", "");
		_vibrationActive = settings.getBoolean("vibration", true);
		_soundActive = settings.getBoolean("sound", true);
		_autostartActive = settings.getBoolean("autostart", true);
		// When no ringtone was saved, the default notification sound's URI is used.
		_sound = settings.getString("ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
		_loggingActive = settings.getBoolean("logging", true);
		_setupCode = settings.getString("setupCode", "");
		// _settingsExisting is only ever set to true, never cleared, for the life of the service.
		if (!_tcpServerAddress.isEmpty()) {
			_settingsExisting = true;
		}
	}

	/**
	 * commit writes synchronously and reports failure. A null _loginId, as after a new setup code,
	 * removes the stored loginID, so a restart registers again instead of logging in with it.
	 */
	private void writeSettings() {
		SharedPreferences settings = getSharedPreferences("service", 0);

		SharedPreferences.Editor edit = settings.edit();
		edit.putString("serverAddress", _tcpServerAddress);
		edit.putBoolean("vibration", _vibrationActive);
		edit.putBoolean("sound", _soundActive);
		edit.putBoolean("autostart", _autostartActive);
		edit.putString("ringtone", _sound);
		edit.putBoolean("logging", _loggingActive);
		edit.putString("setupCode", _setupCode);
		if (_loginId != null)
			edit.putString("loginID", _loginId.toString());
		else
			edit.remove("loginID");
		if (!edit.commit()) {
			Log(LogLevel.ERROR, "writeSettings()", "commit failed");
		}
	}

	// this is how AIP Android App communicates with AIPCoreService
	private final ICoreServiceRemote.Stub coreBinder = new ICoreServiceRemote.Stub() {

		public String getCounterAsString() throws RemoteException {
			Log(LogLevel.VERBOSE, "getCounterAsString()", "");
			// Returns a fixed string and reads no counter.
			return "leer";
		}

		public String getStatus() throws RemoteException {
			Log(LogLevel.VERBOSE, "getStatus()", "");
			return _status.toString();
		}

		public void sendWatchdogOverTCP() throws RemoteException {
			Log(LogLevel.VERBOSE, "sendWatchdogOverTCP()", "");
			// Takes the same path as the periodic alarm, so a client can force a login or watchdog
			// attempt at once.
			executeWakeup();
		}

		public String[] getEvents() throws RemoteException {
			Log(LogLevel.VERBOSE, "getEvents()", "");
			// Filled in HashMap iteration order, so the order of events in the result is not
			// stable.
			String[] sa = new String[_eventlist.size()];
			Log(LogLevel.VERBOSE, "getEvents()", "Serializing events...");
			int i = 0;
			for (Map.Entry<String, MessagingProcess2> entry : _eventlist.entrySet()) {
				sa[i] = entry.getValue().GetParameterArray();
				i++;
			}
			Log(LogLevel.VERBOSE, "getEvents()", "Serializing events done");
			return sa;
		}

		public List<String> getEventsDetails(String eventID) throws RemoteException {
			Log(LogLevel.VERBOSE, "getEventsDetails()", eventID);
			// An ID missing from the list makes GetEventDetails throw NullPointerException, which
			// is not caught here and reaches the caller.
			return GetEventDetails(eventID);
		}

		public void setNotificationState(String notificationId, String newState) throws RemoteException {
			try {
				Log(LogLevel.DEBUG, "setNotificationState()", "");
				// newState is matched against the enum names. Any other value sends nothing. Each
				// matching request takes a fresh telegram counter, and the payload is the ID
				// string's bytes in the platform charset.
				if (newState.equals(NotificationStateChange.SetInProgress.toString()))
					sendCommand(Helper.CreateAppCommand(AppCommand.CommandID_NotificationInProgressReq, notificationId.getBytes(), IncrementTelegramCounter()));
				if (newState.equals(NotificationStateChange.SetAcknowledged.toString()))
					sendCommand(Helper.CreateAppCommand(AppCommand.CommandID_EventAcknowledgementReq, notificationId.getBytes(), IncrementTelegramCounter()));
			} catch (Exception ex) {
				Log(LogLevel.ERROR, "setNotificationState()", ex.getMessage());
			}
		}

		@Override
		public void setupCodeChanged(String setupCode) throws RemoteException {
			Log(LogLevel.VERBOSE, "setupCodeChanged()", setupCode);
			// Drops the login and reconnects first, then writeSettings stores the new code and
			// removes the stored loginID. A restart then goes through setup again rather than
			// logging in.
			_setupCode = setupCode;
			_loginId = null;
			_registered = false;
			ReconnectTcpClient();
			writeSettings();
		}

		@Override
		public void deleteMessagingProcess(String ID) throws RemoteException {
			Log(LogLevel.VERBOSE, "deleteMessagingProcess()", ID);
			// Removing an unknown ID is a no-op, but the list-changed broadcast and the save still
			// follow.
			_eventlist.remove(ID);

			sendBroadcastEventlistChanged("");
			storeMessagingProcessList();
		}

		@Override
		public void updateSettings(String serverAddress, String loginId, String ringtone, String setupCode, boolean vibrationActive, boolean soundActive,
				boolean loggingActive) throws RemoteException {

			// An empty setupCode or loginId means "unchanged". The setup code is applied first, so
			// when both are given the new login ID wins and _registered ends up true.
			boolean restartTCP = false;
			_sound = ringtone;
			_vibrationActive = vibrationActive;
			_soundActive = soundActive;
			_loggingActive = loggingActive;

			if (setupCode.isEmpty() == false) {
				_setupCode = setupCode;
				_loginId = null;
				_registered = false;
				restartTCP = true;
			}
			if (loginId.isEmpty() == false) {
				try {
					Log(LogLevel.INFO, "setLoginId()", "lId = " + loginId);
					// SetLoginID also commits loginID to preferences on its own. writeSettings
					// below writes it again.
					SetLoginID(new AppID(loginId));
					restartTCP = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!serverAddress.equals(_tcpServerAddress)) {
				Log(LogLevel.DEBUG, "updateSettings()", "Server Address changed");
				_tcpServerAddress = serverAddress;
				restartTCP = true;
			}
			if (_tcpServerAddress.isEmpty() == false)
				_settingsExisting = true;
			// Several changes in one call still cause only one reconnect.
			if (restartTCP) {
				ReconnectTcpClient();
			}
			writeSettings();
			Log(LogLevel.DEBUG, "updateSettings()", "done");

		}

		@Override
		public String[] getSettings() throws RemoteException {

			// Fixed order: server address, vibration, sound, autostart, logging. Ringtone and
			// setup code are not reported.
			String[] settings = new String[5];
			settings[0] = _tcpServerAddress;
			settings[1] = String.valueOf(_vibrationActive);
			settings[2] = String.valueOf(_soundActive);
			settings[3] = String.valueOf(_autostartActive);
			settings[4] = String.valueOf(_loggingActive);
			return settings;
		}

		@Override
		public void markMessagingProcessAsRead(String notificationID) throws RemoteException {
			Log(LogLevel.VERBOSE, "markMessagingProcessAsRead()", notificationID);
			if (notificationID.equals("00000000-0000-0000-0000-000000000000"))
				return;
			MessagingProcess2 messagingProcess = _eventlist.get(notificationID);
			// The Read state goes to the server only on the first call for an entry. Later calls,
			// and calls for an entry already deleted or cleared, do nothing.
			if (messagingProcess != null && messagingProcess.Read() == false) {
				// The Read state is enqueued for the server before the entry is marked, and the
				// list is then saved again.
				SendNotificationStateRequest(messagingProcess.OccurredEventID(), messagingProcess.NotificationID(), messagingProcess.ReceiverNotificationID(), NotificationStateForServer.Read);
				messagingProcess.SetRead();
				storeMessagingProcessList();
			}
		}

		@Override
		public String getConnectionState() throws RemoteException {
			return _connectionState.toString();
		}

		@Override
		public void notifyListActivityResumed() throws RemoteException {
			// Replaces a pending alarm notification with the plain running one once the list is on
			// screen.
			showRunningNotification();
		}

		@Override
		public void clearList() throws RemoteException {
			// Cleared in memory first, so the broadcast and the save below both see the empty
			// list.
			_eventlist.clear();
			showRunningNotification();
			sendBroadcastEventlistChanged("");
			storeMessagingProcessList();
		}
	};
	/**
	 * Read and written only inside mpWriter.run, which runs on the Handler's thread.
	 */
	private boolean _mpWriterWorking;

	@Override
	public IBinder onBind(Intent intent) {
		this._status = ServiceStatus.BOUND;
		Log(LogLevel.VERBOSE, "onBind()", "status = " + this._status);
		return coreBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Indicate that we want onRebind to be called if a new client connects
		// later.
		this._status = ServiceStatus.UNBOUND;
		Log(LogLevel.VERBOSE, "onUnbind()", "status = " + this._status);
		// Returning true makes the system call onRebind instead of onBind when a client binds
		// again.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		// This is called if the service has been unbound earlier and now a
		// client binds again.
		this._status = ServiceStatus.BOUND;
		Log(LogLevel.VERBOSE, "onRebind()", "status = " + _status);
	}

	private void createAlarmmanager(int seconds) {
		Log(LogLevel.DEBUG, "createAlarmmanager()", "");
		Calendar cal = Calendar.getInstance();
		// First trigger at the current wall-clock time plus the given seconds. For example, 5
		// means now + 5000 ms, then every 60000 ms.
		cal.add(Calendar.SECOND, seconds);

		Intent intent = new Intent(this, AlarmReceiver.class);

		_pendingIntent = PendingIntent.getBroadcast(this, AlarmManagerRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		_alarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device for the broadcast. From API 19 on, setRepeating is inexact,
		// so the 60 s interval can drift.
		_alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 60000L, _pendingIntent);
	}

	@Override
	public void onDestroy() {
		try {
			Log(LogLevel.DEBUG, "onDestroy()", "");
			if (_tcpClient != null) {
				Log(LogLevel.VERBOSE, "onDestroy()", "_tcpClient != null");
				// Closing the socket first stops network traffic before the alarm, the receiver
				// and the worker are shut down.
				_tcpClient.CloseTCPSocket();
			}
			Log(LogLevel.VERBOSE, "onDestroy()", "stopping AlarmManager");
			if (_alarmManager == null)
				Log(LogLevel.WARN, "onDestroy()", "AlarmManager = null");
			else
				_alarmManager.cancel(_pendingIntent);
			Log(LogLevel.VERBOSE, "onDestroy()", "stopping AlarmManager done");
			try {
				// Throws when SetLoggedIn never registered the receiver, as when no login
				// happened. That case is logged and shutdown continues.
				unregisterReceiver(_broadcastReceiver);
			} catch (Exception e) {
				Log(LogLevel.ERROR, "onDestroy()", "unregisterReceiver failed: " + e.getMessage());
			}
			_status = ServiceStatus.NOT_RUNNING;
			// ends the worker thread's loop
			_stopWorking = true;
			// Saves synchronously rather than through the Handler, because a delayed post may
			// never run once the service is destroyed.
			saveMessagingProcessesInFile();
			stopForeground(true);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(NOTIFICATION_ID);

		} catch (Exception ex) {
			Log(LogLevel.ERROR, "onDestroy()", ex.getMessage());
		}
	}

	private void saveMessagingProcessesInFile() {
		try {
			Log(LogLevel.DEBUG, "saveMessagingProcessesInFile()", "");
			// Works on a copy, so the removal below leaves the live map unchanged and
			// serialization walks a fixed snapshot.
			Map<String, MessagingProcess2> eventlistNow = new HashMap<String, MessagingProcess2>(_eventlist);
			ObjectOutputStream oos;
			// MODE_PRIVATE replaces the previous file, so the file always holds exactly one map.
			FileOutputStream outputStream = this.openFileOutput("messagingProcesses.ser", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(outputStream);
			eventlistNow.remove("00000000-0000-0000-0000-000000000000");
			int size = eventlistNow.size();
			oos.writeObject(eventlistNow);
			oos.close();
			Log(LogLevel.VERBOSE, "saveMessagingProcessesInFile()", size + " messaging processes stored in file");
		} catch (Exception ex) {
			Log(LogLevel.ERROR, "saveMessagingProcessesInFile()", ex.getMessage());
		}
	}

	private void openSettings() {
		Log(LogLevel.DEBUG, "openSettings()", "");
		Intent intent = new Intent(CoreService.this, View_Settings2.class);
		intent.putExtra("currentConnectionState", _connectionState.toString());
		intent.putExtra("currentConnectionText", "");
		// Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void startTcpThread() {
		try {
			Log(LogLevel.DEBUG, "startTcpThread()", "");
			// An existing client that reports not connected is not reused; a new one is built
			// below in its place.
			if (_tcpClient != null) {
				if (_tcpClient.IsConnected()) {
					/*
					 * already connected, do not open a second TCP connection
					 */
					Log(LogLevel.VERBOSE, "startTcpThread()", "TcpClient already existing");
					return;

				}
			}
			Log(LogLevel.VERBOSE, "startTcpThread()", "Create new TcpClient");
			// The server port is always Helper.ServerPort; only the host comes from settings.
			_tcpClient = new TcpClient(_tcpServerAddress, Helper.ServerPort, this);
			Log(LogLevel.VERBOSE, "startTcpThread()", "Create new TcpClient thread");
			// The client runs on its own thread. Only the client object is kept, not the thread.
			Thread thread = new Thread(_tcpClient);
			thread.start();
			Log(LogLevel.VERBOSE, "startTcpThread()", "Create new TcpClient thread done");
		} catch (Exception e) {
			Log(LogLevel.ERROR, "startTcpThread()", e.getMessage());
		}
	}

	private void executeWakeup() {
		try {
			// Makes sure a client exists before anything is queued for sending.
			if (_tcpClient == null) {
				Log(LogLevel.VERBOSE, "executeWakeup()", "_tcpClient = null, so starting TcpThread");
				startTcpThread();
			}
			Log(LogLevel.VERBOSE, "executeWakeup()", "_connectionState = " + _connectionState);

			// Disconnected or Connecting queues a login request. Any other state queues a
			// watchdog, and EnqueueCommand reconnects if the previous watchdog is still
			// unanswered, which at the 60 s alarm rate means after about one interval without a
			// reply.
			if ((_connectionState == ConnectionState.Disconnected) || (_connectionState == ConnectionState.Connecting)) {
				SendLogin();
			} else {
				sendWatchdog();
			}
		} catch (Exception e) {
			Log(LogLevel.ERROR, "executeWakeup()", e.getMessage());
		}
	}

	private void checkConnection() {
		String status = "unknown";
		try {
			Log(LogLevel.DEBUG, "checkConnection()", "");
			ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null)
				Log(LogLevel.WARN, "checkConnection()", "ConnectivityManager == null");

			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			if (activeNetwork == null) {
				Log(LogLevel.WARN, "checkConnection()", "activeNetwork == null");
				return;
			}
			// Only TYPE_MOBILE and TYPE_WIFI update _currentNetwork; the others are just logged.
			switch (activeNetwork.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
				status = "TYPE_MOBILE";
				// Moving to mobile data, or staying on it, only records the type. It never
				// reconnects.
				if (_currentNetwork == ConnectivityManager.TYPE_MOBILE) {
					break;
				}
				_currentNetwork = ConnectivityManager.TYPE_MOBILE;

				break;
			case ConnectivityManager.TYPE_WIFI:
				status = "TYPE_WIFI";
				NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// A Wi-Fi network reported active but not connected leaves _currentNetwork
				// unchanged.
				if (mWifi.isAvailable() && mWifi.isConnected()) {
					Log(LogLevel.VERBOSE, "checkConnection()", "Connection TYPE_WIFI available" + " and connected");
					if (_currentNetwork == ConnectivityManager.TYPE_WIFI) {
						break;
					}
					// Only a change from mobile to Wi-Fi reconnects. The first Wi-Fi seen after
					// start (from -1) or Wi-Fi to Wi-Fi does not.
					if (_currentNetwork == ConnectivityManager.TYPE_MOBILE) {
						Log(LogLevel.VERBOSE, "checkConnection()", "Current network changed from TYPE_MOBILE to TYPE_WIFI");
						ReconnectTcpClient();
					}
					_currentNetwork = ConnectivityManager.TYPE_WIFI;

				}
				break;
			case ConnectivityManager.TYPE_MOBILE_MMS:
				status = "TYPE_MOBILE_MMS";
				break;
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				status = "TYPE_MOBILE_SUPL";
				break;
			case ConnectivityManager.TYPE_MOBILE_DUN:
				status = "TYPE_MOBILE_DUN";
				break;
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				status = "TYPE_MOBILE_HIPRI";
				break;
			case ConnectivityManager.TYPE_WIMAX:
				status = "TYPE_WIMAX";
				break;
			default:
				break;
			}

			Log(LogLevel.INFO, "checkConnection()", "active network: " + status);
		} catch (Exception ex) {
			Log(LogLevel.ERROR, "checkConnection()", ex.getMessage());
		}
	}

	private void sendCommand(AppCommand command) {
		try {
			Log(LogLevel.VERBOSE, "sendCommand()", command.getClass().toString());
			if (_tcpClient == null) {
				// Starts a client if none exists, so the command queued below has a connection to
				// go out on.
				startTcpThread();
			}
			if (command != null)
				this.EnqueueCommand(command);
		} catch (Exception ex) {
			Log(LogLevel.ERROR, "sendCommand()", command.getClass().toString() + " " + ex.getMessage());
		}
	}

	public void SendSetup() {
		try {
			// Enqueued directly, without the client check that sendCommand performs.
			EnqueueCommand(Helper.CreateAppCommand(AppCommand.CommandID_SetupCodeReq));
		} catch (Exception ex) {
			Log(LogLevel.ERROR, "SendSetup()", ex.getMessage());
		}
	}

	public void SendLogin() {
		try {
			EnqueueCommand(Helper.CreateAppCommand(AppCommand.CommandID_LoginReq));

		} catch (Exception ex) {
			Log(LogLevel.ERROR, "SendLogin()", ex.getMessage());
		}
	}

	private void sendWatchdog() {

		try {
			EnqueueCommand(Helper.CreateAppCommand(AppCommand.CommandID_WatchdogReq));
		} catch (Exception ex) {
			Log(LogLevel.ERROR, "sendWatchdog()", ex.getMessage());
		}
	}

	/**
	 * Sends right away on the TCP client, bypassing the queue and the waiting-command list. It
	 * needs _tcpClient to be non-null.
	 */
	public void SendCommand(AppCommand command) {
		Log(LogLevel.DEBUG, "SendCommand()", "");
		_tcpClient.SendTelegram(command.GetTelegram());
		Log(LogLevel.DEBUG, "SendCommand()", "done");
	}

	public synchronized void HandleErrorResponse(ErrorResponse response) {
		try {
			// The header's telegram counter locates the waiting request. When none is waiting, get
			// returns null, and the resulting exception is caught and logged.
			Log(LogLevel.WARN, "HandleErrorResponse()", "Command: " + response.GetTelegram().Header().Command());
			_waitingCommands.get(response.GetTelegram().Header().GetTelegramCounter()).HandleErrorResponse(response);
			_waitingCommands.remove(response.GetTelegram().Header().GetTelegramCounter());
		} catch (Exception ex) {
			Log(LogLevel.ERROR, "HandleErrorResponse()", ex.getMessage());
		}
	}

	public void HandleError(ErrorType errorType, String message) {
		Log(LogLevel.WARN, "HandleError()", message);
		// The two known failure types are reported as connection-changed broadcasts with state
		// ResponseReceived, which also updates _connectionState. All other types become an
		// ErrorOccurred broadcast.
		switch (errorType) {
		case EventAcknowledgementFailed:
			sendBroadcastConnectionChanged(ConnectionState.ResponseReceived, getString(R.string.AcknowledgingFailed));
			break;
		case NotificationInProgressFailed:
			sendBroadcastConnectionChanged(ConnectionState.ResponseReceived, getString(R.string.NotificationInProgressFailed));
			break;
		default:
			sendBroadcastErrorOccurred(message);
			break;
		}
	}

	public List<String> GetEventDetails(String NotificationID) {
		// Throws NullPointerException when no process is stored under the ID.
		return _eventlist.get(NotificationID).GetDetails();
	}

	public int GetTelegramCounter() {
		return _telegramCounter;
	}

	public int IncrementTelegramCounter() {
		// Advances before returning, so the first call returns 1. Past Integer.MAX_VALUE it wraps
		// to Integer.MIN_VALUE.
		_telegramCounter++;
		return _telegramCounter;
	}

	public void AddInputCommand(AppCommand commandObject) {
		// A null command is only logged and never reaches the queue.
		if (commandObject != null) {
			EnqueueCommand(commandObject);
		} else {
			Log(LogLevel.ERROR, "AddInputCommand()", "command is null");
		}
	}

	public void AddMessagingProcess(MessagingProcess2 newMsgProc) {
		try {
			Log(LogLevel.DEBUG, "AddMessagingProcess()", "");
			// An entry with the same notification ID is replaced, so this also serves for updates.
			this._eventlist.put(newMsgProc.NotificationID().toString(), newMsgProc);
			// Always shown as an alarm, so updates can vibrate or ring too, within the 10 s rule
			// in showNotification.
			showNotification(true, newMsgProc.Eventtext(), newMsgProc.State().toLocalString(getBaseContext()));
			sendBroadcastEventlistChanged(newMsgProc.NotificationID().toString());
			storeMessagingProcessList();
		} catch (Exception ex) {
			Log(LogLevel.ERROR, "AddMessagingProcess()", ex.getMessage());
		}

	}

	/**
	 * Created during construction of the service, so it is bound to the main thread's Looper.
	 */
	private Handler _handler = new Handler();

	private void storeMessagingProcessList() {
		Log(LogLevel.VERBOSE, "storeMessagingProcessList()", "");
		// Posting with no delay moves the file write onto the main thread, even when the change
		// came from the worker or a binder thread.
		_handler.postDelayed(mpWriter, 0);
	}

	private Runnable mpWriter = new Runnable() {
		public void run() {

			Log(LogLevel.VERBOSE, "mpWriter run()", "_mpWriterWorking=" + _mpWriterWorking);
			// If a write is still marked as running, the same Runnable is posted again 2 s later
			// rather than writing twice at once.
			if (_mpWriterWorking == true) {
				Log(LogLevel.VERBOSE, "mpWriter run()", "waiting 2 seconds");
				_handler.postDelayed(mpWriter, 2000);

			} else {
				_mpWriterWorking = true;
				// Each run writes the whole map, so several changes posted close together each
				// cause a full rewrite.
				saveMessagingProcessesInFile();
				_mpWriterWorking = false;
			}
		}
	};

	public void MessagingProcessListChanged(MessagingProcessUpdate updateEventObject) {
		try {
			Log(LogLevel.DEBUG, "MessagingProcessListChanged()", "");
			// An ID missing from the list makes msgProc null. The exception is caught below and
			// goes only to the Android log, not through Log.
			MessagingProcess2 msgProc = _eventlist.get(updateEventObject.NotificationId().toString());
			// The stored fields are copied only when the state differs. Otherwise the entry is
			// re-added unchanged, which still shows the alarm notification, broadcasts and saves.
			if (updateEventObject.NotificationState() != msgProc.State()) {
				msgProc.SetState(updateEventObject.NotificationState());
				msgProc.SetInProgressTime(updateEventObject.InProgressTime());
				msgProc.SetAcknowledgedTime(updateEventObject.AcknowledgedTime());
				msgProc.SetInProgressReceiverName(updateEventObject.InProgressReceiverName());
				msgProc.SetAcknowledgedReceiverName(updateEventObject.AcknowledgedReceiverName());
				msgProc.SetHasGoneTime(updateEventObject.HasGoneTime());
			}
			AddMessagingProcess(msgProc);
		} catch (Exception ex) {
			Log.e(getClass().getSimpleName(), "EventlistChanged() " + ex.getMessage());
		}

	}

	public void HandleResult(AppID notificationID, int commandCode, int resultCode) {
		String msg = "";
		try {
			Log(LogLevel.DEBUG, "HandleResult()", "");
			// Maps a command code and result code to a localized message. Unmatched pairs still
			// broadcast ErrorOccurred, without any message text.
			switch (commandCode) {
			case AppCommand.CommandID_NotificationInProgressRes:
				switch (resultCode) {
				case NotificationInProgressRes.responseID_Success:
					msg = getString(R.string.resultMessage_progSuccess);
					break;
				case NotificationInProgressRes.responseID_AlreadyConfirmed:
					msg = getString(R.string.resultMessage_eventAlreadyInProgress);
					break;
				case NotificationInProgressRes.responseID_Failed:
					msg = getString(R.string.resultMessage_progFailed);
					break;
				case NotificationInProgressRes.responseID_ReceiverHasNoPermission:
					msg = getString(R.string.resultMessage_noProgPermission);
					break;
				default:
					break;
				}
				break;
			case AppCommand.CommandID_EventAcknowledgementRes:
				switch (resultCode) {
				case EventAcknowledgementRes.responseID_Success:
					msg = getString(R.string.resultMessage_ackSuccess);
					break;
				case EventAcknowledgementRes.responseID_ReceiverHasNoPermission:
					msg = getString(R.string.resultMessage_noAckPermission);
					break;
				case EventAcknowledgementRes.responseID_AlreadyAcknowledged:
					msg = getString(R.string.resultMessage_eventAlreadyAcknowledged);
					break;
				case EventAcknowledgementRes.responseID_Failed:
					msg = getString(R.string.resultMessage_ackFailed);
					break;
				case EventAcknowledgementRes.responseID_NotToAcknowledge:
					msg = getString(R.string.resultMessage_eventNotToAcknowledge);
					break;
				case EventAcknowledgementRes.responseID_NoResponse:
					msg = getString(R.string.resultMessage_noResponse);
					break;
				case EventAcknowledgementRes.responseID_AgentNotConnected:
					msg = getString(R.string.resultMessage_agentNotConnected);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			sendBroadcastErrorOccurred(msg);
		} catch (Exception ex) {
			Log.e(getClass().getSimpleName(), "HandleResult() " + ex.getMessage());

		}
	}

	private void sendBroadcastEventlistChanged(String ID) {
		Log(LogLevel.VERBOSE, "sendBroadcastEventlistChanged()", ID);
		// All three broadcasts put their text under the same extra key, "some_msg".
		sendBroadcast(new Intent("EventlistChanged").putExtra("some_msg", ID));
	}

	private void sendBroadcastErrorOccurred(String msg) {
		Log(LogLevel.VERBOSE, "sendBroadcastErrorOccurred()", msg);
		sendBroadcast(new Intent("ErrorOccurred").putExtra("some_msg", msg));
	}

	public void sendBroadcastConnectionChanged(ConnectionState connectionState, String connectionText) {
		Log(LogLevel.VERBOSE, "sendBroadcastConnectionChanged()", connectionText);
		// Stores the new state before broadcasting, so a receiver that asks getConnectionState at
		// once sees the new value.
		_connectionState = connectionState;
		Intent intent = new Intent("ConnectionChanged").putExtra("ConnectionState", connectionState.toString());
		intent.putExtra("some_msg", connectionText);
		sendBroadcast(intent);
	}

	public void sendConfigChangedString(String setting, String newValue) {
		Log(LogLevel.VERBOSE, "sendConfigChangedString", "");
		// The setting's name is used as the extra key, so receivers read the value by that name.
		Intent intent = new Intent("ConfigChangedString").putExtra(setting, newValue);

		sendBroadcast(intent);
	}

	public void SendEventResponse(AppID notificationID, int telegramCounter) {
		try {
			// Uses the counter passed in by the caller, not the service's own counter.
			AppCommand myCommand = Helper.CreateAppCommand(AppCommand.CommandID_EventRes, notificationID.GetByteInGUIDFormat(), telegramCounter);
			if (myCommand != null)
				this.EnqueueCommand(myCommand);
			else
				Log(LogLevel.WARN, "SendEventResponse()", "new Command is null");
		} catch (Exception ex) {
			Log(LogLevel.ERROR, "SendEventResponse()", ex.getMessage());
		}
	}

	public void SendNotificationStateRequest(AppID idEvent, AppID notificationID, AppID receiverNotificationID, NotificationStateForServer notificationState) {
		try {
			// Layout by offset: event ID at 0, notification ID at 16, receiver notification ID at
			// 32 (16 bytes each), timestamp at 48 (8 bytes), state at 56 (1 byte), for 57 bytes in
			// total.
			int payloadSize = 16 + 16 + 16 + 8 + 1; // 57

			byte[] msgTypeByte = { (byte) notificationState.Value() };
			byte[] payload = new byte[payloadSize];
			System.arraycopy(idEvent.GetByteInGUIDFormat(), 0, payload, 0, 16);
			System.arraycopy(notificationID.GetByteInGUIDFormat(), 0, payload, 16, 16);
			System.arraycopy(receiverNotificationID.GetByteInGUIDFormat(), 0, payload, 32, 16);
			// The current Java time in ms is converted to the server's timestamp format and
			// written as 8 bytes.
			System.arraycopy(Helper.ParseLongToDotNetByteArraySize8(Helper.ConvertJavaTimeStampToServerTimeStamp(new Date().getTime())), 0, payload, 48, 8);
			System.arraycopy(msgTypeByte, 0, payload, 56, 1); // notification state

			// Reuses the current counter without advancing it, so this request shares its counter
			// with the last one IncrementTelegramCounter handed out.
			AppCommand newCommand = Helper.CreateAppCommand(AppCommand.CommandID_NotificationStateReq, payload, _telegramCounter);
			if (newCommand != null)
				this.EnqueueCommand(newCommand);
			else
				Log(LogLevel.WARN, "SendNotificationStateRequest()", "new Command is null");
		} catch (Exception ex) {
			Log(LogLevel.ERROR, "SendNotificationStateRequest()", ex.getMessage());
		}

	}

	public void SendEventUpdateResponse(AppID notificationID, int telegramCounter) {
		try {
			AppCommand myCommand = Helper.CreateAppCommand(AppCommand.CommandID_EventUpdateRes, notificationID.GetByteInGUIDFormat(), telegramCounter);
			if (myCommand != null)
				this.EnqueueCommand(myCommand);
			else
				Log(LogLevel.WARN, "SendEventUpdateResponse()", "new Command is null");
		} catch (Exception ex) {
			Log(LogLevel.ERROR, "SendEventUpdateResponse()", ex.getMessage());
		}
	}

	public void SetLoginID(AppID lid) {
		try {
			Log(LogLevel.VERBOSE, "SetLoginID()", lid.toString());
			this._loginId = lid;
			SharedPreferences settings = getSharedPreferences("service", 0);
			SharedPreferences.Editor edit = settings.edit();
			// Commits only loginID. The commit result is not checked.
			edit.putString("loginID", lid.toString());
			edit.commit();
			_registered = true;
		} catch (Exception ex) {
			Log(LogLevel.ERROR, "SetLoginID()", ex.getMessage());
		}
	}

	public AppID GetLoginId() {
		return _loginId;
	}

	public AppID GetSessionId() {
		return _sessionId;
	}

	public int GetSetupCode() {
		// A stored code that is not a decimal integer, including the default when none was saved,
		// makes Integer.valueOf throw NumberFormatException to the caller.
		return Integer.valueOf(_setupCode);
	}

	public boolean Unicode() {
		return _unicode;
	}

	public void Unicode(boolean value) {
		_unicode = value;
	}

	public void SetLoggedIn(AppID sessionId) {

		Log(LogLevel.DEBUG, "SetLoggedIn()", "");
		// Registered once, at the first login: a second registration would deliver each wake-up
		// twice, and the second watchdog would find the first unanswered.
		if (!_receiverRegistered) {
			registerReceiver(_broadcastReceiver, intentFilter);
			_receiverRegistered = true;
		}
		// A null session id keeps the previous one.
		if (sessionId != null)
			this._sessionId = sessionId;
		_connectionState = ConnectionState.Connected;
		sendBroadcastConnectionChanged(ConnectionState.Connected, getString(R.string.Connected));

	}

	// synchronized with HandleErrorResponse: the binder, alarm, network and worker threads all
	// reach _waitingCommands.
	private synchronized void EnqueueCommand(AppCommand command) {
		Log(LogLevel.DEBUG, "EnqueueCommand()", "");
		if (command == null) {
			Log(LogLevel.ERROR, "EnqueueCommand()", "Command is null");
			return;
		}
		int commandCode = command.GetCode();

		Log(LogLevel.VERBOSE, "EnqueueCommand()", command.toString());

		if (_waitingCommands == null)
			Log(LogLevel.WARN, "EnqueueCommand()", "_waitingCommands == null");
		else
			Log(LogLevel.VERBOSE, "EnqueueCommand()", "waiting commands: " + _waitingCommands.size());
		try {
			// Commands that do not implement IWaitForResponse throw here. The catch below skips
			// the whole waiting-request block for them, and they go straight to the response
			// matching and the queue.
			IWaitForResponse waitResponse = (IWaitForResponse) command;
			int telegramCounter = -1;
			if (_waitingCommands == null)
				Log(LogLevel.WARN, "EnqueueCommand()", "waiting commands == null");

			for (Entry<Integer, IWaitForResponse> item : _waitingCommands.entrySet()) {
				Log(LogLevel.VERBOSE, "EnqueueCommand()", "waiting command: telegram counter " + item.getKey() + " (" + item.getValue().toString() + ")");

			}

			// watchdog request
			if (command.GetCode() == AppCommand.CommandID_WatchdogReq) {
				telegramCounter = -1;
				for (Map.Entry<Integer, IWaitForResponse> item : _waitingCommands.entrySet()) {

					if (item.getValue().GetCode() == AppCommand.CommandID_WatchdogReq) {
						telegramCounter = item.getKey();
						break;
					}
				}
				if (telegramCounter != -1) {
					Log(LogLevel.VERBOSE, "EnqueueCommand()", "Response of previous WatchdogReq still missing (TelegramCounter " + telegramCounter + "), so reconnect socket");
					_waitingCommands.remove(telegramCounter);
					_connectionState = ConnectionState.Disconnected;
					sendBroadcastConnectionChanged(ConnectionState.Disconnected, getString(R.string.Disconnected));
					ReconnectTcpClient();
				}
			}
			// login request
			if (command.GetCode() == AppCommand.CommandID_LoginReq) {
				telegramCounter = -1;
				for (Map.Entry<Integer, IWaitForResponse> item : _waitingCommands.entrySet()) {

					if (item.getValue().GetCode() == AppCommand.CommandID_LoginReq) {
						telegramCounter = item.getKey();
						break;
					}
				}
				if (telegramCounter != -1) {
					Log(LogLevel.VERBOSE, "EnqueueCommand()", "Response of previous LoginReq still missing (TelegramCounter " + telegramCounter + "), so reconnect socket");
					_waitingCommands.remove(telegramCounter);
					_connectionState = ConnectionState.Disconnected;
					sendBroadcastConnectionChanged(ConnectionState.Disconnected, getString(R.string.Disconnected));
					ReconnectTcpClient();
					return;
				}
			}

			// Recorded under its header's telegram counter until a matching response or error
			// response removes it.
			if (waitResponse != null)
				this._waitingCommands.put(command.GetTelegram().Header().GetTelegramCounter(), waitResponse);
		} catch (ClassCastException ex) {
			// not needing to wait for a response
		}
		// responses complete a waiting request
		if ((commandCode == AppCommand.CommandID_WatchdogRes) || (commandCode == AppCommand.CommandID_SetupCodeRes) || (commandCode == AppCommand.CommandID_LoginRes)
				|| (commandCode == AppCommand.CommandID_NotificationInProgressRes) || (commandCode == AppCommand.CommandID_EventAcknowledgementRes)
				|| (commandCode == AppCommand.CommandID_NotificationStateRes)) {
			try {
				// The response's counter removes the matching request. A counter that matches
				// nothing leaves the map unchanged, and the response is still queued.
				int telegramCounter = command.GetTelegram().Header().GetTelegramCounter();
				this._waitingCommands.remove(telegramCounter);
			} catch (Exception e) {
				Log(LogLevel.ERROR, "EnqueueCommand()", "remove command failed: " + e.getMessage());
			}
		}

		// Every command not dropped above is queued, requests and responses alike. The worker runs
		// them in this order.
		this._commandQueue.Enqueue(command);
	}

	private void ReconnectTcpClient() {
		Log(LogLevel.VERBOSE, "ReconnectTcpClient()", "");
		// Runs on the calling thread, including the main thread via the broadcast receiver and
		// inside the EnqueueCommand lock, so that caller is blocked for at least the 100 ms sleep.
		if (_tcpClient != null)
			_tcpClient.CloseTCPSocket();
		// wait 100 ms so that TcpClient can stop properly
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Log(LogLevel.ERROR, "ReconnectTcpClient()", e.getMessage());
		}
		// Clearing the reference makes startTcpThread build a new client rather than keep an old
		// one that still reports connected.
		_tcpClient = null;
		startTcpThread();
	}

	public void HandleLoginFailed() {
		Log(LogLevel.WARN, "HandleLoginFailed()", "");
		_registered = false;
		_connectionState = ConnectionState.Disconnected;
		sendBroadcastConnectionChanged(ConnectionState.Disconnected, getString(R.string.Disconnected));
		sendBroadcastErrorOccurred(getString(R.string.LoginFailed));
	}

	public void HandleSetupFailed() {
		Log(LogLevel.WARN, "HandleSetupFailed()", "");
		_registered = false;
		// Needs an existing client; a null _tcpClient throws here before the broadcast.
		_tcpClient.CloseTCPSocket();
		sendBroadcastErrorOccurred(getString(R.string.SetupFailed));
	}

	public void HandleConnectToServerFailed() {
		Log(LogLevel.WARN, "HandleConnectToServerFailed()", "");
		_connectionState = ConnectionState.Disconnected;
		// Sets the state to Disconnected, so the next alarm queues a login rather than a watchdog.
		sendBroadcastConnectionChanged(ConnectionState.Disconnected, getString(R.string.ConnectionCouldNotBeEstablished));
	}

	private String getVersionCode() {
		String versionCode = "";
		try {
			versionCode = String.valueOf(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log(LogLevel.ERROR, "getVersionCode()", e.getMessage());
		}
		// Returns the version code in parentheses, or just "()" when the package lookup fails.
		return "(" + versionCode + ")";
	}

	/**
	 * Inside this class, Log(level, caller, message) calls this method, while Log.e, Log.d and
	 * similar calls go to android.util.Log.
	 */
	public void Log(LogLevel level, String caller, String message) {
		try {
			switch (level) {
			case ERROR:
				Log.e(getClass().getSimpleName(), caller + ": " + message);
				break;
			case WARN:
				Log.w(getClass().getSimpleName(), caller + ": " + message);
				break;
			case INFO:
				Log.i(getClass().getSimpleName(), caller + ": " + message);
				break;
			case DEBUG:
				Log.d(getClass().getSimpleName(), caller + ": " + message);
				break;
			case VERBOSE:
				Log.v(getClass().getSimpleName(), caller + ": " + message);
				break;
			default:
				Log.i(getClass().getSimpleName(), caller + ": " + message);

			}
			// Every message, at every level, is also handed to Helper, with the class name and
			// caller in front.
			_helper.writeDebugInfo(this, level.toString(), getClass().getSimpleName() + " " + caller + ": " + message);
		} catch (Exception e) {
			Log.e("View_EventList", "Log: " + e.getMessage());
		}
	}

}
