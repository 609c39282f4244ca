/*
 * Bottom sheet that edits a delay, given and returned in minutes, using a 24-hour time picker.
 * newInstance stores the starting delay in the arguments bundle under "delay". setupDialog reads
 * it back, splits it into hours and minutes for the picker, and on save recombines them and passes
 * the total to the ISetPhaseValues given through setActions. onCreateDialog makes the sheet open
 * fully expanded. Unless setActions was called before save is pressed, the value is dropped and
 * the sheet just closes.
 */
package it.infofactory.italyinnova.meter.activities.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import it.besservacuum.meter.R;
import it.infofactory.android.utils.TimePickerUtils;

public class SetDelayBottomSheet extends BottomSheetDialogFragment
{
    /**
     * Receiver of the saved delay; while null, the save button only dismisses.
     */
    private ISetPhaseValues mActions;

    private TimePicker mTimePicker;

    public static SetDelayBottomSheet newInstance(int delay)
    {
        SetDelayBottomSheet fragment = new SetDelayBottomSheet();
        Bundle args = new Bundle();
        args.putInt("delay", delay);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;

                View bottomSheetInternal = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

                // Forces the expanded state on each show, rather than the default partly shown
                // height.
                BottomSheetBehavior.from(bottomSheetInternal).setState(BottomSheetBehavior.STATE_EXPANDED);
                BottomSheetBehavior.from(bottomSheetInternal).setHideable(true);

            }
        });

        return dialog;
    }


    @Override
    public void setupDialog(Dialog dialog, int style)
    {
        super.setupDialog(dialog, style);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.set_delay_bottom_sheet, null);
        dialog.setContentView(contentView);

        mTimePicker = contentView.findViewById(R.id.delayed_time);
        // Falls back to 0 minutes, shown as 00:00, when no "delay" value was stored.
        int delayInMinutes = getArguments().getInt("delay", 0);
        mTimePicker.setIs24HourView(true);
        TimePickerUtils.setTimePickerInterval(mTimePicker, 1,0,23, 0,59);
        // Example: a delay of 135 minutes shows as 02:15, since 135 / 60 = 2 and 135 % 60 = 15.
        mTimePicker.setCurrentHour(delayInMinutes / 60);
        mTimePicker.setCurrentMinute(delayInMinutes % 60);

        Button cancelButton = contentView.findViewById(R.id.delayed_start_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button saveButton = contentView.findViewById(R.id.delayed_start_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActions != null) {
                    // Inverse of the split above: 02:15 gives 2 * 60 + 15 = 135 minutes.
                    int totalDelayInMinutes = mTimePicker.getCurrentHour() * 60 + mTimePicker.getCurrentMinute();
                    mActions.setDelay(totalDelayInMinutes);
                }
                dismiss();
            }
        });
    }

    /**
     * The listener lives only in this field and not in the arguments bundle, so it must be set on
     * each instance before save is pressed.
     */
    public void setActions(ISetPhaseValues actions) {
        this.mActions = actions;
    }
}
