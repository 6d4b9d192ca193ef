/*
 * Hosts the app's tabs under a navigation bar that has a settings button and a back button, and
 * binds the content service when created. Once the service connects, initTabLayout reads the app
 * configuration and adds one tab per configured entry, launching either HTMLActivity or
 * EmbeddedDocumentActivity. Keypad-access document tabs stay hidden while their document is not
 * installed; this is rechecked on resume after a pause and through onDocumentAvailabilityChanged.
 * A back press goes first to a handler registered for the current tab, then to a most-recent-first
 * history of visited tabs. On Android 13 and later the activity also asks for the notification
 * permission, and it shows a toast when content updates exist and Wi-Fi is available.
 */
package de.ixlavan.sophia;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.ConnectivityBroadcastReceiver;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.util.ResourceUtil;
import de.ixlavan.sophia.util.TabActivityPermissionsWorkaround;
import de.ixlavan.sophia.widget.NavigationBar;
import de.ixlavan.sophia.widget.TabBarIndicator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The base activity for SOPHiAndroid apps.
 * <p/>
 * It hosts widgets for accessing the store settings, back button, main navigation and a title bar. It is also responsible for running checks for content availability and updates.
 */
public class SOPHiATabbedActivity extends TabActivity
{
    /**
     * Saved-state keys for the selected tab and for the visibility of the navigation bar and the
     * tab bar.
     */
    private static final String STATE_CURRENT_TAB = "SOPHiATabbedActivity.currentTab";
    private static final String NAVIGATION_VISIBLE = "SOPHiATabbedActivity.navigationVisible";
    private static final String TABS_VISIBLE = "SOPHiATabbedActivity.tabsVisible";

    /**
     * Request code passed to requestPermissions. Results are forwarded through
     * onRequestPermissionsResult.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST_ID = 43948;
    // Shown when the app closes for a configuration it cannot use; the start screen shows it too.
    static final String INVALID_CONFIGURATION_MESSAGE = "Cannot start the app without a valid configuration or content.";
    /**
     * Stored in the NOTIFICATION_PERMISSION_PREFERENCES file and set to true once the explanation
     * dialog has been shown.
     */
    public static final String PREF_KEY_INITIAL_NOTIFICATION_PERMISSION = "was initial notification permission explanation shown";
    public static final String NOTIFICATION_PERMISSION_PREFERENCES = "notification permission preferences";

    private AppConfig config;
    private NavigationBar navBar;
    private LocalServiceConnection<ContentService> contentServiceConnection;
    private String currentTabName;
    /**
     * Tab names, with the most recently selected first. The tab change listener removes a name
     * before re-adding it, so a name appears at most once.
     */
    private final LinkedList<String> tabNavigationHistory = new LinkedList<>();
    /**
     * Keyed by tab name. addBackButtonHandler keeps the first handler registered for a tab.
     */
    private Map<String, BackButtonHandler> backButtonHandlers;
    /**
     * One indicator per configured tab, including hidden ones. Its size is used as the tab count
     * when deciding whether the tab bar and navigation bar are shown.
     */
    private Map<AppConfig.TabConfig, TabBarIndicator> tabIndicators;
    /**
     * Set in onPause and consumed in onResume, so availability is rechecked only after the
     * activity has been paused.
     */
    private boolean needContentCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_with_tabs_and_content);
        backButtonHandlers = new HashMap<>();
        tabIndicators = new HashMap<>();

        if (savedInstanceState != null)
        {
            // Reselected in initTabLayout once the service connects, instead of the default tab.
            currentTabName = savedInstanceState.getString(STATE_CURRENT_TAB);
        }

        navBar = findViewById(R.id.navigation_bar);

        // settings button
        navBar.setButtonIcon(4, R.string.icon_cog);
        // This button opens the store settings through the click listener below.
        navBar.getRightButton().setContentDescription(getString(R.string.describe_settings_and_info));

        // back button
        navBar.setButtonIcon(1, R.string.icon_chevron_left);

        navBar.getLeftButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The on-screen back button runs the same handler, history and default chain as
                // the system back key.
                onBackPressed();
            }
        });

        navBar.getRightButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                displayStoreSettings();
            }
        });

        navBar.setVisibleButtons(4);

        // Tabs are built only after connecting, because initTabLayout queries the service for
        // content state.
        contentServiceConnection = new LocalServiceConnection<ContentService>(new ServiceConsumer<ContentService>()
        {
            @Override
            public void onServiceConnected(ContentService service)
            {
                onContentServiceConnected();
            }

            @Override
            public void onServiceDisconnected()
            {
            }
        });

        // Bound on this activity and unbound in onDestroy.
        bindService(new Intent(this, ContentService.class), contentServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void onContentServiceConnected()
    {
        initTabLayout();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every start, so while the permission is missing the user is asked again each
        // time the activity starts.
        requestNotificationPermission();
    }

    /**
     * Since Android 13, apps need to request permission from users in order to send notifications.
     * This means that we need to request a permission directly from the OS.
     */
    private void requestNotificationPermission()
    {
        // Below API 33 notifications need no runtime permission, so nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            return;
        }
        else if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        {
            if (isNotificationPermissionExplanationRequired())
            {
                explainWhyNotificationPermissionIsRequired();
            }
            else
            {
                performNotificationPermissionRequest();
            }
        }
    }

    /**
     * Indicates if the {@link #performNotificationPermissionRequest} function is preceded by an explanation.
     * This is the case when Android's {@link #shouldShowRequestPermissionRationale} function asks for it,
     * or when the explanation has not been shown yet, as stored under {@link #PREF_KEY_INITIAL_NOTIFICATION_PERMISSION}.
     *
     * @return indicates whether an additional explanation is needed before a permission request can be made.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private boolean isNotificationPermissionExplanationRequired()
    {
        // True on the very first request, because the flag defaults to false, or whenever the
        // system reports that a rationale should be shown.
        return shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) || !wasInitialNotificationPermissionExplanationShown();
    }

    /**
     * Requests the {@link android.Manifest.permission#POST_NOTIFICATIONS} permission,
     * a dialog controlled by Android will appear to request the {@link android.Manifest.permission#POST_NOTIFICATIONS} permission.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private void performNotificationPermissionRequest()
    {
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST_ID);
    }

    /**
     * Requests the notification permission with additional explanation.
     * Displays a dialog explaining why the {@link android.Manifest.permission#POST_NOTIFICATIONS}
     * permission is needed and remembers that the explanation was shown.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private void explainWhyNotificationPermissionIsRequired()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setMessage(R.string.notification_permission_explanation);

        // Both confirming and cancelling the dialog lead to the system request, so dismissing the
        // explanation does not skip the request.
        alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> performNotificationPermissionRequest());

        alertDialogBuilder.setOnCancelListener((dialog) -> performNotificationPermissionRequest());

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        SharedPreferences prefs = getSharedPreferences(NOTIFICATION_PERMISSION_PREFERENCES, MODE_PRIVATE);
        // The flag is written right after the dialog is shown, whatever the user then does. apply
        // writes asynchronously.
        prefs.edit().putBoolean(PREF_KEY_INITIAL_NOTIFICATION_PERMISSION, true).apply();
    }

    /**
     * Checks the shared preferences whether the notification permission explanation has already been shown.
     *
     * @return whether the explanation has already been shown once.
     */
    private boolean wasInitialNotificationPermissionExplanationShown()
    {
        SharedPreferences prefs = getSharedPreferences(NOTIFICATION_PERMISSION_PREFERENCES, MODE_PRIVATE);
        return prefs.getBoolean(PREF_KEY_INITIAL_NOTIFICATION_PERMISSION, false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // On the first resume needContentCheck is still false and the service is usually not yet
        // connected; initTabLayout covers that case when the connection arrives.
        if (contentServiceConnection.isConnected() && needContentCheck)
        {
            needContentCheck = false;
            checkTabContentAvailability();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString(STATE_CURRENT_TAB, currentTabName);
        // Visibility is saved because hideTabsAndNavigation and showTabsAndNavigation can change
        // it at runtime.
        outState.putBoolean(NAVIGATION_VISIBLE, navBar.getVisibility() == View.VISIBLE);
        outState.putBoolean(TABS_VISIBLE, getTabWidget().getVisibility() == View.VISIBLE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key reads as false and hides the view.
        navBar.setVisibility(savedInstanceState.getBoolean(NAVIGATION_VISIBLE) ? View.VISIBLE : View.GONE);
        getTabWidget().setVisibility(savedInstanceState.getBoolean(TABS_VISIBLE) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        needContentCheck = true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (contentServiceConnection != null)
        {
            // Nulled after unbinding so that getContentService returns null afterwards.
            unbindService(contentServiceConnection);
            contentServiceConnection = null;
        }
    }

    /**
     * The current tab's back handler gets the first chance. If the handler doesn't consume the
     * press, the current tab is dropped from the history and the most recent earlier tab is
     * selected. With no earlier tab the default behaviour runs.
     */
    @Override
    public void onBackPressed()
    {
        // Before the tabs exist currentTabName may be null, and the lookup then finds no handler.
        BackButtonHandler handler = backButtonHandlers.get(currentTabName);
        boolean handled = (handler != null && handler.handleBackButtonPressed());

        if (!handled)
        {
            // Removing the current tab makes the history's head the earlier tab. Example: history
            // [C, B, A] with C current; an unhandled back leaves [B, A] and selects B; the next
            // one leaves [A] and selects A; after that the history is empty and the default
            // behaviour runs.
            tabNavigationHistory.remove(currentTabName);
        }

        if (!handled && !navigateToPreviousTab())
        {
            super.onBackPressed();
        }
    }

    private boolean navigateToPreviousTab()
    {
        if (!tabNavigationHistory.isEmpty())
        {
            // peek leaves the name in place. The change listener then finds it already at the head
            // and does not reorder the history.
            String tabName = tabNavigationHistory.peek();
            TabHost tabHost = getTabHost();
            tabHost.setCurrentTabByTag(tabName);
            return true;
        }

        return false;
    }

    /**
     * Checks each tab's HTML content and, for document tabs, its document content, stopping at the
     * first one the service reports as needing an update.
     */
    private void checkForAvailableContentUpdates()
    {
        ContentService service = contentServiceConnection.getService();
        List<AppConfig.TabConfig> tabConfigs = config.getTabConfigs();

        boolean contentUpdateAvailable = false;

        for (AppConfig.TabConfig tabConfig : tabConfigs)
        {
            if (!contentUpdateAvailable && tabConfig.htmlContent != null)
            {
                contentUpdateAvailable = service.needsUpdate(tabConfig.htmlContent.getContentIdentifier());

                if (contentUpdateAvailable)
                {
                    break;
                }
            }

            if (tabConfig instanceof AppConfig.DocumentTabConfig)
            {
                AppConfig.DocumentTabConfig dtc = (AppConfig.DocumentTabConfig) tabConfig;
                contentUpdateAvailable = service.needsUpdate(dtc.documentContent.getContentIdentifier());

                if (contentUpdateAvailable)
                {
                    break;
                }
            }
        }

        // The toast appears only when an update was found and a Wi-Fi connection exists.
        if (contentUpdateAvailable && ConnectivityBroadcastReceiver.hasWifiConnection(this))
        {
            Toast.makeText(
                this,
                "There are content updates available to download. Please check the app settings.",
                Toast.LENGTH_LONG).show();
        }
    }

    private void initTabLayout()
    {
        try
        {
            // If the configuration cannot be read, the activity finishes without tabs.
            config = AppConfig.read(this, true);
        }
        catch (Exception e)
        {
            // Any exception while reading the configuration ends the activity with a toast and no
            // tabs.
            e.printStackTrace();
            Toast.makeText(
                this,
                INVALID_CONFIGURATION_MESSAGE,
                Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        TabHost tabHost = getTabHost();
        List<AppConfig.TabConfig> tabConfigs = config.getTabConfigs();

        // Without tabs no default tab could be chosen, so the activity closes.
        if (tabConfigs.isEmpty())
        {
            Toast.makeText(
                this,
                INVALID_CONFIGURATION_MESSAGE,
                Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        AppConfig.TabConfig defaultTabConfig = null;

        for (AppConfig.TabConfig tabConfig : tabConfigs)
        {
            Intent intent;

            // The first configured tab is the default, until a later tab is shown while it is
            // hidden (see below).
            if (defaultTabConfig == null)
            {
                // The first configured tab is the default to start with.
                defaultTabConfig = tabConfig;
            }

            int iconResourceResId =
                ResourceUtil.TabIcon.getResourceId(tabConfig.iconFileName);

            // A zero resource id means no icon was found for the file name, and the list icon is
            // used.
            if (iconResourceResId == 0)
            {
                iconResourceResId = R.drawable.tab_icon_list;
            }

            boolean enabled;

            // Any configuration that is not an HTML tab is cast to a document tab in the else
            // branch.
            if (tabConfig instanceof AppConfig.HTMLTabConfig)
            {
                AppConfig.HTMLTabConfig htmlTabConfig =
                    (AppConfig.HTMLTabConfig) tabConfig;

                intent =
                    new Intent(this, HTMLActivity.class)
                        .putExtra(HTMLActivity.TAB_NAME, htmlTabConfig.tabName)
                        .putExtra(HTMLActivity.TAB_TITLE, htmlTabConfig.tabTitle)
                        .putExtra(
                            HTMLActivity.HTML_TAB_CONTENT,
                            htmlTabConfig.htmlContent.createBundle())
                        .putExtra(HTMLActivity.HTML_FILE_NAME, htmlTabConfig.htmlFileName)
                        .putExtra(
                            HTMLActivity.HTML_LINK_BEHAVIOUR,
                            htmlTabConfig.htmlLinkBehaviour != null ? htmlTabConfig.htmlLinkBehaviour.name() : null);

                // HTML tabs are always shown.
                enabled = true;
            }
            else
            {
                AppConfig.DocumentTabConfig documentTabConfig =
                    (AppConfig.DocumentTabConfig) tabConfig;

                ContentIdentifier docId =
                    documentTabConfig.documentContent.getContentIdentifier();

                boolean isKeypad =
                    (documentTabConfig.accessMode == AppConfig.AccessMode.KEYPAD);

                // The HTML content and file name extras are set only when the document tab has
                // HTML content; otherwise both are null.
                intent =
                    new Intent(this, EmbeddedDocumentActivity.class)
                        .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, docId.getBundle())
                        .putExtra(EmbeddedDocumentActivity.ROOT_TITLE, documentTabConfig.tabTitle)
                        .putExtra(EmbeddedDocumentActivity.FORCE_KEYPAD, isKeypad)
                        .putExtra(EmbeddedDocumentActivity.TAB_NAME, documentTabConfig.tabName)
                        .putExtra(
                            EmbeddedDocumentActivity.HTML_TAB_CONTENT,
                            documentTabConfig.htmlContent != null
                                ? documentTabConfig.htmlContent.createBundle()
                                : null)
                        .putExtra(
                            EmbeddedDocumentActivity.HTML_FILE_NAME,
                            documentTabConfig.htmlContent != null
                                ? documentTabConfig.htmlFileName
                                : null)
                        .putExtra(
                            EmbeddedDocumentActivity.DOCUMENT_CONTENT,
                            documentTabConfig.documentContent.createBundle())
                        .putExtra(
                            EmbeddedDocumentActivity.USE_KEYPAD_SWITCH,
                            documentTabConfig.useKeypadSwitch);

                // Keypad tabs whose document is not installed start hidden. Other document tabs
                // are shown regardless of state.
                if (isKeypad
                    && contentServiceConnection.getService().getContentState(docId)
                        != ContentState.INSTALLED)
                {
                    enabled = false;
                }
                else
                {
                    enabled = true;
                }
            }

            TabBarIndicator tabBarIndicator =
                new TabBarIndicator(this)
                    .setText(tabConfig.tabName)
                    .setIconResource(iconResourceResId);

            tabBarIndicator.setVisibility(enabled ? View.VISIBLE : View.GONE);

            tabIndicators.put(tabConfig, tabBarIndicator);

            // A hidden default gives way to the first shown tab.
            if (enabled && tabIndicators.get(defaultTabConfig).getVisibility() != View.VISIBLE)
            {
                // Example: tabs [K, H], where K is a keypad tab that is not installed. K starts as
                // the default but its indicator is hidden, so the shown tab H becomes the default.
                defaultTabConfig = tabConfig;
            }

            // Tab tags are the tab names, which the history, the handler map and
            // setCurrentTabByTag all rely on.
            tabHost.addTab(
                tabHost.newTabSpec(tabConfig.tabName)
                    .setIndicator(tabBarIndicator)
                    .setContent(intent));
        }

        // Counts hidden tabs too, so a single configured tab hides the tab bar even if other rules
        // would show it.
        if (tabIndicators.size() == 1)
        {
            // just one tab getting displayed, so we'll hide the tab bar
            tabHost.getTabWidget().setVisibility(View.GONE);

            String singleTabName = tabIndicators.keySet().iterator().next().tabTitle;

            if (singleTabName == null || singleTabName.length() == 0)
            {
                // no titlebar to show either if the tab title is missing
                navBar.setVisibility(View.GONE);
            }
        }

        // The listener is installed after all tabs are added, so the host's selection of the first
        // tab during addTab does not pass through it.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                currentTabName = tabId;
                BackButtonHandler backButtonHandler = backButtonHandlers.get(currentTabName);

                if (backButtonHandler != null)
                {
                    // The back button is shown only if the new tab's handler says it is displaying
                    // one; tabs without a handler hide it.
                    setBackButtonVisible(backButtonHandler.isDisplayingBackButton());
                }
                else
                {
                    setBackButtonVisible(false);
                }

                // Example: history [B, A] with A selected next; A is not the head, so it is
                // removed and added first, giving [A, B].
                if (!currentTabName.equals(tabNavigationHistory.peek()))
                {
                    // either this is the first time the tab is navigated, or the user jumped to a
                    // different tab, so we update the stack
                    if (tabNavigationHistory.contains(currentTabName))
                    {
                        tabNavigationHistory.remove(currentTabName);
                    }

                    tabNavigationHistory.addFirst(currentTabName);
                }
            }
        });

        if (currentTabName == null)
        {
            // Never null here, as the configuration list is not empty. The host selected the
            // first tab when it was added, so a later default is selected here.
            currentTabName = defaultTabConfig.tabName;
            // Added directly because selecting the already-current first tab fires no change
            // event. If the default is a later tab, the listener sees it at the head and does not
            // add it again.
            tabNavigationHistory.add(currentTabName);
            tabHost.setCurrentTabByTag(currentTabName);
        }
        else
        {
            // A restored first tab fires no change event either, so in that case the history stays
            // empty.
            tabHost.setCurrentTabByTag(currentTabName);
        }

        // The update check runs each time the tabs are built.
        checkForAvailableContentUpdates();
    }

    public NavigationBar getNavigationBar()
    {
        return navBar;
    }

    void setBackButtonVisible(boolean visible)
    {
        // Uses the same button index that onCreate gave the back icon.
        navBar.setButtonVisibility(1, visible);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // The title is shown in the navigation bar instead of the window title.
        navBar.setTitle(title);
    }

    void addBackButtonHandler(String tabName, BackButtonHandler listener)
    {
        // A handler that is already registered is not replaced; removeBackButtonListener has to
        // run first.
        if (!backButtonHandlers.containsKey(tabName))
        {
            backButtonHandlers.put(tabName, listener);
        }
    }

    void removeBackButtonListener(String tabName)
    {
        backButtonHandlers.remove(tabName);
    }

    void displayStoreSettings()
    {
        startActivity(new Intent(this, StoreSettingsActivity.class));
    }

    void hideTabsAndNavigation()
    {
        getTabWidget().setVisibility(View.GONE);
        navBar.setVisibility(View.GONE);
    }

    /**
     * A single tab keeps its tab bar hidden, and its navigation bar too when it has no title, as
     * initTabLayout set them.
     */
    void showTabsAndNavigation()
    {
        // With a single tab the tab bar stays hidden, and the navigation bar does too if that tab
        // has no title. When no tabs exist the size check fails first, so hasSingleTabTitle is not
        // reached.
        getTabWidget().setVisibility(tabIndicators.size() == 1 ? View.GONE : View.VISIBLE);
        navBar.setVisibility(tabIndicators.size() == 1 && !hasSingleTabTitle() ? View.GONE : View.VISIBLE);
    }

    private boolean hasSingleTabTitle()
    {
        // Only called when exactly one indicator exists, so this reads that tab's title.
        String title = tabIndicators.keySet().iterator().next().tabTitle;
        return title != null && title.length() > 0;
    }

    private void checkTabContentAvailability()
    {
        // Reads the host's selected tag directly rather than the field of the same name.
        String currentTabName = getTabHost().getCurrentTabTag();
        String firstAvailableContentTabName = null;
        boolean displaysUnavailableContent = false;
        ContentService service = contentServiceConnection.getService();

        for (AppConfig.TabConfig tabConfig : config.getTabConfigs())
        {
            // Tabs that are not keypad tabs always count as available.
            boolean isAvailable = true;

            if (tabConfig instanceof AppConfig.DocumentTabConfig)
            {
                AppConfig.DocumentTabConfig dtc = (AppConfig.DocumentTabConfig) tabConfig;

                if (dtc.accessMode == AppConfig.AccessMode.KEYPAD)
                {
                    ContentIdentifier contentIdentifier = dtc.documentContent.getContentIdentifier();
                    ContentState state = service.getContentState(contentIdentifier);
                    TabBarIndicator indicator = tabIndicators.get(tabConfig);

                    if (indicator != null)
                    {
                        int visibility = state == ContentState.INSTALLED ? View.VISIBLE : View.GONE;
                        // Hidden tabs are excluded as the fallback. The first shown tab becomes
                        // the target.
                        isAvailable = visibility == View.VISIBLE;
                        // Only a change of state can trigger a tab switch; a tab that was already
                        // hidden does not set displaysUnavailableContent.
                        boolean visibilityChanged = visibility != indicator.getVisibility();

                        if (visibilityChanged)
                        {
                            indicator.setVisibility(visibility);

                            if (visibility == View.GONE && dtc.tabName.equals(currentTabName))
                            {
                                displaysUnavailableContent = true;
                            }
                        }
                    }
                }
            }

            if (firstAvailableContentTabName == null && isAvailable)
            {
                firstAvailableContentTabName = tabConfig.tabName;
            }
        }

        // Example: tabs [K, H] with K selected and K's document no longer installed; K is hidden
        // and H, the first available tab, is selected. If no tab is available, the selection
        // stays.
        if (displaysUnavailableContent && firstAvailableContentTabName != null)
        {
            getTabHost().setCurrentTabByTag(firstAvailableContentTabName);
        }

        // Every availability check is followed by an update check.
        checkForAvailableContentUpdates();
    }

    /**
     * Shows or hides the indicators of keypad tabs whose document matches the identifier. Unlike
     * checkTabContentAvailability, this never moves the selection away from the current tab.
     */
    void onDocumentAvailabilityChanged(ContentIdentifier identifier, boolean available)
    {
        for (AppConfig.TabConfig tabConfig : config.getTabConfigs())
        {
            if (tabConfig instanceof AppConfig.DocumentTabConfig)
            {
                AppConfig.DocumentTabConfig dtc = (AppConfig.DocumentTabConfig) tabConfig;

                if (dtc.accessMode == AppConfig.AccessMode.KEYPAD
                    && dtc.documentContent.getContentIdentifier().equals(identifier))
                {
                    TabBarIndicator indicator = tabIndicators.get(tabConfig);

                    if (indicator != null) {
                        indicator.setVisibility(available ? View.VISIBLE : View.GONE);
                    }
                }
            }
        }
    }

    public ContentService getContentService()
    {
        return contentServiceConnection != null ? contentServiceConnection.getService() : null;
    }

    /**
     * Hands the permission request result to {@link TabActivityPermissionsWorkaround},
     * since activities contained in tabs do not receive permission results directly.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Forwarded because tab content activities do not receive permission results themselves.
        new TabActivityPermissionsWorkaround().handlePermissionResult(this, requestCode, permissions, grantResults);
    }

    /**
     * isDisplayingBackButton is queried whenever the tab changes. handleBackButtonPressed returns
     * true when it consumed the press, which stops the history navigation.
     */
    public interface BackButtonHandler
    {
        boolean isDisplayingBackButton();

        boolean handleBackButtonPressed();
    }
}
