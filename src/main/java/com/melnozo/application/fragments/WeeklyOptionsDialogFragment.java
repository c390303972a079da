package com.melnozo.application.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.melnozo.application.R;
import com.melnozo.application.utils.BackupOptions;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Weekly schedule options setup dialog.
 * Dialog provide UI for selection time of schedule to be executed.
 */
public class WeeklyOptionsDialogFragment extends DialogFragment {

	/**
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it.
	 */
	public interface WeeklyOptionsDialogListener {
		/**
		 * Callback event which occur by clicking on SET button in dialog.
		 * Parameters contains dialog, selected value in Hour of Day list and day of week.
		 * @param dialog dialog object.
		 * @param hourOfDay number of hour of day selected in dialog.
		 * @param dayOfWeek number of day in week selected in dialog.
		 * @param everyWeek position of selected period in dialog.
		 */
		public void onWeeklyOptionsDialogPositiveClick(DialogFragment dialog, int hourOfDay, int dayOfWeek, int everyWeek);
		/**
		 * Callback event which occur by clicking on CANCEL button in dialog.
		 * @param dialog dialog object.
		 */
		public void onWeeklyOptionsDialogNegativeClick(DialogFragment dialog);
	}

	/** Event listener for callback action status. */
	private WeeklyOptionsDialogListener dialogListener;

	/**
	 * Attach event listener to current activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException at attach time if the host does not implement
		// WeeklyOptionsDialogListener.
		dialogListener = (WeeklyOptionsDialogListener) activity;
	}

	/**
	 * Process creation of Dialog window.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get current backup options
		final BackupOptions options = BackupOptions.getInstance();
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Get layout from resources
		final View layout = inflater.inflate(R.layout.dialog_weekly_backup, null);
		// Set View of dialog
		builder.setView(layout);
		// Force dialog background
		builder.setInverseBackgroundForced(true);
		// Set adapter for spinner
		SpinnerAdapter adapter = ArrayAdapter.createFromResource(
				layout.getContext(),								// context
				R.array.schedule_plan_every,						// array with values
				R.layout.support_simple_spinner_dropdown_item       // view to use an item.
		);
		// This spinner's selected position is sent back as everyWeek; it is a position in
		// schedule_plan_every, not a count of weeks.
		final Spinner periods = (Spinner)layout.findViewById(R.id.combobox_schedule_plan_every);
		periods.setAdapter(adapter);
		// The stored week value is used as a spinner position, so it must lie within
		// schedule_plan_every.
		periods.setSelection(options.getScheduler().getWeek());
		// Set numeric pickers values
		final NumberPicker hours = (NumberPicker)layout.findViewById(R.id.picker_at_hour);
		// Hours run 0 to 23, and the value indexes schedule_plan_at, which needs at least 24
		// entries.
		hours.setMaxValue(23);
		hours.setMinValue(0);
		hours.setDisplayedValues(this.getResources().getStringArray(R.array.schedule_plan_at));
		hours.setClickable(false);
		hours.setFocusable(true);
		hours.setFocusableInTouchMode(true);
		NumberPicker.Formatter hourFormatter = new NumberPicker.Formatter() {
			@Override
			public String format(int pos) {
				// pos is the picker value; an array shorter than the range throws
				// ArrayIndexOutOfBoundsException.
				return WeeklyOptionsDialogFragment.this.getResources().getStringArray(R.array.schedule_plan_at)[pos];
			}
		};
		hours.setFormatter(hourFormatter);
		// Applied after the range is set so the stored hour is not checked against the default
		// range.
		hours.setValue(options.getScheduler().getTime());
		final NumberPicker days = (NumberPicker)layout.findViewById(R.id.picker_day_of_week);
		// Days are positions 0 to 6 in days_of_week; 0 selects that array's first entry.
		days.setMaxValue(6);
		days.setMinValue(0);
		days.setDisplayedValues(this.getResources().getStringArray(R.array.days_of_week));
		days.setClickable(false);
		days.setFocusable(true);
		days.setFocusableInTouchMode(true);
		NumberPicker.Formatter dayFormatter = new NumberPicker.Formatter() {
			@Override
			public String format(int pos) {
				// Same rule as for hours: days_of_week needs at least 7 entries or this index
				// throws.
				return WeeklyOptionsDialogFragment.this.getResources().getStringArray(R.array.days_of_week)[pos];
			}
		};
		days.setFormatter(dayFormatter);
		// The stored day is a position in days_of_week, applied after the 0 to 6 range is set.
		days.setValue(options.getScheduler().getDay());
		// Add action buttons click listeners
		builder.setPositiveButton(R.string.button_set, new DialogInterface.OnClickListener() {
			// All three values are read at click time. The period's position is -1 if nothing is
			// selected.
			public void onClick(DialogInterface dialog, int id) {
		    	// send positive response
		    	dialogListener.onWeeklyOptionsDialogPositiveClick(WeeklyOptionsDialogFragment.this, hours.getValue(), days.getValue(), periods.getSelectedItemPosition());
			}
		})
		.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			// Cancel reports only the dialog and changes no stored setting.
			public void onClick(DialogInterface dialog, int id) {
		    	// send negative response
		    	dialogListener.onWeeklyOptionsDialogNegativeClick(WeeklyOptionsDialogFragment.this);
			}
		});
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
