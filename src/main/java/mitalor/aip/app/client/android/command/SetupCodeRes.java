/*
 * Turns a setup-code reply into the login ID and starts login: the constructor builds an AppID
 * from the payload, and Execute stores it with the service before asking the service to send the
 * login.
 */
package mitalor.aip.app.client.android.command;

import android.util.Log;

import mitalor.aip.app.client.android.AppID;
import mitalor.aip.app.client.android.CoreService;
import mitalor.aip.app.client.android.telegram.Telegram;

public class SetupCodeRes extends AppCommand
{
	private AppID _loginID;

	public SetupCodeRes(CoreService service, Telegram telegram)
	{
		super(CommandID_SetupCodeRes, service);
		_telegram = telegram;
		_loginID = new AppID(_telegram.Data(), false);
	}

	@Override
	public void Execute()
	{
		Log.d(getClass().getSimpleName(), "Execute()");
		_service.SetLoginID(_loginID);
		_service.SendLogin();
	}

	@Override
	public Telegram GetTelegram()
	{
		return _telegram;
	}
}
