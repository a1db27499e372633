/*
 * Parses a server update about an existing notification: whether it has gone, been acknowledged or
 * is in progress, when each happened, and which receiver names go with it. The constructor decodes
 * the body and keeps the header's counter. Execute packs all fields into a MessagingProcessUpdate,
 * reports it to the service as a list change, and answers with an EventUpdateRes that carries that
 * counter.
 */
package mitalor.aip.app.client.android.command;

import android.util.Log;

import java.util.Date;

import mitalor.aip.app.client.android.AppID;
import mitalor.aip.app.client.android.CoreService;
import mitalor.aip.app.client.android.Helper;
import mitalor.aip.app.client.android.MessagingProcessUpdate;
import mitalor.aip.app.client.android.telegram.Header;
import mitalor.aip.app.client.android.telegram.Telegram;

//Updates the value in the list and answers with an EventUpdateRes.
public class EventUpdateReq extends AppCommand {
    private AppID _occurredEventId; // identifies notification event
    private AppID _notificationId;
    private AppID _receiverNotificationId; // identifies notification receiver
    // update
    private Boolean _hasGone;
    private Boolean _hasAcknowledged;
    private Boolean _inProgress;
    // update times
    private Date _hasGoneTime;
    private Date _hasAcknowledgedTime;
    private Date _inProgressTime;
    // _hasAcknowledgedSource
    private Byte _hasAcknowledgedSource;
    private String _hasAcknowledgedReceiverName;
    private String _inProgressReceiverName;

    /**
     * Body layout: ids at 0, 16 and 32; flag bytes at 48, 49 and 50; three 8-byte timestamps at
     * 51, 59 and 67; a source byte at 75; names from 76 to the end. The fixed part is 76 bytes
     * long.
     */
    public EventUpdateReq(CoreService service, Header header, byte[] data) {
        super(CommandID_EventUpdateReq, service);

        _telegramCounter = header.TelegramCounter();

        try {
            byte[] tempArray = new byte[16];
            byte[] timeBytes = new byte[8];

            for (int i = 0; i < 16; i++) {
                tempArray[i] = data[i];
            }
            // Guid _occurredEventId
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

            // Boolean _hasGone
            if (data[48] == 1) {
                // A flag byte is true only when it is exactly 1. Any other value, such as 2, reads
                // as false.
                _hasGone = true;
            } else {
                _hasGone = false;
            }

            // Boolean _hasAcknowledged
            if (data[49] == 1) {
                _hasAcknowledged = true;
            } else {
                _hasAcknowledged = false;
            }

            // Boolean _inProgress;
            if (data[50] == 1) {
                _inProgress = true;
            } else {
                _inProgress = false;
            }

            for (int i = 0; i < 8; i++) {
                timeBytes[i] = data[51 + i];
            }
            // convert byte array into long
            long hasGoneTime = Helper.ParseDotNetByteArraySize8ToLong(timeBytes);
            // A raw value of zero means the time is not set, so the Date stays null instead of
            // becoming a converted zero. The same rule holds for the other two timestamps.
            if (hasGoneTime != 0) {
                // convert .Net tick time stamp to Java time stamp
                long hasGoneTimeConv = Helper.ConvertServerTimestampToJavaTimeStamp(hasGoneTime);
                // Date _hasGoneTime
                _hasGoneTime = new Date(hasGoneTimeConv);
            }

            for (int i = 0; i < 8; i++) {
                timeBytes[i] = data[59 + i];
            }
            // convert byte array into long
            long hasAcknowledgedTime = Helper.ParseDotNetByteArraySize8ToLong(timeBytes);
            if (hasAcknowledgedTime != 0) {
                // convert .Net tick time stamp to Java time stamp
                long hasAcknowledgedTimeConv = Helper.ConvertServerTimestampToJavaTimeStamp(hasAcknowledgedTime);
                // Date _hasAcknowledgedTime
                _hasAcknowledgedTime = new Date(hasAcknowledgedTimeConv);
            }

            for (int i = 0; i < 8; i++) {
                timeBytes[i] = data[67 + i];
            }
            // convert byte array into long
            long inProgressTime = Helper.ParseDotNetByteArraySize8ToLong(timeBytes);
            if (inProgressTime != 0) {
                // convert .Net tick time stamp to Java time stamp
                long inProgressTimeConv = Helper.ConvertServerTimestampToJavaTimeStamp(inProgressTime);
                // Date _inProgressTime;
                _inProgressTime = new Date(inProgressTimeConv);
            }

            // byte _hasAcknowledgedSource
            _hasAcknowledgedSource = data[75];

            // read var length string: the names follow the source byte, from 76 to the end
            byte[] dataString = new byte[data.length - 76];
            for (int i = 0; i < dataString.length; i++) {
                dataString[i] = data[76 + i];
            }
            // convert byte[] to string array
            String charSet = "Cp1252";
            if (_service.Unicode()) {
                charSet = "UTF-8";
            }
            // The text is trimmed here, unlike in EventReq. This drops leading and trailing
            // characters up to space, including a stray byte 27 at either end.
            String wholeString = new String(dataString, charSet).trim();
            String[] tempStringArray = wholeString.split(new String(new byte[]{27}, charSet));

            // Names are read only for flags that are set, and the acknowledging name comes first.
            // With both flags set, field 0 is the acknowledger and field 1 the in-progress
            // receiver. With only in progress set, field 0 is the in-progress receiver. With
            // neither set, no name is read and both stay null.
            if (_hasAcknowledged == true) {
                // string[0] _hasAcknowledgedReceiverName
                _hasAcknowledgedReceiverName = tempStringArray[0];

                if (_inProgress == true) {
                    // string[1] _inProgressReceiverName
                    _inProgressReceiverName = tempStringArray[1];
                }
            } else if (_inProgress == true) {
                // string[0] _inProgressReceiverName
                _inProgressReceiverName = tempStringArray[0];
            }


        } catch (Exception ex) {
            // Unlike EventReq, a parse error is logged and not rethrown. Fields decoded before the
            // error keep their values, and the rest stay null.
            Log.e(getClass().getSimpleName(), "EventUpdateReq() " + ex.getMessage());
        }
    }

    @Override
    public void Execute() {
        Log.d(getClass().getSimpleName(), "Execute()");
        MessagingProcessUpdate mp = new MessagingProcessUpdate(_occurredEventId, _notificationId, _receiverNotificationId, _hasGone, _hasAcknowledged, _inProgress, _hasGoneTime, _hasAcknowledgedTime, _inProgressTime, _hasAcknowledgedSource, _hasAcknowledgedReceiverName, _inProgressReceiverName);
        // The list change is reported before the EventUpdateRes is sent, and the response reuses
        // the counter read from the header.
        _service.MessagingProcessListChanged(mp);
        _service.SendEventUpdateResponse(_receiverNotificationId, _telegramCounter);
    }

    @Override
    public Telegram GetTelegram() {
        return null;
    }

}
