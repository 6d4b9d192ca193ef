/*
 * Listens for installer state changes and, when an installer reports COMPLETE, asks the content
 * service for every installed version with the same content id and removes each one not equal to
 * the installer's identifier. The content service is fetched through the supplier on every use,
 * not captured once.
 */
package de.ixlavan.sophia.installer;

import de.ixlavan.sophia.common.Supplier;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentService;

class ObsoleteContentRemover extends InstallerMonitorAdapter {

	private final Supplier<ContentService> contentServiceSupplier;

	ObsoleteContentRemover(final Supplier<ContentService> contentServiceSupplier) {
		this.contentServiceSupplier = contentServiceSupplier;
	}

	@Override
	public void onInstallerStateChanged(final Installer installer, final Installer.InstallerState state) {
		super.onInstallerStateChanged(installer, state);
		if (state == Installer.InstallerState.COMPLETE) {
			removeObsoleteContents(installer);
		}
	}

	/**
	 * The id is taken from the active identifier, so only versions of that same content are
	 * considered. For example, if versions A, B and the active C are installed, A and B are
	 * removed and C is kept.
	 */
	private void removeObsoleteContents(final Installer installer) {
		final ContentIdentifier activeVersion = installer.getContentIdentifier();
		final ContentIdentifier[] installedVersions = getAllInstalledContents(activeVersion.id);
		for (final ContentIdentifier installedVersion : installedVersions) {
			if (!installedVersion.equals(activeVersion)) {
				this.contentServiceSupplier.get().removeContent(installedVersion);
			}
		}
	}

	private ContentIdentifier[] getAllInstalledContents(final String contentId) {
		return this.contentServiceSupplier.get().getInstalledContentVersions(contentId);
	}
}
