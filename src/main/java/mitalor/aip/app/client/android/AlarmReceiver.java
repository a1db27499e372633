/*
 * Relays broadcasts sent to the app. An intent with no action is passed on as a WakeupForWatchdog
 * broadcast. A boot-completed broadcast starts the core service if the autostart preference allows
 * it. Each step is logged both through Helper and to logcat, and any exception inside onReceive is
 * caught and logged instead of being thrown.
 */
package mitalor.aip.app.client.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Set only in executeAutostart, where it holds the explicit intent used to start the service.
     */
    private Intent _serviceIntent;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Helper helper = new Helper(context.getApplicationContext());

        try
        {
            log(helper, context, Enums.LogLevel.VERBOSE, "onReceive()");

            if(intent == null)
                log(helper, context, Enums.LogLevel.WARN, "onReceive(): intent == null");

            // Only two cases act: no action at all, and boot-completed. Any other action falls
            // through and does nothing.
            if(intent.getAction()== null)
            {
                sendBroadcast(context);
            }
            else if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
            {
                log(helper, context, Enums.LogLevel.ERROR, "onReceive(): executeAutostart()");
                executeAutostart(context);
            }
        }
        catch (Exception ex)
        {
            log(helper, context, Enums.LogLevel.ERROR, "onReceive(): "+ex.getMessage());
        }
    }

    private void sendBroadcast(Context context)
    {
        Intent intent = new Intent("WakeupForWatchdog");
        context.sendBroadcast(intent);
    }

    private void executeAutostart(Context context) throws Exception
    {
        // This is the same "app" preferences file that the settings screen writes to. Mode 0 is
        // private mode.
        SharedPreferences prefs = context.getSharedPreferences("app", 0);

        // A missing autostart key counts as enabled, so the service starts after boot until the
        // user turns the option off.
        boolean autostart = prefs.getBoolean("autostart", true);

        if(autostart)
        {
            _serviceIntent = new Intent();
            _serviceIntent.setClassName("mitalor.aip.app.client.android", "mitalor.aip.app.client.android.CoreService");

            context.startService(_serviceIntent);
        }
    }

    /**
     * The text is written twice: to Helper's debug output under the level's name, and to logcat at
     * info level whatever level is passed.
     */
    private void log(Helper helper, Context context, Enums.LogLevel logLevel, String text)
    {
        helper.writeDebugInfo(context.getApplicationContext(), logLevel.toString(), "AlarmReceiver "+text);
        Log.i(this.getClass().getSimpleName(), "AlarmReceiver "+text);
    }
}
