/*
 * Subclasses must call super.onCreate first, because the layout and the listView field are set
 * there; getListView returns null before that. Subclasses override onListItemClick to react to
 * taps.
 */
package com.obsabex.landrule;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * An ActivityBase that shows one list, like android.app.ListActivity: getListView gives the list,
 * and a click on a row calls onListItemClick.
 */
public abstract class ListActivityBase extends ActivityBase {

    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity_base);
        // The layout must hold a ListView with the id android.R.id.list. Otherwise listView is
        // null and the next line throws.
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the stored listView rather than the listener's parent, so the override
                // receives a ListView without a cast.
                onListItemClick(listView, view, position, id);
            }
        });
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Empty by default, so subclasses without row actions need not override it.
     */
    protected void onListItemClick(ListView parent, View view, int position, long id) {
    }
}
