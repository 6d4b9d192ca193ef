/*
 * Reads the app configuration on first use and caches it, then resolves a content id by scanning
 * the configured tab contents. A failed read is only logged, so lookups return null until a later
 * call loads it.
 */
package de.ixlavan.sophia.config;

import android.content.Context;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.content.ContentIdentifier;

import java.io.IOException;

import org.json.JSONException;

import timber.log.Timber;

/**
 * Default implementation of the configuration service.
 */
public class DefaultConfigService implements ConfigService {

	private final Context context;
	private AppConfig loadedConfig;

	public DefaultConfigService(Context context) {
		this.context = context;
	}

	public AppConfig getAppConfig() {
		// A null cache means either no attempt yet or a failed read, so each call after a failure
		// retries the read.
		if (loadedConfig == null) {
			loadAppConfig();
		}
		return loadedConfig;
	}

	private void loadAppConfig() {
		try {
			loadedConfig = AppConfig.read(this.context, true);
		} catch (IOException | JSONException ex) {
			Timber.e(ex, "Failed to read the app configuration");
		}
	}

	@Override
	public ContentIdentifier getContent(String contentId) {
		AppConfig appConfig = getAppConfig();
		if (appConfig == null) {
			Timber.w("No app configuration was loaded");
			return null;
		}
		// The highest configured version of the id wins, as for the tabs. An unknown id yields null.
		AppConfig.TabContent found = null;
		for (AppConfig.TabContent content : appConfig.getTabContents()) {
			// With entries of versions 2 and 5 for the requested id, version 5 is kept.
			if (content.id.equals(contentId) && (found == null || content.version > found.version)) {
				found = content;
			}
		}
		return found != null ? found.getContentIdentifier() : null;
	}
}
