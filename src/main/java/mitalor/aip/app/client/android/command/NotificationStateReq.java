/*
 * Sends a notification-state request with caller-supplied bytes as its payload and waits for the
 * reply. The service calls GetTelegram to get the frame, and an error reply is reported as a
 * notification-state failure with an empty message.
 */
package mitalor.aip.app.client.android.command;

import android.util.Log;

import mitalor.aip.app.client.android.CoreService;
import mitalor.aip.app.client.android.Enums;
import mitalor.aip.app.client.android.telegram.Telegram;

public class NotificationStateReq extends AppCommand implements IWaitForResponse
{
	private byte[] _data;

	public NotificationStateReq(CoreService service, byte[] data)
	{
		super(CommandID_NotificationStateReq, service);
		// The counter is taken once per instance, so every GetTelegram call on this command
		// carries the same counter.
		_telegramCounter = _service.IncrementTelegramCounter();
		_data = data;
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
		Log.v(getClass().getSimpleName(), "GetTelegram()");
		if(_telegram != null)
		{
			return _telegram;
		}

		try
		{
			_telegram = new Telegram(_code, _telegramCounter, _data);
		}
		catch(Exception e)
		{
			Log.e(getClass().getSimpleName(), "GetTelegram() " + e.getMessage());
		}

		return _telegram;
	}

	@Override
	public void HandleErrorResponse(ErrorResponse errorResponse)
	{
		_service.HandleError(Enums.ErrorType.NotificationStateFailed, "");
	}
}
