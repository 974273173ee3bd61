/*
 * Runs LicenseManager's licence check against a decoder that has no valid key and collects every
 * status the callback reports. Each test starts from fresh LicenseManager and VerifierConfig
 * singletons, so no licence or option state carries over between tests. The last test calls the
 * private loadSettings directly. It shows how decoder masks and stored verifier options become the
 * licensed symbology and feature sets, which the check itself cannot reach without an accepted
 * key.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.codecorp.NativeLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import license.LicenseCallback;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LicenceCheckTest {
    /**
     * Filled by onLicenseStatus in call order; tests index it to see how many reports a single
     * check produced and what each carried.
     */
    private final List<LicenseInfo> results = new ArrayList<>();
    private final LicenseCallback callback = new LicenseCallback() {
        @Override
        public void onLicenseStatus(LicenseInfo licenseInfo) {
            results.add(licenseInfo);
        }

        @Override
        public void onMessage(String message) {
        }
    };
    private Context context;
    private LicenseManager licenseManager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Both static instances are cleared through reflection before getInstance, so each test
        // gets new objects rather than ones a previous test configured.
        ReflectionHelpers.setStaticField(LicenseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(VerifierConfig.class, "instance", null);
        licenseManager = LicenseManager.getInstance(context);
    }

    @Test
    public void decoderRefusesTheKeyAndNothingIsLicensed() {
        licenseManager.setCustomerId("customer-7");
        licenseManager.checkLicense("ABCDEFGHIJ-123", callback);

        // One check gives exactly one report. A refused key leaves no trace: isLicensed stays
        // false and no cdsdk_dc_lks entry appears in the shared preferences.
        assertEquals(1, results.size());
        assertEquals(LicenseInfo.LicenseStatus.invalid, results.get(0).status);
        assertEquals("Invalid license information, check license key or customer id.", results.get(0).message);
        assertNull(results.get(0).expiry);
        assertFalse(licenseManager.isLicensed());
        assertFalse(context.getSharedPreferences("CDSDK_Settings", Context.MODE_PRIVATE).contains("cdsdk_dc_lks"));
    }

    @Test
    public void emptyKeyIsInvalidWithoutTouchingTheDecoderAndNullCallbackIsRejected() {
        NativeLib.m().j(359, 1);
        licenseManager.checkLicense("", callback);

        assertEquals(LicenseInfo.LicenseStatus.invalid, results.get(0).status);
        // Parameter 359 still reading 1 is how the test shows that the empty key was turned away
        // before the decoder was touched.
        assertEquals(1, NativeLib.m().getParam(359, 0));
        // A null callback is not reported as a status; it is thrown as a RuntimeException, even
        // when the key itself is not empty.
        assertThrows(RuntimeException.class, () -> licenseManager.checkLicense("ABCDEFGHIJ-123", null));
    }

    /** What loadSettings does once the decoder accepts a key, tried from behind the check. */
    @Test
    public void decoderMasksGiveTheLicensedListsAndStoredVerifierOptionsStay() {
        // The stored DPM mode laserChemEtch is what later brings parameter 361 to 1, the same
        // parameter VerifierOptionsTest sees setDpm turn on for that mode.
        context.getSharedPreferences("CDSDK_Settings", Context.MODE_PRIVATE).edit()
                .putString("CDSDK_PERF_VERIFICATION", "ISO15415")
                .putString("CDSDK_PERF_DPM", "laserChemEtch").commit();
        // These three masks are the only decoder input. The expected sets below are what
        // loadSettings derives from them: two symbologies and one feature.
        NativeLib.m().j(41, 1 << 1);
        NativeLib.m().j(42, 1);
        NativeLib.m().j(34, (1 << 2) | (1 << 7));

        ReflectionHelpers.callInstanceMethod(licenseManager, "loadSettings");

        assertEquals(EnumSet.of(BarcodeListener.SymbologyType.dataMatrix, BarcodeListener.SymbologyType.code11),
                ReflectionHelpers.getField(licenseManager, "enabledSymbologies"));
        assertEquals(EnumSet.of(VerifierConfig.ResultMode.dpm), ReflectionHelpers.getField(licenseManager, "features"));
        // loadSettings reads the stored verification option without overwriting it.
        assertEquals("ISO15415", context.getSharedPreferences("CDSDK_Settings", Context.MODE_PRIVATE)
                .getString("CDSDK_PERF_VERIFICATION", null));
        assertEquals(1, NativeLib.m().getParam(361, 0));
    }
}
