/*
 * Parses an event pushed by the server and turns it into a new messaging process in state
 * Occurred. The constructor takes the counter from the received header and decodes the body.
 * Execute then stores the process, answers with an EventRes that carries the same counter, and
 * reports the notification to the server as Received. GetTelegram returns null because this
 * command has no outgoing form.
 */
package mitalor.aip.app.client.android.command;

import android.util.Log;

import java.util.Date;

import mitalor.aip.app.client.android.AppID;
import mitalor.aip.app.client.android.CoreService;
import mitalor.aip.app.client.android.Enums;
import mitalor.aip.app.client.android.Helper;
import mitalor.aip.app.client.android.MessagingProcess2;
import mitalor.aip.app.client.android.telegram.Header;
import mitalor.aip.app.client.android.telegram.Telegram;

public class EventReq extends AppCommand {

    private AppID _occurredEventId;
    private AppID _notificationId;
    private AppID _receiverNotificationId;
    private Date _eventOccurredTime;
    private String _readableId;
    private String _itemname; // Event title
    private String _eventText; // Event description

    public EventReq(CoreService service, Header header, byte[] data) throws Exception {
        super(CommandID_EventReq, service);

        // The EventRes sent from Execute echoes this counter back to the server.
        _telegramCounter = header.TelegramCounter();

        // Body layout: three 16-byte ids at 0, 16 and 32, an 8-byte timestamp at 48, then text
        // from byte 56 to the end. Any failure is rethrown as a new Exception prefixed with the
        // class name. Examples are a body shorter than 56 bytes or text with fewer than two
        // fields.
        try {

            byte[] tempArray = new byte[16];
            byte[] timeBytes = new byte[8];

            for (int i = 0; i < 16; i++) {
                tempArray[i] = data[i];
            }
            // Guid_occurredEventId
            _occurredEventId = new AppID(tempArray, false);

            for (int i = 0; i < 16; i++) {
                tempArray[i] = data[16 + i];
            }
            // Guid _notificationId
            _notificationId = new AppID(tempArray, false);

            for (int i = 0; i < 16; i++) {
                tempArray[i] = data[32 + i];
            }
            // Guid _receiverNotificationId
            _receiverNotificationId = new AppID(tempArray, false);

            for (int i = 0; i < 8; i++) {
                timeBytes[i] = data[48 + i];
            }

            // Date _eventOccurredTime
            _eventOccurredTime = new Date(Helper.ConvertServerTimestampToJavaTimeStamp(Helper.ParseDotNetByteArraySize8ToLong(timeBytes)));

            // read var length string
            byte[] dataString = new byte[data.length - 56];
            for (int i = 0; i < dataString.length; i++) {
                dataString[i] = data[56 + i];
            }
            // convert byte[] to string array
            String charSet = "Cp1252";
            if (_service.Unicode()) {
                charSet = "UTF-8";
            }
            // The text is not trimmed here, unlike in EventUpdateReq.
            String wholeString = new String(dataString, charSet);

            // Fields are split on a single byte of value 27, encoded in the same charset. For
            // example, "Pump", byte 27, "42" gives item name Pump and readable id 42, and no third
            // field.
            String[] tempStringArray = wholeString.split(new String(new byte[]{27},
                    charSet));

            // string[0] _itemName
            _itemname = tempStringArray[0];

            // string[1] _readableId
            _readableId = tempStringArray[1];

            // string[2] _eventText, may be missing
            if (tempStringArray.length < 3) {
                // missing description becomes a single space
                _eventText = " ";
            } else {
                _eventText = tempStringArray[2];
            }

        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "EventReq() " + e.getMessage());
            throw new Exception(getClass().getSimpleName() + " EventReq(): " + e.getMessage());
        }
    }

    @Override
    public void Execute() {
        Log.d(getClass().getSimpleName(), "Execute()");
        Log.d(getClass().getSimpleName(), "data " + _eventText);
        // Order: store the process, answer the push with an EventRes that uses the received
        // counter, then report state Received for all three ids.
        _service.AddMessagingProcess(new MessagingProcess2(Enums.NotificationState.Occurred, _occurredEventId, _notificationId, _receiverNotificationId, _eventOccurredTime, _itemname, _readableId, _eventText));
        _service.SendEventResponse(_receiverNotificationId, _telegramCounter);
        _service.SendNotificationStateRequest(_occurredEventId, _notificationId, _receiverNotificationId, Enums.NotificationStateForServer.Received);
    }

    @Override
    public Telegram GetTelegram() {
        return null;
    }


}
