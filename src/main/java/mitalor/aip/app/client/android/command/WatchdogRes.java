/*
 * Handles a watchdog reply by broadcasting the Connected connection state with the localized
 * Connected text; GetTelegram only returns the telegram the reply was constructed with.
 */
package mitalor.aip.app.client.android.command;

import android.util.Log;

import mitalor.aip.app.client.android.CoreService;
import mitalor.aip.app.client.android.Enums;
import mitalor.aip.app.client.android.R;
import mitalor.aip.app.client.android.telegram.Telegram;

public class WatchdogRes extends AppCommand
{
	public WatchdogRes(CoreService service, Telegram telegram)
	{
		super(CommandID_WatchdogRes, service);
		_telegram = telegram;
	}

	@Override
	public void Execute()
	{
		Log.d(getClass().getSimpleName(), "Execute()");
		_service.sendBroadcastConnectionChanged(Enums.ConnectionState.Connected, _service.getString(R.string.Connected));
	}

	@Override
	public Telegram GetTelegram()
	{
		return _telegram;
	}

}
