/*
 * Two callbacks: onLicenseStatus delivers a LicenseInfo result, and onMessage delivers only text.
 */
package license;

import app.camera.LicenseInfo;

/**
 * Receives the outcome of a licence check, or a message when the check could not run.
 */
public interface LicenseCallback {

    void onLicenseStatus(LicenseInfo licenseInfo);

    void onMessage(String message);
}
