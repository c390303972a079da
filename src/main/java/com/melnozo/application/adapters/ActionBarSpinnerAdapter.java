/*
 * Adapter for an action bar spinner that shows one set of labels in the closed spinner and another
 * set in its drop-down list.
 */
package com.melnozo.application.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.appcompat.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class ActionBarSpinnerAdapter extends ArrayAdapter<CharSequence> implements
        SpinnerAdapter {

    private String[] viewList;

    /**
     * objects fill the drop-down rows, while viewObjects supplies the collapsed text, so it needs
     * an entry for every position of objects.
     */
    public ActionBarSpinnerAdapter(Context context, int textViewResourceId, CharSequence[] objects, String[] viewObjects) {
        super(context, textViewResourceId, objects);
        viewList = viewObjects;
        this.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getView(position, convertView, parent);
        if (v != null) {
            v.setTextColor(Color.WHITE);
            v.setText(viewList[position]);
        }
        return v;
    }
}
