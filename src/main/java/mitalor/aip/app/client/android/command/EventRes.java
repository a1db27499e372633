/*
 * Outgoing answer to an EventReq. It carries only the receiver notification id and reuses the
 * counter of the event it answers. Execute sends it through the service. GetTelegram builds the
 * 16-byte body once and caches it; if building throws, the error is logged and null is returned.
 */
package mitalor.aip.app.client.android.command;

import android.util.Log;

import mitalor.aip.app.client.android.AppID;
import mitalor.aip.app.client.android.CoreService;
import mitalor.aip.app.client.android.telegram.Telegram;

public class EventRes extends AppCommand {

    private AppID _receiverNotificationId;

    public EventRes(CoreService service, byte[] eventDataGuid, int telegramCounter) {
        super(CommandID_EventRes, service);
        // The 16 bytes are wrapped with the same false flag used when parsing ids. GetTelegram
        // turns them back into body bytes with GetByteInGUIDFormat.
        _receiverNotificationId = new AppID(eventDataGuid, false);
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
        if (_telegram != null) {
            return _telegram;
        }
        try {
            _telegram = new Telegram(_code, _telegramCounter, _receiverNotificationId.GetByteInGUIDFormat());

        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "GetTelegram() " + ex.getMessage());
            ex.printStackTrace();
        }
        return _telegram;
    }
}
