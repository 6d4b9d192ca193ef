/*
 * Exercises Document queries against the default test document, which TestDocuments creates in the
 * files dir and opens before each test, and which is closed after it. The queries covered are find
 * and findFirst by type and column, language switching and the entity ids it changes, access
 * codes, UI strings with fallback, reopening, and file paths. The file also covers routing to the
 * root containers, ModelUtil settings, JSON encoding and merging, and DocumentInfo for a
 * description that lacks a version.
 */
package de.ixlavan.sophia.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import de.ixlavan.sophia.TourSelectionActivity;
import de.ixlavan.sophia.TourViewActivity;
import de.ixlavan.sophia.model.Filter;
import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOAttachAccess;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOKeypadAccess;
import de.ixlavan.sophia.model.SACOPAudio;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.testutil.TestDocuments;
import de.ixlavan.sophia.util.JsonUtil;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.util.RoutingUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;
    private Document doc;

    @Before
    public void openDefaultDocument() {
        // A new default document is created for each test, so state left by one test does not
        // reach the next.
        dir = TestDocuments.createDefault(app.getFilesDir());
        doc = TestDocuments.open(app, dir);
    }

    @After
    public void closeDocument() {
        doc.close();
    }

    @Test
    public void rootContainersAreFoundByTheNullParent() {
        doc.activateLanguageByCode("de");
        List<SACOContainer> tours = doc.find(SACOContainer.class, new Filter("sacocontainer_parentcontainer_id", null));
        // With "de" active, the two root tours have ids 1 and 2.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(tours.get(0).getId(), tours.get(1).getId()));

        // Two tours: the selection; one tour with an intro that waits: its tour view, by int id.
        RoutingUtils.displayRootContainers(app, doc);
        assertEquals(TourSelectionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // One root tour 7 with intro presentation 8 and child room 9, all in language 1.
        Document solo = TestDocuments.open(app, TestDocuments.create(app.getFilesDir(), "solo", 1, """
            INSERT INTO language (id, langcode) VALUES (1, 'de');
            INSERT INTO sacoentity (id, type, identifier, language_id, sacocontainer_parentcontainer_id, sacocontainer_intropresentation_id)
                VALUES (7, 'SACOContainer', 'tour', 1, NULL, 8), (9, 'SACOContainer', 'room', 1, 7, NULL);
            INSERT INTO sacoentity (id, type, language_id) VALUES (8, 'SACOGuidingPresentation', 1);
            """, Map.of()));
        RoutingUtils.displayRootContainers(app, solo);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TourViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("SOPHiAndroid.tourId", -1));
        assertEquals(1, solo.getInfo().tourCount);
        solo.close();
    }

    @Test
    public void findFirstByIdIdentifierAndAccessCode() {
        // Exhibit 4 is the German vase. Its first presentation plays audio and has presentation 7
        // as an additional one.
        SACOExhibit vase = doc.findFirst(SACOExhibit.class, "id", 4);
        assertEquals("Vase", vase.getDisplayName());
        assertEquals("image.vase", vase.getImage().getIdentifier());
        SACOStandardPresentation presentation = vase.getPresentations().get(0);
        assertTrue(presentation.getPresentable() instanceof SACOPAudio);
        assertEquals(7, presentation.getAdditionalPresentations().get(0).getId());
        // The type limits the match: id 2 is a container.
        assertNull(doc.findFirst(SACOExhibit.class, "id", 2));

        // Id 42 is the attach access module, and container 2's primary access module is the
        // keypad.
        assertEquals(42, doc.findFirst(SACOAttachAccess.class, "identifier", "attach.map").getId());
        assertTrue(doc.findFirst(SACOContainer.class, "id", 2).getPrimaryAccessModule() instanceof SACOKeypadAccess);
        // As the keypad asks for the detail text of a code.
        SACOEntity entity = doc.findFirst(SACOEntity.class, new Object[]{ "accesscode", "210" });
        assertTrue(entity instanceof SACOStandardPresentation);
        assertNull(doc.findFirst(SACOEntity.class, "accesscode", "999"));
    }

    @Test
    public void lookupsFollowTheActiveLanguage() {
        doc.activateLanguageByCode("en");
        // With "en" active, the same identifier gives row 104 instead of the German 4, and access
        // code "200" gives row 105.
        assertEquals(104, doc.findByIdentifier("exhibit.vase").getId());
        assertEquals(105, doc.getEntity("200").getId());
        assertEquals("en", doc.findFirst(SACOContainer.class, "identifier", "tour.main").getLanguage().getLangCode());
        // Rows shared by all languages are found in each.
        assertEquals(52, doc.findFirst(SACOAStandardImage.class, "identifier", "image.vase").getId());

        // A null or unknown code keeps the active language.
        doc.activateLanguageByCode(null);
        doc.activateLanguageByCode("fr");
        assertEquals("en", doc.getActiveLanguageCode());

        // The first language in the list is the German one, as the vase id 4 and help presentation
        // 30 show.
        doc.activateLanguage(doc.getLanguages().get(0));
        assertEquals(4, doc.findByIdentifier("exhibit.vase").getId());
        assertEquals(30, doc.getActiveLanguage().getHelpPresentation().getId());
    }

    @Test
    public void accessCodesOfAContainerAndOfTheDocument() {
        doc.activateLanguageByCode("de");
        SACOContainer mainTour = doc.findFirst(SACOContainer.class, "id", 1);
        // The main tour owns codes 100 and 300. With a null container, every code in the active
        // language is returned.
        assertEquals(new HashSet<>(Arrays.asList("100", "300")), new HashSet<>(doc.getAccessCodes(mainTour)));
        assertEquals(new HashSet<>(Arrays.asList("100", "200", "210", "300")), new HashSet<>(doc.getAccessCodes(null)));
        // Code 200 sits under container 2 and not under 1, so a lookup with parent 1 finds
        // nothing.
        assertNull(doc.getEntityWithParent("200", 1));
        assertEquals(5, doc.getEntityWithParent("200", 2).getId());

        doc.activateLanguageByCode("en");
        // English has only codes 100 and 200. Sorting makes the check independent of order.
        assertEquals(Arrays.asList("100", "200"), doc.getAccessCodes(null).stream().sorted().toList());
    }

    @Test
    public void uiStringsOfTheActiveLanguageWithFallback() {
        // No language active: the key itself.
        assertEquals("imprint.nav.title", doc.getString("imprint.nav.title"));

        doc.activateLanguageByCode("de");
        // German defines the repeat title; English lacks it, and getString falls back to returning
        // the key.
        assertEquals("Impressum", doc.getString("imprint.nav.title"));
        assertTrue(doc.hasString("summary.button.repeat.title"));

        doc.activateLanguageByCode("en");
        assertEquals("Imprint", doc.getString("imprint.nav.title"));
        assertEquals("Go", doc.getUIStrings().get("start.button.start.title"));
        assertFalse(doc.hasString("summary.button.repeat.title"));
        assertEquals("summary.button.repeat.title", doc.getString("summary.button.repeat.title"));
    }

    @Test
    public void documentClosedAndOpenedAgainStillAnswers() {
        doc.activateLanguageByCode("en");
        // Loaded before the close, this entity is then used after the reopen.
        SACOExhibit vase = doc.findFirst(SACOExhibit.class, "identifier", "exhibit.vase");
        doc.close();
        assertFalse(doc.isOpen());

        doc.open();
        assertTrue(doc.isOpen());
        // A closed document keeps no active language: the tours of every language are found again.
        assertNull(doc.getActiveLanguageCode());
        // With no language active, the root tours of both languages are counted: two each, four in
        // all.
        assertEquals(4, doc.find(SACOContainer.class, new Filter("sacocontainer_parentcontainer_id", null)).size());
        // The entity loaded before the close still resolves its image and language after the
        // reopen.
        assertEquals(52, vase.getImage().getId());
        assertEquals("English", vase.getLanguage().getDisplayName());
    }

    @Test
    public void pathOfAnImageAndOfAnAttachBundle() {
        SACOAStandardImage image = doc.findFirst(SACOAStandardImage.class, "identifier", "tourSelectionBanner");
        // The image path is resolved under the document directory as "images/banner.png", and the
        // file exists there.
        File path = ((Document) image.getDocument()).getPath(image);
        assertEquals(new File(dir, "images/banner.png"), path);
        assertTrue(path.isFile());

        SACOAttachAccess attach = (SACOAttachAccess) doc.findFirst(SACOContainer.class, "id", 3).getPrimaryAccessModule();
        // Container 3's attach bundle maps to a directory that holds index.html.
        assertTrue(new File(doc.getPath(attach.getAttachBundle()), "index.html").isFile());
    }

    @Test
    public void settingsAndTheContainerForAnAttachBundle() throws Exception {
        doc.activateLanguageByCode("de");
        SACOContainer mainTour = doc.findFirst(SACOContainer.class, "id", 1);
        // The main tour uses a keypad as its secondary access module, and that keypad is not
        // global.
        assertEquals("keypad", ModelUtil.getSecondaryAccessModule(mainTour));
        assertFalse(ModelUtil.getKeypadIsGlobal(mainTour, false));
        // The document-wide keypad has no container.
        assertTrue(ModelUtil.getKeypadIsGlobal(null, false));
        // Exhibit 4's artist name comes back as "Unbekannt".
        assertEquals("Unbekannt", ModelUtil.getArtistName(doc.findFirst(SACOExhibit.class, "id", 4)));

        // Encodes the main tour with its two children. The first child carries the type
        // "SACOExhibit".
        JSONObject json = JsonUtil.encode(mainTour);
        assertEquals("tour.main", json.getString("identifier"));
        assertEquals(2, json.getJSONArray("children").length());
        assertEquals("SACOExhibit", json.getJSONArray("children").getJSONObject(0).getString("type"));
    }

    @Test
    public void documentWhoseDescriptionLacksAVersionIsObsoleteAndPrintable() throws Exception {
        File broken = new File(app.getFilesDir(), "broken.sophia");
        broken.mkdirs();
        // The description holds only a name and no version field.
        Files.writeString(new File(broken, "SOPHiAContent.json").toPath(), "{\"SODocumentName\": \"Broken\"}");

        DocumentInfo info = DocumentInfo.readInfo(broken, null);

        assertTrue(info.isObsolete());
        assertTrue(info.toString(), info.toString().contains("name: Broken"));
    }

    @Test
    public void mergeOverwritesOnlyWhenAsked() throws Exception {
        JSONObject settings = new JSONObject("{\"a\": 1}");
        // With overwrite on, "a" takes the new value 2 and "b" is added.
        JsonUtil.mergeObjects(settings, new JSONObject("{\"a\": 2, \"b\": 3}"), true);
        assertEquals("{\"a\":2,\"b\":3}", settings.toString());

        JSONObject content = new JSONObject("{\"a\": 1}");
        // With overwrite off, the existing "a" keeps 1 and only the missing "b" is added.
        JsonUtil.mergeObjects(content, new JSONObject("{\"a\": 2, \"b\": 3}"), false);
        assertEquals(1, content.getInt("a"));
        assertEquals(3, content.getInt("b"));
    }
}
