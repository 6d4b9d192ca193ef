package de.ixlavan.sophia.widget.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.widget.ListItem;

/**
 * Lists the languages of a document by their display names. A tap on a row's decoration goes to
 * the decoration click listener, with the language code as the tag of the clicked view.
 */
public class LanguageAdapter extends StyledListAdapter<SACOLanguage> {
    private View.OnClickListener decorationClickListener;

    public LanguageAdapter(Context context, List<SACOLanguage> languages) {
        super(context, languages);
    }

    public void setDecorationClickListener(View.OnClickListener listener) {
        decorationClickListener = listener;
        notifyDataSetChanged();
    }

    @Override
    protected void bindItem(ListItem item, SACOLanguage language) {
        item.setTitle(language.getDisplayName());
        item.setSubTitle(null);
        ImageView decoration = item.getDecorator();
        // Setting even a null listener would make the decoration catch the row's taps.
        if (decoration != null && decorationClickListener != null) {
            decoration.setTag(language.getLangCode());
            decoration.setOnClickListener(decorationClickListener);
        }
    }
}
