package mitalor.aip.app.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone's part, with Robolectric as the host: it starts and binds CoreService as the system
 * would, launches the launcher screen, hands the repeating alarm to AlarmReceiver when it is due
 * and runs the main looper. The app's own code does all the rest. The tests use the same steps.
 *
 * Start (beside the server in stubs/): mvn -q test -Dtest=PhoneHost -Dapp.server=127.0.0.1
 * -Dapp.setupCode=1234 -Dapp.seconds=120
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {
    static final String PACKAGE = "mitalor.aip.app.client.android";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates and starts CoreService as the system does, and lets bindService hand out its binder. */
    static ServiceController<CoreService> startCoreService() {
        ServiceController<CoreService> service = Robolectric.buildService(CoreService.class).create();
        ComponentName name = new ComponentName(PACKAGE, CoreService.class.getName());
        shadowOf(app()).setComponentNameAndServiceForBindService(name, service.get().onBind(new Intent().setComponent(name)));
        service.startCommand(0, 1);
        return service;
    }

    /** Launches the manifest's launcher activity as the home screen does. */
    static ActivityController<View_EventList> launchEventList() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        return Robolectric.buildActivity(View_EventList.class, launch).setup();
    }

    /** Hands the alarm that CoreService set to its receiver, as AlarmManager does when it is due. */
    static void deliverAlarm() {
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        Intent intent = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        new AlarmReceiver().onReceive(app(), intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, in step with the real clock, for the given time. */
    static void runLooper(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds; false when it did not within the time. */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            runLooper(20);
        }
        return true;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static List<String> rows(ListView listView) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            rows.add(adapter.getItem(i).toString());
        return rows;
    }

    @Test
    public void run() {
        String server = System.getProperty("app.server", "127.0.0.1");
        String setupCode = System.getProperty("app.setupCode", "");
        long seconds = Long.parseLong(System.getProperty("app.seconds", "120"));

        // what the user types in the settings screen
        app().getSharedPreferences("app", 0).edit().putString("serverAddress", server).putString("setupCode", setupCode).commit();

        ServiceController<CoreService> service = startCoreService();
        ActivityController<View_EventList> list = launchEventList();
        runLooper(500);
        // back to the front once the binder is there, as from the settings screen
        list.pause().stop().restart().start().resume();

        TextView state = list.get().findViewById(R.id.textViewState);
        ListView listView = list.get().findViewById(R.id.listView);
        String shownState = null;
        List<String> shownRows = null;
        int shownToasts = 0;
        long nextAlarm = System.currentTimeMillis() + 5000;
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            runLooper(200);
            if (System.currentTimeMillis() >= nextAlarm) {
                deliverAlarm();
                nextAlarm += 60000;
            }
            if (!state.getText().toString().equals(shownState)) {
                shownState = state.getText().toString();
                System.out.println("[phone] state: " + shownState);
            }
            if (!rows(listView).equals(shownRows)) {
                shownRows = rows(listView);
                System.out.println("[phone] list: " + shownRows.size() + " rows");
                for (String row : shownRows)
                    System.out.println("[phone]   " + row);
            }
            if (ShadowToast.shownToastCount() != shownToasts) {
                shownToasts = ShadowToast.shownToastCount();
                System.out.println("[phone] message: " + ShadowToast.getTextOfLatestToast());
            }
        }
        list.pause().stop().destroy();
        service.destroy();
    }
}
