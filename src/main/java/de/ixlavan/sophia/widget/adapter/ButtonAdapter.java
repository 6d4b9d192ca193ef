/*
 * Adapts a list to rows of large white centred text on a blue background. A subclass supplies each
 * row's text through getItemName. getView builds a TextView only when there is no view to recycle,
 * and sets the text on every call. Row ids are the positions.
 */
package de.ixlavan.sophia.widget.adapter;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each item as a button-like row with the item's name. The rows themselves take no clicks,
 * so the list's item click listener gets them.
 */
public abstract class ButtonAdapter<T> extends BaseAdapter {

    /**
     * The list is kept as given, not copied.
     */
    private final List<T> items;

    public ButtonAdapter(List<T> items) {
        this.items = items;
    }

    protected abstract String getItemName(T item);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes any recycled view is a TextView this adapter made.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(parent.getContext());
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, parent.getResources().getDisplayMetrics());
            row.setPadding(padding, padding, padding, padding);
            row.setGravity(Gravity.CENTER);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            row.setTextColor(Color.WHITE);
            row.setBackgroundColor(Color.rgb(0x1f, 0x5f, 0xa8));
            row.setClickable(false);
            row.setFocusable(false);
        }
        // Runs for new and recycled rows alike, so a reused row never keeps its old text.
        row.setText(getItemName(getItem(position)));
        return row;
    }
}
