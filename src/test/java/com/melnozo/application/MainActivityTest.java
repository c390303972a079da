package com.melnozo.application;

import android.widget.ListView;
import android.widget.TextView;

import com.melnozo.application.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithTheBackupListOfGroupsAndItems() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString());
        }
        assertEquals(Arrays.asList("DATA", "Contacts", "Messages", "Calls", "System settings",
                "MEDIA", "Photos", "Music", "Videos", "APPLICATIONS"), rows);
    }
}
