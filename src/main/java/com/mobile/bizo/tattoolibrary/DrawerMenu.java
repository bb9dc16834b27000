/*
 * Shows TattooItem categories in the list inside a DrawerLayout. The constructor copies the items
 * into its own list behind an ArrayAdapter, binds each row's icon and localized name, and reports
 * taps to the listener. setItems swaps the contents in place and refreshes the list; open, close
 * and isOpen act on the start-edge drawer.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Category list in the side drawer of the tattoo chooser (list R.id.tattooChooser_drawerList,
 * drawer at the start edge).
 */
public class DrawerMenu {

    public interface OnItemSelectedListener {
        void onItemSelected(DrawerMenu menu, TattooItem item);
    }

    private final DrawerLayout drawerLayout;
    private final List<TattooItem> items = new ArrayList<TattooItem>();
    private final ArrayAdapter<TattooItem> adapter;

    public DrawerMenu(final Context context, DrawerLayout drawerLayout, List<TattooItem> items, final OnItemSelectedListener listener) {
        this.drawerLayout = drawerLayout;
        // A copy, so later changes to the caller's list don't reach the adapter. The adapter holds
        // this same list object.
        this.items.addAll(items);
        adapter = new ArrayAdapter<TattooItem>(context, 0, this.items) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.tattoo_chooser_drawer_item, parent, false);
                }
                TattooItem item = getItem(position);
                ((ImageView) view.findViewById(R.id.tattooChooserDrawer_icon)).setImageBitmap(item.loadBitmap(context));
                ((TextView) view.findViewById(R.id.tattooChooserDrawer_name)).setText(item.getLocalizedName(context));
                return view;
            }
        };
        ListView list = (ListView) drawerLayout.findViewById(R.id.tattooChooser_drawerList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is called without a null check, so the constructor needs a non-null
                // one.
                listener.onItemSelected(DrawerMenu.this, adapter.getItem(position));
            }
        });
    }

    public void setItems(List<TattooItem> items) {
        // Clearing and refilling keeps the list object the adapter holds, so notifyDataSetChanged
        // sees the new items.
        this.items.clear();
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
    }

    public void open() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public boolean isOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void close() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }
}
