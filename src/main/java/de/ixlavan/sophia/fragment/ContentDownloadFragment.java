/*
 * Drives the download and install of one content through the bound InstallerService. onCreate
 * binds the service; checkContent then runs once the service is connected and again on every
 * resume. It reports an installed content, attaches to an installer that is already running, or
 * starts a download when the network allows it. Installer states arrive from worker threads and
 * are handled on the main thread. The flags downloading, cancelledByUser and contentAvailable are
 * shared by the button, the checks and the installer callbacks. A connectivity receiver exists
 * only while the fragment waits for a connection.
 */
package de.ixlavan.sophia.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.ConnectivityBroadcastReceiver;
import de.ixlavan.sophia.content.ContentListener;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.installer.Installer;
import de.ixlavan.sophia.installer.InstallerMonitor;
import de.ixlavan.sophia.installer.InstallerMonitorAdapter;
import de.ixlavan.sophia.installer.InstallerService;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.util.ResourceUtil;

/**
 * Downloads and installs a content that is not installed yet, optionally in front of an HTML page
 * given as "htmlFile". The download starts by itself when the network allows it (Wi-Fi, or any
 * connection for contents that allow mobile downloads); the button cancels or starts it by hand.
 * Once the content is installed, the host, a {@link ContentListener}, hears onContentAvailable.
 */
public class ContentDownloadFragment extends Fragment {

    /**
     * Argument keys: the bundled TabContent and the optional path of the HTML page.
     */
    private static final String DOCUMENT_CONTENT = "documentContent";
    private static final String HTML_FILE = "htmlFile";

    /**
     * A main-thread handler for installer callbacks and the deferred host notification; onDestroy
     * clears its queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AppConfig.TabContent content;
    private Activity bindingActivity;
    private InstallerService.InstallerServiceConnection installerServiceConnection;
    private ConnectivityBroadcastReceiver connectivityReceiver;
    /**
     * True from showDownloading until the download completes or is cancelled; the button cancels
     * or starts depending on it.
     */
    private boolean downloading;
    /**
     * Set by a cancel from the button. It stops checkContent from restarting the download on its
     * own and makes a CANCELLED state read as cancelled rather than failed. startDownload clears
     * it.
     */
    private boolean cancelledByUser;
    /**
     * Once set, checkContent does nothing and the host is not notified again.
     */
    private boolean contentAvailable;

    private TextView statusView;
    private ProgressBar progressBar;
    private Button actionButton;

    /**
     * Passed to upgrade and to an installer that is already running; onInstallerState only acts on
     * COMPLETE and CANCELLED.
     */
    private final InstallerMonitor installerMonitor = new InstallerMonitorAdapter() {
        @Override
        public void onInstallerStateChanged(final Installer installer, final Installer.InstallerState state) {
            // Installers report from their worker thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onInstallerState(state);
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if the fragment was created without arguments.
        content = AppConfig.TabContent.fromBundle(requireArguments().getBundle(DOCUMENT_CONTENT));

        // Tab children bind through their tab parent, as the rest of the tab does.
        bindingActivity = requireActivity().getParent() != null ? requireActivity().getParent() : requireActivity();
        installerServiceConnection = new InstallerService.InstallerServiceConnection(new ServiceConsumer<InstallerService>() {
            @Override
            public void onServiceConnected(InstallerService service) {
                checkContent();
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
        // The connection may complete before the fragment is resumed; checkContent then returns
        // early, and onResume runs it again.
        bindingActivity.bindService(new Intent(bindingActivity, InstallerService.class), installerServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_download, container, false);
        ((TextView) view.findViewById(R.id.download_title)).setText(content.name);
        statusView = view.findViewById(R.id.download_status);
        progressBar = view.findViewById(R.id.download_progress);
        actionButton = view.findViewById(R.id.download_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloading) {
                    cancelDownload();
                } else {
                    startDownload();
                }
            }
        });
        // Shown until checkContent finds a better state.
        showIdle(getString(R.string.download_not_installed));

        String htmlFile = requireArguments().getString(HTML_FILE);
        // Only on a fresh creation: after a recreation the child fragment manager restores the
        // page itself, and adding it again would stack a second page.
        if (htmlFile != null && savedInstanceState == null) {
            HTMLFragment page = new HTMLFragment();
            Bundle pageArguments = new Bundle();
            pageArguments.putString(HTMLFragment.HTML_URI, htmlFile);
            page.setArguments(pageArguments);
            getChildFragmentManager().beginTransaction().add(R.id.download_page, page).commit();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers a service that connected before this fragment was resumed.
        checkContent();
    }

    /**
     * Called by a host that wants the state checked again after it resumed.
     */
    public void onPostResume() {
        checkContent();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver lives only while the fragment is resumed; after resuming, checkContent
        // registers it again if the connection is still missing.
        unregisterConnectivityReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending posts, so neither installer states nor the host notification run after
        // destroy.
        handler.removeCallbacksAndMessages(null);
        bindingActivity.unbindService(installerServiceConnection);
        // With the connection null, isServiceReady is false and onInstallerState ignores late
        // states.
        installerServiceConnection = null;
    }

    private boolean isServiceReady() {
        return installerServiceConnection != null && installerServiceConnection.isConnected()
                && installerServiceConnection.getService().isReady();
    }

    private void checkContent() {
        // Runs only when the service is bound and ready, the fragment is resumed and the content
        // has not been reported yet.
        if (!isServiceReady() || !isResumed() || contentAvailable) {
            return;
        }
        InstallerService service = installerServiceConnection.getService();
        ContentState state = service.getContentService().getContentState(content.getContentIdentifier());
        if (state == ContentState.INSTALLED) {
            notifyContentAvailable();
            return;
        }
        Installer running = service.getInstaller(content.getContentIdentifier());
        if (running != null) {
            // Already being installed, e.g. from the settings screen.
            running.addInstallerMonitor(installerMonitor);
            showDownloading();
        } else if (!downloading && !cancelledByUser) {
            startDownloadIfAllowed(state);
        }
    }

    private void startDownloadIfAllowed(ContentState state) {
        Context context = requireContext();
        // AVAILABLE or DEPLOYING means the archive is already registered, and without a remote
        // source there is nothing to fetch; in these cases the network state does not matter.
        if (state == ContentState.AVAILABLE || state == ContentState.DEPLOYING || !content.hasRemoteSource()) {
            // Nothing left to download.
            startDownload();
        } else if (!ConnectivityBroadcastReceiver.hasConnection(context)) {
            showIdle(getString(R.string.download_waiting_for_connection));
            // The receiver calls checkContent again once a connection appears.
            registerConnectivityReceiver();
        } else if (!content.allowWWANDownload && !ConnectivityBroadcastReceiver.hasWifiConnection(context)) {
            showIdle(getString(R.string.download_needs_wifi,
                    ResourceUtil.getHumanReadableSize(content.size)));
        } else {
            startDownload();
        }
    }

    private void startDownload() {
        // Reached from the button too, so it also guards against a service that is not bound or
        // not ready.
        if (!isServiceReady()) {
            return;
        }
        cancelledByUser = false;
        InstallerService service = installerServiceConnection.getService();
        service.upgrade(content, installerMonitor);
        showDownloading();
    }

    private void cancelDownload() {
        // Set before the installer is cancelled, so the CANCELLED state it reports is shown as a
        // user cancel.
        cancelledByUser = true;
        if (isServiceReady()) {
            Installer installer = installerServiceConnection.getService().getInstaller(content.getContentIdentifier());
            if (installer != null) {
                installer.cancelImmediately();
            }
        }
        // Cleared here as well, because without a ready service or a running installer no
        // CANCELLED state arrives.
        downloading = false;
        showIdle(getString(R.string.download_cancelled));
    }

    private void onInstallerState(Installer.InstallerState state) {
        // States posted before onDestroy but handled after it are ignored.
        if (installerServiceConnection == null) {
            return;
        }
        if (state == Installer.InstallerState.COMPLETE) {
            downloading = false;
            notifyContentAvailable();
        } else if (state == Installer.InstallerState.CANCELLED) {
            downloading = false;
            // A cancellation the user did not ask for is shown as a failure; states other than
            // these two leave the view unchanged.
            showIdle(getString(cancelledByUser ? R.string.download_cancelled : R.string.download_failed));
        }
    }

    private void notifyContentAvailable() {
        // Both checkContent and a COMPLETE state lead here; the flag makes the host hear it only
        // once.
        if (contentAvailable) {
            return;
        }
        contentAvailable = true;
        unregisterConnectivityReceiver();
        // Posted, as the host removes this fragment in its callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the post runs, as the fragment may already be detached by then.
                if (getActivity() instanceof ContentListener) {
                    ((ContentListener) getActivity()).onContentAvailable();
                }
            }
        });
    }

    private void showDownloading() {
        downloading = true;
        // Views exist only after onCreateView, and the service connection can call this earlier;
        // the flag is still set while the view update is skipped.
        if (statusView != null) {
            statusView.setText(getString(R.string.download_running,
                    ResourceUtil.getHumanReadableSize(content.size)));
            progressBar.setVisibility(View.VISIBLE);
            actionButton.setText(android.R.string.cancel);
        }
    }

    private void showIdle(String status) {
        if (statusView != null) {
            statusView.setText(status);
            progressBar.setVisibility(View.GONE);
            actionButton.setText(R.string.download_start);
        }
    }

    private void registerConnectivityReceiver() {
        // Only one receiver at a time, however often checkContent asks for one.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityBroadcastReceiver() {
                @Override
                public void onConnectionStateChanged(boolean connected) {
                    if (connected) {
                        // Removed first, so checkContent can register a fresh receiver if the
                        // content still cannot be downloaded.
                        unregisterConnectivityReceiver();
                        checkContent();
                    }
                }
            };
            requireContext().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private void unregisterConnectivityReceiver() {
        // The null check lets onPause, the receiver and notifyContentAvailable all call this
        // without unregistering twice.
        if (connectivityReceiver != null) {
            requireContext().unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }
}
