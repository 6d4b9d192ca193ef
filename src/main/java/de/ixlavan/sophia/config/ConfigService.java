package de.ixlavan.sophia.config;

import de.ixlavan.sophia.content.ContentIdentifier;

/**
 * Interface to access the app configuration information.
 */
public interface ConfigService {

	/**
	 * Looks up the content identifier configured under the given content id.
	 */
	ContentIdentifier getContent(String contentId);
}
