package de.ixlavan.sophia.installer;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.service.download.DownloadFailReason;
import de.ixlavan.sophia.service.download.DownloadListener;
import de.ixlavan.sophia.service.download.DownloadRequest;
import de.ixlavan.sophia.service.download.DownloadService;
import de.ixlavan.sophia.service.download.DownloadState;
import de.ixlavan.sophia.util.RemoteFileInfo;
import de.ixlavan.sophia.util.ResourceUtil;
import de.ixlavan.sophia.util.task.ContentExtractor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Installs one content from its source: a bundled asset zip, a zip file, or a remote zip fetched
 * through the download service and checked against its size and MD5 hash. The zip is extracted
 * into the content directory, which gets a content.identifier file, and the content is registered
 * INSTALLED. The work runs on a worker thread; COMPLETE means success, any failure ends CANCELLED.
 */
public class Installer {

	private static final String ARCHIVE_DIR_NAME = "content";
	private static final int PRIORITY_INTERACTIVE = 0;
	private static final int PRIORITY_SILENT = 1;

	public enum InstallerState {
		STARTED,
		COMPLETE,
		CANCELLED
	}

	private final AppConfig.TabContent tabContent;
	private final InstallerService service;
	private final boolean interactive;
	private final CopyOnWriteArrayList<InstallerMonitor> monitors = new CopyOnWriteArrayList<>();
	private volatile InstallerState currentState;
	private volatile boolean cancelled;
	private Thread worker;
	private volatile DownloadRequest downloadRequest;
	private volatile ContentExtractor extractor;

	public Installer(final AppConfig.TabContent tabContent, final InstallerService service, final boolean interactive) {
		this.tabContent = tabContent;
		this.service = service;
		this.interactive = interactive;
	}

	public void addInstallerMonitor(final InstallerMonitor monitor) {
		if (monitor != null) {
			this.monitors.addIfAbsent(monitor);
		}
	}

	public ContentIdentifier getContentIdentifier() {
		return this.tabContent.getContentIdentifier();
	}

	public InstallerState getCurrentState() {
		return this.currentState;
	}

	/**
	 * Starts the installation; a started installer ignores further calls.
	 */
	public synchronized void start() {
		if (this.worker != null) {
			return;
		}
		this.worker = new Thread(this::install, "Installer " + getContentIdentifier());
		dispatchState(InstallerState.STARTED);
		this.worker.start();
	}

	/**
	 * Stops the download or extraction; the worker then reports CANCELLED.
	 */
	public void cancelImmediately() {
		this.cancelled = true;
		final DownloadRequest request = this.downloadRequest;
		if (request != null) {
			request.cancel();
		}
		final ContentExtractor currentExtractor = this.extractor;
		if (currentExtractor != null) {
			currentExtractor.cancel();
		}
	}

	/**
	 * Installers work on threads of their own, but their states reach the monitors one at a time:
	 * a monitor that waits for the last of several installers (the start screen) hears it once.
	 */
	private void dispatchState(final InstallerState state) {
		synchronized (Installer.class) {
			this.currentState = state;
			for (final InstallerMonitor monitor : this.monitors) {
				monitor.onInstallerStateChanged(this, state);
			}
		}
	}

	private void install() {
		boolean success = false;
		try {
			success = performInstall();
		} catch (final Exception e) {
			Timber.e(e, "Failed to install %s", getContentIdentifier());
		}
		dispatchState(success ? InstallerState.COMPLETE : InstallerState.CANCELLED);
	}

	private boolean performInstall() throws IOException, InterruptedException {
		final ContentService contentService = this.service.getContentService();
		final ContentIdentifier contentId = getContentIdentifier();
		final File documentsDir = AppConfig.getExternalDocumentsDir(this.service);
		if (contentService == null || documentsDir == null) {
			Timber.e("Cannot install %s: content service or content directory missing", contentId);
			return false;
		}

		String archivePath = this.tabContent.url;
		File downloadedArchive = null;
		if (this.tabContent.hasRemoteSource()) {
			final File archiveDir = new File(this.service.getCacheDir(), ARCHIVE_DIR_NAME);
			//noinspection ResultOfMethodCallIgnored
			archiveDir.mkdirs();
			downloadedArchive = new File(archiveDir, contentId.id + "-" + contentId.version + ".zip");
			if (!download(new RemoteFileInfo(new URL(this.tabContent.url), downloadedArchive, this.tabContent.size, this.tabContent.hash))) {
				ResourceUtil.delete(downloadedArchive);
				return false;
			}
			archivePath = downloadedArchive.getAbsolutePath();
			contentService.updateContentState(contentId, ContentState.AVAILABLE, archivePath, null);
		}
		if (this.cancelled) {
			return false;
		}

		final File targetDir = ResourceUtil.getContentDestination(this.service, this.tabContent.localPath);
		contentService.updateContentState(contentId, ContentState.DEPLOYING, targetDir.getAbsolutePath(), archivePath);
		this.extractor = new ContentExtractor(this.service, null);
		final ContentExtractor.ContentEntry entry = new ContentExtractor.ContentEntry(archivePath, targetDir, contentId);
		if (!this.extractor.extractEntries(entry) || entry.hasError() || this.cancelled) {
			Timber.e("Failed to extract %s: %s", contentId, entry.getError());
			contentService.updateContentState(contentId, ContentState.UNAVAILABLE, null, null);
			return false;
		}

		ResourceUtil.writeTextFile(new File(targetDir, ResourceUtil.CONTENT_IDENTIFIER_FILE_NAME), contentId.id + ":" + contentId.version);
		if (downloadedArchive != null) {
			ResourceUtil.delete(downloadedArchive);
		}
		contentService.updateContentState(contentId, ContentState.INSTALLED, targetDir.getAbsolutePath(), null);
		return true;
	}

	/**
	 * Downloads the file through the download service and waits for the end of the download.
	 *
	 * @return whether the file was downloaded completely and matches its size and hash
	 */
	private boolean download(final RemoteFileInfo fileInfo) throws InterruptedException {
		final DownloadService downloadService = this.service.getDownloadService();
		if (downloadService == null) {
			Timber.e("Cannot download %s: download service missing", fileInfo.url);
			return false;
		}

		final CountDownLatch done = new CountDownLatch(1);
		final boolean[] failed = new boolean[1];
		final DownloadListener listener = new DownloadListener() {
			@Override
			public void onProgress(final long total, final long progress, final long delta) {
				if (progress > total) {
					// more data than the announced size
					Timber.e("Download of %s exceeds its size %d", fileInfo.url, total);
					failed[0] = true;
					downloadRequest.cancel();
					done.countDown();
				}
			}

			@Override
			public void onDownloadStateChanged(final DownloadState state) {
				if (state == DownloadState.COMPLETE || state == DownloadState.CANCELED) {
					if (state == DownloadState.CANCELED) {
						failed[0] = true;
					}
					done.countDown();
				}
			}

			@Override
			public void onFail(final DownloadFailReason reason) {
				if (reason.isPermanentFail) {
					failed[0] = true;
				}
			}
		};
		this.downloadRequest = new DownloadRequest(fileInfo, this.interactive ? PRIORITY_INTERACTIVE : PRIORITY_SILENT, listener);
		if (this.cancelled) {
			return false;
		}
		downloadService.download(this.downloadRequest);
		while (!done.await(200, TimeUnit.MILLISECONDS)) {
			if (this.cancelled) {
				return false;
			}
		}
		if (failed[0] || this.cancelled) {
			return false;
		}
		if (fileInfo.targetFile.length() != fileInfo.fileSize || !fileInfo.isValid()) {
			Timber.e("Downloaded file %s does not match its size or MD5 hash", fileInfo.url);
			return false;
		}
		return true;
	}
}
