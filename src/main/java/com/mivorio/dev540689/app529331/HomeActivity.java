/*
 * Resolves each name in R.array.activity_000_classes to a class in the app's package and its title
 * string. It shows the titles in a simple list and starts the activity at the tapped position.
 */
package com.mivorio.dev540689.app529331;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The launcher: lists the screens that R.array.activity_000_classes names, by title, and opens the chosen one. */
public class HomeActivity extends ListActivity {

    /**
     * Holds the resolved classes in the same order as the adapter's titles, so one list position
     * indexes both.
     */
    private final List<Class<?>> screens = new ArrayList<Class<?>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<String>();
        for (String name : getResources().getStringArray(R.array.activity_000_classes)) {
            try {
                // Names are relative to the package, so "Foo" becomes the package name plus
                // ".Foo". Each listed class needs a string resource named "Foo_activity_title".
                Class<?> screen = Class.forName(getPackageName() + "." + name);
                titles.add(getString(getResources().getIdentifier(name + "_activity_title", "string", getPackageName())));
                // The class is added only after its title has resolved, which keeps titles and
                // screens the same length and aligned.
                screens.add(screen);
            } catch (ClassNotFoundException e) {
                // not in the build yet
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The position maps straight into screens because both lists were filled in step.
        startActivity(new Intent(this, screens.get(position)));
    }
}
