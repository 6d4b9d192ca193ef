package de.ixlavan.sophia.util;

import de.ixlavan.sophia.model.Filter;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {

    private JsonUtil() {
    }

    /**
     * Copies the source's keys into the target.
     *
     * @param overwrite whether a source value replaces a key the target already has; if false,
     *                  only keys the target lacks are added
     */
    public static void mergeObjects(JSONObject target, JSONObject source, boolean overwrite) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (overwrite || !target.has(key)) {
                target.put(key, source.get(key));
            }
        }
    }

    /**
     * The container for an attach bundle: its own fields and those of its direct children
     * ("children", in document order). An entity's "type" is its model class name, e.g.
     * SACOExhibit; its "identifier" is what the bundle passes back in sa://present... links.
     */
    public static JSONObject encode(SACOContainer container) {
        JSONObject json = encodeEntity(container);
        JSONArray children = new JSONArray();
        for (SACOEntity child : container.getDocument().find(SACOEntity.class,
                new Filter("sacocontainer_parentcontainer_id", container.getId()))) {
            children.put(encodeEntity(child));
        }
        try {
            json.put("children", children);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static JSONObject encodeEntity(SACOEntity entity) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", entity.getId());
            json.put("type", entity.getClass().getSimpleName());
            json.put("identifier", entity.getIdentifier());
            json.put("displayName", entity.getDisplayName());
            json.put("accessCode", entity.getAccessCode());
            if (entity.getLanguage() != null) {
                json.put("language", entity.getLanguage().getLangCode());
            }
        } catch (JSONException e) {
            // Only thrown for non-finite numbers, which these values are not.
            throw new IllegalStateException(e);
        }
        return json;
    }
}
