/*
 * Plain holder for a license check result, with public fields and a status enum.
 */
package app.camera;

import java.util.Date;

public class LicenseInfo {
    public LicenseStatus status;
    public String message;
    public String licenseKey;
    public Date expiry;

    LicenseInfo(LicenseStatus status, String message, String licenseKey, Date expiry) {
        this.status = status;
        this.message = message;
        this.licenseKey = licenseKey;
        this.expiry = expiry;
    }

    /**
     * Leaves licenseKey and expiry null, for results that carry only a status and a message.
     */
    LicenseInfo(LicenseStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    public enum LicenseStatus {
        activated, expired, invalid, networkIssue, unknown
    }
}
