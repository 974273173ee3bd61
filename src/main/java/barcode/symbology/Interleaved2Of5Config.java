/*
 * Stores the Interleaved 2 of 5 options in SettingsStore and forwards them to NativeLib. Setters
 * write the stored value and then call nativeLib.j. applySettings reads each stored option back
 * and pushes it, routing the length through setLengthPlusQuietZone so the quiet-zone adjustment
 * happens there too. The quiet-zone flag is never sent on its own and only reaches the native side
 * through that length.
 */
package barcode.symbology;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

public class Interleaved2Of5Config {

    private final NativeLib nativeLib;
    public enum ChecksumMode {
        disable,
        enable,
        enableStripCheckCharacter
    }

    public Interleaved2Of5Config() {
        nativeLib = NativeLib.m();
    }

    public ChecksumMode getChecksum(Context context) {
        int value = SettingsStore.getInt(context, "CDSDK_SYM_Interleaved2Of5_Checksum", 0);
        switch(value) {
            default: return ChecksumMode.disable;
            case 0:  return ChecksumMode.disable;
            case 1:  return ChecksumMode.enable;
            case 2:  return ChecksumMode.enableStripCheckCharacter;
        }
    }

    public boolean isEnabled(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_Interleaved2Of5_Enable", 0) == 1;
    }

    /**
     * Defaults to 8 when the key is absent; setLengthPlusQuietZone stores the base value, not the
     * plus-one value it sends.
     */
    public int getLengthPlusQuietZone(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_Interleaved2Of5_LengthPlusQuietZone", 8);
    }

    public boolean isQuietZone(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_Interleaved2Of5_QuietZone", 0) == 1;
    }

    public boolean isRejectPartialDecode(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_Interleaved2Of5_RejectPartialDecode", 0) == 1;
    }

    public void applySettings(Context context) {
        nativeLib.l(113, isEnabled(context));
        // Uses the setter instead of j directly, so a stored length of 10 with the quiet zone on
        // is sent as 11.
        setLengthPlusQuietZone(context, getLengthPlusQuietZone(context));
        nativeLib.l(296, isRejectPartialDecode(context));
        nativeLib.j(201, getChecksum(context).ordinal());
    }

    public void setChecksum(Context context, ChecksumMode mode) {
        SettingsStore.putInt(context, "CDSDK_SYM_Interleaved2Of5_Checksum", mode.ordinal());
        nativeLib.j(201, mode.ordinal());
    }

    public void reset(Context context) {
        setEnabled(context, true);
        setRejectPartialDecode(context, false);
        // The quiet zone is cleared before the length is set because setLengthPlusQuietZone reads
        // it; in this order 8 is sent rather than 9.
        setQuietZone(context, false);
        setLengthPlusQuietZone(context, 8);
        setChecksum(context, ChecksumMode.disable);
    }

    public void setEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_Interleaved2Of5_Enable", enabled ? 1 : 0);
        nativeLib.j(113, enabled ? 1 : 0);
    }

    // Odd lengths fall back to 8; with the quiet zone on, an even length is passed on one higher.
    public void setLengthPlusQuietZone(Context context, int length) {
        // Java's % keeps the sign, so -4 counts as even while -3 gives -1 and takes the else
        // branch. For 7 the else branch stores and sends 8 whatever the quiet-zone flag is.
        if(length % 2 == 0) {
            SettingsStore.putInt(context, "CDSDK_SYM_Interleaved2Of5_LengthPlusQuietZone", length);
            if(isQuietZone(context)) length += 1;
        } else {
            length = 8;
            SettingsStore.putInt(context, "CDSDK_SYM_Interleaved2Of5_LengthPlusQuietZone", length);
        }

        nativeLib.j(204, length);
    }

    /**
     * Nothing is sent here, so the change reaches nativeLib only on the next
     * setLengthPlusQuietZone or applySettings call.
     */
    public void setQuietZone(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_Interleaved2Of5_QuietZone", enabled ? 1 : 0);
    }

    public void setRejectPartialDecode(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_Interleaved2Of5_RejectPartialDecode", enabled ? 1 : 0);
        nativeLib.j(296, enabled ? 1 : 0);
    }
}
