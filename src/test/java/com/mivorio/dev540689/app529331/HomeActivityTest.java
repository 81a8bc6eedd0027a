/*
 * Checks HomeActivity's list against R.array.activity_000_classes. Names whose class is absent
 * from the build are skipped. Each remaining name's expected title comes from the string resource
 * named name plus "_activity_title". A click on row i must start the activity for the i-th kept
 * name.
 */
package com.mivorio.dev540689.app529331;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** The launcher lists each screen of R.array.activity_000_classes in the build, by title; a click opens it. */
    @Test
    public void listsAndOpensTheScreens() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        List<String> expected = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        for (String name : home.getResources().getStringArray(R.array.activity_000_classes)) {
            try {
                // Probes whether this screen's class exists in the build; names that fail are
                // expected to be absent from the list.
                Class.forName(home.getPackageName() + "." + name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            names.add(name);
            // Looks up the title resource by name at run time, so a missing resource fails here
            // rather than in the comparison.
            expected.add(home.getString(home.getResources().getIdentifier(name + "_activity_title", "string", home.getPackageName())));
        }
        ListAdapter list = home.getListAdapter();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            shown.add((String) list.getItem(i));
        }
        System.out.println("Home screen (" + home.getTitle() + "): " + shown);
        assertEquals(expected, shown);
        for (int i = 0; i < shown.size(); i++) {
            // Clicks row i with no view and id i; the activity must start the screen for that row.
            home.getListView().performItemClick(null, i, i);
            // Pops the intent the click started, so each pass sees only its own.
            Intent started = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
            assertEquals(home.getPackageName() + "." + names.get(i), started.getComponent().getClassName());
        }
    }
}
