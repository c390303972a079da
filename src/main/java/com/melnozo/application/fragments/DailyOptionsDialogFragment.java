package com.melnozo.application.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.melnozo.application.R;
import com.melnozo.application.utils.BackupOptions;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Daily schedule option settings  dialog.
 * This dialog provide UI to select hour when schedule will execute.
 */
public class DailyOptionsDialogFragment extends DialogFragment {

	/**
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it.
	 */
	public interface DailyOptionsDialogListener {
		/**
		 * Callback event which occur by clicking on SET button in dialog.
		 * Parameters contains dialog and selected value in Hour of Day list.
		 * @param dialog - dialog fragment.
		 * @param hourOfDay - number of hour, from 0 to 23.
		 */
		public void onDailyOptionsDialogPositiveClick(DialogFragment dialog, int hourOfDay);
		/**
		 * Callback event which occur by clicking on CANCEL button in dialog.
		 * Parameters contains dialog only.
		 * @param dialog dialog object.
		 */
		public void onDailyOptionsDialogNegativeClick(DialogFragment dialog);
	}

	/** Event listener for callback action status. */
	private DailyOptionsDialogListener dialogListener;

	/**
	 * Attach event listener to current activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException at attach time if the host activity does not implement
		// DailyOptionsDialogListener, so a wrong host fails here and not on the first click.
		dialogListener = (DailyOptionsDialogListener) activity;
	}

	/**
	 * Process creation of Dialog window.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Get layout from resources
		View layout = inflater.inflate(R.layout.dialog_daily_backup, null);
		// Set View of dialog
		builder.setView(layout);
		// Force dialog to change color scheme
		builder.setInverseBackgroundForced(true);
		// Load number picker for hour.
		final NumberPicker hours = (NumberPicker) layout.findViewById(R.id.picker_at_hour);
		// The picker value is the hour of day itself, 0 to 23, which is the range promised by the
		// listener's hourOfDay.
		hours.setMaxValue(23);
		hours.setMinValue(0);
		// The picker value indexes schedule_plan_at directly, so that array needs at least 24
		// entries.
		hours.setDisplayedValues(this.getResources().getStringArray(R.array.schedule_plan_at));
		hours.setFocusable(true);
		hours.setFocusableInTouchMode(true);
		hours.setClickable(false);
		NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
			@Override
			public String format(int pos) {
				// The array is read again on each call; pos is the picker value, so an array
				// shorter than 24 entries throws ArrayIndexOutOfBoundsException.
				return DailyOptionsDialogFragment.this.getResources().getStringArray(R.array.schedule_plan_at)[pos];
			}
		};
		hours.setFormatter(formatter);
		// Set after the range is configured so the stored hour is applied against 0 to 23 and not
		// the default range.
		hours.setValue(BackupOptions.getInstance().getScheduler().getTime());
		// Add button clicks to dialog Action
		builder.setPositiveButton(R.string.button_set, new DialogInterface.OnClickListener() {
			// Reports the value the picker holds at click time, not the value loaded when the
			// dialog opened.
			public void onClick(DialogInterface dialog, int id) {
		    	// send positive response
		    	dialogListener.onDailyOptionsDialogPositiveClick(DailyOptionsDialogFragment.this, hours.getValue());
			}
		})
		.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			// Cancel reports only the dialog; no stored setting is touched here.
			public void onClick(DialogInterface dialog, int id) {
				// send negative response
				dialogListener.onDailyOptionsDialogNegativeClick(DailyOptionsDialogFragment.this);
			}
		});
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
