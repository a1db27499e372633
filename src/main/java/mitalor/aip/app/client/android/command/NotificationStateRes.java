/*
 * Handles the reply to a notification-state request by broadcasting the ResponseReceived
 * connection state with the localized Connected text, whereas the watchdog reply broadcasts the
 * Connected state.
 */
package mitalor.aip.app.client.android.command;

import android.util.Log;

import mitalor.aip.app.client.android.CoreService;
import mitalor.aip.app.client.android.Enums;
import mitalor.aip.app.client.android.R;
import mitalor.aip.app.client.android.telegram.Telegram;

public class NotificationStateRes extends AppCommand
{
	public NotificationStateRes(CoreService service, Telegram telegram)
	{
		super(CommandID_NotificationStateRes, service);
		// Keeps the incoming telegram as given; no frame is built for a reply.
		_telegram = telegram;
	}

	@Override
	public void Execute()
	{
		Log.d(getClass().getSimpleName(), "Execute()");
		_service.sendBroadcastConnectionChanged(Enums.ConnectionState.ResponseReceived, _service.getString(R.string.Connected));
	}

	@Override
	public Telegram GetTelegram()
	{
		return _telegram;
	}

}
