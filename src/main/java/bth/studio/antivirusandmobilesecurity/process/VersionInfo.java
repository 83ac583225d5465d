/*
 * getVersion returns a fixed string and reads no state.
 */
package bth.studio.antivirusandmobilesecurity.process;

public class VersionInfo {
	/**
	 * SystemInfo.getPlatformTag() puts "Android" before this, giving the entry that every APK
	 * holds.
	 */
	public String getVersion() {
		return "Manifest.xml";
	}
}
