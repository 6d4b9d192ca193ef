package de.ixlavan.sophia.installer;

/**
 * An installer monitor that ignores every event; subclasses override what they need.
 */
public class InstallerMonitorAdapter implements InstallerMonitor {

	@Override
	public void onInstallerStateChanged(final Installer installer, final Installer.InstallerState state) {
	}
}
