/*
 * Builds the fixed list of restore sources: a header row, then the SD card (only when external
 * storage is available), external storage and Dropbox. getView inflates each row fresh from one of
 * two layouts, chosen by SourceItem.isGroup, and source rows carry their resource id as the view
 * id.
 */
package com.melnozo.application.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnozo.application.R;

import java.util.ArrayList;
import java.util.List;

public class RestoreFromAdapter extends BaseAdapter {

    private List<SourceItem> items = new ArrayList<SourceItem>();
    private Context context;
    private LayoutInflater inflater;

    public RestoreFromAdapter(Context context, boolean isExternalStorageAvailable) {
        super();
        this.inflater = ((Activity) context).getLayoutInflater();
        this.context = context;
        items.add(new SourceItem(R.string.label_restore_from_group));
        if (isExternalStorageAvailable) {
            items.add(new SourceItem(R.id.id_from_sd_card, R.string.label_from_sd_card, R.drawable.icon_11));
        }
        items.add(new SourceItem(R.id.id_from_external, R.string.label_from_external, R.drawable.icon_13));
        items.add(new SourceItem(R.id.id_from_dropbox, R.string.label_from_dropbox, R.drawable.icon_12));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SourceItem item = (SourceItem) getItem(position);
        // convertView is not reused; each call inflates a new row with either the header layout or
        // the source layout.
        View v = inflater.inflate(item.isGroup() ? R.layout.restore_from_group_list_view : R.layout.restore_from_list_view, parent, false);
        if (!item.isGroup()) {
            // The view id is the source's resource id, such as R.id.id_from_dropbox, so a click
            // handler can tell the chosen source from the clicked view.
            v.setId(item.getId());
            ImageView imageView = (ImageView) v.findViewById(R.id.item_icon);
            imageView.setImageDrawable(item.getIcon());
            TextView titleTv = (TextView) v.findViewById(R.id.item_name);
            titleTv.setText(item.getName());
        }
        return v;
    }

    /**
     * One row: the header sets only stringId and leaves id and drawableId at 0, and getView reads
     * the icon and id only for non-header rows.
     */
    class SourceItem {
        private int stringId, drawableId, id;

        SourceItem(int stringId) {
            this.stringId = stringId;
        }

        SourceItem(int id, int stringId, int drawableId) {
            this.id = id;
            this.stringId = stringId;
            this.drawableId = drawableId;
        }

        int getId() {
            return id;
        }

        public String getName() {
            return context.getResources().getString(stringId);
        }

        public Drawable getIcon() {
            return context.getResources().getDrawable(drawableId);
        }

        /**
         * A row counts as the header when its label is the header's string resource, so a source
         * given that label would be drawn as a header.
         */
        public boolean isGroup() {
            return stringId == R.string.label_restore_from_group;
        }
    }
}
