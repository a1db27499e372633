/*
 * Parses the server's answer to an acknowledgement request: a 49-byte body holding three 16-byte
 * ids and a result byte. Execute passes the notification id, this command's code and the result to
 * the service, then broadcasts that a response arrived. The responseID constants name result byte
 * values.
 */
package mitalor.aip.app.client.android.command;

import android.util.Log;

import mitalor.aip.app.client.android.AppID;
import mitalor.aip.app.client.android.CoreService;
import mitalor.aip.app.client.android.Enums;
import mitalor.aip.app.client.android.R;
import mitalor.aip.app.client.android.telegram.Telegram;

public class EventAcknowledgementRes extends AppCommand {
    public static final int responseID_Success = 0x0A;
    public static final int responseID_AlreadyAcknowledged = 0x0B;
    public static final int responseID_NotToAcknowledge = 0x0C;
    public static final int responseID_Failed = 0x0D;
    public static final int responseID_ReceiverHasNoPermission = 0x0E;
    public static final int responseID_AgentNotConnected = 0x14;
    public static final int responseID_NoResponse = 0x15;
    private AppID _occurredEventId;
    private AppID _notificationId;
    private AppID _receiverNotificationId;
    private Byte _result;

    /**
     * Any body length other than 49 is logged and then thrown, so no partly filled response object
     * is created.
     */
    public EventAcknowledgementRes(CoreService service, Telegram telegram) throws Exception {
        super(CommandID_EventAcknowledgementRes, service);
        _telegram = telegram;
        byte[] data = _telegram.Data();
        if (data.length != 49) {
            Log.e(getClass().getSimpleName(), "EventAcknowledgementRes(): data length does not match 49 Byte (length = " + data.length + ")");

            throw new Exception(getClass().getSimpleName() + " EventAcknowledgementRes(): data length does not match 49 Byte (length = " + data.length + ")");
        } else {
            // Offsets: occurred event id at 0-15, notification id at 16-31, receiver notification
            // id at 32-47, result at 48.
            byte[] tempArray = new byte[16];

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

            // byte _result
            _result = data[48];
        }

    }

    @Override
    public void Execute() {
        Log.d(getClass().getSimpleName(), "Execute()");
        // The service receives the notification id, not the receiver id, along with this
        // response's code. NotificationInProgressRes calls the same handler in the same way, so
        // the code is what tells the two result sets apart.
        _service.HandleResult(_notificationId, _code, _result);
        // Runs only after the result is handled, and reports state ResponseReceived with the
        // Connected string.
        _service.sendBroadcastConnectionChanged(Enums.ConnectionState.ResponseReceived, _service.getString(R.string.Connected));
    }

    @Override
    public Telegram GetTelegram() {
        return _telegram;
    }
}
