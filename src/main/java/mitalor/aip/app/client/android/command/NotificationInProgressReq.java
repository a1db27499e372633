/*
 * Sends the in-progress request for one notification. Like EventAcknowledgementReq, it takes a new
 * counter at construction and builds its body once from the service's stored event details. Here
 * the body is 48 bytes, with no result byte. An error response only reports an error of type
 * NotificationInProgressFailed.
 */
package mitalor.aip.app.client.android.command;

import android.util.Log;

import java.util.List;

import mitalor.aip.app.client.android.AppID;
import mitalor.aip.app.client.android.CoreService;
import mitalor.aip.app.client.android.Enums;
import mitalor.aip.app.client.android.telegram.Telegram;

public class NotificationInProgressReq extends AppCommand implements IWaitForResponse {

    private AppID _notificationId;

    public NotificationInProgressReq(CoreService service, AppID notificationId) {
        super(CommandID_NotificationInProgressReq, service);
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

        // The occurred event id, notification id and receiver notification id go to offsets 0, 16
        // and 32, taken from details entries 0, 1 and 2. A failing lookup or id conversion is
        // logged and null is returned, and the next call retries because nothing was cached.
        try {
            byte[] data = new byte[48]; // raw binary data

            // get data
            List<String> eventDetails = _service.GetEventDetails(_notificationId.toString());

            // fill data array
            // _occurredEventId
            System.arraycopy(new AppID(eventDetails.get(0)).GetByteInGUIDFormat(), 0, data, 0, 16);
            // _notificationId
            System.arraycopy(new AppID(eventDetails.get(1)).GetByteInGUIDFormat(), 0, data, 16, 16);
            // _receiverNotificationId
            System.arraycopy(new AppID(eventDetails.get(2)).GetByteInGUIDFormat(), 0, data, 32, 16);

            _telegram = new Telegram(_code, _telegramCounter, data);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "GetTelegram(): " + e.getMessage());
        }

        return _telegram;
    }

    @Override
    public void HandleErrorResponse(ErrorResponse errorResponse) {
        // only informative
        _service.HandleError(Enums.ErrorType.NotificationInProgressFailed, "");
    }

}
