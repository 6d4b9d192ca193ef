/*
 * Presents the document's languages in a list and reports the chosen one to the host activity
 * through LanguageSelectionListener, which is bound in onAttach and released in onDestroy. The
 * list is filled by setupViewData, called from onCreateView when the content service is already
 * bound or from onServiceConnected once the list exists. The first language after sorting supplies
 * the UI strings that give the list template and the banner identifier. In museum mode the rows
 * gain an imprint decoration, and the banner gains a double-tap that opens admin authentication.
 */
package de.ixlavan.sophia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import de.ixlavan.sophia.AdminAuthenticationActivity;
import de.ixlavan.sophia.ImprintActivity;
import de.ixlavan.sophia.R;
import de.ixlavan.sophia.SOPHiADocumentActivity;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.widget.DoubleTapListener;
import de.ixlavan.sophia.widget.ListItemStyle;
import de.ixlavan.sophia.widget.ListView;
import de.ixlavan.sophia.widget.adapter.LanguageAdapter;
import de.ixlavan.sophia.widget.adapter.StyledListAdapter;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Displays a list of languages available in a document. If only one language is found, the
 * language is activated and the fragment terminated. If the document contains no language,
 * the fragment terminates without any further action.
 * <p/>
 * The current activity must implement the <code>LanguageSelectionListener</code>. Upon selection
 * of a language, this method will be called on the current activity. The activity in this case is
 * supposed to then perform the appropriate action.
 */
public class LanguageSelectionFragment extends BaseDocumentFragment {
    private ListView<SACOLanguage> list;
    private LanguageSelectionListener selectionListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host is checked for the listener interface before the cast, since every selection
        // path calls it.
        checkActivityInterface(activity, LanguageSelectionListener.class);
        selectionListener = (LanguageSelectionListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        list = new ListView<>(activity);
        list.setMinimumVisibleRows(2);
        if (isContentServiceAvailable()) {
            setupViewData(getContentService());
        }

        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        list = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        selectionListener = null;
    }

    @Override
    public void onServiceConnected(ContentService service) {
        super.onServiceConnected(service);

        if (list != null) {
            setupViewData(service);
        }
    }

    private void setupViewData(ContentService service) {
        final Activity activity = getActivity();

        final Document document = service.getDocument(getDocumentIdentifier());
        List<SACOLanguage> languages = document.getLanguages();
        // Zero and one language both finish the host activity here. With one language, the
        // listener is called before finishing.
        if (languages.isEmpty()) {
            /* We have no content. */
            activity.finish();
            return;
        }
        else if (languages.size() == 1) {
            /* We have just one language. */
            selectionListener.onLanguageSelected(document, languages.get(0));
            activity.finish();
            return;
        }

        // The sort reorders the list returned by the document. The element at index 0 afterwards
        // decides the UI strings, so with two languages the one the comparator puts first styles
        // the whole list.
        Collections.sort(languages, ModelUtil.LANGUAGE_COMPARATOR);

        final SACOLanguage language = languages.get(0);
        Map<String, String> uiStrings = ModelUtil.getUIStrings(language);

        StyledListAdapter.ListItemTemplate langTemplate = ModelUtil.createListItemTemplate(uiStrings);
        final LanguageAdapter adapter = new LanguageAdapter(activity, languages);
        // Decoration is added only when museum mode and the CLASSIC style both apply. On a tap,
        // the row view's tag is read as the language code.
        if (AppState.inMuseumMode(activity) &&
                (langTemplate.style == ListItemStyle.CLASSIC)) {
            langTemplate.enableDecoration = true;
            langTemplate.decorationResourceID = R.drawable.list_item_decoration_info;
            adapter.setDecorationClickListener(view -> {
                String code = (String) view.getTag();
                displayLanguageImprint(code);
            });
        }
        adapter.setListItemTemplate(langTemplate);
        list.setAdapter(adapter);
        // Every tap on a row reports that language; unlike the zero- and one-language cases, the
        // activity is not finished here.
        list.setOnItemClickListener(selectedLanguage -> selectionListener.onLanguageSelected(document, selectedLanguage));

        String bannerImageIdString = uiStrings.get("bannerImageIdentifier");
        // Without a bannerImageIdentifier UI string, a fixed identifier is tried instead. If no
        // image has that identifier, the list gets no banner and no double-tap entry.
        if (bannerImageIdString == null) {
            bannerImageIdString = "languageSelectionBanner";
        }

        SACOAStandardImage bannerImage = document.findFirst(SACOAStandardImage.class, "identifier", bannerImageIdString);
        if (bannerImage != null) {
            File imagePath = document.getPath(bannerImage);
            list.setImageBanner(Uri.fromFile(imagePath));

            if (AppState.inMuseumMode(activity)) {
                // The double-tap hook exists only on a shown banner in museum mode.
                list.setBannerDoubleTapListener(new DoubleTapListener(activity) {
                    @Override
                    public boolean onDoubleTap() {
                        startActivity(new Intent(activity, AdminAuthenticationActivity.class));
                        return true;
                    }
                });
            }
        }
    }

    void displayLanguageImprint(String languageCode) {
        Document document = getContentService().getDocument(getDocumentIdentifier());
        // The language is activated before the check, so the imprint lookup runs with the tapped
        // language active. The activation stays in effect whether or not an imprint screen
        // follows.
        document.activateLanguageByCode(languageCode);

        /*
            We check if the document contains imprint data. If so, we
            proceed, otherwise the action does nothing.
         */
        if (document.hasString("imprint.content.html")) {
            Activity activity = getActivity();
            Intent intent = new Intent(activity, ImprintActivity.class);
            // Passes the identifier bundle and the language code under the document activity's
            // extra keys.
            intent.putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
            intent.putExtra(SOPHiADocumentActivity.DOCUMENT_LANGUAGE, languageCode);
            startActivity(intent);
        }
    }

    public interface LanguageSelectionListener {
        /**
         * Called for every selection, including the automatic one when the document has only one
         * language.
         */
        void onLanguageSelected(Document document, SACOLanguage language);
    }
}
