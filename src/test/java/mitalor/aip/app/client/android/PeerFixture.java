/*
 * Shared setup for the tests that talk to a TestPeer server. Each test gets a new peer before it
 * runs; afterwards the service is destroyed before the peer is closed. start() creates CoreService
 * and keeps an ICoreServiceRemote proxy on its binder. startLoggedIn() stores the address and
 * login ID first, so the service connects and completes the peer's login exchange. The static
 * helpers build the binary bodies the peer sends: three GUIDs, 8-byte server-format times, then
 * UTF-8 text.
 */
package mitalor.aip.app.client.android;

import static mitalor.aip.app.client.android.PhoneHost.*;
import static mitalor.aip.app.client.android.TestPeer.concat;
import static mitalor.aip.app.client.android.TestPeer.guid;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import mitalor.aip.app.client.android.telegram.Telegram;

/** A running CoreService with TestPeer as its server on 127.0.0.1:28207: the steps the jobs' tests share. */
abstract class PeerFixture {
    static final String LOGIN_ID = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0";
    static final String EVENT = "11111111-2222-3333-4444-555555555555";
    static final String NOTIFICATION = "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee";
    static final String RECEIVER = "12345678-9abc-def0-1234-56789abcdef0";

    TestPeer peer;
    ServiceController<CoreService> service;
    ICoreServiceRemote binder;

    @Before
    public void openPeer() throws Exception {
        peer = new TestPeer();
    }

    @After
    public void close() throws Exception {
        if (service != null)
            service.destroy();
        peer.close();
    }

    void start() {
        service = startCoreService();
        binder = ICoreServiceRemote.Stub.asInterface(service.get().onBind(new Intent()));
    }

    /** The service starts with a stored login ID and logs in. */
    void startLoggedIn() throws Exception {
        // commit() rather than apply() writes the values synchronously, so they are stored before
        // the service starts and looks for a login ID.
        app().getSharedPreferences("service", 0).edit().putString("serverAddress", "127.0.0.1").putString("loginID", LOGIN_ID).commit();
        start();
        // The first telegram on the accepted connection must be type 22. The peer answers with 23
        // and a GUID, and the test then waits for the Connected broadcast.
        Telegram login = peer.accept().expect(22);
        peer.reply(login, 23, guid("99999999-8888-7777-6666-555555555555"));
        assertTrue(waitFor(() -> broadcast("ConnectionChanged", "ConnectionState", "Connected"), 5000));
    }

    static boolean broadcast(String action, String key, String value) {
        return broadcasts(action, key, value) > 0;
    }

    static int broadcasts(String action, String key, String value) {
        int count = 0;
        // a copy: the service's threads broadcast meanwhile
        for (Intent intent : shadowOf(app()).getBroadcastIntents().toArray(new Intent[0]))
            if (action.equals(intent.getAction()) && value.equals(intent.getStringExtra(key)))
                count++;
        return count;
    }

    /**
     * The 48-byte prefix every request body here starts with: the event, notification and receiver
     * GUIDs, in that order.
     */
    static byte[] ids() {
        return concat(guid(EVENT), guid(NOTIFICATION), guid(RECEIVER));
    }

    static byte[] time(long javaTime) {
        // Zero is written as 0 instead of being converted; any other Java time is first turned
        // into the server's timestamp.
        return Helper.ParseLongToDotNetByteArraySize8(javaTime == 0 ? 0 : Helper.ConvertJavaTimeStampToServerTimeStamp(javaTime));
    }

    static byte[] eventRequest(String strings) {
        return concat(ids(), time(System.currentTimeMillis()), strings.getBytes(StandardCharsets.UTF_8));
    }

    /** Flags gone, acknowledged, in progress, their times, the source byte, then the names. */
    static byte[] updateRequest(int gone, int acknowledged, int inProgress, String names) {
        long now = System.currentTimeMillis();
        // Each time is flag × now. A flag of 1 gives the current time; a flag of 0 gives 0, which
        // time() writes unconverted. For example, updateRequest(1, 0, 0, ...) carries a gone time
        // and two zero times.
        return concat(ids(), new byte[] { (byte) gone, (byte) acknowledged, (byte) inProgress }, time(gone * now), time(acknowledged * now),
                time(inProgress * now), new byte[] { 1 }, names.getBytes(StandardCharsets.UTF_8));
    }

    /** The peer raises an alarm; the client answers 31 and 38 "Received". */
    void receiveEvent() throws Exception {
        // Telegram type 30 with counter 7; its three strings are separated by U+001B.
        peer.send(30, 7, eventRequest("Pump 1\u001bP-001\u001bPressure too low"));
        Telegram response = peer.expect(31);
        // The answer must echo the request's counter and carry only the receiver GUID as data.
        assertEquals(7, response.Header().GetTelegramCounter());
        assertArrayEquals(guid(RECEIVER), response.Data());
        Telegram state = peer.expect(38);
        // The state telegram starts with the same 48 ID bytes, and byte 56 holds the state the
        // client reports.
        assertArrayEquals(ids(), Arrays.copyOf(state.Data(), 48));
        assertEquals(Enums.NotificationStateForServer.Received.Value(), state.Data()[56]);
        peer.reply(state, 39, null);
    }

    String[] events() {
        try {
            // Wraps the binder's checked exceptions in AssertionError, so the call can be used
            // inside waitFor lambdas.
            return binder.getEvents();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

}
