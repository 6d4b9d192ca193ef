/*
 * Checks that the project's ListView widget shows a LanguageAdapter's rows in the list's given
 * order and hands the tapped row's item to its click listener. The widget is placed in a
 * Robolectric activity and laid out by idling the main looper. The test then reads the inner
 * platform list view directly.
 */
package de.ixlavan.sophia.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.widget.adapter.LanguageAdapter;

@RunWith(RobolectricTestRunner.class)
public class ListViewTest {

    @Test
    public void rowsFollowTheAdaptersOrderAndATapReportsThatRowsItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The ids 3, 1, 2 and the names are both unsorted, so rows in the given order show that
        // neither id nor name decides the order.
        List<SACOLanguage> languages = List.of(language(3, "fr", "Français"), language(1, "en", "English"),
                language(2, "de", "Deutsch"));
        List<SACOLanguage> tapped = new ArrayList<>();
        ListView<SACOLanguage> list = new ListView<>(activity);
        list.setOnItemClickListener(tapped::add);
        list.setAdapter(new LanguageAdapter(activity, languages));
        activity.setContentView(list);
        // Runs pending main-thread work, so the inner list has created its row views before they
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();

        // The inner platform list sits at child index 1 of the widget.
        android.widget.ListView rows = (android.widget.ListView) list.getChildAt(1);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        assertEquals(List.of("Français", "English", "Deutsch"), titles);

        // Position 1 is the second row, English, so the listener must have received
        // languages.get(1) exactly once.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals(List.of(languages.get(1)), tapped);
    }

    private static SACOLanguage language(int id, String code, String name) {
        return new SACOLanguage(null, id, code, name, id, null, null);
    }
}
