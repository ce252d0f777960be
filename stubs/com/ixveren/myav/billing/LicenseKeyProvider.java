// Stand-in for the app's Google Play licence key holder: there is no key, so it gives null.
package com.ixveren.myav.billing;

public class LicenseKeyProvider {
	public String getLicenseKey() {
		return null;
	}
}
