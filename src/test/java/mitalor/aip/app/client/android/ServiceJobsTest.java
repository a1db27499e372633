package mitalor.aip.app.client.android;

import static mitalor.aip.app.client.android.PhoneHost.*;
import static mitalor.aip.app.client.android.TestPeer.concat;
import static mitalor.aip.app.client.android.TestPeer.guid;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mitalor.aip.app.client.android.telegram.Telegram;

/** The service's jobs over a real socket to 127.0.0.1:28207, with TestPeer as the server. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest extends PeerFixture {
    @Test
    public void registersWithSetupCodeAndLogsIn() throws Exception {
        start();
        // The fourth argument, "4711", is the setup code. With no stored login ID, the client
        // connects and sends it as command 20.
        binder.updateSettings("127.0.0.1", "", "", "4711", true, true, false);
        Telegram setup = peer.accept().expect(20);
        // The setup data is the code as a four-byte integer in the Helper's little-endian order,
        // so the string "4711" must arrive as the int 4711.
        assertEquals(4711, Helper.ParseDotNetByteArraySize4ToInt(setup.Data()));
        // Answer 21 carries the new login ID as GUID bytes. The client must store it, as the next
        // assertion checks, and then log in with it as command 22 without further prompting.
        peer.reply(setup, 21, guid(LOGIN_ID));
        Telegram login = peer.expect(22);
        assertEquals(LOGIN_ID, app().getSharedPreferences("service", 0).getString("loginID", ""));
        // The login data starts with one byte ahead of the 16-byte GUID, so bytes 1 to 16 are
        // compared with the ID.
        assertArrayEquals(guid(LOGIN_ID), Arrays.copyOfRange(login.Data(), 1, 17));
        peer.reply(login, 23, guid("99999999-8888-7777-6666-555555555555"));
        // Connected is only expected after answer 23. waitFor polls for at most 5000 ms.
        assertTrue(waitFor(() -> broadcast("ConnectionChanged", "ConnectionState", "Connected"), 5000));
    }

    @Test
    public void logsInWithStoredIdAndReportsRefusal() throws Exception {
        // With an address and a login ID already stored, start goes straight to login (22), so no
        // setup telegram is expected.
        app().getSharedPreferences("service", 0).edit().putString("serverAddress", "127.0.0.1").putString("loginID", LOGIN_ID).commit();
        start();
        Telegram login = peer.accept().expect(22);
        assertArrayEquals(guid(LOGIN_ID), Arrays.copyOfRange(login.Data(), 1, 17));
        // A 255 answer with no data is a refusal. The client must report LoginFailed and also
        // broadcast Disconnected.
        peer.reply(login, 255, null);
        assertTrue(waitFor(() -> broadcast("ErrorOccurred", "some_msg", app().getString(R.string.LoginFailed)), 5000));
        assertTrue(broadcast("ConnectionChanged", "ConnectionState", "Disconnected"));
    }

    @Test
    public void receivesAnAlarm() throws Exception {
        startLoggedIn();
        receiveEvent();
        assertTrue(waitFor(() -> events().length == 1, 5000));
        // Event list entries are joined with semicolons: the state, then the notification ID, with
        // the item name and the text as the last two fields.
        assertTrue(events()[0].startsWith("Occurred;" + NOTIFICATION + ";"));
        assertTrue(events()[0].endsWith(";Pump 1;Pressure too low"));
        // The alarm is expected as Android notification 1, titled with the event text rather than
        // the item name.
        Notification shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Pressure too low", shadowOf(shown).getContentTitle());
    }

    @Test
    public void appliesAnEventUpdate() throws Exception {
        startLoggedIn();
        receiveEvent();
        // the header arrives in two pieces
        peer.sendInTwoPieces(32, 8, updateRequest(0, 1, 1, "Anna\u001bBen"));
        Telegram response = peer.expect(33);
        // Response 33 must repeat counter 8 from the update, which is how the server pairs them.
        assertEquals(8, response.Header().GetTelegramCounter());
        // The flags given as 0, 1, 1 set both acknowledged and in progress, and the state becomes
        // Acknowledged because acknowledgement outranks in progress (see updateFlagsMapToStates).
        assertTrue(waitFor(() -> events().length == 1 && events()[0].startsWith("Acknowledged;"), 5000));
        List<String> details = binder.getEventsDetails(NOTIFICATION);
        assertEquals("Ben", details.get(10));
        assertEquals("Anna", details.get(11));
        assertFalse(details.get(8).isEmpty());
        assertFalse(details.get(9).isEmpty());
    }

    @Test
    public void setsInProgressAndAcknowledges() throws Exception {
        startLoggedIn();
        receiveEvent();
        binder.setNotificationState(NOTIFICATION, "SetInProgress");
        // The in-progress request carries exactly the event's ID bytes and nothing after them.
        Telegram inProgress = peer.expect(34);
        assertArrayEquals(ids(), inProgress.Data());
        // Result byte 10 in answer 35 means success and is shown as progSuccess. Success messages
        // also travel under the ErrorOccurred action.
        peer.reply(inProgress, 35, concat(ids(), new byte[] { 10 }));
        assertTrue(waitFor(() -> broadcast("ErrorOccurred", "some_msg", app().getString(R.string.resultMessage_progSuccess)), 5000));

        binder.setNotificationState(NOTIFICATION, "SetAcknowledged");
        Telegram acknowledge = peer.expect(36);
        // The acknowledge request appends one byte, 0, after the IDs.
        assertArrayEquals(concat(ids(), new byte[] { 0 }), acknowledge.Data());
        // Result byte 11 is reported as eventAlreadyAcknowledged.
        peer.reply(acknowledge, 37, concat(ids(), new byte[] { 11 }));
        assertTrue(waitFor(() -> broadcast("ErrorOccurred", "some_msg", app().getString(R.string.resultMessage_eventAlreadyAcknowledged)), 5000));
    }

    @Test
    public void keepAliveAndReconnectOnMissingReply() throws Exception {
        startLoggedIn();
        // the server drops the connection: the client connects again and logs in
        peer.reply(peer.accept().expect(22), 23, guid("99999999-8888-7777-6666-555555555555"));
        // The count must reach 2, one Connected per login, which shows the reconnect went through
        // the full login.
        assertTrue(waitFor(() -> broadcasts("ConnectionChanged", "ConnectionState", "Connected") == 2, 5000));
        deliverAlarm();
        Telegram watchdog = peer.expect(10);
        // The watchdog is answered with the same counter and no data. runLooper then gives the
        // client time to take the answer before the next wakeup.
        peer.reply(watchdog, 11, null);
        runLooper(300);
        deliverAlarm();
        // This watchdog is left unanswered on purpose.
        peer.expect(10);
        // unanswered: the next wakeup rebuilds the socket and logs in again
        deliverAlarm();
        peer.accept();
        Telegram next = peer.read();
        // Telegrams sent on the new socket before the login are skipped. If no 22 comes, read
        // fails on the 10 s socket timeout.
        while (next.Header().Command() != 22)
            next = peer.read();
    }

    @Test
    public void bootStartsServiceWhenAutostartAllows() {
        Intent boot = new Intent("android.intent.action.BOOT_COMPLETED");
        new AlarmReceiver().onReceive(app(), boot);
        // With no autostart preference stored, boot starts CoreService. getNextStartedService
        // removes the entry it returns, so the later null check sees only what the second boot
        // did.
        assertEquals(new ComponentName(PACKAGE, CoreService.class.getName()), shadowOf(app()).getNextStartedService().getComponent());

        // With autostart stored as false, the same boot broadcast must start nothing.
        app().getSharedPreferences("app", 0).edit().putBoolean("autostart", false).commit();
        new AlarmReceiver().onReceive(app(), boot);
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void reconnectsWhenMobileSwitchesToWifi() throws Exception {
        startLoggedIn();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Switching to a mobile network alone is not checked for a reconnect. It sets the starting
        // point for the switch to wifi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        runLooper(200);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        runLooper(200);
        // After the switch to wifi, the client must open a new connection and log in again.
        peer.accept().expect(22);
    }

    @Test
    public void listSurvivesRestartAndOldFileIsMigrated() throws Exception {
        start();
        MessagingProcess2 added = new MessagingProcess2(Enums.NotificationState.Occurred, new AppID(EVENT), new AppID(NOTIFICATION),
                new AppID(RECEIVER), new Date(), "Pump 1", "P-001", "Pressure too low");
        service.get().AddMessagingProcess(added);
        // The worker thread is read by reflection from the private _worker field. A rename of that
        // field makes this test fail with NoSuchFieldException.
        Field workerField = CoreService.class.getDeclaredField("_worker");
        workerField.setAccessible(true);
        Thread worker = (Thread) workerField.get(service.get());
        service.destroy();
        // The saved file is read only after the worker has ended, so the list has been written
        // when the file is opened.
        assertTrue(waitFor(() -> !worker.isAlive(), 2000));
        try (ObjectInputStream in = new ObjectInputStream(app().openFileInput("messagingProcesses.ser"))) {
            // the stored record equals the one it was written from
            assertTrue(((Map<String, MessagingProcess2>) in.readObject()).get(NOTIFICATION).IsEqualTo(added));
        }
        start();
        // After a restart the list is read back from messagingProcesses.ser, so the event is there
        // without any server traffic.
        assertEquals(1, events().length);
        assertTrue(events()[0].startsWith("Occurred;" + NOTIFICATION));
        service.destroy();

        MessagingProcess old = new MessagingProcess();
        // Each pair names a MessagingProcess field and its value. The fields are set by
        // reflection, so these names must match the old class exactly.
        Object[][] fields = { { "_state", Enums.NotificationState.HasGone }, { "_occurredEventId", new AppID(EVENT) },
                { "_notificationId", new AppID(NOTIFICATION) }, { "_receiverNotificationId", new AppID(RECEIVER) },
                { "_eventOccurredTime", new Date() }, { "_itemname", "Tank 2" }, { "_readableId", "T-2" }, { "_eventtext", "Overflow" } };
        for (Object[] field : fields) {
            Field f = MessagingProcess.class.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(old, field[1]);
        }
        Map<String, MessagingProcess> oldList = new HashMap<>();
        oldList.put(NOTIFICATION, old);
        // A map of old-type records is written under the same file name the service uses.
        try (ObjectOutputStream out = new ObjectOutputStream(app().openFileOutput("messagingProcesses.ser", Context.MODE_PRIVATE))) {
            out.writeObject(oldList);
        }
        // On start the service must read the old records and turn them into current entries: state
        // HasGone, with readable ID "T-2" at details index 5.
        start();
        assertEquals(1, events().length);
        assertTrue(events()[0].startsWith("HasGone;" + NOTIFICATION + ";"));
        assertEquals("T-2", binder.getEventsDetails(NOTIFICATION).get(5));
    }

    @Test
    public void errorRepliesReachTheWaitingRequest() throws Exception {
        startLoggedIn();
        receiveEvent();
        binder.setNotificationState(NOTIFICATION, "SetAcknowledged");
        // A 255 answer to acknowledge must reach the waiting request. It is reported as
        // AcknowledgingFailed under the ConnectionChanged action, not ErrorOccurred.
        peer.reply(peer.expect(36), 255, null);
        assertTrue(waitFor(() -> broadcast("ConnectionChanged", "some_msg", app().getString(R.string.AcknowledgingFailed)), 5000));
        binder.setNotificationState(NOTIFICATION, "SetInProgress");
        peer.reply(peer.expect(34), 255, null);
        assertTrue(waitFor(() -> broadcast("ConnectionChanged", "some_msg", app().getString(R.string.NotificationInProgressFailed)), 5000));

        // A new setup code makes the client connect anew, hence accept(), and send 20. A 255
        // answer there gives SetupFailed under ErrorOccurred.
        binder.setupCodeChanged("1234");
        peer.reply(peer.accept().expect(20), 255, null);
        assertTrue(waitFor(() -> broadcast("ErrorOccurred", "some_msg", app().getString(R.string.SetupFailed)), 5000));
    }

    @Test
    public void writesTheLogFileWhileLoggingIsOn() {
        app().getSharedPreferences("service", 0).edit().putBoolean("logging", true).commit();
        start();
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The log is expected on external storage, in a folder named after the app, as AIPApp_
        // followed by the day in yyyy-MM-dd format and .txt.
        File log = new File(Environment.getExternalStorageDirectory(), app().getString(R.string.app_name) + "/AIPApp_" + day + ".txt");
        assertTrue(log.exists());
        assertTrue(log.length() > 0);
        Helper.setLoggingActive(false);
    }
}
