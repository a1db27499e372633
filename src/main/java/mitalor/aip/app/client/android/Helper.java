/*
 * Holds the Android client's shared state and utilities: logging to a dated text file on external
 * storage, building protocol command objects from received telegrams or command codes,
 * little-endian byte conversions, server/Java timestamp conversion, and localized display strings.
 * Most members are static and read fields such as coreService and _mainActivity, which must be
 * assigned before the methods that use them are called. An instance is only needed for
 * external-storage logging: the constructor first records the mount state and then prepares the
 * log folder and file. writeDebugInfo later appends lines to that file. The static loggingActive
 * flag gates both of these steps.
 */
package mitalor.aip.app.client.android;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mitalor.aip.app.client.android.command.AppCommand;
import mitalor.aip.app.client.android.command.ErrorResponse;
import mitalor.aip.app.client.android.command.EventAcknowledgementReq;
import mitalor.aip.app.client.android.command.EventAcknowledgementRes;
import mitalor.aip.app.client.android.command.EventReq;
import mitalor.aip.app.client.android.command.EventRes;
import mitalor.aip.app.client.android.command.EventUpdateReq;
import mitalor.aip.app.client.android.command.EventUpdateRes;
import mitalor.aip.app.client.android.command.LoginReq;
import mitalor.aip.app.client.android.command.LoginRes;
import mitalor.aip.app.client.android.command.NotificationInProgressReq;
import mitalor.aip.app.client.android.command.NotificationInProgressRes;
import mitalor.aip.app.client.android.command.NotificationStateReq;
import mitalor.aip.app.client.android.command.NotificationStateRes;
import mitalor.aip.app.client.android.command.SetupCodeReq;
import mitalor.aip.app.client.android.command.SetupCodeRes;
import mitalor.aip.app.client.android.command.WatchdogReq;
import mitalor.aip.app.client.android.command.WatchdogRes;
import mitalor.aip.app.client.android.telegram.Header;
import mitalor.aip.app.client.android.telegram.Telegram;

public class Helper {
	
	/**
	 * Keeps the context and runs the storage setup; the order matters because prepareSdCardLogging
	 * reads the flags that updateExternalStorageState sets, and both flags start as false.
	 */
	public Helper(Context context) {
		_context = context;
		updateExternalStorageState(_context);
		prepareSdCardLogging(_context);
	}

	/**
	 * update the internal object states for the state of external storage (SDCard)
	 * @param context
	 */
	public void updateExternalStorageState(Context context) {
		String state = Environment.getExternalStorageState();
		Log.d(getClass().getSimpleName(), "ext. storage state: " + state);
		// Mounted means readable and writable, mounted read-only means readable but not writable,
		// and every other state clears both flags, so logging preparation is skipped.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			externalStorageWriteable = true;
			externalStorageAvailable = true;
			Log.v(getClass().getSimpleName(), "set externalStorageAvailable and externalStorageWriteable to true");
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			externalStorageAvailable = true;
			externalStorageWriteable = false;
			Log.v(getClass().getSimpleName(), "external SDCard no write permission");
		}
		else {
			externalStorageWriteable = false;
			externalStorageAvailable = false;
			Log.v(getClass().getSimpleName(), "external SDCard not mounted");
		}
	}

	private boolean externalStorageAvailable = false;
	private boolean externalStorageWriteable = false;
	
	/**
	 * Writes '>' followed by the input to a file in the app's private storage; MODE_PRIVATE
	 * replaces any earlier content instead of appending, and any failure is only logged.
	 */
	public static void WriteStringToFile(Context context, String input, String filename) {
		String tag = "Helper";
		try {
			String s = ">" + input;
			try (FileOutputStream fOut = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				fOut.write(s.getBytes());
			}
		} catch (Exception e) {
			Log.e(tag, "WriteStringToFile " + e.getMessage());
		}
	}
	
	/**
	 * create the log directory and the AIPApp_* log file on external storage if they do not exist yet
	 * @param context
	 */
	public void prepareSdCardLogging(Context context) {
		// Logging is off by default, so this does nothing unless setLoggingActive(true) was called
		// before the Helper was constructed or before this method is called again.
		if (!Helper.isLoggingActive())
			return;
		if (externalStorageAvailable && externalStorageWriteable) {
			String folderName = context.getString(R.string.app_name);
			// The folder is named after the app_name string resource and sits directly under the
			// external storage root; mkdir creates only this last level.
			String pathname = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folderName;
			File f = new File(pathname);
			if (!f.exists()) {
				try {
					Log.i(getClass().getSimpleName(), "prepareSdCardLogging(): Create folder " + f.getAbsolutePath());
					f.mkdir();
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), "prepareSdCardLogging(): Creating folder " + f.getAbsolutePath() + " failed, " + e.getMessage());
				}
			}
			if (f.exists())
				Log.i(getClass().getSimpleName(), "prepareSdCardLogging(): Folder " + f.getAbsolutePath() + " existing");
				
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
			// One log file per calendar day, e.g. AIPApp_2000-01-31.txt; writeDebugInfo builds the
			// same name, so both methods agree on which file is current.
			String filename = FilenameLog + "_" + sdfDate.format(new Date()) + ".txt";
			File file = new File(pathname + "/" + filename);
			if (!file.exists()) {
				Log.i(getClass().getSimpleName(), "prepareSdCardLogging(): Create Logfile");
				try {
					// The result of createNewFile is not checked; only an exception is logged, and
					// the file may still be missing afterwards.
					file.createNewFile(); 
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), "prepareSdCardLogging(): Create logfile failed, " + e.getMessage());
				}
			}
			else {
				Log.i(getClass().getSimpleName(), "prepareSdCardLogging(): Logfile existing");
			}
		}
	}

	/**
	 * Separates the time, level and message fields in each line written by writeDebugInfo.
	 */
	public final String DEBUG_separator = ";";

	/**
	 * write string to file on external storage (SDCard)
	 * 
	 * @param context
	 *            context
	 * @param level
	 *            debug level
	 * @param debuginfo
	 *            debug info
	 */
	public void writeDebugInfo(Context context, String level, String debuginfo) {
		
		// Returns silently while logging is inactive; otherwise it builds one line and appends it
		// to today's log file, creating the folder if it is missing.
		if (!Helper.isLoggingActive())
			return;

		File file;
		String filename;
		SimpleDateFormat sdfDate;
		try {
			Calendar cal = Calendar.getInstance();
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			int second = cal.get(Calendar.SECOND);
			String hourText = Integer.toString(hour);
			// Pads each time field to two digits, e.g. 9:05:07 becomes "09:05:07".
			if (hour < 10)
				hourText = "0" + hourText; 
			String minuteText = Integer.toString(minute);
			if (minute < 10)
				minuteText = "0" + minuteText; 
			String secondText = Integer.toString(second);
			if (second < 10)
				secondText = "0" + secondText;
			// The line starts with a newline, so each entry begins on a new line and the file
			// starts with a blank one; a level equal to VERBOSE's text gets one tab before ']' and
			// any other level gets two. For example: "\n09:05:07;[X\t\t];info".
			String s = "\n" + hourText + ":" + minuteText + ":" + secondText + DEBUG_separator + "[" + level + (level.equals(Enums.LogLevel.VERBOSE.toString()) ? "\t" : "\t\t") + "]" + DEBUG_separator + debuginfo;
			
			sdfDate = new SimpleDateFormat("yyyy-MM-dd");
			// The file name is computed again on every call, so entries written after midnight go
			// to the next day's file.
			filename = FilenameLog + "_" + sdfDate.format(new Date()) + ".txt";
			
			String pathname = Environment.getExternalStorageDirectory().getAbsolutePath();
			String folderName = context.getString(R.string.app_name);
			file = new File(pathname + "/" + folderName);
			if (!file.exists()) {
				Log.i(getClass().getSimpleName(), "writeDebugInfo(): directory " + file.toString() + " not existing");
				file.mkdir();
				Log.i(getClass().getSimpleName(), "writeDebugInfo(): directory " + file.toString() + " created");
			}
			file = new File(pathname +"/" + folderName + "/" + filename);
			// Opens the file in append mode and creates it if it does not exist. Any failure,
			// including a null level, is caught and logged, so callers never see an exception.
			try (FileOutputStream fOut = new FileOutputStream(file, true)) {
				fOut.write(s.getBytes());
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "writeDebugInfo " + e.getMessage());
		}
	}

	/**
	 * File names shared with other parts of the app; FilenameLog is the prefix of the daily log
	 * file.
	 */
	public static final String FilenameSettings = "settings";
	public static final String FilenameLog = "AIPApp";
	public static final String FilenameMessagingProcesses = "messagingProcesses.ser";

	public static String ServerAddress = "";
	public static final int ServerPort = 28207;

	/**
	 * Fixed positions 0 to 7 of the individual settings values.
	 */
	public static final int POSITION_Settings_tcpServerAddress = 0;
	public static final int POSITION_Settings_tcpServerPort = 1;
	public static final int POSITION_Settings_loginId = 2;
	public static final int POSITION_Settings_vibrationActive = 3;
	public static final int POSITION_Settings_soundActive = 4;
	public static final int POSITION_Settings_autostart = 5;
	public static final int POSITION_Settings_logging = 6;
	public static final int POSITION_Settings_sound = 7;
	
	/**
	 * Shared by every Helper instance and read by both logging methods.
	 */
	private static boolean loggingActive = false;

	public static int SetupCode;

	public static AppID LoginID;

	/**
	 * Passed to every command constructor in the CreateAppCommand methods, so it must be set
	 * before any of them is called.
	 */
	public static CoreService coreService;
	/**
	 * Needed by ParseLocalizedState and LocalizedTimestamp to resolve string resources.
	 */
	private static View_EventList _mainActivity;

	public static void SetMainActivity(View_EventList mainActivity) {
		_mainActivity = mainActivity;
	}

	public static View_EventList GetMainActivity() {
		return _mainActivity;
	}

	private Context _context;

	public static boolean SettingsUpdated;

	/**
	 * One static list shared across the app; nothing in this class synchronizes access to it.
	 */
	public static List<MessagingProcess2> Eventlist = new ArrayList<MessagingProcess2>();

	public static final String ACTION_ConfigChangedString = "ConfigChangedString";

	public static final String ACTION_EventlistChanged = "EventlistChanged";
	public static final String ACTION_ErrorOccurred = "ErrorOccurred";
	public static final String ACTION_LoginIdChanged = "LoginIdChanged";
	public static final String ACTION_ConnectionChanged = "ConnectionChanged";

	public static boolean UserPressedFinish;

	public static TcpClient TcpClient;

	public static int watchdogCounter;

	public static final String BROADCAST_WakeupForWatchdog = "WakeupForWatchdog";

	/**
	 * The counter argument is passed through unchanged as the telegram's counter.
	 */
	public static Telegram CreateWatchdogTelegram(int counter) {
		// The watchdog request carries no payload.
		return new Telegram(AppCommand.CommandID_WatchdogReq, counter, null);
	}

	/**
	 * creates the app command matching the command code in the header of a received telegram
	 * 
	 * @param response
	 *            received telegram
	 * @return app command, null if the header or magic code is invalid or the command is not implemented
	 */
	public static AppCommand CreateAppCommand(Telegram response) {
		// Returns null on every failure path: a missing header, a magic code that differs byte for
		// byte from Header.Magiccode, an unknown command code, or any exception, including one
		// thrown by a command constructor or by a null telegram.
		String tag = "Helper";
		AppCommand appCommand = null;
		try {
			Log.d(tag, "CreateAppCommand(Telegram)");
			Header header = response.Header();
			if (header == null) {
				Log.w(tag, "CreateAppCommand(Telegram): Header is null");
				return null;
			}
			byte[] magiccode = header.Magiccode();
			if (!Arrays.equals(Header.Magiccode, magiccode)) {
				Log.w(tag, "CreateAppCommand(Telegram): Magiccode invalid");			
				return null;
			}

			// Responses to the client's own requests are built from the whole telegram. The
			// server-initiated EventReq and EventUpdateReq are built from the header and the
			// payload separately.
			int command = header.Command();
			switch (command) {
			case AppCommand.CommandID_WatchdogRes:
				Log.i(tag, "CreateAppCommand(Telegram): Create WatchdogResponse");
				appCommand = new WatchdogRes(coreService, response);
				break;
			case AppCommand.CommandID_SetupCodeRes:
				Log.i(tag, "CreateAppCommand(Telegram): Create SetupCodeResponse");
				appCommand = new SetupCodeRes(coreService, response);
				break;
			case AppCommand.CommandID_LoginRes:
				Log.i(tag, "CreateAppCommand(Telegram): Create LoginResponse");
				appCommand = new LoginRes(coreService, response);
				break;
			case AppCommand.CommandID_EventReq:
				Log.i(tag, "CreateAppCommand(Telegram): Create EventRequest");
				appCommand = new EventReq(coreService, header, response.Data());
				break;
			case AppCommand.CommandID_EventUpdateReq:
				Log.i(tag, "CreateAppCommand(Telegram): Create EventUpdateRequest");
				appCommand = new EventUpdateReq(coreService, header, response.Data());
				break;
			case AppCommand.CommandID_NotificationInProgressRes:
				Log.i(tag, "CreateAppCommand(Telegram): Create NotificationInProgressResponse");
				appCommand = new NotificationInProgressRes(coreService, response);
				break;
			case AppCommand.CommandID_EventAcknowledgementRes:
				Log.i(tag, "CreateAppCommand(Telegram): Create EventAcknowledgementResponse");
				appCommand = new EventAcknowledgementRes(coreService, response);
				break;
			case AppCommand.CommandID_NotificationStateRes:
				Log.i(tag, "CreateAppCommand(Telegram): Create NotificationStateRes");
				appCommand = new NotificationStateRes(coreService, response);
				break;
			case AppCommand.CommandID_ErrorResponse:
				Log.i(tag, "CreateAppCommand(Telegram): Create ErrorResponse");
				appCommand = new ErrorResponse(coreService, response);
				break;
			default:
				Log.e(tag, "CreateAppCommand(Telegram): Command " + header.Command() + " not implemented");
			}
		} catch (Exception e) {
			Log.e(tag, "CreateAppCommand(Telegram): " + e.getMessage());
		}
		return appCommand;
	}

	/**
	 * Builds an outgoing command that carries a payload. With null data it falls back to the
	 * payload-free overload, which throws for any command other than WatchdogReq, SetupCodeReq or
	 * LoginReq.
	 */
	public static AppCommand CreateAppCommand(int command, byte[] data, int telegramCounter) throws Exception {
		if (data == null)
			return CreateAppCommand(command);
		switch (command) {
		case AppCommand.CommandID_EventRes:
			return new EventRes(coreService, data, telegramCounter);
		case AppCommand.CommandID_EventUpdateRes:
			return new EventUpdateRes(coreService, data, telegramCounter);
		case AppCommand.CommandID_NotificationInProgressReq:
			// For these two requests the payload bytes are wrapped in an AppID before being passed
			// on.
			return new NotificationInProgressReq(coreService, new AppID(data, true));
		case AppCommand.CommandID_EventAcknowledgementReq:
			return new EventAcknowledgementReq(coreService, new AppID(data, true));
		case AppCommand.CommandID_NotificationStateReq:
			return new NotificationStateReq(coreService, data);
		default:
			throw new Exception("CreateAppCommand(int, data[]): Command " + command + " not implemented");
		}
	}

	/**
	 * Builds an outgoing command with no payload; SetupCodeReq and LoginReq take their values from
	 * coreService at the time of the call, so those two fail while coreService is null.
	 */
	public static AppCommand CreateAppCommand(int command) throws Exception {
		switch (command) {
		case AppCommand.CommandID_WatchdogReq:
			return new WatchdogReq(coreService);
		case AppCommand.CommandID_SetupCodeReq:
			return new SetupCodeReq(coreService, coreService.GetSetupCode());
		case AppCommand.CommandID_LoginReq:
			return new LoginReq(coreService, coreService.GetLoginId(), coreService.GetSessionId());
		default:
			throw new Exception("CreateAppCommand(int): Command " + command + " not implemented");
		}
	}

	/**
	 * 
	 * @param data
	 *            byte array, size 2, low order byte first, high order byte last
	 * @return integer value
	 */
	public static int ParseDotNetByteArraySize2ToInt(byte[] data) {
		// Masked bytes do not overlap, so adding them works like OR. The result is always between
		// 0 and 65535, e.g. {0x34, 0x12} gives 0x1234 = 4660. Arrays shorter than two bytes throw,
		// and extra bytes are ignored.
		int value = 0;
		value += data[0] & 0xff;
		value += (data[1] & 0xff) << 8;
		return value;
	}

	/**
	 * 
	 * @param data
	 *            byte array, size 4, low order byte first, high order byte last
	 * @return integer value
	 */
	public static int ParseDotNetByteArraySize4ToInt(byte[] data) {
		// The top byte's shift can set the sign bit, so {0x01, 0x00, 0x00, 0x80} gives 0x80000001
		// = -2147483647. This method is the inverse of ParseIntToByteArray.
		int value = 0;
		value += data[0] & 0xff;
		value += (data[1] & 0xff) << 8;
		value += (data[2] & 0xff) << 16;
		value += (data[3] & 0xff) << 24;
		return value;
	}

	/**
	 * 
	 * @param data
	 *            byte array, size 8, low order byte first, high order byte last
	 * @return long value
	 */
	public static long ParseDotNetByteArraySize8ToLong(byte[] data) {
		long value = 0;
		value += data[0] & 0xff;
		// The cast applies before the mask, so the sign-extended byte is masked down to 0 to 255
		// as a long; shifts of 32 and above would be lost if the value stayed an int.
		value += ((long) data[1] & 0xff) << 8;
		value += ((long) data[2] & 0xff) << 16;
		value += ((long) data[3] & 0xff) << 24;
		value += ((long) data[4] & 0xff) << 32;
		value += ((long) data[5] & 0xff) << 40;
		value += ((long) data[6] & 0xff) << 48;
		value += ((long) data[7] & 0xff) << 56;
		return value;
	}

	/**
	 * 
	 * @param value
	 *            long value
	 * @return byte array, size 8, low order byte first, high order byte last
	 */
	public static byte[] ParseLongToDotNetByteArraySize8(long value) {
		byte[] data = new byte[8];
		for (int i = 0; i < data.length; i++) {
			// The arithmetic shift's sign bits are removed by the 0xff mask, so negative values
			// round-trip through ParseDotNetByteArraySize8ToLong, e.g. -1 gives eight 0xff bytes.
			data[i] = (byte) ((value >> (i * 8)) & 0xff);
		}
		return data;
	}

	/**
	 * 
	 * @param value
	 *            integer value
	 * @return byte array, size 4, low order byte first, high order byte last
	 */
	public static byte[] ParseIntToByteArray(int value) {
		byte[] data = new byte[4];
		// Each cast keeps only the low 8 bits, giving byte 0 as the least significant, the same
		// order ParseDotNetByteArraySize4ToInt reads.
		data[0] = (byte) value;
		data[1] = (byte) (value >>> 8);
		data[2] = (byte) (value >>> 16);
		data[3] = (byte) (value >>> 24);
		return data;
	}

	/**
	 * converts a server time stamp to a time stamp for Java "java.util.Date.Date(long)", value in ms since 00:00 Jan 1 1970
	 * 
	 * @param serverTimestamp
	 *            server time stamp
	 */
	public static long ConvertServerTimestampToJavaTimeStamp(long serverTimestamp) {
		// Divides before subtracting, so the server value is counted in units 1000 times smaller
		// than Java milliseconds. Any remainder below 1000 is truncated, and a server value
		// produced by ConvertJavaTimeStampToServerTimeStamp converts back exactly.
		return serverTimestamp / 1000 - 11644473600000L;
	}

	/**
	 * converts a Java time value in ms since Jan 01 1970 to a server time stamp
	 * 
	 * @param javaTimestamp
	 */
	public static long ConvertJavaTimeStampToServerTimeStamp(long javaTimestamp) {
		// The reverse of ConvertServerTimestampToJavaTimeStamp: it adds the offset and then
		// multiplies by 1000, e.g. 0 becomes 11644473600000000. The multiplication can overflow a
		// long for very large inputs.
		long timestamp = javaTimestamp + 11644473600000L;
		timestamp *= 1000;		
		return timestamp;
	}

	/**
	 * Compares the English state name with each NotificationState's text, ignoring case. It
	 * returns the matching string resource, or an empty string when nothing matches or no main
	 * activity is set. A null stateEN throws.
	 */
	public static String ParseLocalizedState(String stateEN) {
		if (_mainActivity == null)
			return "";

		if (stateEN.equalsIgnoreCase(Enums.NotificationState.Acknowledged.toString()))
			return _mainActivity.getString(R.string.Acknowledged);
		if (stateEN.equalsIgnoreCase(Enums.NotificationState.AcknowledgedHasGone.toString()))
			return _mainActivity.getString(R.string.AcknowledgedHasGone);
		if (stateEN.equalsIgnoreCase(Enums.NotificationState.HasGone.toString()))
			return _mainActivity.getString(R.string.HasGone);
		if (stateEN.equalsIgnoreCase(Enums.NotificationState.HasGoneInProgress.toString()))
			return _mainActivity.getString(R.string.HasGoneInProgress);
		if (stateEN.equalsIgnoreCase(Enums.NotificationState.Occurred.toString()))
			return _mainActivity.getString(R.string.Occurred);
		if (stateEN.equalsIgnoreCase(Enums.NotificationState.OccurredInProgress.toString()))
			return _mainActivity.getString(R.string.OccurredInProgress);
		return "";
	}

	public static String LocalizedTimestamp(Date timestamp) {
		// The pattern comes from the formatTimestamp resource, so _mainActivity must be set or
		// this call throws; the trip through Calendar keeps the same instant.
		SimpleDateFormat sdf = new SimpleDateFormat(_mainActivity.getString(R.string.formatTimestamp));
		Calendar cal = Calendar.getInstance();
		cal.setTime(timestamp);
		return sdf.format(cal.getTime());
	}

	public static short unsignByte(byte bValue) {
		// Reads the byte as unsigned, e.g. -1 becomes 255.
		return (short) (bValue & 0xFF);
	}

	/**
	 * Maps a command code to its name for log output; an unknown code is returned as its decimal
	 * text, e.g. 99 gives "99".
	 */
	public static String SubstituteCommandCode(int command) {
		try {
			switch (command) {
			case AppCommand.CommandID_WatchdogReq:
				return "WatchdogReq";
			case AppCommand.CommandID_WatchdogRes:
				return "WatchdogRes";
			case AppCommand.CommandID_SetupCodeReq:
				return "SetupCodeReq";
			case AppCommand.CommandID_SetupCodeRes:
				return "SetupCodeRes";
			case AppCommand.CommandID_LoginReq:
				return "LoginReq";
			case AppCommand.CommandID_LoginRes:
				return "LoginRes";
			case AppCommand.CommandID_EventReq:
				return "EventReq";
			case AppCommand.CommandID_EventRes:
				return "EventRes";
			case AppCommand.CommandID_EventUpdateReq:
				return "EventUpdateReq";
			case AppCommand.CommandID_EventUpdateRes:
				return "EventUpdateRes";
			case AppCommand.CommandID_NotificationInProgressReq:
				return "NotificationInProgressReq";
			case AppCommand.CommandID_NotificationInProgressRes:
				return "NotificationInProgressRes";
			case AppCommand.CommandID_EventAcknowledgementReq:
				return "EventAcknowledgementReq";
			case AppCommand.CommandID_EventAcknowledgementRes:
				return "EventAcknowledgementRes";
			case AppCommand.CommandID_NotificationStateReq:
				return "NotificationStateReq";
			case AppCommand.CommandID_NotificationStateRes:
				return "NotificationStateRes";
			case AppCommand.CommandID_ErrorResponse:
				return "ErrorResponse";
			default:
				return String.valueOf(command);
			}
		} catch (Exception e) {
			return "SubstituteCommandCode failed";
		}
	}

	public static boolean isLoggingActive() {
		return loggingActive;
	}

	public static void setLoggingActive(boolean active) {
		loggingActive = active;
	}
}
