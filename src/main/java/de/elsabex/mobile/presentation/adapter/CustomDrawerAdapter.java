/*
 * Binds DrawerItems to list rows: the ArrayAdapter keeps the list, and getView inflates a row of
 * the layout given at construction, or reuses one the list offers, then fills in its icon and
 * name.
 */
package de.elsabex.mobile.presentation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.elsabex.mobile.R;
import de.elsabex.mobile.presentation.custom.DrawerItem;

import java.util.List;

/**
 * List adapter of the navigation drawer: each row shows the icon and name of a DrawerItem.
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

    /**
     * Row layout; it must contain the ids drawerItemIcon and drawerItemName, since getView casts
     * them to ImageView and TextView.
     */
    private int mLayoutResourceId;

    public CustomDrawerAdapter(Context context, int layoutResourceId, List<DrawerItem> items) {
        super(context, layoutResourceId, items);
        mLayoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // attachToRoot is false because the list adds the row itself; the parent only supplies
            // its layout parameters.
            row = LayoutInflater.from(getContext()).inflate(mLayoutResourceId, parent, false);
        }

        DrawerItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.drawerItemIcon)).setImageResource(item.mIconRes);
        ((TextView) row.findViewById(R.id.drawerItemName)).setText(item.mName);
        return row;
    }
}
