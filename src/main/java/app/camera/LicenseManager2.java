/*
 * A singleton flag that stays off until setEnabled(true). getInstance creates the instance lazily
 * under the class lock.
 */
package app.camera;

import android.content.Context;

/**
 * Whether decoded data carries a three-character code identifier (e.g. "]d2") in front of it. It
 * is switched on together with decoding once the licence is activated.
 */
public class LicenseManager2 {
    private static LicenseManager2 instance;

    private boolean enabled;

    public static synchronized LicenseManager2 getInstance(Context context) {
        if (instance == null) {
            instance = new LicenseManager2();
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
