/*
 * Loads, merges, updates and saves the app's JSON configuration and turns it into typed tab and
 * content descriptions. The bundled asset config is picked by device language and cached in the
 * app's files directory. The cached copy is replaced when the bundled one has a higher revision,
 * or when a pending downloaded update is applied. If the config allows it, or the caller forces
 * it, a `SOPHiA-Config.json` in the external documents folder is merged over the loaded tree.
 * After that, `read` resolves each tab to the highest version of the content it names.
 */
package de.ixlavan.sophia.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;

import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.util.JsonUtil;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

@SuppressWarnings("WeakerAccess")
public class AppConfig {

	/**
	 * Folder name under the app's external files directory, used for local documents and the
	 * external override config.
	 */
	public static final String CONTENT_DIR_NAME = "SOPHiA";

	/**
	 * Although grouped with the top-level keys, this key is read inside each content item as that
	 * item's version.
	 */
	private static final String CONTENT_VERSION = "SAPPContentRemoteVersion";
	private static final String CONFIG_VERSION = "SAPPConfigVersion";
	private static final String SETTINGS_SECTION = "SAPPConfigGlobal";
	private static final String TABS_SECTION = "SAPPConfigTabs";

	/**
	 * Keys inside the global settings section; the revision orders cached, bundled and downloaded
	 * configs against each other.
	 */
	private static final String SETTING_CONFIG_REVISION = "SAPPGlobalConfigRevision";
	private static final String SETTING_SCAN_FOR_LOCAL_DOCS = "SAPPGlobalScanDocuments";
	private static final String SETTING_IMPRINT_CONTENT_ID = "SAPPGlobalImprintHTMLContentID";
	private static final String SETTING_IMPRINT_FILE_NAME = "SAPPGlobalImprintHTMLFileName";

	private static final String CONTENT_SECTION = "SAPPConfigContent";

	/**
	 * Keys inside each entry of the content section; `read` requires all of them except hidden and
	 * protected.
	 */
	private static final String CONTENT_TYPE = "SAPPContentType";
	private static final String CONTENT_NAME = "SAPPContentDisplayName";
	private static final String CONTENT_ID = "SAPPContentID";
	private static final String CONTENT_URL = "SAPPContentRemoteURL";
	private static final String CONTENT_SIZE = "SAPPContentRemoteSize";
	private static final String CONTENT_HASH = "SAPPContentRemoteHash";
	private static final String CONTENT_LOCAL_PATH = "SAPPContentLocalFileName";
	private static final String CONTENT_ALLOW_WWAN_DOWNLOAD = "SAPPContentWWANDownload";
	private static final String CONTENT_IS_HIDDEN = "SAPPContentHidden";
	private static final String CONTENT_IS_PROTECTED = "SAPPContentProtected";

	/**
	 * Keys inside each entry of the tabs array; the keypad switch and override are only read for
	 * content tabs.
	 */
	private static final String TAB_USE_KEYPAD_SWITCH = "SAPPTabKeypadSwitch";

	private static final String TAB_TYPE = "SAPPTabType";
	private static final String TAB_USE_KEYPAD_MODE = "SAPPTabKeypadOverride";
	private static final String TAB_DOCUMENT_CONTENT_ID = "SAPPTabContentID";
	private static final String TAB_NAME = "SAPPTabTitle";
	private static final String TAB_TITLE = "SAPPTabNavigationTitle";
	private static final String TAB_ICON_URL = "SAPPTabIconRemoteURL";
	private static final String TAB_ICON_FILE_NAME = "SAPPTabIconFileName";
	private static final String TAB_HTML_CONTENT_ID = "SAPPTabHTMLContentID";
	private static final String TAB_HTML_FILE_NAME = "SAPPTabHTMLFileName";
	private static final String TAB_HTML_LINK_BEHAVIOUR = "SAPPTabEnableLinks";

	private static final String CONFIG_FILE_NAME_BASE_NAME = "SOPHiA-Config.json";
	/**
	 * The `%s` takes a language code, giving names like `en_SOPHiA-Config.json`; the cached copy
	 * in the files directory uses the same name.
	 */
	private static final String APP_CONFIG_FILE_NAME = "%s_" + CONFIG_FILE_NAME_BASE_NAME;
	/**
	 * Prefixed to the bundled file name to name the pending-update file, for example
	 * `update_en_SOPHiA-Config.json`.
	 */
	private static final String UPDATE_CACHE_PREFIX = "update_";

	/**
	 * Top-level config format version, distinct from the settings revision held in
	 * `StoreSettings.configRevision`.
	 */
	public final int version;
	public final StoreSettings settings;
	/**
	 * Holds every version of every content item found, while `tabs` holds only tabs whose content
	 * could be resolved.
	 */
	private final List<TabContent> contents;
	private final List<TabConfig> tabs;

	private AppConfig(int version, StoreSettings settings, List<TabContent> contents, List<TabConfig> tabs) {
		this.version = version;
		this.contents = contents;
		this.tabs = tabs;
		this.settings = settings;
	}

	/**
	 * Returns the stored list itself, so callers share it with this object.
	 */
	public List<TabConfig> getTabConfigs() {
		return tabs;
	}

	public List<TabContent> getTabContents() {
		return contents;
	}

	/**
	 * Returns null when external storage is unavailable (`getExternalFilesDir` gives null) or the
	 * folder cannot be created; otherwise the folder exists on return.
	 */
	public static File getExternalDocumentsDir(Context context) {
		final File baseDir = context.getExternalFilesDir(null);
		if (baseDir != null) {
			final File sophiaDir = new File(baseDir, CONTENT_DIR_NAME);
			if (sophiaDir.exists() || sophiaDir.mkdirs()) {
				return sophiaDir;
			} else {
				Timber.e("Failed to create the content data directory");
			}
		}

		return null;
	}

	public static File getPendingUpdateFile(Context context) {
		return new File(context.getFilesDir(), UPDATE_CACHE_PREFIX + getBundledConfigFileName(context));
	}

	/**
	 * Tries the exact-case name first and then the all-lowercase `sophia-config.json`, since
	 * external storage may be case-sensitive; returns null if neither is a readable file.
	 */
	public static File getExternalConfigFile(Context ctx) {
		final File sophiaPath = getExternalDocumentsDir(ctx);
		if (sophiaPath != null) {
			File configFile = new File(sophiaPath, AppConfig.CONFIG_FILE_NAME_BASE_NAME);
			if (configFile.isFile() && configFile.canRead()) {
				return configFile;
			} else {
				configFile = new File(sophiaPath, AppConfig.CONFIG_FILE_NAME_BASE_NAME.toLowerCase());
				if (configFile.isFile() && configFile.canRead()) {
					return configFile;
				}
			}
		}

		return null;
	}

	/**
	 * Searches the asset root in three passes: the device language (for example
	 * `de_SOPHiA-Config.json`), then English, then any asset whose name contains the base name.
	 * Returns null if listing fails or nothing matches.
	 */
	private static String getBundledConfigFileName(Context context) {
		final AssetManager assets = context.getAssets();

		try {
			final String[] allAssets = assets.list("");
			final String nameDefault = String.format(APP_CONFIG_FILE_NAME, Locale.getDefault().getLanguage());
			for (String asset : allAssets) {
				if (asset.equals(nameDefault)) {
					return asset;
				}
			}

			final String nameEnglish = String.format(APP_CONFIG_FILE_NAME, Locale.ENGLISH.getLanguage());
			for (String asset : allAssets) {
				if (asset.equals(nameEnglish)) {
					return asset;
				}
			}

			for (String asset : allAssets) {
				if (asset.contains(CONFIG_FILE_NAME_BASE_NAME)) {
					return asset;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static String getActiveLangCode(Context ctx) {
		final String bundledFileName = getBundledConfigFileName(ctx);

		// A bare "SOPHiA-Config.json" has no language code either.
		if (bundledFileName == null || !bundledFileName.contains("_")) {
			return Locale.ENGLISH.getLanguage();
		} else {
			// For `de_SOPHiA-Config.json` this returns `de`, the text before the first underscore.
			return bundledFileName.substring(0, bundledFileName.indexOf("_"));
		}
	}

	private static boolean allowExternalConfig(JSONObject masterConfig) throws JSONException {
		final JSONObject settings = masterConfig.getJSONObject(SETTINGS_SECTION);

		if (settings != null) {
			return settings.optBoolean(SETTING_SCAN_FOR_LOCAL_DOCS, false);
		} else {
			return false;
		}
	}

	/**
	 * Logs and then throws `FileNotFoundException` if the chosen asset cannot be opened, so
	 * callers see a single exception type.
	 */
	private static InputStream getBundledConfigStream(Context ctx) throws FileNotFoundException {
		final AssetManager assets = ctx.getAssets();
		final String bundledConfigFileName = getBundledConfigFileName(ctx);
		try {
			return assets.open(bundledConfigFileName);
		} catch (IOException e) {
			Log.e("AppConfig", "Failed to open the config file for locale: " + Locale.getDefault().toString());
		}

		throw new FileNotFoundException("Failed to open config: " + bundledConfigFileName);
	}

	/**
	 * Location of the cached or installed config; `write` and `applyUpdate` write to this same
	 * path.
	 */
	private static File getAppConfigFile(Context context) {
		return new File(context.getFilesDir(), getBundledConfigFileName(context));
	}

	// Uses the cached config unless the bundled one has a higher revision
	private static JSONObject getAppConfig(Context ctx) throws JSONException, IOException {
		final JSONObject jsonConfig;
		final File configFile = getAppConfigFile(ctx);
		// First run: the bundled text is parsed, then copied unchanged into the cache so later
		// runs read the cache.
		if (!configFile.exists()) {
			final String configData = ResourceUtil.readStream(getBundledConfigStream(ctx));
			jsonConfig = new JSONObject(configData);
			ResourceUtil.writeTextFile(configFile, configData);
		} else {
			final JSONObject bundledConfig = new JSONObject(ResourceUtil.readStream(getBundledConfigStream(ctx)));
			final JSONObject cacheConfig = new JSONObject(ResourceUtil.readTextFile(configFile));

			// Example: a cache at revision 3 and a bundled config at revision 5 returns the
			// bundled tree and deletes the cache. The next call then finds no file and re-caches
			// the bundled config. An equal revision keeps the cache, so installed updates survive.
			if (getConfigRevision(cacheConfig) < getConfigRevision(bundledConfig)) {
				jsonConfig = bundledConfig;

				configFile.delete();
			} else {
				jsonConfig = cacheConfig;
			}
		}

		return jsonConfig;
	}

	/**
	 * Missing revision counts as 0. A missing settings section makes `getJSONObject` throw
	 * `JSONException` rather than return null.
	 */
	private static int getConfigRevision(JSONObject config) throws JSONException {
		final JSONObject globalSettings = config.getJSONObject(SETTINGS_SECTION);
		if (globalSettings != null) {
			return globalSettings.optInt(SETTING_CONFIG_REVISION, 0);
		}

		return 0;
	}

	/**
	 * Mutates `masterConfig` in place. The settings and content sections are merged key by key
	 * through `JsonUtil.mergeObjects`, with `true` for settings and `false` for content. If the
	 * master lacks a section, the override's section is used whole.
	 */
	private static void mergeConfigs(JSONObject masterConfig, JSONObject overrideConfig) throws JSONException {

		final JSONObject masterSettings = masterConfig.optJSONObject(SETTINGS_SECTION);
		final JSONObject overrideSettings = overrideConfig.optJSONObject(SETTINGS_SECTION);
		if (masterSettings != null && overrideSettings != null) {
			JsonUtil.mergeObjects(masterSettings, overrideSettings, true);
		} else if (overrideSettings != null) {
			masterConfig.put(SETTINGS_SECTION, overrideSettings);
		}

		final JSONObject masterContent = masterConfig.optJSONObject(CONTENT_SECTION);
		final JSONObject overrideContent = overrideConfig.optJSONObject(CONTENT_SECTION);
		if (masterContent != null && overrideContent != null) {
			JsonUtil.mergeObjects(masterContent, overrideContent, false);
		} else if (overrideContent != null) {
			masterConfig.put(CONTENT_SECTION, overrideContent);
		}

		// Tabs of the override replace the master's tabs completely
		final JSONArray overrideTabs = overrideConfig.optJSONArray(TABS_SECTION);
		if (overrideTabs != null) {
			masterConfig.put(TABS_SECTION, overrideTabs);
		}
	}

	/**
	 * Stores a downloaded config only if it is newer than whatever it would replace. That is the
	 * pending file's revision if one exists, otherwise the active config's revision. Example:
	 * active 4 and update 6 stores it and returns true; a later update 5 compares against the
	 * pending 6 and returns false.
	 */
	public static boolean savePendingUpdate(Context ctx, JSONObject updateConfig) throws IOException, JSONException {
		final int updateRev = getConfigRevision(updateConfig);

		int compareRev = 0;

		final File pendingUpdateFile = getPendingUpdateFile(ctx);
		if (!pendingUpdateFile.exists()) {
			// Calling `getAppConfig` here can create or delete the cache file as a side effect.
			compareRev = getConfigRevision(getAppConfig(ctx));
		} else {
			final JSONObject pendingConfig = new JSONObject(ResourceUtil.readTextFile(pendingUpdateFile));
			compareRev = getConfigRevision(pendingConfig);
		}

		if (compareRev < updateRev) {
			ResourceUtil.writeTextFile(pendingUpdateFile, updateConfig.toString());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Installs the pending update over the cached config when its revision is higher than the
	 * active one. Returns whether it did.
	 */
	public static boolean applyUpdate(Context ctx) throws IOException, JSONException {
		final File pendingUpdate = getPendingUpdateFile(ctx);
		if (!pendingUpdate.exists() || !pendingUpdate.isFile()) {
			return false;
		}

		final JSONObject pendingUpdateConfig = new JSONObject(ResourceUtil.readTextFile(pendingUpdate));
		final int installedRevision = getConfigRevision(getAppConfig(ctx));
		final int updateRevision = getConfigRevision(pendingUpdateConfig);
		if (installedRevision < updateRevision) {
			final File installedFile = getAppConfigFile(ctx);
			ResourceUtil.writeTextFile(installedFile, pendingUpdateConfig.toString());
		}

		// The pending file is removed even when it was not newer, so an outdated update is
		// discarded rather than retried.
		pendingUpdate.delete();

		return installedRevision < updateRevision;
	}

	/**
	 * Any failure while locating, reading or parsing the override is only logged. The config is
	 * then left unmerged instead of failing the whole read.
	 */
	private static void mergeExternalConfigurationInto(JSONObject config, Context ctx) throws JSONException {
		JSONObject overrideConfigObject = null;
		try {
			final File externalConfigFile = getExternalConfigFile(ctx);
			if (externalConfigFile != null) {
				overrideConfigObject = new JSONObject(ResourceUtil.readTextFile(externalConfigFile));
			}
		} catch (Exception e) {
			Log.e("AppConfig", "Failed to read configuration override", e);
		}

		if (overrideConfigObject != null) {
			mergeConfigs(config, overrideConfigObject);
		}
	}

	/**
	 * Builds the typed config. `overrideExternalPolicy` forces the external override merge even
	 * when the scan setting is false. Required keys that are missing make org.json throw
	 * `JSONException`, and an unknown tab type throws `IllegalArgumentException`.
	 */
	public static AppConfig read(Context ctx, boolean overrideExternalPolicy) throws IOException, JSONException {
		final JSONObject master = getAppConfig(ctx);
		final JSONObject settings = master.getJSONObject(SETTINGS_SECTION);
		// This uses the setting from before any merge, so the policy comes from the cached or
		// bundled config only.
		final boolean allowExternalConfig = settings.getBoolean(SETTING_SCAN_FOR_LOCAL_DOCS);
		if (allowExternalConfig || overrideExternalPolicy) {
			mergeExternalConfigurationInto(master, ctx);
		}

		final int version = master.getInt(CONFIG_VERSION);
		// Read from the same settings object after the merge step.
		final boolean externalDocumentsEnabled = settings.getBoolean(SETTING_SCAN_FOR_LOCAL_DOCS);
		final String imprintContentId = settings.optString(SETTING_IMPRINT_CONTENT_ID);
		final String imprintFileName = settings.optString(SETTING_IMPRINT_FILE_NAME);
		final int configRev = settings.optInt(SETTING_CONFIG_REVISION, 0);

		// Groups content by each entry's `SAPPContentID` value, not by its key in the section.
		// Several entries with one ID become versions of the same content.
		final HashMap<String, LinkedList<TabContent>> cMap = new HashMap<>();
		final JSONObject contentData = master.getJSONObject(CONTENT_SECTION);
		final Iterator<String> ids = contentData.keys();
		while (ids.hasNext()) {
			final JSONObject item = contentData.getJSONObject(ids.next());

			final ContentType type = ContentType.fromName(item.getString(CONTENT_TYPE));
			final String id = item.getString(CONTENT_ID);
			final String displayName = item.getString(CONTENT_NAME);
			final int remoteVersion = item.getInt(CONTENT_VERSION);
			final String remoteURL = item.getString(CONTENT_URL);
			final long remoteSize = item.getLong(CONTENT_SIZE);
			final String remoteHash = item.getString(CONTENT_HASH);
			final boolean allowWWANDownload = item.getBoolean(CONTENT_ALLOW_WWAN_DOWNLOAD);
			final String localFileName = item.getString(CONTENT_LOCAL_PATH);
			final boolean isHidden = item.optBoolean(CONTENT_IS_HIDDEN);
			final boolean isProtected = item.optBoolean(CONTENT_IS_PROTECTED);

			LinkedList<TabContent> contentList = cMap.get(id);
			if (contentList == null) {
				contentList = new LinkedList<>();
				cMap.put(id, contentList);
			}

			contentList.add(new TabContent(type, displayName, id, remoteVersion, remoteSize, remoteURL, remoteHash, localFileName, allowWWANDownload, isHidden, isProtected));
		}

		// An imprint ID that is absent or unmatched gives a null list, and therefore a null
		// `imprintContent`.
		final StoreSettings storeSettings = new StoreSettings(
            externalDocumentsEnabled,
            findHighestVersion(cMap.get(imprintContentId)),
            imprintFileName,
            configRev
        );

		final LinkedList<TabConfig> tabList = new LinkedList<>();
		final JSONArray tabData = master.getJSONArray(TABS_SECTION);
		// Tabs keep the array's order; tabs whose content cannot be resolved are left out.
		for (int i = 0, max = tabData.length(); i < max; ++i) {
			final JSONObject tab = tabData.getJSONObject(i);

			if (JSONObject.NULL.equals(tab)) continue;

			// The type is upper-cased before lookup, so `html` and `HTML` both give
			// `TabType.HTML`.
			TabType tabType = TabType.valueOf(tab.getString(TAB_TYPE).toUpperCase());
			final String tabName = tab.getString(TAB_NAME);
			final String tabTitle = tab.getString(TAB_TITLE);
			// A missing icon file name yields null here, whereas a missing HTML file name yields
			// an empty string.
			final String iconFileName = tab.optString(TAB_ICON_FILE_NAME, null);
			final String iconURL = tab.getString(TAB_ICON_URL);
			final String htmlFileName = tab.optString(TAB_HTML_FILE_NAME);

			final TabConfig newTab;
			switch (tabType) {
				case CONTENT:
					final String contentId = tab.getString(TAB_DOCUMENT_CONTENT_ID);
					final String tabHTMLContentID = tab.optString(TAB_HTML_CONTENT_ID);
					final boolean keypadMode = tab.optBoolean(TAB_USE_KEYPAD_MODE);
					final boolean useKeypadSwitch = tab.optBoolean(TAB_USE_KEYPAD_SWITCH);
					// `LIST` is never chosen here; only the keypad override switches away from
					// `DEFAULT`.
					AccessMode accessMode = AccessMode.DEFAULT;

					if (keypadMode) {
						accessMode = AccessMode.KEYPAD;
					}

					final LinkedList<TabContent> tcl = cMap.get(contentId);
					// An empty or absent HTML content ID finds no list, leaving `htmlContent`
					// null. That is allowed for content tabs.
					final LinkedList<TabContent> htmlcl = cMap.get(tabHTMLContentID);
					final TabContent tabContent = findHighestVersion(tcl);
					final TabContent htmlContent = findHighestVersion(htmlcl);

					// A content tab is dropped when its document content ID matches no content
					// entry.
					if (tabContent != null) {
						newTab = new DocumentTabConfig(tabName, tabTitle, iconFileName, iconURL, tabContent, accessMode,
								useKeypadSwitch, htmlContent, htmlFileName);
					} else {
						newTab = null;
					}

					break;

				case HTML:
					final String htmlContentID = tab.getString(TAB_HTML_CONTENT_ID);
					final String htmlLinkBehStr = tab.optString(TAB_HTML_LINK_BEHAVIOUR, null);
					final HTMLLinkBehaviour htmlLinkBeh;
					// When no link behaviour is given it stays null, and `write` then omits the
					// key.
					if (htmlLinkBehStr != null) {
						htmlLinkBeh = HTMLLinkBehaviour.valueOf(htmlLinkBehStr.toUpperCase());
					} else {
						htmlLinkBeh = null;
					}

					final LinkedList<TabContent> tabHtmlContent = cMap.get(htmlContentID);
					// An HTML tab is dropped when its HTML content ID matches no content entry.
					if (tabHtmlContent != null) {
						newTab = new HTMLTabConfig(tabName, tabTitle, iconFileName, iconURL, findHighestVersion(tabHtmlContent), htmlFileName, htmlLinkBeh);
					} else {
						newTab = null;
					}
					break;

				default:
					newTab = null;
					break;
			}

			if (newTab != null) {
				tabList.add(newTab);
			}
		}

        // Flattens every version of every item. The order follows the HashMap and is not defined.
        LinkedList<TabContent> flatContentList = new LinkedList<>();
        for (String id: cMap.keySet()) {
            flatContentList.addAll(cMap.get(id));
        }

		return new AppConfig(
				version,
				storeSettings,
                flatContentList,
				tabList);
	}

	/**
	 * Serialises the object back into the same JSON layout `read` parses. The result overwrites
	 * the cached config file, so the next `getAppConfig` uses it unless the bundled revision is
	 * higher.
	 */
	public static void write(Context ctx, AppConfig config) throws JSONException, IOException {
		final JSONObject tree = new JSONObject();
		tree.put(CONFIG_VERSION, config.version);

		final JSONObject settingsObject = new JSONObject();
		//noinspection ConstantConditions
		settingsObject.put(SETTING_SCAN_FOR_LOCAL_DOCS, config.settings.scanForLocalDocuments);
		// The imprint ID is written only when an imprint was resolved; the file name is always
		// written.
		if (config.settings.imprintContent != null) {
			settingsObject.put(SETTING_IMPRINT_CONTENT_ID, config.settings.imprintContent.id);
		}
		settingsObject.put(SETTING_IMPRINT_FILE_NAME, config.settings.imprintFileName);
		settingsObject.put(SETTING_CONFIG_REVISION, config.settings.configRevision);

		tree.put(SETTINGS_SECTION, settingsObject);

		final JSONObject contentObject = new JSONObject();
		for (TabContent content : config.getTabContents()) {
			final JSONObject cObject = new JSONObject();
			// Writes the enum's JSON name (`HTML` or `sophia`), which `ContentType.fromName` reads
			// back.
			cObject.put(CONTENT_TYPE, content.type.name);
			cObject.put(CONTENT_ID, content.id);
			cObject.put(CONTENT_VERSION, content.version);
			cObject.put(CONTENT_NAME, content.name);
			cObject.put(CONTENT_URL, content.url);
			cObject.put(CONTENT_SIZE, content.size);
			cObject.put(CONTENT_HASH, content.hash);
			cObject.put(CONTENT_ALLOW_WWAN_DOWNLOAD, content.allowWWANDownload);
			cObject.put(CONTENT_LOCAL_PATH, content.localPath);
			cObject.put(CONTENT_IS_HIDDEN, content.isHidden);
			cObject.put(CONTENT_IS_PROTECTED, content.isProtected);

			// Items are keyed by ID, so entries in the flat list that share an ID occupy one key.
			contentObject.put(content.id, cObject);
		}

		tree.put(CONTENT_SECTION, contentObject);

		final JSONArray tabsArray = new JSONArray();
		for (TabConfig tab : config.getTabConfigs()) {
			final JSONObject tObject = new JSONObject();
			tObject.put(TAB_NAME, tab.tabName);
			tObject.put(TAB_TITLE, tab.tabTitle);
			tObject.put(TAB_ICON_FILE_NAME, tab.iconFileName);
			tObject.put(TAB_ICON_URL, tab.iconURL);
			tObject.put(TAB_HTML_FILE_NAME, tab.htmlFileName);

			// Both tab kinds may carry HTML content; for HTML tabs this is their main content ID.
			if (tab.htmlContent != null) {
				tObject.put(TAB_HTML_CONTENT_ID, tab.htmlContent.id);
			}

			if (tab instanceof HTMLTabConfig) {
				tObject.put(TAB_TYPE, TabType.HTML.toString());
				final HTMLLinkBehaviour linkBehaviour = ((HTMLTabConfig) tab).htmlLinkBehaviour;
				if (linkBehaviour != null) {
					tObject.put(TAB_HTML_LINK_BEHAVIOUR, linkBehaviour.toString());
				}
			} else if (tab instanceof DocumentTabConfig) {
				tObject.put(TAB_TYPE, TabType.CONTENT.toString());
				tObject.put(TAB_DOCUMENT_CONTENT_ID, ((DocumentTabConfig) tab).documentContent.id);
				tObject.put(TAB_USE_KEYPAD_MODE, ((DocumentTabConfig) tab).accessMode == AccessMode.KEYPAD);
				tObject.put(TAB_USE_KEYPAD_SWITCH, ((DocumentTabConfig) tab).useKeypadSwitch);
			}

			tabsArray.put(tObject);
		}

		tree.put(TABS_SECTION, tabsArray);

		// Indented by two spaces; the path matches `getAppConfigFile`.
		final File configFile = new File(ctx.getFilesDir(), getBundledConfigFileName(ctx));
		final String string = tree.toString(2);
		ResourceUtil.writeTextFile(configFile, string);
	}

	/**
	 * Returns the entry with the largest version, or null for a null or empty list. On equal
	 * versions the earlier entry is kept. Example: versions 2, 5, 5 give the first entry with
	 * version 5.
	 */
	private static AppConfig.TabContent findHighestVersion(List<AppConfig.TabContent> cl) {
		if (cl == null) return null;


		AppConfig.TabContent highVersion = null;
		for (AppConfig.TabContent content : cl) {
			if (highVersion == null || content.version > highVersion.version) {
				highVersion = content;
			}
		}

		return highVersion;
	}

	public enum ContentType {
		HTML("HTML"),
		DOCUMENT("sophia");

		private final String name;
		ContentType(String name) {
			this.name = name;
		}

        /**
         * Exact, case-sensitive match on `HTML`. Every other string, including `sophia` and
         * unknown values, maps to `DOCUMENT`.
         */
        static ContentType fromName(String name) {
			if (HTML.name.equals(name)) {
				return HTML;
			}

			return DOCUMENT;
		}
	}

	public enum TabType {
		CONTENT, HTML
	}

	public enum HTMLLinkBehaviour {
		OFF, INTERNAL, EXTERNAL
	}

	public enum AccessMode {
		DEFAULT, LIST, KEYPAD
	}

	/**
	 * One downloadable or local content package with its remote location, size, hash and download
	 * policy. It is serialisable to a `Bundle` for passing between components.
	 */
	@SuppressWarnings("WeakerAccess")
	public static class TabContent {

		// Bundle keys
		private static final String TYPE = "type";
		private static final String NAME = "name";
		private static final String ID = "id";
		private static final String VERSION = "version";
		private static final String URL = "url";
		private static final String SIZE = "size";
		private static final String HASH = "hash";
		private static final String LOCAL_PATH = "localPath";
		private static final String ALLOW_WWAN = "allowWWAN";
		private static final String IS_HIDDEN = "isHidden";
		private static final String IS_PROTECTED = "isProtected";

		public final ContentType type;
		public final String name;
		public final String id;
		public final int version;
		public final String url;
		public final long size;
		public final boolean allowWWANDownload;
		public final String hash;
		public final String localPath;
		/**
		 * Unlike the other fields, hidden and protected are mutable after construction.
		 */
		public boolean isHidden;
		public boolean isProtected;

		private TabContent(ContentType type, String name, String id, int version, long size, String url,
						   String hash, String localPath, boolean allowWWAN, boolean isHidden, boolean isProtected) {
			this.type = type;
			this.name = name;
			this.id = id;
			this.version = version;
			this.size = size;
			this.url = url;
			this.hash = hash;
			this.allowWWANDownload = allowWWAN;
			this.localPath = localPath;
			this.isHidden = isHidden;
			this.isProtected = isProtected;
		}

		/**
		 * HTML content gets a generic identifier tagged `HTML`; documents get a
		 * `DocumentIdentifier`, built from the same ID and version.
		 */
		public ContentIdentifier getContentIdentifier() {
			switch (type) {
				case HTML:
					return new ContentIdentifier("HTML", id, version);
				case DOCUMENT:
					return new DocumentIdentifier(id, version);
			}

			return null;
		}

		public boolean hasRemoteSource() {
			return this.url.toLowerCase().startsWith("http");
		}

		/**
		 * Stores the enum constant name (`DOCUMENT`/`HTML`) rather than the JSON name, matching
		 * `valueOf` in `fromBundle`.
		 */
		public Bundle createBundle() {
			final Bundle out = new Bundle();
			out.putString(TYPE, type.name());
			out.putString(NAME, name);
			out.putString(ID, id);
			out.putInt(VERSION, version);
			out.putString(URL, url);
			out.putLong(SIZE, size);
			out.putString(HASH, hash);
			out.putBoolean(ALLOW_WWAN, allowWWANDownload);
			out.putString(LOCAL_PATH, localPath);
			out.putBoolean(IS_HIDDEN, isHidden);
			out.putBoolean(IS_PROTECTED, isProtected);

			return out;
		}

		/**
		 * Inverse of `createBundle`; a bundle not built by it may make `valueOf` throw on a
		 * missing or unknown type.
		 */
		public static TabContent fromBundle(Bundle in) {
			return new TabContent(
					ContentType.valueOf(in.getString(TYPE)),
					in.getString(NAME),
					in.getString(ID),
					in.getInt(VERSION),
					in.getLong(SIZE),
					in.getString(URL),
					in.getString(HASH),
					in.getString(LOCAL_PATH),
					in.getBoolean(ALLOW_WWAN),
					in.getBoolean(IS_HIDDEN),
					in.getBoolean((IS_PROTECTED)));
		}
	}

	/**
	 * Fields shared by both tab kinds: display texts, icon source and optional HTML content with
	 * the file to show from it.
	 */
	@SuppressWarnings({"WeakerAccess", "unused"})
	public abstract static class TabConfig {
		public final String tabName;
		public final String tabTitle;
		public final String iconFileName;
		public final String iconURL;
		public final TabContent htmlContent;
		public final String htmlFileName;

		public TabConfig(String tabName, String tabTitle, String iconFileName, String iconURL, TabContent htmlContent, String htmlFileName) {
			this.tabName = tabName;
			this.tabTitle = tabTitle;
			this.iconFileName = iconFileName;
			this.iconURL = iconURL;
			this.htmlContent = htmlContent;
			this.htmlFileName = htmlFileName;
		}
	}

	/**
	 * Tab showing a document package, with its access mode and keypad switch flag read from the
	 * tab entry.
	 */
	public static class DocumentTabConfig extends TabConfig {

		public final AccessMode accessMode;
		public final TabContent documentContent;
		public final boolean useKeypadSwitch;

		public DocumentTabConfig(String name, String title, String iconFileName, String iconURL, TabContent content, AccessMode accessMode, boolean useKeypadSwitch, TabContent htmlContent, String htmlFileName) {
			super(name, title, iconFileName, iconURL, htmlContent, htmlFileName);

			this.documentContent = content;
			this.accessMode = accessMode;
			this.useKeypadSwitch = useKeypadSwitch;
		}

	}

	/**
	 * Tab showing HTML content; here `htmlContent` is the tab's main content, and the link
	 * behaviour may be null.
	 */
	public static class HTMLTabConfig extends TabConfig {

		public final HTMLLinkBehaviour htmlLinkBehaviour;

		public HTMLTabConfig(String name, String title, String iconFileName, String iconURL, TabContent content, String htmlFileName, HTMLLinkBehaviour htmlLinkBehaviour) {
			super(name, title, iconFileName, iconURL, content, htmlFileName);

			this.htmlLinkBehaviour = htmlLinkBehaviour;
		}

	}

	/**
	 * Global settings resolved by `read`. `imprintContent` is the highest version of the
	 * configured imprint ID, or null.
	 */
	public static class StoreSettings {
		public final boolean scanForLocalDocuments;
		public final TabContent imprintContent;
		public final String imprintFileName;
		public final int configRevision;

		public StoreSettings(boolean scanForLocalDocuments, TabContent imprintContent, String imprintFileName, int configRevision) {
			this.scanForLocalDocuments = scanForLocalDocuments;
			this.imprintContent = imprintContent;
			this.imprintFileName = imprintFileName;
			this.configRevision = configRevision;
		}
	}

}
