/*
 * Sends the setup code as the payload of a request that waits for a reply; an error reply makes
 * the service run its setup-failure handling.
 */
package mitalor.aip.app.client.android.command;

import android.util.Log;

import mitalor.aip.app.client.android.CoreService;
import mitalor.aip.app.client.android.Helper;
import mitalor.aip.app.client.android.telegram.Telegram;

public class SetupCodeReq extends AppCommand implements IWaitForResponse
{
	private int _setupCode;

	public SetupCodeReq(CoreService service, int setupCode)
	{
		super(CommandID_SetupCodeReq, service);
		// The counter is fixed at construction, so a resent frame keeps the same counter.
		_telegramCounter = _service.IncrementTelegramCounter();
		_setupCode = setupCode;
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

		try
		{
			// The telegram is built once and cached; if building throws, the exception is logged,
			// null is returned, and the next call tries again.
			_telegram = new Telegram(_code, _telegramCounter, Helper.ParseIntToByteArray(_setupCode));
		}
		catch(Exception e)
		{
			Log.e(getClass().getSimpleName(), "GetTelegram(): " + e.getMessage());
			e.printStackTrace();
		}
		return _telegram;
	}

	@Override
	public void HandleErrorResponse(ErrorResponse errorResponse)
	{
		_service.HandleSetupFailed();
	}
}
