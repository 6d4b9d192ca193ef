/*
 * Binds to the content and download services when created, and marks itself ready only once both
 * report connected; at that point it notifies the init listeners queued until then, a single time.
 * Installers are created per content identifier. The internal monitor adds an installer to the
 * shared map when it reports STARTED and removes it on CANCELLED or COMPLETE. After completion,
 * ObsoleteContentRemover deletes the other installed versions through the content service. Clients
 * bind through InstallerServiceConnection, which holds back its consumer callback until the
 * service is ready, then call upgrade or upgradeSilently to create or reuse an installer and start
 * it.
 */
package de.ixlavan.sophia.installer;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.service.LocalServiceBinder;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.service.download.DownloadService;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import timber.log.Timber;

@SuppressWarnings({ "PMD.TooManyMethods", "PMD.AvoidDuplicateLiterals" })
public class InstallerService extends Service {

	private static final String LOG_TAG = "InstallerService";

	// Keyed by content identifier and guarded by synchronizing on the map itself; it holds only
	// installers that have reported STARTED and not yet CANCELLED or COMPLETE.
	private final Map<ContentIdentifier, Installer> installers = new HashMap<>();
	private LocalServiceConnection<DownloadService> downloadServiceConnection;
	private LocalServiceConnection<ContentService> contentServiceConnection;
	// The lambda reads the connection field each time it is called, so it sees the connection
	// assigned in onCreate even though this initializer runs before onCreate, when the field is
	// still null.
	private final InstallerMonitor obsoleteContentRemover = new ObsoleteContentRemover(() -> this.contentServiceConnection.getService());
	// Held weakly so a queued listener does not keep its owner alive; the queue is emptied after
	// each dispatch.
	private final ConcurrentLinkedQueue<WeakReference<OnServiceInitializedListener>> initListeners = new ConcurrentLinkedQueue<>();
	private InstallerMonitor internalMonitor;
	// Volatile so that a write from a connection callback is visible to threads that later call
	// isReady or addOnServiceInitializedListener.
	private volatile boolean servicesConnected;

	@Override
	public IBinder onBind(final Intent intent) {
		return new LocalServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Keeps the map in step with installer state; states other than STARTED, CANCELLED and
		// COMPLETE leave the map unchanged.
		this.internalMonitor = new InstallerMonitorAdapter() {

			@Override
			public void onInstallerStateChanged(final Installer installer, final Installer.InstallerState state) {
				switch (state) {
				case STARTED:
					addInstaller(installer);
					break;
				case CANCELLED:
				case COMPLETE:
					removeInstaller(installer);
					break;
				default:
					break;
				}
			}
		};

		// Each connection callback checks whether the other connection is already up, so whichever
		// of the two connects second sets the flag and fires the ready event.
		this.servicesConnected = false;
		this.contentServiceConnection = new LocalServiceConnection<>(new ServiceConsumer<ContentService>() {

			@Override
			public void onServiceConnected(final ContentService service) {
				InstallerService.this.onContentServiceConnected();
			}

			@Override
			public void onServiceDisconnected() {
				System.out.println("Content service disconnected");
			}
		});
		bindService(new Intent(this, ContentService.class), this.contentServiceConnection, Context.BIND_AUTO_CREATE);

		this.downloadServiceConnection = new LocalServiceConnection<>(new ServiceConsumer<DownloadService>() {

			@Override
			public void onServiceConnected(final DownloadService service) {
				InstallerService.this.onDownloadServiceConnected();
			}

			@Override
			public void onServiceDisconnected() {
				System.out.println("Download service disconnected");
			}
		});
		bindService(new Intent(this, DownloadService.class), this.downloadServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Timber.d("InstallerService.onDestroy called");

		// Pending listeners are dropped here and are never notified.
		this.initListeners.clear();
		// Every tracked installer is cancelled before the map is emptied, so no running installer
		// is orphaned by teardown.
		synchronized (this.installers) {
			for (final Installer installer : this.installers.values()) {
				installer.cancelImmediately();
			}
		}
		this.installers.clear();
		// Each connection is unbound at most once and then nulled.
		if (this.downloadServiceConnection != null) {
			unbindService(this.downloadServiceConnection);
			this.downloadServiceConnection = null;
		}
		if (this.contentServiceConnection != null) {
			unbindService(this.contentServiceConnection);
			this.contentServiceConnection = null;
		}
	}

	// Returns null when no installer for this identifier has started, or when it has already
	// finished.
	public Installer getInstaller(final ContentIdentifier contentIdentifier) {
		synchronized (this.installers) {
			return this.installers.get(contentIdentifier);
		}
	}

	// Returns the tracked installer for the identifier if one exists; otherwise it builds a new
	// one carrying both monitors. A new installer enters the map only when it reports STARTED, so
	// repeated calls made before that point each build a separate instance.
	public Installer createInstaller(final AppConfig.TabContent tabContent, final boolean interactive) {
		final ContentIdentifier contentIdentifier = tabContent.getContentIdentifier();
		synchronized (this.installers) {
			Installer installer = this.installers.get(contentIdentifier);
			if (installer == null) {
				installer = new Installer(tabContent, this, interactive);
				installer.addInstallerMonitor(this.internalMonitor);
				installer.addInstallerMonitor(this.obsoleteContentRemover);
			}
			return installer;
		}
	}

	private void addInstaller(final Installer installer) {
		synchronized (this.installers) {
			this.installers.put(installer.getContentIdentifier(), installer);
		}
	}

	private void removeInstaller(final Installer installer) {
		synchronized (this.installers) {
			this.installers.remove(installer.getContentIdentifier());
		}
	}

	// When the service is already ready, the listener runs right away on the caller's thread;
	// otherwise it is queued until both services connect.
	void addOnServiceInitializedListener(final OnServiceInitializedListener initListener) {
		if (this.servicesConnected) {
			initListener.onServiceInitialized(this);
		}
		else {
			synchronized (this.initListeners) {
				this.initListeners.add(new WeakReference<>(initListener));
			}
		}
	}

	// Listeners whose weak reference has been cleared are skipped, and clearing the queue
	// afterwards means each queued listener is called at most once.
	private void dispatchServiceInitializedEvent() {
		synchronized (this.initListeners) {
			for (final WeakReference<OnServiceInitializedListener> initListenerRef : this.initListeners) {
				final OnServiceInitializedListener initListener = initListenerRef.get();
				if (initListener != null) {
					initListener.onServiceInitialized(this);
				}
			}
			this.initListeners.clear();
		}
	}

	public void onContentServiceConnected() {
		if (this.downloadServiceConnection.isConnected()) {
			this.servicesConnected = true;
			dispatchServiceInitializedEvent();
		}
	}

	private void onDownloadServiceConnected() {
		if (this.contentServiceConnection.isConnected()) {
			this.servicesConnected = true;
			dispatchServiceInitializedEvent();
		}
	}

	public boolean isReady() {
		return this.servicesConnected;
	}

	public DownloadService getDownloadService() {
		return this.downloadServiceConnection.getService();
	}

	public ContentService getContentService() {
		return this.contentServiceConnection.getService();
	}

	// Same as upgrade except the installer is created with interactive set to false; the caller's
	// monitor is added after the internal monitors.
	public void upgradeSilently(final AppConfig.TabContent content, final InstallerMonitor monitor) {
		final Installer installer = createInstaller(content, false);
		installer.addInstallerMonitor(monitor);
		installer.start();
	}

	public void upgrade(final AppConfig.TabContent content, final InstallerMonitor monitor) {
		final Installer installer = createInstaller(content, true);
		installer.addInstallerMonitor(monitor);
		installer.start();
	}

	private interface OnServiceInitializedListener {

		void onServiceInitialized(InstallerService service);
	}

	// Delays the consumer's onServiceConnected until the bound InstallerService reports ready.
	public static class InstallerServiceConnection extends LocalServiceConnection<InstallerService> {

		private OnServiceInitializedListener initListener;

		public InstallerServiceConnection(final ServiceConsumer<InstallerService> consumer) {
			super(consumer);
		}

		@Override
		public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
			// The cast relies on onBind returning a LocalServiceBinder that wraps this service.
			@SuppressWarnings("unchecked")
			final InstallerService service = ((LocalServiceBinder<InstallerService>) iBinder).getService();
			setService(service);
			if (service.isReady()) {
				getConsumer().onServiceConnected(service);
			}
			else {
				// The listener is stored in a field because the service holds it only weakly;
				// without this strong reference it could be collected before the ready event, and
				// the consumer would never be called.
				this.initListener = initializedService -> {
					InstallerServiceConnection.this.initListener = null;
					getConsumer().onServiceConnected(initializedService);
				};
				service.addOnServiceInitializedListener(this.initListener);
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			super.onServiceDisconnected(componentName);
			// Dropping the reference lets the service's weak reference clear, so the consumer is
			// not notified after a disconnect.
			this.initListener = null;
		}
	}
}
