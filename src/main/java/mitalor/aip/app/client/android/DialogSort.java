/*
 * Lists the sort options. Choosing one asks the hosting View_EventList to rebuild its event list
 * in that order.
 */
package mitalor.aip.app.client.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

public class DialogSort extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);

        // Cast once when the dialog is created, so the host activity must be a View_EventList.
        final View_EventList mainActivity = (View_EventList)getActivity();

        builder.setTitle(R.string.menu_sortBy)
                .setItems(R.array.sortBy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e(this.getClass().getSimpleName(), "onOptionsItemSelected() menu_sort selected item: " + which);

                        // Positions follow R.array.sortBy: 0 is notification state, 1 is date and
                        // time, 2 is item name. Any other position does nothing.
                        switch (which)
                        {
                            case 0:
                                mainActivity.SetEventlist(Enums.SortBy.NotificationState);
                                break;
                            case 1:
                                mainActivity.SetEventlist(Enums.SortBy.DateTime);
                                break;
                            case 2:
                                mainActivity.SetEventlist(Enums.SortBy.Itemname);
                                break;
                        }
                    }
                });
        return builder.create();
    }
}
