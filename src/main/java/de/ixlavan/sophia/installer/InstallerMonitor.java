package de.ixlavan.sophia.installer;

/**
 * Told about the state changes of an installer, possibly on the installer's worker thread.
 */
public interface InstallerMonitor {

	void onInstallerStateChanged(Installer installer, Installer.InstallerState state);
}
