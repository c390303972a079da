/*
 * Checks what MainActivity shows on start: the backup list's rows in order, and that an instance
 * opened with the tasks extra shows the task tab and still changes its own screen after a second
 * instance is created.
 */
package com.melnozo.application;

import android.widget.ListView;
import android.widget.TextView;

import com.melnozo.application.activities.MainActivity;
import com.melnozo.application.fragments.MainFragment;
import com.melnozo.application.fragments.TaskFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithTheBackupListOfGroupsAndItems() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // populateItems creates the row views; without it getChildCount would not count the
        // adapter's rows.
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString());
        }
        // Group headers are upper case and each group's items follow it, so row 3 is Calls and row
        // 4 System settings, the indexes other tests click.
        assertEquals(Arrays.asList("DATA", "Contacts", "Messages", "Calls", "System settings",
                "MEDIA", "Photos", "Music", "Videos", "APPLICATIONS"), rows);
    }

    @Test
    public void eachInstanceShowsTheScreenItIsAskedFor() {
        // The tasks extra set to true opens on navigation index 2 with the TaskFragment in the
        // content container.
        android.content.Intent tasks = new android.content.Intent(TestSupport.app(), MainActivity.class).putExtra("tasks", true);
        MainActivity older = Robolectric.buildActivity(MainActivity.class, tasks).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(2, older.getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(older.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof TaskFragment);

        // With a second instance open, a choice in the first one changes the first one.
        Robolectric.buildActivity(MainActivity.class).setup();
        older.onNavigationItemSelected(0, 0);
        // Runs the fragment transaction at once so the lookup below sees the MainFragment that
        // item 0 selects.
        older.getSupportFragmentManager().executePendingTransactions();
        assertTrue(older.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof MainFragment);
    }
}
