/*
 * Sends a watchdog request with no payload and waits for the reply; error replies are ignored.
 */
package mitalor.aip.app.client.android.command;

import android.util.Log;

import mitalor.aip.app.client.android.CoreService;
import mitalor.aip.app.client.android.telegram.Telegram;

public class WatchdogReq extends AppCommand implements IWaitForResponse
{
	public WatchdogReq(CoreService service)
	{
		super(CommandID_WatchdogReq, service);
		_telegramCounter = _service.IncrementTelegramCounter();
	}

	@Override
	public void Execute()
	{
		Log.d(getClass().getSimpleName(), "Execute()");
		_service.SendCommand(this);
	}

	@Override
	public Telegram GetTelegram()
	{
		if(_telegram != null)
		{
			return _telegram;
		}

		// Null data gives a header-only telegram of Header.Length (14) bytes with a data length of
		// 0.
		_telegram = new Telegram(_code, _telegramCounter, null);
		return _telegram;
	}

	/**
	 * Does nothing, so a failed watchdog raises no error through the service.
	 */
	@Override
	public void HandleErrorResponse(ErrorResponse errorResponse)
	{ }
}
