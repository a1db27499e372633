/*
 * Builds and sends the login request. The constructor takes a new counter from the service.
 * GetTelegram writes a 33-byte body, caches it, and on failure prints the stack trace and returns
 * null. An error response makes the service handle a failed login.
 */
package mitalor.aip.app.client.android.command;

import android.util.Log;

import java.nio.ByteBuffer;

import mitalor.aip.app.client.android.AppID;
import mitalor.aip.app.client.android.CoreService;
import mitalor.aip.app.client.android.telegram.Telegram;

//Response: LoginRes, error response: ErrorResponse
public class LoginReq extends AppCommand implements IWaitForResponse {

    public final byte ClientModule = 10;
    private AppID _loginId;
    private AppID _sessionId;

    public LoginReq(CoreService service, AppID loginId, AppID sessionId) {
        super(CommandID_LoginReq, service);
        _telegramCounter = _service.IncrementTelegramCounter();
        _loginId = loginId;
        _sessionId = sessionId;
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
        try {
            // 1 + 16 + 16 = 33: the ClientModule byte, the login id, then the session id.
            // ByteBuffer.put throws if an id yields more than 16 bytes, which leaves the telegram
            // null.
            final int dataLength = 33;
            ByteBuffer dataBuffer = ByteBuffer.wrap(new byte[dataLength]);
            dataBuffer.put(ClientModule);
            dataBuffer.put(_loginId.GetByteInGUIDFormat());
            dataBuffer.put(_sessionId.GetByteInGUIDFormat());
            _telegram = new Telegram(_code, _telegramCounter, dataBuffer.array());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _telegram;
    }

    @Override
    public void HandleErrorResponse(ErrorResponse errorResponse) {
        _service.HandleLoginFailed();
    }
}
