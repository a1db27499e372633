/*
 * Sends an acknowledgement request for one notification. The constructor takes a new counter from
 * the service. Execute hands the command to the service for sending. GetTelegram builds a 49-byte
 * body once from the event details the service keeps for the notification id, then caches it. An
 * error response only reports an error of type EventAcknowledgementFailed.
 */
package mitalor.aip.app.client.android.command;

import android.util.Log;

import java.util.List;

import mitalor.aip.app.client.android.AppID;
import mitalor.aip.app.client.android.CoreService;
import mitalor.aip.app.client.android.Enums;
import mitalor.aip.app.client.android.telegram.Telegram;

public class EventAcknowledgementReq extends AppCommand implements IWaitForResponse {

    private AppID _notificationId;

    public EventAcknowledgementReq(CoreService service, AppID notificationId) {
        super(CommandID_EventAcknowledgementReq, service);
        _notificationId = notificationId;
        _telegramCounter = _service.IncrementTelegramCounter();
    }

    @Override
    public void Execute() {
        Log.d(getClass().getSimpleName(), "Execute()");
        _service.SendCommand(this);
    }

    @Override
    public Telegram GetTelegram() {
        if (_telegram != null) {
            return _telegram;
        }

        // Body layout: the occurred event id, notification id and receiver notification id go to
        // offsets 0, 16 and 32, taken from details entries 0, 1 and 2. Byte 48 stays zero. If the
        // lookup or an id conversion throws, the error is logged and null is returned, and the
        // next call tries again because nothing was cached.
        try {
            byte[] data = new byte[49]; // raw binary data

            // get data
            List<String> eventDetails = _service.GetEventDetails(_notificationId.toString());

            // fill data array
            // _occurredEventId
            System.arraycopy(new AppID(eventDetails.get(0)).GetByteInGUIDFormat(), 0, data, 0, 16);
            // _notificationId
            System.arraycopy(new AppID(eventDetails.get(1)).GetByteInGUIDFormat(), 0, data, 16, 16);
            // _receiverNotificationId
            System.arraycopy(new AppID(eventDetails.get(2)).GetByteInGUIDFormat(), 0, data, 32, 16);
            // data[48] (result) stays 0

            _telegram = new Telegram(_code, _telegramCounter, data);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "GetTelegram(): " + e.getMessage());
        }

        return _telegram;
    }

    @Override
    public void HandleErrorResponse(ErrorResponse errorResponse) {
        // only informative
        _service.HandleError(Enums.ErrorType.EventAcknowledgementFailed, "");
    }

}
