/*
 * Checks, without a socket, the byte rules the service's traffic rests on: the telegram layout,
 * the GUID byte order, the little-endian number helpers and the server time stamp. It also checks
 * how EventReq and EventUpdateReq fill a CoreService's event details. The parser tests build a
 * real CoreService with Robolectric and call Execute directly on hand-made telegrams, then read
 * the results through GetEventDetails.
 */
package mitalor.aip.app.client.android;

import static mitalor.aip.app.client.android.PeerFixture.*;
import static mitalor.aip.app.client.android.TestPeer.concat;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.util.List;

import mitalor.aip.app.client.android.Enums.NotificationState;
import mitalor.aip.app.client.android.command.EventReq;
import mitalor.aip.app.client.android.command.EventUpdateReq;
import mitalor.aip.app.client.android.telegram.Header;
import mitalor.aip.app.client.android.telegram.Telegram;

/** The rules the service's jobs rest on: telegram layout, byte orders, conversions and the parsers. */
@RunWith(RobolectricTestRunner.class)
public class WireRulesTest {

    @Test
    public void telegramRoundTripKeepsHeaderFields() {
        byte[] bytes = new Telegram(37, 300, new byte[] { 5, 6, 7 }).ToByteArray();
        // The telegram 37 with counter 300 lays out as: four fixed bytes 03 19 01 00, then the
        // counter 300 = 0x012c little-endian as 2c 01, then command 37 as 25 00, then data length
        // 3 as four bytes, then two flag bytes in which the constructor sets 1, then the data.
        assertArrayEquals(new byte[] { 0x03, 0x19, 1, 0, 0x2c, 0x01, 37, 0, 3, 0, 0, 0, 1, 0, 5, 6, 7 }, bytes);
        // Clearing byte 12 must make Flags() read 0, which shows the flags' low byte sits at
        // offset 12.
        bytes[12] = 0;
        Telegram back = new Telegram(bytes);
        assertEquals(300, back.Header().GetTelegramCounter());
        assertEquals(37, back.Header().Command());
        assertEquals(3, back.Header().DataLength());
        assertEquals(0, back.Header().Flags());
        assertArrayEquals(new byte[] { 5, 6, 7 }, back.Data());

        assertNull(new Telegram(new Telegram(11, 65535, null).ToByteArray()).Data());
        // Counter 65535 survives the round trip, so the counter is read as an unsigned 16-bit
        // value. Null data stays null rather than becoming an empty array.
        assertEquals(65535, new Telegram(new Telegram(11, 65535, null).ToByteArray()).Header().GetTelegramCounter());
        // An array one byte shorter than Header.Length gives no header at all.
        assertNull(new Telegram(new byte[Header.Length - 1]).Header());
    }

    @Test
    public void appIdTravelsInDotNetByteOrder() {
        String id = "00112233-4455-6677-8899-aabbccddeeff";
        // In .NET order the first three groups are byte-reversed: 00112233 becomes 33 22 11 00,
        // 4455 becomes 55 44, 6677 becomes 77 66. The last eight bytes keep their text order.
        byte[] dotNet = { 0x33, 0x22, 0x11, 0x00, 0x55, 0x44, 0x77, 0x66, (byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff };
        assertArrayEquals(dotNet, new AppID(id).GetByteInGUIDFormat());
        assertEquals(id, new AppID(dotNet, false).toString());
        // GetByte keeps text order, so byte 0 is 0x00 and byte 3 is 0x33, unlike the GUID format.
        assertEquals(0x00, new AppID(id).GetByte()[0]);
        assertEquals(0x33, new AppID(id).GetByte()[3]);
        // With true as the second argument, the bytes are taken as the ID's text itself, not as
        // binary GUID bytes.
        assertEquals(id, new AppID(id.getBytes(), true).toString());
    }

    @Test
    public void numberAndTimeConversions() {
        assertEquals(0x1234, Helper.ParseDotNetByteArraySize2ToInt(new byte[] { 0x34, 0x12 }));
        // The two-byte reader is unsigned: fe ff gives 0xfffe (65534), not -2.
        assertEquals(0xfffe, Helper.ParseDotNetByteArraySize2ToInt(new byte[] { (byte) 0xfe, (byte) 0xff }));
        assertEquals(-1, Helper.ParseDotNetByteArraySize4ToInt(Helper.ParseIntToByteArray(-1)));
        assertEquals(0x7f000001, Helper.ParseDotNetByteArraySize4ToInt(Helper.ParseIntToByteArray(0x7f000001)));
        long big = 0x0123456789abcdefL;
        assertEquals(big, Helper.ParseDotNetByteArraySize8ToLong(Helper.ParseLongToDotNetByteArraySize8(big)));
        // The eight-byte form is little-endian: the lowest byte 0xef comes first.
        assertEquals((byte) 0xef, Helper.ParseLongToDotNetByteArraySize8(big)[0]);
        // Java time 0 becomes 11644473600000 ms plus 0, times 1000, so server stamps are Java
        // milliseconds shifted by that offset and scaled by 1000.
        assertEquals(11644473600000000L, Helper.ConvertJavaTimeStampToServerTimeStamp(0));
        long now = System.currentTimeMillis();
        // The round trip must return the exact millisecond, so the conversion back loses nothing.
        assertEquals(now, Helper.ConvertServerTimestampToJavaTimeStamp(Helper.ConvertJavaTimeStampToServerTimeStamp(now)));
    }

    private static CoreService service(boolean unicode) {
        CoreService service = Robolectric.buildService(CoreService.class).create().get();
        // The Unicode flag chooses the charset the parsers use for strings: UTF-8 when true,
        // Cp1252 when false, as the next test shows.
        service.Unicode(unicode);
        return service;
    }

    private static List<String> parsedEvent(CoreService service, byte[] strings) throws Exception {
        // The event data is the IDs, then the time stamp, then the ESC-separated strings, carried
        // in a command 30 telegram with counter 1.
        byte[] data = concat(ids(), time(System.currentTimeMillis()), strings);
        new EventReq(service, new Telegram(30, 1, data).Header(), data).Execute();
        return service.GetEventDetails(NOTIFICATION);
    }

    @Test
    public void eventParserReadsStringsInTheLoginsCharset() throws Exception {
        List<String> utf8 = parsedEvent(service(true), "Tank\u001bT-2\u001bÜberlauf".getBytes("UTF-8"));
        // Details indexes 4, 5 and 6 hold the item name, the readable ID and the text. Index 7
        // holds the state, which is Occurred for a new event.
        assertEquals("Tank", utf8.get(4));
        assertEquals("T-2", utf8.get(5));
        assertEquals("Überlauf", utf8.get(6));
        assertEquals(NotificationState.Occurred.toString(), utf8.get(7));

        assertEquals("Überlauf", parsedEvent(service(false), "Tank\u001bT-2\u001bÜberlauf".getBytes(Charset.forName("Cp1252"))).get(6));
        // a missing text becomes a single space
        assertEquals(" ", parsedEvent(service(true), "Tank\u001bT-2".getBytes("UTF-8")).get(6));
    }

    @Test
    public void updateParserReadsNamesForTheSetFlags() throws Exception {
        CoreService service = service(true);
        parsedEvent(service, "Tank\u001bT-2\u001bOverflow".getBytes("UTF-8"));
        // With only the last flag set, the state becomes OccurredInProgress. The single name goes
        // to index 10, and index 11 stays empty.
        byte[] onlyInProgress = updateRequest(0, 0, 1, "Ben");
        new EventUpdateReq(service, new Telegram(32, 2, onlyInProgress).Header(), onlyInProgress).Execute();
        List<String> details = service.GetEventDetails(NOTIFICATION);
        assertEquals(NotificationState.OccurredInProgress.toString(), details.get(7));
        assertEquals("Ben", details.get(10));
        assertEquals("", details.get(11));

        // With the first two flags set, the state becomes AcknowledgedHasGone and "Anna" goes to
        // index 11. Index 12 must then be filled too.
        byte[] acknowledgedGone = updateRequest(1, 1, 0, "Anna");
        new EventUpdateReq(service, new Telegram(32, 3, acknowledgedGone).Header(), acknowledgedGone).Execute();
        details = service.GetEventDetails(NOTIFICATION);
        assertEquals(NotificationState.AcknowledgedHasGone.toString(), details.get(7));
        assertEquals("Anna", details.get(11));
        assertFalse(details.get(12).isEmpty());
    }

    @Test
    public void updateFlagsMapToStates() {
        NotificationState[] expected = { NotificationState.Occurred, NotificationState.OccurredInProgress, NotificationState.Acknowledged,
                NotificationState.Acknowledged, NotificationState.HasGone, NotificationState.HasGoneInProgress,
                NotificationState.AcknowledgedHasGone, NotificationState.AcknowledgedHasGone };
        for (int flags = 0; flags < 8; flags++) {
            // Bit 4 means gone, bit 2 means acknowledged and bit 1 means in progress. For example,
            // flags 5 (binary 101) give HasGoneInProgress. Acknowledged outranks in progress, so
            // flags 3 and 7 map like 2 and 6.
            boolean gone = (flags & 4) != 0, acknowledged = (flags & 2) != 0, inProgress = (flags & 1) != 0;
            MessagingProcessUpdate update = new MessagingProcessUpdate(null, null, null, gone, acknowledged, inProgress, null, null, null,
                    null, null, null);
            assertEquals("flags " + flags, expected[flags], update.NotificationState());
        }
    }
}
