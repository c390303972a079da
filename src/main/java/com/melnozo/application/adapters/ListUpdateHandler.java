/*
 * Handler that refreshes an adapter through notifyDataSetChanged for every message it gets.
 */
package com.melnozo.application.adapters;

import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;

public class ListUpdateHandler extends Handler {
    /**
     * Weak, so queued messages do not keep the adapter alive; once it is collected, messages do
     * nothing.
     */
    private final WeakReference<BaseAdapter> wrAdapter;

    public ListUpdateHandler(BaseAdapter adapter) {
        wrAdapter = new WeakReference<BaseAdapter>(adapter);
    }

    @Override
    public void handleMessage(Message msg) {
        BaseAdapter adapter = wrAdapter.get();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
