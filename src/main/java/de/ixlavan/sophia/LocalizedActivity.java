package de.ixlavan.sophia;

import androidx.fragment.app.FragmentActivity;

import de.ixlavan.sophia.util.ResourceUtil;

/**
 * The base of the app's activities. Texts are looked up by key, so that subclasses can take them
 * from elsewhere (a document, for example).
 */
public abstract class LocalizedActivity extends FragmentActivity {

    /**
     * Looks the key up as an app string resource by name.
     *
     * @param key the name of the string
     * @return the string, or the key itself when there is no such resource
     */
    public String getString(String key) {
        return ResourceUtil.getString(key, this);
    }
}
