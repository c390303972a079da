/*
 * Supplies its own restore_from layout in place of ListFragment's default list view; the list's
 * rows and click handling are not set here.
 */
package com.melnozo.application.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnozo.application.R;

/**
 * List of restore sources; each row calls the host's onSelectSourceStorage.
 */
public class RestoreFromFragment extends ListFragment {

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent leaves the view unattached and ignores the container's
        // layout parameters; the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.restore_from, null);
    }
}
