/*
 * Robolectric tests check that each symbology setting is written to the app's shared preferences,
 * sent to the native library, and read back the same way. Each test builds a config object, sets
 * or stores a value, then reads it three ways: from the preferences file directly, from the
 * config's getter, and through nativeLib.getParam. setUp takes the NativeLib instance from m(),
 * calls n() on it before every test, and opens the same preferences file the configs write to.
 */
package barcode.symbology;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.codecorp.NativeLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SymbologyConfigurationTest {
    private Context context;
    private NativeLib nativeLib;
    /**
     * Opened on the same file name the configs use, so the test can read their raw keys and write
     * values behind their back.
     */
    private SharedPreferences stored;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        nativeLib = NativeLib.m();
        nativeLib.n();
        stored = context.getSharedPreferences("CDSDK_Settings", Context.MODE_PRIVATE);
    }

    @Test
    public void optionIsStoredSentReadResetAndReplayed() {
        Code39Config config = new Code39Config();
        config.setMinimumLength(context, 4);
        config.setEnabled(context, true);
        assertEquals(4, stored.getInt("CDSDK_SYM_Code39_MinimumLength", -1));
        assertEquals(4, nativeLib.getParam(500, 0));
        assertEquals(4, config.getMinimumLength(context));

        // After n(), pushToNative sends both the stored minimum length and the enabled flag, and
        // they read back as 4 and 1.
        nativeLib.n();
        config.pushToNative(context);
        assertEquals(4, nativeLib.getParam(500, 0));
        assertEquals(1, nativeLib.getParam(111, 0));

        // resetDefaults rewrites the stored keys and the native values together: the minimum
        // length drops to 1 and enable to 0.
        config.resetDefaults(context);
        assertEquals(1, stored.getInt("CDSDK_SYM_Code39_MinimumLength", -1));
        assertEquals(0, stored.getInt("CDSDK_SYM_Code39_Enable", -1));
        assertEquals(1, nativeLib.getParam(500, 0));
        assertEquals(0, nativeLib.getParam(111, 0));
    }

    @Test
    public void interleavedLengthTakesQuietZoneAndFallsBackOnOddLengths() {
        Interleaved2Of5Config config = new Interleaved2Of5Config();
        config.setQuietZone(context, true);
        config.setLengthPlusQuietZone(context, 10);
        assertEquals(10, config.getLengthPlusQuietZone(context));
        assertEquals(11, nativeLib.getParam(204, 0));

        // Applying twice must leave the getter at 10 and the native value at 11, so the extra one
        // is not added again on each apply.
        config.applySettings(context);
        config.applySettings(context);
        assertEquals(10, config.getLengthPlusQuietZone(context));
        assertEquals(11, nativeLib.getParam(204, 0));

        // An odd request of 7 reads back as 8 from both the getter and native, unlike 10, where
        // native was one above the getter.
        config.setLengthPlusQuietZone(context, 7);
        assertEquals(8, config.getLengthPlusQuietZone(context));
        assertEquals(8, nativeLib.getParam(204, 0));
    }

    @Test
    public void iataChecksumMapsStoredValues() {
        Iata2Of5Config config = new Iata2Of5Config();
        assertEquals(Iata2Of5Config.ChecksumMode.disable, config.getChecksum(context));

        // The integer is written straight into preferences to test how getChecksum maps it: 2
        // reads as enableStripCheckCharacter, and applySettings sends that same 2 to native.
        stored.edit().putInt("CDSDK_SYM_Iata2Of5_Checksum", 2).commit();
        assertEquals(Iata2Of5Config.ChecksumMode.enableStripCheckCharacter, config.getChecksum(context));
        config.applySettings(context);
        assertEquals(2, nativeLib.getParam(515, 0));

        // A stored 7 reads back as enable.
        stored.edit().putInt("CDSDK_SYM_Iata2Of5_Checksum", 7).commit();
        assertEquals(Iata2Of5Config.ChecksumMode.enable, config.getChecksum(context));
    }
}
