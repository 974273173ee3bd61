/*
 * Opens CortexScannerView through UIManagerModule with props built as WritableMaps. The tests then
 * check what reached the decoder through NativeLib.m().getParam, the scanner's session
 * configuration, the buttons the view adds, and the events recorded for TAG. Decode results are
 * injected by decoded(), which calls the scanner's onResults directly. Nothing runs on the main
 * looper until idle() moves its clock 20 ms. With the Choreographer paused, that clock is also
 * what delivers view creation, UI blocks and layout frames. Tests that switch LicenseManager2 on
 * switch it off again in finally blocks.
 */
package com.ixlalix.operations.reactnative.nativeui.cortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.camera.lifecycle.ProcessCameraProvider;

import app.camera.BarcodeScanner;
import app.camera.CameraBackendJobsTest;
import app.camera.CameraController;
import app.camera.LicenseInfo;
import app.camera.LicenseManager2;
import app.cloud.CloudManager;
import barcode.symbology.Code128Config;

import com.codecorp.NativeLib;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.ixlalix.operations.MainActivity;
import com.ixlalix.operations.TestApp;

import decoder.DecodeResult;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The CortexScannerView view and the CortexScanningModule module, used as JS would use them in the
 * React context of the running app. The decoder refuses every licence, so decode results are
 * handed to the scanner's result callback as the decoder would hand them.
 */
@RunWith(RobolectricTestRunner.class)
public class CortexScannerJobsTest {
  /**
   * The react tag the view is created under. Events and CortexScanningModule calls address it by
   * this number.
   */
  private static final int TAG = 7;

  private ActivityController<MainActivity> app;
  private ReactContext react;
  /**
   * Collects, in order, what each module callback received.
   */
  private final List<Object> callbacks = new ArrayList<>();

  @Before
  public void startApp() {
    // The camera permission is granted before the app starts. The permission test denies it again.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    app = TestApp.start();
    react = CloudManager.getInstance().getReactContext();
    // The scanner view lays itself out on every frame; frames come only as idle() moves the clock.
    ShadowChoreographer.setPaused(true);
  }

  private ScannerView openScanner(WritableMap props) {
    // createView is only queued, so the first idle runs it. The UI block then resolves the created
    // view, and the second idle runs that block. The one-element array lets the lambda hand the
    // view out.
    react.getNativeModule(UIManagerModule.class).createView(TAG, "CortexScannerView", 1, props);
    idle();
    final ScannerView[] view = new ScannerView[1];
    react.getNativeModule(UIManagerModule.class).addUIBlock(hierarchy -> view[0] = (ScannerView) hierarchy.resolveView(TAG));
    idle();
    return view[0];
  }

  /**
   * Putting values through the Map view of the WritableMap accepts any value, including null,
   * which the props-removed case relies on.
   */
  private static WritableMap props(Object... keysAndValues) {
    WritableMap props = Arguments.createMap();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      ((Map<String, Object>) props).put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return props;
  }

  private static WritableArray array(Object... values) {
    WritableArray array = Arguments.createArray();
    ((List<Object>) array).addAll(Arrays.asList(values));
    return array;
  }

  /**
   * The result is marked success and handed straight to onResults. Idling afterwards delivers
   * whatever the scanner posts to the main thread, such as events.
   */
  private static void decoded(ScannerView view, String data, String symbology) {
    DecodeResult result = new DecodeResult();
    result.status = DecodeResult.Status.success;
    result.barcodeData = data;
    result.symbologyName = symbology;
    view.getCortexScanner().onResults(new DecodeResult[]{result});
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
  }

  /** The events JS received, as [tag, name, payload]. */
  private List<Object[]> events() {
    // The list grows over the whole test, so its size counts every event sent so far.
    return react.getJSModuleCalls(RCTEventEmitter.class);
  }

  /** The buttons showing the text, in layout order. */
  private static List<Button> buttons(View view, String text) {
    List<Button> found = new ArrayList<>();
    if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
      found.add((Button) view);
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        found.addAll(buttons(((ViewGroup) view).getChildAt(i), text));
      }
    }
    return found;
  }

  @Test
  public void propsChooseSymbologiesForDecoderAndSession() {
    // "bogus" is not a known symbology and is passed without making the view fail.
    ScannerView view = openScanner(props(
        "enabledBarcodes", array("code128", "qr_code", "bogus"),
        "continuousScan", true, "userConfirmationRequired", true, "sameSymbolTimeout", 500,
        "hintText", "Scan a parcel", "manualScanningButtonText", "HOLD"));

    assertTrue(new Code128Config().isEnabled(app.get()));
    assertEquals(1, NativeLib.m().getParam(110, 0));
    assertEquals(1, NativeLib.m().getParam(102, 0));
    ScannerConfiguration session = view.getScannerConfiguration();
    // The session reflects the props: sameSymbolTimeout 500 becomes the timeout, hintText the
    // hint, and manualScanningButtonText the label of exactly one button.
    assertTrue(session.isPaused());
    assertTrue(session.isVerbose());
    assertEquals(500, session.getTimeout());
    assertEquals("Scan a parcel", session.getHint());
    assertEquals(1, buttons(view, "HOLD").size());

    // Disabling code128 turns it off both in Code128Config and in decoder parameter 110.
    react.getNativeModule(UIManagerModule.class).updateView(TAG, "CortexScannerView", props("disabledBarcodes", array("code128", "microqr")));
    idle();
    assertFalse(new Code128Config().isEnabled(app.get()));
    assertEquals(0, NativeLib.m().getParam(110, 0));
    // Micro QR has its own decoder flag (128); plain QR stays on.
    assertEquals(1, NativeLib.m().getParam(102, 0));

    // Props removed in JS come back as null.
    react.getNativeModule(UIManagerModule.class).updateView(TAG, "CortexScannerView", props("disabledBarcodes", null, "enabledBarcodes", null));
    idle();
    assertEquals(1, NativeLib.m().getParam(102, 0));
  }

  @Test
  public void cancelledScanButtonPressStopsDecoding() {
    ScannerView view = openScanner(props("manualScanningButtonText", "HOLD"));
    Button scan = buttons(view, "HOLD").get(0);

    // ACTION_DOWN starts decoding, and ACTION_CANCEL alone stops it, without any ACTION_UP.
    scan.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    idle();
    assertTrue(BarcodeScanner.getInstance(app.get()).isDecoding());
    scan.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
    assertFalse(BarcodeScanner.getInstance(app.get()).isDecoding());
  }

  @Test
  public void frameLoopStopsOnceTheViewLeavesTheScreen() {
    ScannerView view = openScanner(props());
    ViewGroup content = app.visible().get().findViewById(android.R.id.content);
    idle();
    // The view is attached and idled so the frame loop runs once while it is on screen.
    content.addView(view);
    assertTrue(view.isAttachedToWindow());
    idle();
    content.removeView(view);

    // Once the view is removed, a new 123-pixel measure must not reach its child, because no frame
    // lays the child out any more.
    view.measure(View.MeasureSpec.makeMeasureSpec(123, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(45, View.MeasureSpec.EXACTLY));
    idle();
    assertTrue(view.getChildAt(0).getWidth() != 123);
  }

  @Test
  public void refusedLicenceShowsInvalidMessageAndExpiredShowsItsOwn() throws Exception {
    ScannerView view = openScanner(props());

    // Opening the view with the licence refused shows the invalid-licence toast and leaves
    // LicenseManager2 disabled.
    assertEquals("BarcodeScanning License invalid. Please contact your system administrator.", ShadowToast.getTextOfLatestToast());
    assertFalse(LicenseManager2.getInstance(app.get()).isEnabled());

    // The LicenseInfo constructor is not public, so reflection builds an expired status to feed to
    // onLicenseStatus.
    Constructor<LicenseInfo> info = LicenseInfo.class.getDeclaredConstructor(LicenseInfo.LicenseStatus.class, String.class);
    info.setAccessible(true);
    view.getCortexScanner().onLicenseStatus(info.newInstance(LicenseInfo.LicenseStatus.expired, "expired"));
    assertEquals("BarcodeScanning License expired. Please contact your system administrator.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void decodedBarcodeReachesJsOnceWithinSameSymbolTimeout() {
    ScannerView view = openScanner(props());

    decoded(view, "4006381333931", "ean13");
    // The identical second read falls inside the same-symbol timeout and is dropped, leaving one
    // event.
    decoded(view, "4006381333931", "ean13");

    assertEquals(1, events().size());
    assertEquals(TAG, events().get(0)[0]);
    assertEquals("onBarcodeRead", events().get(0)[1]);
    Map<String, Object> payload = ((ReadableMap) events().get(0)[2]).toHashMap();
    assertEquals("4006381333931", payload.get("barcodeValue"));
    assertEquals("ean13", payload.get("barcodeType"));
    assertEquals(false, payload.get("isGS1"));
  }

  @Test
  public void confirmationOkSendsTheReadAndRescanAcceptsItAgain() {
    ScannerView view = openScanner(props("userConfirmationRequired", true));

    // With confirmation required, a read emits nothing until OK is pressed.
    decoded(view, "ABC-1", "code128");
    assertTrue(events().isEmpty());
    buttons(view, "OK").get(0).performClick();
    idle();
    assertEquals(1, events().size());

    // RE-SCAN lets the same data be read and confirmed again, giving a second event.
    buttons(view, "RE-SCAN").get(0).performClick();
    decoded(view, "ABC-1", "code128");
    buttons(view, "OK").get(0).performClick();
    idle();
    assertEquals(2, events().size());
  }

  @Test
  public void continuousScanQueuesReadsAndSendEmitsThemAll() {
    ScannerView view = openScanner(props("continuousScan", true, "userConfirmationRequired", true, "continuousScanInterval", 0));

    decoded(view, "A1", "code128");
    decoded(view, "B2", "qrCode");
    // The first OK button only queues the reads and emits nothing. The second sends the whole
    // queue as one onBarcodesRead carrying both reads.
    buttons(view, "OK").get(0).performClick();
    idle();
    assertTrue(events().isEmpty());

    buttons(view, "OK").get(1).performClick();
    idle();
    assertEquals("onBarcodesRead", events().get(0)[1]);
    List<Object> reads = ((ReadableArray)
        ((ReadableMap) events().get(0)[2]).toHashMap().get("barcodeData")).toArrayList();
    assertEquals(2, reads.size());
  }

  @Test
  public void aimPrefixIsStrippedAndGs1FlaggedOnlyForGs1Identifiers() {
    // With sameSymbolEnabled off, each of the three reads produces an event. The licence is
    // switched on just for these reads.
    ScannerView view = openScanner(props("sameSymbolEnabled", false));
    LicenseManager2.getInstance(app.get()).setEnabled(true);
    try {
      decoded(view, "]d2010123", "dataMatrix");
      decoded(view, "]Q1hello", "qrCode");
      decoded(view, "]d2", "dataMatrix");
    } finally {
      LicenseManager2.getInstance(app.get()).setEnabled(false);
    }

    // "]d2" is stripped from the value, dataMatrix is reported as SymbologyType_DataMatrix, and
    // the read is flagged GS1. "]Q1" is stripped too, but the read is not GS1 and keeps the name
    // qrCode. A bare "]d2" with nothing after it keeps its value as is, yet is still mapped and
    // flagged.
    assertRead(events().get(0), "010123", "SymbologyType_DataMatrix", true);
    assertRead(events().get(1), "hello", "qrCode", false);
    assertRead(events().get(2), "]d2", "SymbologyType_DataMatrix", true);
  }

  private static void assertRead(Object[] event, String value, String type, boolean gs1) {
    Map<String, Object> payload = ((ReadableMap) event[2]).toHashMap();
    // Comparing the three fields as one list reports all of them at once when one differs.
    assertEquals(Arrays.asList(value, type, gs1), Arrays.asList(payload.get("barcodeValue"), payload.get("barcodeType"), payload.get("isGS1")));
  }

  @Test
  public void moduleCallsWorkOnTheViewByTag() {
    ScannerView view = openScanner(props("userConfirmationRequired", true));
    CortexScanningModule module = react.getNativeModule(CortexScanningModule.class);
    decoded(view, "P-7", "code128");

    // With a read pending, accept succeeds and emits onBarcodeRead. A second accept with nothing
    // pending still calls success.
    module.acceptBarcode(TAG, args -> callbacks.add("ok"), args -> callbacks.add(args[0]));
    module.acceptBarcode(TAG, args -> callbacks.add("ok, nothing pending"), args -> callbacks.add(args[0]));
    // Tag 99 has no view, and the expected list shows that neither callback runs for it.
    module.acceptBarcode(99, args -> callbacks.add("no view"), args -> callbacks.add(args[0]));
    // acceptBarcodes emits onBarcodesRead. clear and rescan only call success, so two events in
    // all.
    module.acceptBarcodes(TAG, args -> callbacks.add("sent"), args -> callbacks.add(args[0]));
    module.clearBarcodes(TAG, args -> callbacks.add("cleared"), args -> callbacks.add(args[0]));
    module.rescanBarcode(TAG, args -> callbacks.add("rescanning"), args -> callbacks.add(args[0]));
    idle();

    assertEquals(Arrays.asList("ok", "ok, nothing pending", "sent", "cleared", "rescanning"), callbacks);
    assertEquals("onBarcodeRead", events().get(0)[1]);
    assertEquals("onBarcodesRead", events().get(1)[1]);
    assertEquals(2, events().size());
  }

  @Test
  public void hostPauseAndResumeStopAndRestartThePreviewUntilReleased() {
    ScannerView view = openScanner(props());
    try {
      // After a pause and resume, the preview holds one child, and the next pause removes it.
      app.pause();
      app.resume();
      idle();
      ViewGroup preview = (ViewGroup) view.getCortexScanner().getPreviewView();
      assertEquals(1, preview.getChildCount());
      app.pause();
      idle();
      assertEquals(0, preview.getChildCount());

      // After releaseScanner, a host resume leaves the scanner with the very same preview object.
      react.getNativeModule(CortexScanningModule.class).releaseScanner(TAG);
      idle();
      app.resume();
      idle();
      assertSame(preview, view.getCortexScanner().getPreviewView());
    } finally {
      // A host resume switches the code identifier on with decoding; the other tests expect it off.
      LicenseManager2.getInstance(app.get()).setEnabled(false);
    }
  }

  @Test
  public void regionOfInterestPropReachesTheDecoderMappedIntoEachCameraFrame() throws Exception {
    // Only a back camera is added. A 640x480 frame in a 320x240 view doubles each coordinate:
    // 10,10,100,50 becomes 20,20,200,100, and the update 30,20,60,30 becomes 60,40,120,60.
    CameraBackendJobsTest.addCamera("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
    ProcessCameraProvider cameraX = ProcessCameraProvider.getInstance(app.get()).get();
    assertEquals(Arrays.asList(20, 20, 200, 100, 60, 40, 120, 60), regionsDecoded(CameraController.CameraApi.cameraX,
        () -> assertTrue(cameraX.deliverFrame(CameraBackendJobsTest.yuvFrame(640, 480, 1)))));

    ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    assertEquals(Arrays.asList(15, 315, 75, 150, 30, 345, 45, 90), regionsDecoded(CameraController.CameraApi.camera1, () -> {
      Camera camera = ReflectionHelpers.getField(CameraController.getInstance(app.get()), "camera1");
      Camera.Size size = camera.getParameters().getPreviewSize();
      // The buffer size, width*height*3/2, is one NV21 frame at the camera's preview size.
      shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }));
  }

  /** The region the decoder gets (306-309) with a frame after the host resume, for the prop and for an update of it. */
  private List<Integer> regionsDecoded(CameraController.CameraApi api, Runnable frame) {
    // Closing first makes the view opened below build the scanner afresh with the camera API
    // chosen here.
    restartScanner();
    CameraController.getInstance(app.get()).setCameraApi(api);
    List<Integer> decoded = new ArrayList<>();
    ScannerView view = openScanner(props("regionOfInterest", array(10, 10, 100, 50)));
    try {
      // A host resume starts the preview and decoding; the frame loop lays the preview out at the view's size.
      app.pause();
      app.resume();
      // The view is given a fixed 320x240 size, which the frame-loop layout of the preview takes
      // on after the idle.
      view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
      view.layout(0, 0, 320, 240);
      idle();
      // The null pass decodes with the region from the initial props, and the second pass first
      // updates the prop.
      for (WritableArray update : new WritableArray[]{null, array(30, 20, 60, 30)}) {
        if (update != null) {
          react.getNativeModule(UIManagerModule.class).updateView(TAG, "CortexScannerView", props("regionOfInterest", update));
          idle();
        }
        frame.run();
        idle();
        ConditionVariable done = new ConditionVariable();
        ((Handler) ReflectionHelpers.getField(BarcodeScanner.getInstance(app.get()), "decoderHandler")).post(done::open);
        assertTrue(done.block(5000));
        // Four parameters per pass, over two passes, give the eight values compared by the caller.
        for (int field = 306; field <= 309; field++) {
          decoded.add(NativeLib.m().getParam(field, 0));
        }
      }
    } finally {
      LicenseManager2.getInstance(app.get()).setEnabled(false);
      restartScanner();
    }
    return decoded;
  }

  /** Closes the scanner, so the next view builds it as the app does at start: camera API automatic. */
  private void restartScanner() {
    BarcodeScanner.getInstance(app.get()).close();
    // The scanner is left with automatic camera selection, as at app start, for the tests that
    // follow.
    CameraController.getInstance(app.get()).setCameraApi(CameraController.CameraApi.autoSelect);
  }

  @Test
  public void missingCameraPermissionIsAskedThroughMainActivity() {
    // Opening the scanner without the camera permission makes the activity request CAMERA, with
    // request code 41.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);

    openScanner(props());

    assertEquals(41, shadowOf(app.get()).getLastRequestedPermission().requestCode);
    assertEquals(Manifest.permission.CAMERA, shadowOf(app.get()).getLastRequestedPermission().requestedPermissions[0]);
  }
}
