package com.melnozo.application.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnozo.application.R;

/**
 * Archive list of RestoreActivity: the list with the bottom button that calls onStartRestore. The
 * host activity must be an AbstractBaseActivity.
 */
public class RestoreFragment extends MainFragment {

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.restore, null);
    }
}
