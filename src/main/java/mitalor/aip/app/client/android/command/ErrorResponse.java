/*
 * Wraps a received telegram under code 0xFF. Executing it passes it to the service's error
 * handling, and GetTelegram returns the received telegram unchanged.
 */
package mitalor.aip.app.client.android.command;

import android.util.Log;

import mitalor.aip.app.client.android.CoreService;
import mitalor.aip.app.client.android.telegram.Telegram;

public class ErrorResponse extends AppCommand {
    public ErrorResponse(CoreService service, Telegram telegram) {
        super(CommandID_ErrorResponse, service);
        _telegram = telegram;
    }
    @Override
    public void Execute() {
        Log.d(getClass().getSimpleName(), "Execute()");
        _service.HandleErrorResponse(this);
    }

    @Override
    public Telegram GetTelegram() {
        Log.v(getClass().getSimpleName(), "GetTelegram()");
        return _telegram;
    }
}
