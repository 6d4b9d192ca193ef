/*
 * Lists the contents of the app configuration as rows with their install state and actions, and
 * runs checks for configuration updates. onCreate reads the configuration, finishing when that
 * fails, wires the switch and buttons, and binds ContentService and InstallerService. Both
 * connections call onServicesConnected, which builds the rows only when both services are ready
 * and no rows exist yet. refreshRows recomputes every row from the content state and any running
 * installer; it runs on resume, after each action and, posted to the UI thread, on every installer
 * state change. Check results come back through configUpdateCallback and are also posted to the UI
 * thread.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.installer.Installer;
import de.ixlavan.sophia.installer.InstallerMonitor;
import de.ixlavan.sophia.installer.InstallerMonitorAdapter;
import de.ixlavan.sophia.installer.InstallerService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.util.ResourceUtil;
import de.ixlavan.sophia.widget.ContentSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * The settings of the store app: one row per content of the configuration (hidden ones left out)
 * with its state and the update and cancel/remove actions, the automatic config update check, a
 * manual check and the imprint.
 */
public class StoreSettingsActivity extends VolumeControlledActivity implements ContentSetting.ContentSettingController {

    private AppConfig config;
    private LocalServiceConnection<ContentService> contentServiceConnection;
    private InstallerService.InstallerServiceConnection installerServiceConnection;
    /**
     * Keyed by content id; insertion order keeps the sorted display order, and a non-empty map
     * means the rows were already built.
     */
    private final Map<String, ContentSetting> rows = new LinkedHashMap<>();
    private TextView checkStatusView;
    private Button checkButton;

    /**
     * Posting through runOnUiThread keeps the row updates on the main thread whichever thread the
     * installer reports from.
     */
    private final InstallerMonitor rowMonitor = new InstallerMonitorAdapter() {
        @Override
        public void onInstallerStateChanged(Installer installer, Installer.InstallerState state) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshRows();
                }
            });
        }
    };

    /**
     * Reacts only to COMPLETE; showImprint then runs again and finds the installed imprint.
     */
    private final InstallerMonitor imprintMonitor = new InstallerMonitorAdapter() {
        @Override
        public void onInstallerStateChanged(Installer installer, final Installer.InstallerState state) {
            if (state == Installer.InstallerState.COMPLETE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showImprint();
                    }
                });
            }
        }
    };

    // ContentService holds the callback weakly, so this field keeps it alive.
    private final ContentService.OnConfigUpdateCompletedCallback configUpdateCallback = new ContentService.OnConfigUpdateCompletedCallback() {
        @Override
        public void onSuccess(final boolean updateAvailable) {
            // Both outcomes go through showCheckResult, which re-enables the check button and
            // posts to the UI thread.
            showCheckResult(updateAvailable ? R.string.settings_update_saved : R.string.settings_up_to_date);
        }

        @Override
        public void onFail() {
            showCheckResult(R.string.settings_check_failed);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // On failure the rest of onCreate is skipped, so no service is bound and onDestroy's
            // null check skips unbinding.
            config = AppConfig.read(this, true);
        } catch (Exception e) {
            Timber.e(e, "Failed to read the app configuration.");
            finish();
            return;
        }
        setContentView(R.layout.store_settings);
        // The left button is turned into a back chevron that just finishes the screen.
        navigationBar.setButtonIcon(1, R.string.icon_chevron_left);
        navigationBar.setVisibleButtons(1);
        navigationBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitle(getString(R.string.settings_title));

        Switch autoUpdateSwitch = findViewById(R.id.auto_update_switch);
        autoUpdateSwitch.setChecked(AppState.getAutoCheckForUpdates(this));
        autoUpdateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The setting is stored first; the service is told only when it is already bound,
                // and its result appears in the check status text through the shared callback.
                AppState.setAutoCheckForUpdates(StoreSettingsActivity.this, isChecked);
                ContentService service = contentServiceConnection.getService();
                if (service != null) {
                    service.onConfigUpdateSettingChanged(configUpdateCallback);
                }
            }
        });

        checkStatusView = findViewById(R.id.check_updates_status);
        checkButton = findViewById(R.id.check_updates_button);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForConfigUpdates();
            }
        });

        View imprintButton = findViewById(R.id.imprint_button);
        // Hidden when the configuration has no imprint content, so the button never calls
        // showImprint without one.
        imprintButton.setVisibility(config.settings.imprintContent != null ? View.VISIBLE : View.GONE);
        imprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImprint();
            }
        });

        // Either service may connect first, so both consumers call onServicesConnected and the
        // later one finds both ready.
        contentServiceConnection = new LocalServiceConnection<>(new ServiceConsumer<ContentService>() {
            @Override
            public void onServiceConnected(ContentService service) {
                onServicesConnected();
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
        installerServiceConnection = new InstallerService.InstallerServiceConnection(new ServiceConsumer<InstallerService>() {
            @Override
            public void onServiceConnected(InstallerService service) {
                onServicesConnected();
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
        bindService(new Intent(this, ContentService.class), contentServiceConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, InstallerService.class), installerServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshRows();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both connections are set in onCreate and cleared together, so this single check covers
        // both unbinds.
        if (contentServiceConnection != null) {
            unbindService(contentServiceConnection);
            unbindService(installerServiceConnection);
            contentServiceConnection = null;
            installerServiceConnection = null;
        }
    }

    private boolean servicesReady() {
        // The installer service must also report isReady, not just be bound.
        return contentServiceConnection != null && contentServiceConnection.getService() != null
                && installerServiceConnection.getService() != null && installerServiceConnection.getService().isReady();
    }

    private void onServicesConnected() {
        // Stops the second connection from building the rows again.
        if (!servicesReady() || !rows.isEmpty()) {
            return;
        }
        // One row per content id, for its highest configured version.
        Map<String, AppConfig.TabContent> latest = new HashMap<>();
        for (AppConfig.TabContent content : config.getTabContents()) {
            AppConfig.TabContent known = latest.get(content.id);
            // Hidden entries never enter the map, so they cannot shadow a visible one: with id "a"
            // visible at version 1 and hidden at version 2, the row shows version 1; with both
            // visible, version 2.
            if (!content.isHidden && (known == null || known.version < content.version)) {
                latest.put(content.id, content);
            }
        }
        List<AppConfig.TabContent> contents = new ArrayList<>(latest.values());
        Collections.sort(contents, new Comparator<AppConfig.TabContent>() {
            @Override
            public int compare(AppConfig.TabContent a, AppConfig.TabContent b) {
                // String.valueOf turns a null name into "null", so sorting does not throw.
                return String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name));
            }
        });
        LinearLayout list = findViewById(R.id.content_settings);
        for (AppConfig.TabContent content : contents) {
            ContentSetting row = new ContentSetting(this, content);
            row.setContentSettingControler(this);
            // The tag carries the content so refreshRows and the row actions can read it back.
            row.setTag(content);
            list.addView(row);
            rows.put(content.id, row);
        }
        refreshRows();
    }

    private void refreshRows() {
        // Also guards runnables posted by the monitors that run after the activity was destroyed.
        if (!servicesReady() || isDestroyed()) {
            return;
        }
        ContentService contentService = contentServiceConnection.getService();
        InstallerService installerService = installerServiceConnection.getService();
        for (ContentSetting row : rows.values()) {
            AppConfig.TabContent content = (AppConfig.TabContent) row.getTag();
            ContentIdentifier identifier = content.getContentIdentifier();
            ContentState state = contentService.getContentState(identifier);
            Installer installer = installerService.getInstaller(identifier);
            // The size only appears in the outdated text.
            String size = ResourceUtil.getHumanReadableSize(content.size).toString();
            if (installer != null) {
                // Attaching the row monitor makes each state change of a running installer trigger
                // another refresh.
                installer.addInstallerMonitor(rowMonitor);
                // With an installer running, AVAILABLE or DEPLOYING means the download is done, so
                // the row shows installing; any other state shows downloading.
                boolean downloaded = state == ContentState.AVAILABLE || state == ContentState.DEPLOYING;
                row.updateContentState(downloaded ? ContentSetting.ContentSettingState.INSTALLING : ContentSetting.ContentSettingState.DOWNLOADING,
                        getString(downloaded ? R.string.settings_state_installing : R.string.settings_state_downloading));
                row.setCancelButtonInformation(getString(android.R.string.cancel));
            } else if (state == ContentState.INSTALLED) {
                row.updateContentState(ContentSetting.ContentSettingState.INSTALLED,
                        getString(R.string.settings_state_installed, content.version));
                row.setCancelButtonInformation(getString(R.string.settings_remove));
            } else if (contentService.needsUpdate(identifier)) {
                row.updateContentState(ContentSetting.ContentSettingState.OUTDATED,
                        getString(R.string.settings_state_outdated, size));
                row.setUpdateButtonInformation(getString(R.string.settings_update));
                row.setCancelButtonInformation(getString(R.string.settings_remove));
            } else {
                row.updateContentState(ContentSetting.ContentSettingState.UNAVAILABLE,
                        getString(R.string.settings_state_unavailable));
            }
        }
    }

    @Override
    public void updateContent(AppConfig.TabContent content) {
        if (servicesReady()) {
            // Refreshing at once lets the row switch to its downloading state when the upgrade
            // already registered an installer.
            installerServiceConnection.getService().upgrade(content, rowMonitor);
            refreshRows();
        }
    }

    /**
     * Cancels a running installation, or else removes the installed versions of the content.
     */
    @Override
    public void cancelContent(AppConfig.TabContent content) {
        if (!servicesReady()) {
            return;
        }
        Installer installer = installerServiceConnection.getService().getInstaller(content.getContentIdentifier());
        if (installer != null) {
            // A running installer is cancelled; only when none runs are installed versions
            // removed.
            installer.cancelImmediately();
        } else {
            ContentService contentService = contentServiceConnection.getService();
            // Removes every installed version of the content id, not only the configured version.
            for (ContentIdentifier installed : contentService.getInstalledContentVersions(content.id)) {
                contentService.removeContent(installed);
            }
        }
        refreshRows();
    }

    private void checkForConfigUpdates() {
        ContentService service = contentServiceConnection.getService();
        if (service != null) {
            // The button stays disabled until showCheckResult re-enables it; without a bound
            // service the click does nothing.
            checkButton.setEnabled(false);
            checkStatusView.setText(R.string.settings_checking);
            service.checkForConfigUpdates(configUpdateCallback);
        }
    }

    private void showCheckResult(final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The callback can arrive after the activity is gone, so destroyed views are left
                // untouched.
                if (!isDestroyed()) {
                    checkButton.setEnabled(true);
                    checkStatusView.setText(messageId);
                }
            }
        });
    }

    /**
     * Shows the imprint page of the config's imprint content, installing the content first when
     * no version of it is installed.
     */
    private void showImprint() {
        if (!servicesReady() || isDestroyed()) {
            return;
        }
        AppConfig.TabContent imprint = config.settings.imprintContent;
        ContentService contentService = contentServiceConnection.getService();
        // Null means no matching version is installed; the imprint is then installed with
        // imprintMonitor, which calls this method again on completion.
        ContentIdentifier installed = contentService.findBestMatch(imprint.getContentIdentifier());
        if (installed == null) {
            Toast.makeText(this, R.string.settings_imprint_loading, Toast.LENGTH_SHORT).show();
            installerServiceConnection.getService().upgrade(imprint, imprintMonitor);
            return;
        }
        // The page is the imprint file inside the installed content's directory, handed over as a
        // file URI string.
        Uri page = Uri.fromFile(new File(contentService.getContentPath(installed), config.settings.imprintFileName));
        startActivity(new Intent(this, HtmlContentActivity.class).putExtra(HtmlContentActivity.HTML_URI, page.toString()));
    }
}
