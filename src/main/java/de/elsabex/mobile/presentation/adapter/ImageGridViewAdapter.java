/*
 * Fills grid cells from ImageGridViewItems: the cell layout passed to the constructor is inflated
 * when the grid offers no cell to reuse, then its image and title are set from the item at that
 * position.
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
import de.elsabex.mobile.presentation.custom.ImageGridViewItem;

import java.util.ArrayList;

/**
 * Grid adapter showing the image and title of each ImageGridViewItem, in list order.
 */
public class ImageGridViewAdapter extends ArrayAdapter<ImageGridViewItem> {

    /**
     * Cell layout; it must hold an ImageView gridItemImage and a TextView gridItemTitle, as
     * getView casts them.
     */
    private int mLayoutResourceId;

    public ImageGridViewAdapter(Context context, int layoutResourceId, ArrayList<ImageGridViewItem> items) {
        super(context, layoutResourceId, items);
        mLayoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        // A reused cell keeps the previous item's content until the two setters below overwrite
        // it.
        if (cell == null) {
            cell = LayoutInflater.from(getContext()).inflate(mLayoutResourceId, parent, false);
        }

        ImageGridViewItem item = getItem(position);
        ((ImageView) cell.findViewById(R.id.gridItemImage)).setImageResource(item.mImageRes);
        ((TextView) cell.findViewById(R.id.gridItemTitle)).setText(item.mTitle);
        return cell;
    }
}
