/*
 * Fills each styled row with the entity's display name as title and no subtitle.
 */
package de.ixlavan.sophia.widget.adapter;

import android.content.Context;

import java.util.List;

import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.widget.ListItem;

/**
 * Lists entities of a document by their display names.
 */
public class EntityAdapter<T extends SACOEntity> extends StyledListAdapter<T> {

    public EntityAdapter(Context context, List<T> entities) {
        super(context, entities);
    }

    @Override
    protected void bindItem(ListItem item, T entity) {
        item.setTitle(entity.getDisplayName());
        // Clears the subtitle so a recycled row keeps none from an earlier item.
        item.setSubTitle(null);
    }
}
