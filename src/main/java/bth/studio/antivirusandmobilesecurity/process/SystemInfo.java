/*
 * Returns Android followed by the VersionInfo version; VirusScanner uses it as marker entry name.
 */
package bth.studio.antivirusandmobilesecurity.process;

public class SystemInfo {
	public static String getPlatformTag() {
		VersionInfo versionInfo = new VersionInfo();
		return "Android" + versionInfo.getVersion();
	}
}
