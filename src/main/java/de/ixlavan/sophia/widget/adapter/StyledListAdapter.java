package de.ixlavan.sophia.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import de.ixlavan.sophia.widget.ListItem;
import de.ixlavan.sophia.widget.ListItemSize;
import de.ixlavan.sophia.widget.ListItemStyle;

/**
 * An adapter whose rows are {@link ListItem}s, styled after a {@link ListItemTemplate}.
 */
public abstract class StyledListAdapter<T> extends BaseAdapter {

    /**
     * How the rows of a list look: their style and size, and for classic rows an optional
     * decoration image.
     */
    public static class ListItemTemplate {
        public ListItemStyle style = ListItemStyle.CLASSIC;
        public ListItemSize size = ListItemSize.NORMAL;
        public boolean enableDecoration = false;
        public int decorationResourceID = 0;
    }

    protected final Context context;
    private final List<T> items;
    private ListItemTemplate template = new ListItemTemplate();

    public StyledListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    public void setListItemTemplate(ListItemTemplate template) {
        this.template = template;
        notifyDataSetChanged();
    }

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
        // Rows are rebuilt when the template changed, since the layout depends on it.
        ListItem item;
        if (convertView instanceof ListItem && convertView.getTag() == template) {
            item = (ListItem) convertView;
        } else {
            item = new ListItem(context, template.style, template.size);
            item.setTag(template);
            if (template.decorationResourceID != 0) {
                item.setDecoration(template.decorationResourceID);
            }
            item.setEnableDecoration(template.enableDecoration);
        }
        bindItem(item, getItem(position));
        return item;
    }

    /**
     * Fills a row with the texts and icon of an item.
     */
    protected abstract void bindItem(ListItem item, T data);
}
