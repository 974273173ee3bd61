/*
 * Feeds still images to BarcodeScanner while the decoder is unlicensed and checks that no frame is
 * dropped. Every call to decode still produces exactly one callback, carrying a single result
 * whose status is noDecode.
 */
package app.camera;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import callback.ScanCallback;
import decoder.DecodeResult;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScannerDecodeTest {
    private BarcodeScanner scanner;

    @After
    public void tearDown() {
        // The scanner comes from getInstance, so tearDown closes it after each test rather than
        // leaving it open for the next.
        scanner.close();
    }

    @Test
    public void unlicensedDecoderReportsNoDecodeForEveryFrame() {
        List<DecodeResult[]> delivered = new ArrayList<>();
        scanner = BarcodeScanner.getInstance(RuntimeEnvironment.getApplication());
        scanner.setCaptureSource(BarcodeScanner.CaptureSource.image);
        scanner.setCallback(new ScanCallback() {
            @Override
            public void onResults(DecodeResult[] decodeResults) {
                delivered.add(decodeResults);
            }

            @Override
            public void onError(int error) {
            }
        });

        // Each frame is a 640 by 480 direct buffer of one byte per pixel. The results are checked
        // right after these calls with no wait, so both deliveries have happened by then.
        scanner.decode(ByteBuffer.allocateDirect(640 * 480), 640, 480, 640);
        scanner.decode(ByteBuffer.allocateDirect(640 * 480), 640, 480, 640);

        // Two frames give two deliveries, one per decode call, each holding one result.
        assertEquals(2, delivered.size());
        for (DecodeResult[] results : delivered) {
            assertEquals(1, results.length);
            assertEquals(DecodeResult.Status.noDecode, results[0].status);
        }
    }
}
