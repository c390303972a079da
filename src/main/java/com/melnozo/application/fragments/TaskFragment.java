/*
 * List fragment that inflates the task list layout and, once its view exists, asks the host to
 * refresh the task list action mode. The host is held from attach until detach, and onAttach's
 * cast requires it to be a MainActivity.
 */
package com.melnozo.application.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnozo.application.R;
import com.melnozo.application.activities.MainActivity;

public class TaskFragment extends ListFragment {

	protected MainActivity activity;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tasks, null);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The null check skips the refresh when no host is attached, because onDetach clears the
		// field.
		if (activity != null) activity.updateTaskListActionMode();
	}

	@Override
	public void onAttach(Activity activity) {
		// A host that is not a MainActivity makes this cast throw ClassCastException.
		this.activity = (MainActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// Dropping the reference means the fragment does not keep a detached activity.
		activity = null;
		super.onDetach();
	}

}
