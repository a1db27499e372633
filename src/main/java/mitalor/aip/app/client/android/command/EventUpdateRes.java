/*
 * Outgoing answer to an EventUpdateReq, built like EventRes. It holds the receiver notification id
 * and the counter of the update it answers. Execute sends it through the service. GetTelegram
 * builds the 16-byte body once, caches it, and on failure logs the error and returns null.
 */
package mitalor.aip.app.client.android.command;

import android.util.Log;

import mitalor.aip.app.client.android.AppID;
import mitalor.aip.app.client.android.CoreService;
import mitalor.aip.app.client.android.telegram.Telegram;

public class EventUpdateRes extends AppCommand {

    private AppID _receiverNotificationId;

    public EventUpdateRes(CoreService service, byte[] data, int telegramCounter) {
        super(CommandID_EventUpdateRes, service);
        _receiverNotificationId = new AppID(data, false);
        _telegramCounter = telegramCounter;
    }

    @Override
    public void Execute() {
        Log.d(getClass().getSimpleName(), "Execute()");
        _service.SendCommand(this);
    }

    @Override
    public Telegram GetTelegram() {
        Log.v(getClass().getSimpleName(), "GetTelegram()");

        // Later calls get the cached telegram, so its counter and id are fixed once it is built.
        if (_telegram != null) {
            return _telegram;
        }
        try {
            _telegram = new Telegram(_code, _telegramCounter, _receiverNotificationId.GetByteInGUIDFormat());

        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "GetTelegram() " + ex.getMessage());
        }
        return _telegram;
    }
}
