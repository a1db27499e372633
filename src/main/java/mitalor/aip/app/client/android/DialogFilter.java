/*
 * Multi-choice dialog for filtering the event list by state. The items checked at the start come
 * from the filterList argument, and ticking or unticking keeps mSelectedItems in step. Apply hands
 * the list to the hosting View_EventList's SetFilter, and Cancel does nothing.
 */
package mitalor.aip.app.client.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

public class DialogFilter extends DialogFragment {

    /**
     * Rebuilt from the arguments each time the dialog is created, so it starts from the filter
     * passed in.
     */
    private ArrayList<Enums.FilterState> mSelectedItems;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mSelectedItems = new ArrayList<>();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
        builder.setTitle(R.string.DialogFilterTitle);

        int[] filterList = getArguments().getIntArray("filterList");
        // One slot for each FilterState rank, so every filterList value must lie between 0 and 2
        // or the indexing throws.
        boolean[] isChecked = {false,false,false};

        for(int item : filterList)
        {
            isChecked[item] = true;
            mSelectedItems.add(Enums.FilterState.Parse(item));
        }
                
        builder.setMultiChoiceItems(R.array.filter, isChecked, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // which is the item's position, turned into a state by FilterState.Parse, so the
                // order of R.array.filter must match the ranks. remove takes out a single matching
                // entry.
                if (isChecked)
                    mSelectedItems.add(Enums.FilterState.Parse(which));
                else if (mSelectedItems.contains(Enums.FilterState.Parse(which)))
                    mSelectedItems.remove(Enums.FilterState.Parse(which));
            }
        });

        builder.setPositiveButton(R.string.DialogFilterApply, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                ((View_EventList)getActivity()).SetFilter(mSelectedItems);
            }
        });

        builder.setNegativeButton(R.string.DialogFilterCancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) { }
        });

        return builder.create();
    }
}
