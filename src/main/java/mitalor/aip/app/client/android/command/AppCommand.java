/*
 * Base of every protocol command: a subclass binds a command code to the shared CoreService and
 * either builds an outgoing Telegram or wraps a received one. Request codes are even, each
 * response code is its request code plus one, and 0xFF marks an error response. Execute hands the
 * command to the service, either to send it or to apply its content, and GetTelegram returns its
 * wire form. Outgoing requests draw a fresh counter from the service when they are constructed.
 */
package mitalor.aip.app.client.android.command;

import mitalor.aip.app.client.android.CoreService;
import mitalor.aip.app.client.android.Helper;
import mitalor.aip.app.client.android.telegram.Telegram;

public abstract class AppCommand {

    // requests
    public static final int CommandID_WatchdogReq = 0x0A;
    public static final int CommandID_SetupCodeReq = 0x14;
    public static final int CommandID_LoginReq = 0x16;
    public static final int CommandID_EventReq = 0x1E;
    public static final int CommandID_EventUpdateReq = 0x20;
    public static final int CommandID_EventAcknowledgementReq = 0x24;
    public static final int CommandID_NotificationInProgressReq = 0x22;
    public static final int CommandID_NotificationStateReq = 0x26;

    // responses
    public static final int CommandID_WatchdogRes = 0x0B;
    public static final int CommandID_SetupCodeRes = 0x15;
    public static final int CommandID_LoginRes = 0x17;
    public static final int CommandID_EventRes = 0x1F;
    public static final int CommandID_EventUpdateRes = 0x21;
    public static final int CommandID_EventAcknowledgementRes = 0x25;
    public static final int CommandID_NotificationInProgressRes = 0x23;
    public static final int CommandID_NotificationStateRes = 0x27;

    // error response
    public static final int CommandID_ErrorResponse = 0xFF;

    protected CoreService _service;

    // Telegram
    protected Telegram _telegram;
    /**
     * Counter carried in the telegram. Requests draw it from the service when built; EventRes and
     * EventUpdateRes copy it from the received telegram they answer.
     */
    protected int _telegramCounter;
    protected boolean _isResponse;

    // Body data
    protected int _code;


    // constructor
    protected AppCommand(int code, CoreService service) {
        _code = code;
        _service = service;
    }

    /**
     * Responses always pass. A request passes only while the service counter still equals its own,
     * so creating any later request makes this check fail for earlier ones.
     */
    protected boolean CheckTelegramCounter() {
        if (_isResponse) {
            return true;
        } else {
            return _service.GetTelegramCounter() == _telegramCounter;
        }
    }

    @Override
    public String toString() {
        return Helper.SubstituteCommandCode(_code);
    }

    public int GetCode() {
        return _code;
    }

    public abstract void Execute();

    public abstract Telegram GetTelegram();

}
