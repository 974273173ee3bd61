/*
 * Robolectric tests of two scanner rules. BarcodeScannerHelper accepts a barcode type only by its
 * exact name and rejects other spellings and null. SameSymbolFilter calls a repeated symbol a
 * duplicate only inside the configured timeout, with ShadowSystemClock moving the time.
 */
package com.ixlalix.operations.reactnative.nativeui.cortex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ScannerRulesTest {

  @Test
  public void barcodeTypeNamesMustMatchExactly() {
    assertTrue(BarcodeScannerHelper.isSupportedBarcodeType("interleaved_2_of_5"));
    assertFalse(BarcodeScannerHelper.isSupportedBarcodeType("QR_CODE"));
    assertFalse(BarcodeScannerHelper.isSupportedBarcodeType("qr"));
    assertFalse(BarcodeScannerHelper.isSupportedBarcodeType(null));
  }

  @Test
  public void sameSymbolIsADuplicateOnlyUntilTheTimeoutRunsOut() {
    ScannerConfiguration session = new ScannerConfiguration(null);
    session.setTimeout(1000);
    SameSymbolFilter filter = new SameSymbolFilter(session);

    assertFalse(filter.isDuplicate("A"));
    ShadowSystemClock.advanceBy(Duration.ofMillis(999));
    assertTrue(filter.isDuplicate("A"));
    ShadowSystemClock.advanceBy(Duration.ofMillis(1));
    // At exactly 1000 ms after the first A the window has closed, so the duplicate check at 999 ms
    // did not restart it. B then counts as new, and after reset the filter has forgotten B, so B
    // is new again.
    assertFalse(filter.isDuplicate("A"));
    assertFalse(filter.isDuplicate("B"));
    filter.reset();
    assertFalse(filter.isDuplicate("B"));
  }
}
