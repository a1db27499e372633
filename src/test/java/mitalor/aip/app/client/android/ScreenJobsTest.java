/*
 * Drives each screen through its user actions against a CoreService running in the same process.
 * Events are either injected with AddMessagingProcess or sent by the TestPeer. Results are read
 * back from views, drawables, toasts, dialogs, broadcasts and the telegrams the peer receives.
 * Helpers find rows by splitting the adapter's row strings. They simulate long presses by handing
 * onContextItemSelected a menu item that carries the row's context info. After each click they run
 * the main looper so queued work and dialogs show up. Tests that exchange telegrams start logged
 * in; the others only start the service.
 */
package mitalor.aip.app.client.android;

import static mitalor.aip.app.client.android.PhoneHost.*;
import static mitalor.aip.app.client.android.TestPeer.concat;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import mitalor.aip.app.client.android.Enums.NotificationState;
import mitalor.aip.app.client.android.telegram.Telegram;

/** The screens' jobs, driven as a user drives them, with CoreService bound as the phone binds it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest extends PeerFixture {
    /**
     * An all-zero notification ID; actions on a row with this ID must send nothing to the peer.
     */
    static final String ZERO = "00000000-0000-0000-0000-000000000000";
    /**
     * Truncated to whole seconds, the precision of the toGMTString times the row strings carry.
     */
    static final long TIME = System.currentTimeMillis() / 1000 * 1000;

    private ActivityController<View_EventList> list;

    /**
     * Only a single-digit n keeps the last group at twelve digits; for example, id(3) ends in
     * 000000000003.
     */
    static String id(int n) {
        return "00000000-0000-0000-0000-00000000000" + n;
    }

    /**
     * Every event shares EVENT and RECEIVER and has readable ID R-1; events differ only by
     * notification ID. The event goes into the service directly, not through the peer.
     */
    MessagingProcess2 add(String id, NotificationState state, String name, String text, long time) {
        MessagingProcess2 event = new MessagingProcess2(state, new AppID(EVENT), new AppID(id), new AppID(RECEIVER), new Date(time), name, "R-1", text);
        service.get().AddMessagingProcess(event);
        return event;
    }

    View_EventList openList(int rows) {
        list = launchEventList();
        // The list fills after it binds to the service, so this waits up to 5 s for exactly the
        // given row count.
        assertTrue(waitFor(() -> rows().size() == rows, 5000));
        return list.get();
    }

    ListView listView() {
        return list.get().findViewById(R.id.listView);
    }

    List<String> rows() {
        return PhoneHost.rows(listView());
    }

    /** One field of each row: 0 state, 1 ID, 3 name, 4 text. */
    List<String> column(int field) {
        List<String> values = new ArrayList<>();
        for (String row : rows())
            values.add(row.split(";")[field]);
        return values;
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static int drawable(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    void longPress(int position, int itemId) {
        // The row view is built from the adapter at that position because AdapterContextMenuInfo
        // needs it. The menu item reports the info a real long press gives and goes straight to
        // onContextItemSelected, without opening the menu.
        View row = listView().getAdapter().getView(position, null, listView());
        list.get().onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, position, 0);
            }
        });
    }

    View_EventDetails tapRow(int position) {
        // The click starts View_EventDetails by intent. The test builds that activity from the
        // recorded intent and waits until the event name is filled in.
        listView().performItemClick(listView().getAdapter().getView(position, null, listView()), position, 0);
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        View_EventDetails details = Robolectric.buildActivity(View_EventDetails.class, intent).setup().get();
        assertTrue(waitFor(() -> !text(details, R.id.event_name).isEmpty(), 5000));
        return details;
    }

    void menu(int itemId) {
        shadowOf(list.get()).clickMenuItem(itemId);
        // Runs the looper for 100 ms, so the dialog or list change the item causes is in place
        // before the next step.
        runLooper(100);
    }

    static void answer(int button) {
        // Clicks a button of the most recent dialog, for example DialogInterface.BUTTON_POSITIVE,
        // then lets the looper handle the result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        runLooper(100);
    }

    static boolean toast(int message) {
        // Looks only at the latest toast, so earlier toasts never match.
        return app().getString(message).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startShowsEventRowsAndConnectionState() throws Exception {
        startLoggedIn();
        add(NOTIFICATION, NotificationState.Occurred, "Pump 1", "Pressure too low", TIME);
        View_EventList screen = openList(1);
        View row = listView().getAdapter().getView(0, null, listView());
        // An Occurred event is drawn with sign_warning; its label is the event text and its
        // timestamp is localized.
        assertEquals(R.drawable.sign_warning, drawable(row.findViewById(R.id.icon)));
        assertEquals(Helper.LocalizedTimestamp(new Date(TIME)), ((TextView) row.findViewById(R.id.textViewTimestamp)).getText().toString());
        assertEquals("Pressure too low", ((TextView) row.findViewById(R.id.label)).getText().toString());
        // The state text follows the service's connection broadcast, so the test waits for it; a
        // connected state shows the green ball.
        assertTrue(waitFor(() -> text(screen, R.id.textViewState).equals(screen.getString(R.string.Connected)), 3000));
        assertEquals(R.drawable.bullet_ball_glass_green, drawable(screen.findViewById(R.id.imageViewState)));
    }

    @Test
    public void detailsShowTheEventAndMarkItReadOnce() throws Exception {
        startLoggedIn();
        MessagingProcess2 event = new MessagingProcess2(NotificationState.OccurredInProgress, new AppID(EVENT), new AppID(NOTIFICATION),
                new AppID(RECEIVER), new Date(TIME), "Pump 1", "P-1", "Pressure too low");
        // The in-progress time and receiver name are set before the event reaches the service; the
        // details show them as "Ben" followed by the time.
        event.SetInProgressTime(new Date(TIME + 60000));
        event.SetInProgressReceiverName("Ben");
        service.get().AddMessagingProcess(event);
        openList(1);
        View_EventDetails details = tapRow(0);
        assertEquals(Helper.LocalizedTimestamp(new Date(TIME)), text(details, R.id.event_time));
        assertEquals("Pump 1", text(details, R.id.event_name));
        assertEquals("Pressure too low", text(details, R.id.event_text));
        assertEquals(details.getString(R.string.OccurredInProgress), text(details, R.id.event_status));
        assertEquals("Ben " + Helper.LocalizedTimestamp(new Date(TIME + 60000)), text(details, R.id.event_inProgressBy));
        assertEquals("", text(details, R.id.event_acknowledgedBy));
        // For an event already in progress, confirm is disabled and acknowledge stays enabled.
        // With no acknowledgement yet, acknowledgedBy stays empty.
        assertFalse(details.findViewById(R.id.button_confirm).isEnabled());
        assertTrue(details.findViewById(R.id.button_acknowledge).isEnabled());
        assertEquals(R.drawable.sign_warning_wrench, drawable(details.findViewById(R.id.event_state_image)));

        // Opening the details reports Read to the peer in a 38 telegram, at byte 56 as for
        // Received.
        Telegram read = peer.expect(38);
        assertEquals(Enums.NotificationStateForServer.Read.Value(), read.Data()[56]);
        peer.reply(read, 39, null);
        // Opening the same event again must send nothing for a second, so it is reported read only
        // once.
        tapRow(0);
        assertTrue(peer.quietFor(1000));
    }

    @Test
    public void buttonsAndLongPressSetStateAndShowTheReply() throws Exception {
        // Frames would advance the clock for the busy icon's endless spin: without them the looper idles.
        ShadowChoreographer.setPaused(true);
        startLoggedIn();
        // The peer sends one event, which becomes the list's only row.
        receiveEvent();
        openList(1);
        View_EventDetails details = tapRow(0);
        // Answers the Read telegram that opening the details sent.
        peer.reply(peer.expect(38), 39, null);
        // the replies to "received" and "read" end any waiting state
        assertTrue(waitFor(() -> broadcasts("ConnectionChanged", "ConnectionState", "ResponseReceived") == 2, 3000));
        runLooper(100);

        // Confirm sets the event in progress. While the request is open, the state icon is atom
        // and the text says the app waits for the server.
        details.findViewById(R.id.button_confirm).performClick();
        assertTrue(waitFor(() -> drawable(details.findViewById(R.id.imageViewState)) == R.drawable.atom, 1000));
        assertEquals(details.getString(R.string.WaitingForServerRecognition), text(details, R.id.textViewState));
        Telegram inProgress = peer.expect(34);
        // The 34 request carries exactly the three IDs.
        assertArrayEquals(ids(), inProgress.Data());
        // A 35 reply of the IDs plus result byte 10 brings the progress-success toast and turns
        // the icon green again.
        peer.reply(inProgress, 35, concat(ids(), new byte[] { 10 }));
        assertTrue(waitFor(() -> toast(R.string.resultMessage_progSuccess), 5000));
        assertTrue(waitFor(() -> drawable(details.findViewById(R.id.imageViewState)) == R.drawable.bullet_ball_glass_green, 3000));

        details.findViewById(R.id.button_acknowledge).performClick();
        // Acknowledge sends 36; a 37 reply with byte 10 brings the acknowledge-success toast.
        peer.reply(peer.expect(36), 37, concat(ids(), new byte[] { 10 }));
        assertTrue(waitFor(() -> toast(R.string.resultMessage_ackSuccess), 5000));

        // The same two actions from the long-press menu. Set in progress sends 34, which is left
        // unanswered. Acknowledge, answered with byte 11, brings the already-acknowledged toast.
        longPress(0, R.id.menuItem_setInProgress);
        assertArrayEquals(ids(), peer.expect(34).Data());
        longPress(0, R.id.menuItem_acknowledge);
        Telegram acknowledge = peer.expect(36);
        peer.reply(acknowledge, 37, concat(ids(), new byte[] { 11 }));
        assertTrue(waitFor(() -> toast(R.string.resultMessage_eventAlreadyAcknowledged), 5000));

        // Adds a second event with the all-zero ID. Its position is looked up by ID because the
        // sort order decides where it lands.
        add(ZERO, NotificationState.Occurred, "Test", "Zero", TIME + 1000);
        assertTrue(waitFor(() -> rows().size() == 2, 3000));
        longPress(column(1).indexOf(ZERO), R.id.menuItem_acknowledge);
        longPress(column(1).indexOf(ZERO), R.id.menuItem_setInProgress);
        // Neither action on the zero-ID row may reach the peer within a second.
        assertTrue(peer.quietFor(1000));
    }

    @Test
    public void deleteOneRowAndClearTheList() {
        start();
        for (int n = 1; n <= 3; n++)
            add(id(n), NotificationState.Occurred, "Item " + n, "Text " + n, TIME + n * 1000);
        openList(3);
        // The row is found by its ID, since the list puts rows in its own order.
        longPress(column(1).indexOf(id(2)), R.id.menuItem_delete);
        assertTrue(waitFor(() -> rows().size() == 2 && !column(1).contains(id(2)), 3000));

        menu(R.id.menu_clear);
        // Cancelling the clear dialog keeps both rows; confirming it empties the list.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, rows().size());
        menu(R.id.menu_clear);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> rows().isEmpty(), 3000));
    }

    @Test
    public void sortByStateTimeOrName() {
        start();
        add(id(1), NotificationState.HasGone, "Beta", "b", TIME + 1000);
        add(id(2), NotificationState.Occurred, "Gamma", "c", TIME);
        add(id(3), NotificationState.Acknowledged, "Alpha", "a", TIME + 2000);
        openList(3);
        // Dialog items 0, 1 and 2 sort by state, time and name. By state, Occurred Gamma comes
        // before Acknowledged Alpha and HasGone Beta. By time, newest first: Alpha at +2 s, Beta
        // at +1 s, then Gamma. By name, alphabetical.
        String[][] expected = { { "Gamma", "Alpha", "Beta" }, { "Alpha", "Beta", "Gamma" }, { "Alpha", "Beta", "Gamma" } };
        for (int which : new int[] { 0, 1, 2 }) {
            menu(R.id.menu_sort);
            // Picks one choice of the sort dialog.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
            runLooper(100);
            assertEquals("sort " + which, Arrays.asList(expected[which]), column(3));
        }
    }

    @Test
    public void filterHidesUntickedStatesAndCancelKeepsThem() {
        start();
        NotificationState[] states = NotificationState.values();
        for (int n = 0; n < states.length; n++)
            add(id(n + 1), states[n], "Item " + n, "Text " + n, TIME + n * 1000);
        openList(6);
        menu(R.id.menu_filter);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // untick "acknowledged"
        answer(AlertDialog.BUTTON_POSITIVE);
        // All three boxes start ticked, since six rows were shown. With in progress and has gone
        // left ticked, Occurred, OccurredInProgress, HasGoneInProgress and HasGone remain: 4 of 6,
        // as in ListRulesTest's matching case.
        assertEquals(4, rows().size());
        assertFalse(column(0).contains("Acknowledged") || column(0).contains("AcknowledgedHasGone"));

        menu(R.id.menu_filter);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // untick "in progress", then cancel
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Cancel discards the unticking, so the count stays at 4.
        assertEquals(4, rows().size());
    }

    @Test
    public void quitStopsTheServiceAndClosesTheList() {
        start();
        View_EventList screen = openList(0);
        // Quit asks first; the positive answer stops the service and closes the list.
        menu(R.id.menu_quit);
        answer(DialogInterface.BUTTON_POSITIVE);
        // the service is stopped 2 s after it is unbound
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(new ComponentName(PACKAGE, CoreService.class.getName()), shadowOf(app()).getNextStoppedService().getComponent());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        start();
        View_EventList screen = openList(0);
        // About starts View_About by intent, and the test builds that activity from the intent.
        menu(R.id.menu_about);
        Intent about = shadowOf(screen).getNextStartedActivity();
        assertEquals(View_About.class.getName(), about.getComponent().getClassName());
        View_About shown = Robolectric.buildActivity(View_About.class, about).setup().get();
        assertEquals("Version: 1.0 (1)", text(shown, R.id.textViewVersion));
    }

    @Test
    public void settingsEditAppPreferencesThatReachTheService() throws Exception {
        // A legacy settings file in the files folder: address, port, ID, then flags. Opening
        // View_Settings2 must move it into the "app" preferences and delete it.
        Helper.WriteStringToFile(app(), "127.0.0.1;28207;" + ZERO + ";true;false;true;false", "settings");
        start();
        View_EventList screen = openList(0);
        menu(R.id.menu_settings2);
        // Pauses and stops the list, as when the settings screen covers it; it is resumed after
        // the edits.
        list.pause().stop();
        View_Settings2 settings = Robolectric.buildActivity(View_Settings2.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertFalse(new File(app().getFilesDir(), "settings").exists());
        // The file's second flag is false, so sound is false after the migration.
        assertFalse(app().getSharedPreferences("app", 0).getBoolean("sound", true));

        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference address = (EditTextPreference) fragment.findPreference("serverAddress");
        // The address preference shows its value as its summary and updates it on change.
        assertEquals("127.0.0.1", address.getSummary());
        address.setText("localhost");
        assertEquals("localhost", address.getSummary());

        ((CheckBoxPreference) fragment.findPreference("logging")).setChecked(true);
        // Ticking logging asks for the external-storage permission with request code 0x25. When
        // the permission is denied, the logging preference ends up false.
        assertEquals(0x25, shadowOf(settings).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        settings.onRequestPermissionsResult(0x25, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
        assertFalse(app().getSharedPreferences("app", 0).getBoolean("logging", true));

        list.restart().start().resume();
        // The new address reaches the service once the list is back in front, and it is read back
        // through the binder.
        assertTrue(waitFor(() -> "localhost".equals(settings()[0]), 3000));

        // a legacy file directly in the data folder is migrated as well
        File inDataFolder = new File(app().getApplicationInfo().dataDir, "settings");
        // This file lies in the data folder, not the files folder, and its first flag turns
        // vibration off. Opening the settings screen again migrates and deletes it too.
        Files.write(inDataFolder.toPath(), (">localhost;28207;" + ZERO + ";false;true;true;false").getBytes());
        Robolectric.buildActivity(View_Settings2.class, new Intent(app(), View_Settings2.class).putExtra("currentConnectionState", "Connected")
                .putExtra("currentConnectionText", "")).setup();
        assertFalse(inDataFolder.exists());
        assertFalse(app().getSharedPreferences("app", 0).getBoolean("vibration", true));
    }

    private String[] settings() {
        try {
            return binder.getSettings();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void legacySettingsScreenShowsFileAndRegisters() {
        // The same legacy file with a trailing sound URI. The old settings screen fills its fields
        // only after binding, hence the wait.
        Helper.WriteStringToFile(app(), "127.0.0.1;28207;" + ZERO + ";true;false;true;false;content://sound", "settings");
        start();
        Intent intent = new Intent(app(), View_Settings.class).putExtra("currentConnectionState", "Disconnected").putExtra("currentConnectionText", "");
        ActivityController<View_Settings> controller = Robolectric.buildActivity(View_Settings.class, intent).setup();
        View_Settings screen = controller.get();
        EditText address = screen.findViewById(R.id.editTextServerAddress);
        assertTrue(waitFor(() -> address.getText().toString().equals("127.0.0.1"), 3000));
        // The flags after the ID map to vibration on, sound off and autostart on.
        assertTrue(((CheckBox) screen.findViewById(R.id.checkBoxVibrationActive)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.checkBoxSoundActive)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.checkBoxAutostartActive)).isChecked());
        assertEquals("Version: 1.0 (1)", text(screen, R.id.textViewVersion));

        View registration = screen.findViewById(R.id.btn_registration);
        // Registration is enabled only while the address field is not empty.
        address.setText("");
        assertFalse(registration.isEnabled());
        address.setText("localhost");
        assertTrue(registration.isEnabled());

        // Registering hands the new address to the service at once and opens a dialog for the
        // setup code.
        registration.performClick();
        assertEquals("localhost", settings()[0]);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("12-34");
        // The code typed as 12-34 is stored as 1234.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1234, service.get().GetSetupCode());

        // A second registration confirmed without typing keeps the stored 1234.
        registration.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1234, service.get().GetSetupCode());

        // the user leaves the screen and comes back to it: it is bound again
        controller.pause().stop();
        // Stopping the screen unbinds its connection, and resuming binds it again.
        assertFalse(shadowOf(app()).getBoundServiceConnections().contains(screen.mServiceConnection));
        controller.restart().start().resume();
        assertTrue(shadowOf(app()).getBoundServiceConnections().contains(screen.mServiceConnection));
    }

    @Test
    public void testScreenButtonsReachTheService() throws Exception {
        startLoggedIn();
        // The test screen binds to the service, which is already logged in; the looper runs so the
        // binding completes.
        View_Test screen = Robolectric.buildActivity(View_Test.class).setup().get();
        runLooper(100);
        screen.findViewById(R.id.button1).performClick();
        assertEquals("leer", text(screen, R.id.editText1));
        screen.findViewById(R.id.sendTCP).performClick();
        // sendTCP makes the service send a type 10 telegram to the peer.
        peer.expect(10);
        screen.findViewById(R.id.btnSendUDP).performClick();
        // btnSendUDP opens the event list.
        assertEquals(View_EventList.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.btnStopService).performClick();
        // As with quit, the stop shows up only after 2 s of looper time, and the screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(CoreService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sampleListShowsThreeRows() {
        // Needs no service: the activity fills its list from fixed data, two texts per row.
        MyTwoListItemsActivity screen = Robolectric.buildActivity(MyTwoListItemsActivity.class).setup().get();
        ListAdapter adapter = screen.getListAdapter();
        String[][] expected = { { "10:14:33", "Alarm Pumpe1" }, { "10:52:10", "\ufffdberlauf Becken2" }, { "13:41:06", "Stromausfall_GG" } };
        assertEquals(3, adapter.getCount());
        for (int i = 0; i < 3; i++) {
            View row = adapter.getView(i, null, screen.getListView());
            assertEquals(expected[i][0], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        }
    }
}
