/*
 * Checks the event list's rules without a server. MessagingProcessComparator sorts row strings
 * made by MessagingProcess2.GetParameterArray. View_EventList filters events that are added
 * straight into a running CoreService. MySimpleArrayAdapter draws single rows. The hand-built row
 * in the last test shows the row layout: state, ID, time, name and text, separated by semicolons.
 * The @After method destroys the service a test started, so each test gets its own.
 */
package mitalor.aip.app.client.android;

import static mitalor.aip.app.client.android.PhoneHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import mitalor.aip.app.client.android.Enums.FilterState;
import mitalor.aip.app.client.android.Enums.NotificationState;
import mitalor.aip.app.client.android.Enums.SortBy;

/** The rules the event list rests on: its three orders, what each filter set keeps, the row of an event without text. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
    /**
     * A fixed instant, so every row's time is known and repeatable.
     */
    private static final Date TIME = new Date(1700000000000L);
    private ServiceController<CoreService> service;

    @After
    public void stopService() {
        if (service != null)
            service.destroy();
    }

    /**
     * Builds a row with a null event and receiver ID, an empty readable ID and the text "text n".
     * Its time is TIME plus secondsLater seconds, so row(..., 90) lies 90 000 ms after TIME. The
     * ID suffix keeps the last GUID group at twelve digits only while n is a single digit.
     */
    private static String row(NotificationState state, int n, String name, long secondsLater) {
        return new MessagingProcess2(state, null, new AppID("00000000-0000-0000-0000-00000000000" + n), null,
                new Date(TIME.getTime() + secondsLater * 1000), name, "", "text " + n).GetParameterArray();
    }

    @Test
    public void comparatorOrdersByStateNewestFirstOrName() {
        String occurred = row(NotificationState.Occurred, 1, "Charlie", 90);
        String gone = row(NotificationState.HasGone, 2, "Alpha", 60);
        String acknowledged = row(NotificationState.Acknowledged, 3, "Bravo", 30);
        // Built by hand because its text is empty, so its row string ends in an empty field; it
        // must still sort by state, time and name like the others.
        String withoutText = new MessagingProcess2(NotificationState.OccurredInProgress, null, new AppID("00000000-0000-0000-0000-000000000004"), null,
                new Date(TIME.getTime() + 120000), "Delta", "", "").GetParameterArray();
        String[] rows = { gone, withoutText, acknowledged, occurred };

        // The state order puts Occurred first, then OccurredInProgress, Acknowledged and HasGone,
        // whatever the times and names.
        Arrays.sort(rows, new MessagingProcessComparator<String>(SortBy.NotificationState));
        assertArrayEquals(new String[] { occurred, withoutText, acknowledged, gone }, rows);
        // Newest first: +120 s, +90 s, +60 s, +30 s.
        Arrays.sort(rows, new MessagingProcessComparator<String>(SortBy.DateTime));
        assertArrayEquals(new String[] { withoutText, occurred, gone, acknowledged }, rows);
        // Alphabetical by name: Alpha, Bravo, Charlie, Delta.
        Arrays.sort(rows, new MessagingProcessComparator<String>(SortBy.Itemname));
        assertArrayEquals(new String[] { gone, acknowledged, occurred, withoutText }, rows);
    }

    @Test
    public void eachFilterSetKeepsItsStates() {
        // Adds one event per state, each one second after the last.
        service = startCoreService();
        NotificationState[] states = NotificationState.values();
        for (int n = 0; n < states.length; n++)
            service.get().AddMessagingProcess(new MessagingProcess2(states[n], null, new AppID("00000000-0000-0000-0000-00000000000" + (n + 1)), null,
                    new Date(TIME.getTime() + n * 1000), "Item", "", "text"));
        View_EventList list = launchEventList().get();
        ListView listView = list.findViewById(R.id.listView);
        // The list fills only after it has bound to the service, hence the wait. Before any filter
        // change it shows six rows, one per NotificationState value.
        assertTrue(waitFor(() -> rows(listView).size() == 6, 5000));

        // Every set keeps Occurred, even the empty one. HasGoneInProgress appears only when
        // InProgress and HasGone are both ticked. AcknowledgedHasGone appears only when HasGone
        // and Acknowledged are both ticked.
        Object[][] cases = {
                { new FilterState[] {}, "Occurred" },
                { new FilterState[] { FilterState.InProgress }, "Occurred OccurredInProgress" },
                { new FilterState[] { FilterState.HasGone }, "Occurred HasGone" },
                { new FilterState[] { FilterState.Acknowledged }, "Occurred Acknowledged" },
                { new FilterState[] { FilterState.InProgress, FilterState.HasGone }, "Occurred OccurredInProgress HasGoneInProgress HasGone" },
                { new FilterState[] { FilterState.HasGone, FilterState.Acknowledged }, "Occurred Acknowledged HasGone AcknowledgedHasGone" },
                { new FilterState[] { FilterState.InProgress, FilterState.HasGone, FilterState.Acknowledged },
                        "Occurred OccurredInProgress Acknowledged HasGoneInProgress HasGone AcknowledgedHasGone" } };
        for (Object[] filter : cases) {
            list.SetFilter(new ArrayList<>(Arrays.asList((FilterState[]) filter[0])));
            List<String> kept = new ArrayList<>();
            // The rows are read after SetEventlist with the state order, so the kept states come
            // out in the order the expected strings use. Field 0 of each row is its state.
            list.SetEventlist(SortBy.NotificationState);
            for (String row : rows(listView))
                kept.add(row.split(";")[0]);
            assertEquals(Arrays.toString((FilterState[]) filter[0]), filter[1], String.join(" ", kept));
        }
    }

    @Test
    public void rowWithoutEventTextShowsABlankLabel() {
        service = startCoreService();
        View_EventList list = launchEventList().get();
        // A hand-built row: state, ID, time in toGMTString form, name, and an empty text after the
        // last semicolon.
        String withoutText = NotificationState.HasGone + ";00000000-0000-0000-0000-000000000001;" + TIME.toGMTString() + ";Tank;";
        MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(list, new String[] { withoutText, row(NotificationState.Acknowledged, 2, "Pump", 0) });

        View row = adapter.getView(0, null, null);
        // An empty text becomes a single space in the label, not an empty string.
        assertEquals(" ", ((TextView) row.findViewById(R.id.label)).getText().toString());
        assertEquals(Helper.LocalizedTimestamp(TIME), ((TextView) row.findViewById(R.id.textViewTimestamp)).getText().toString());
        // HasGone is drawn with the information icon.
        assertEquals(R.drawable.information, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        row = adapter.getView(1, null, null);
        // A row that has text uses that text as its label, and Acknowledged is drawn with
        // ok_sign_warning.
        assertEquals("text 2", ((TextView) row.findViewById(R.id.label)).getText().toString());
        assertEquals(R.drawable.ok_sign_warning, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
    }
}
