/*
 * Checks how BarcodeUtils applies a configuration code: the text is split at '#' markers into
 * commands of an id, a value and a trailing flag. Each command reaches the decoder, and only those
 * whose flag is 1 are also written to the CDSDK_Settings preferences. It also checks that a quoted
 * licence after CDSDKLIC is returned unchanged, or refused when too short.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
public class ConfigurationCodeTest {
    private Context context;
    private NativeLib nativeLib;
    private SharedPreferences stored;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        nativeLib = NativeLib.m();
        nativeLib.n();
        stored = context.getSharedPreferences("CDSDK_Settings", Context.MODE_PRIVATE);
    }

    @Test
    public void configurationCommandsAreSentAndStoredWhenAsked() {
        // Commands 101 and 102 end in 1 and are stored. 113 ends in 0, so its value reaches
        // parameter 113 but no preference, as the Interleaved2Of5 check below shows. The quoted
        // value of 806 keeps its inner '#', so quotes stop a marker from splitting a command.
        BarcodeUtils.applyConfiguration(context, "abcd#101 1 1#102 0 1#113 1 0#806 \"(01)#x\" 1#ef");

        assertEquals(1, stored.getInt("CDSDK_SYM_DataMatrix_Enable", -1));
        assertEquals(1, nativeLib.getParam(101, 0));
        assertEquals(0, stored.getInt("CDSDK_SYM_QR_ENABLE", -1));
        assertEquals(1, nativeLib.getParam(113, 0));
        assertFalse(stored.contains("CDSDK_SYM_Interleaved2Of5_Enable"));
        assertEquals("(01)#x", stored.getString("CDSDK_PERF_GS1Parsing_String", null));
        // The 6 matches the length of (01)#x, the text expected back.
        assertEquals("(01)#x", new String(nativeLib.f(806, 6)));
    }

    @Test
    public void malformedCommandsAndTextOutsideMarkersAreIgnored() {
        // Unlike the first test, nothing comes before the first marker, and here even 101 is not
        // stored. 104 has a doubled space and 105 lacks its flag, so neither is stored.
        BarcodeUtils.applyConfiguration(context, "#101 1 1#104  1 1#105 1#");

        assertFalse(stored.contains("CDSDK_SYM_DataMatrix_Enable"));
        assertFalse(stored.contains("CDSDK_SYM_MaxiCode_Enable"));
        assertFalse(stored.contains("CDSDK_SYM_PDF417_Enable"));
    }

    @Test
    public void licenceTextIsCutFromTheCodeOrRefused() {
        // A five-character quoted value gives the literal InvalidString. The 25-character key
        // comes back exactly as written between the quotes.
        assertEquals("InvalidString", BarcodeUtils.parseLicense(context, "abcdCDSDKLIC\"short\"ef"));
        assertEquals("KEY-0123456789-ABCDEFGHIJ", BarcodeUtils.parseLicense(context, "abcdCDSDKLIC\"KEY-0123456789-ABCDEFGHIJ\"ef"));
    }
}
