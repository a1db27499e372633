/*
 * Parses the login response: the session id from the first 16 body bytes and the Unicode flag from
 * bit 0 of the header flags. Execute marks the service as logged in with that session and stores
 * the flag. The flag then decides the text charset used in EventReq and EventUpdateReq.
 */
package mitalor.aip.app.client.android.command;

import android.util.Log;

import mitalor.aip.app.client.android.AppID;
import mitalor.aip.app.client.android.CoreService;
import mitalor.aip.app.client.android.telegram.Header;
import mitalor.aip.app.client.android.telegram.Telegram;

public class LoginRes extends AppCommand {

    private AppID _sessionId;
    private boolean _unicode;
    public LoginRes(CoreService service, Telegram telegram) {
        super(CommandID_LoginRes, service);
        _telegram = telegram;
        Header header = telegram.Header();
        // check bit 0
        _unicode = (header.Flags() & (1 << 0)) != 0;

        byte[] data = telegram.Data();
        // With no body the session id stays null, and Execute still passes it to SetLoggedIn. A
        // body shorter than 16 bytes throws from this constructor.
        if (data != null) {
            byte[] tempArray = new byte[16];
            for (int i = 0; i < 16; i++) {
                tempArray[i] = data[i];
            }
            // Guid _sessionId
            _sessionId = new AppID(tempArray, false);
        }
    }

    @Override
    public void Execute() {
        Log.d(getClass().getSimpleName(), "Execute()");
        _service.SetLoggedIn(_sessionId);
        _service.Unicode(_unicode);
    }

    @Override
    public Telegram GetTelegram() {
        return _telegram;
    }
}
