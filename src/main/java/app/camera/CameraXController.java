/*
 * Runs the camera for a barcode scanner through CameraX. It builds a preview use case and an
 * image-analysis use case, each set up with Camera2 interop capture options, binds them to a
 * lifecycle owner that this class moves by hand, and hands analysis frames to the scanner.
 * openCamera, setCamera, setFixedExposureTime and setSensitivityBoost each assign imageAnalysis
 * through buildCaptureRequest and then call bindCamera, which adds it to the use-case group, so
 * that order is required. Each analysis frame updates the ROI transforms on the shared
 * CameraController, is repacked into one byte array, and, when settings.frameReady is 1, is copied
 * into a direct buffer and posted to the scanner's decoder thread.
 */
package app.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.camera2.interop.Camera2Interop;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.camera.view.transform.CoordinateTransform;
import androidx.camera.view.transform.ImageProxyTransformFactory;
import androidx.camera.view.transform.OutputTransform;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import util.PreviewSize;
import logging.Logger;

/**
 * wraps CameraX API interactions
 */
class CameraXController implements CameraBackend {
    private static final String TAG = "CDCameraX";

    /**
     * Shared settings object: it is read for resolution, focus, exposure and flash, and written
     * with ROI transforms, frame size, preview size, streamMap and the frameReady handshake.
     */
    private final CameraController settings;
    private final BarcodeScanner frameProcessor;
    /**
     * Direct buffer read by the decoder thread after onPreviewFrame returns; it is written only
     * while settings.frameReady is 1.
     */
    private ByteBuffer frameBuffer;
    private byte[] frameBytes;

    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    /**
     * Null until a bind succeeds, and cleared by releaseCamera; openCamera returns early while it
     * is set, and touch focus ignores taps while it is null.
     */
    private Camera camera;
    /**
     * Replaced by selectCamera when a camera id is chosen; otherwise binds use the default back
     * camera.
     */
    private CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
    private Preview preview;
    /**
     * Rebuilt before every bind so that it carries the Camera2 options of the current CaptureMode.
     */
    private ImageAnalysis imageAnalysis;
    private PreviewView previewView;
    LifecycleHolder lifecycleHolder = new LifecycleHolder();
    /**
     * Defaults to 0; selectCamera and isFocusDistanceSupported look it up as the decimal string of
     * a Camera2 camera id.
     */
    private int cameraId;

    /**
     * Null until loaded by bindCamera, selectCamera or isFocusDistanceSupported; the AF, exposure
     * and ISO queries all read it and treat null as unsupported.
     */
    private CameraCharacteristics characteristics;

    /**
     * Registers this object as the controller's backend. The provider is requested here, but
     * binding waits for openCamera or one of the setters.
     */
    public CameraXController(CameraController cameraController, BarcodeScanner barcodeScanner) {
        settings = cameraController;
        frameProcessor = barcodeScanner;
        cameraController.backend = this;
        cameraController.setCameraApi(CameraController.CameraApi.cameraX);
        // The provider future starts resolving here, and later get() calls block until it
        // completes.
        initViews();
    }

    private void bindCamera() throws CameraAccessException, InterruptedException, ExecutionException {
        // Left outside the try, so a failed or interrupted provider future reaches the caller as
        // ExecutionException or InterruptedException.
        ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
        try {
            Preview.Builder builder = new Preview.Builder();
            // build preview use case
            applyFocusMode( builder, getCaptureMode() );
            // Preview and analysis both take their target size from settings.resolution, so they
            // request the same size.
            preview = builder
                    .setTargetResolution( getResolutionSize( settings.resolution ) )
                    .setTargetRotation( 3 )
                    .build();

            // Makes previewView fill its RelativeLayout parent before the viewport is read from
            // it.
            previewView.setLayoutParams(
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT ) );
            // The viewport from previewView makes CameraX crop preview and analysis to the same
            // field of view the view shows.
            UseCaseGroup useCaseGroup = new UseCaseGroup.Builder()
                    .addUseCase( preview )
                    .addUseCase( imageAnalysis )
                    .setViewPort( previewView.getViewPort() )
                    .build();

            preview.setSurfaceProvider( previewView.getSurfaceProvider() );
            setTouchFocus( true );
            // unbindAll clears every use case bound on the shared provider, so after the next call
            // only this group stays bound.
            if ( preview != null ) {
                cameraProvider.unbindAll();
                camera = null;
            }
            // CameraX runs the bound camera only while lifecycleHolder is STARTED or RESUMED, so
            // callers move it there before or after this call.
            camera = cameraProvider.bindToLifecycle( lifecycleHolder, cameraSelector, useCaseGroup );
            // The main executor runs analyze on the UI thread, the same thread that fires
            // openCamera's provider listener.
            imageAnalysis.setAnalyzer(
                    ContextCompat.getMainExecutor( CameraController.appContext ),
                    new ImageAnalysis.Analyzer() {
                        @Override
                        public void analyze( ImageProxy image ) {
                            OutputTransform inTrans = new ImageProxyTransformFactory().getOutputTransform( image );
                            OutputTransform outTrans = previewView.getOutputTransform();
                            // roiMapper maps image coordinates into previewView coordinates and
                            // roiTransform maps the other way; both are rebuilt per frame so that
                            // they follow changes in view size or crop.
                            settings.roiMapper = new CoordinateTransform( inTrans, outTrans );
                            settings.roiTransform = new CoordinateTransform( outTrans, inTrans );

                            onPreviewFrame( image );
                            // Closing releases the planes, so it must come after onPreviewFrame
                            // has copied them. The analyzer is handed no further frames until each
                            // one is closed.
                            image.close();
                        }
                    }
            );

            // Logs the resolutions CameraX actually chose, which may differ from the requested
            // target.
            Logger.error( TAG, "mPreview Auto Resolution Size is " +
                    preview.getResolutionInfo().getResolution() );
            Logger.error( TAG, "mImageAnalysis Auto Resolution Size is " +
                    imageAnalysis.getResolutionInfo().getResolution() );
        } catch ( Exception e ) {
            Logger.error( TAG, "Exception at buildCamera(): " + e.getMessage() );
            // Without a bound camera there is nothing to configure.
            if ( camera == null ) {
                return;
            }
        }

        // This runs after the try block, so it needs camera to have been bound above. A failure
        // inside the try after the bind is only logged.
        camera.getCameraControl().enableTorch( settings.flashMode == CameraController.OnOff.on );
        // Characteristics are reloaded for the camera actually bound, which the AF, exposure and
        // ISO queries and openCamera's streamMap then use.
        characteristics = (( CameraManager ) CameraController.appContext
                .getSystemService( Context.CAMERA_SERVICE ))
                .getCameraCharacteristics( Camera2CameraInfo.from( camera.getCameraInfo() ).getCameraId() );

        // previewSize is set to 1920x1080 whatever resolution was requested or chosen.
        settings.previewSize = new PreviewSize( 1920, 1080 );

    }

    private void initViews() {
        previewView = new PreviewView( CameraController.appContext );
        cameraProviderFuture = ProcessCameraProvider.getInstance( CameraController.appContext );
    }

    /**
     * Loads characteristics for cameraId only when none are held yet. If that lookup fails they
     * stay null, and isFocusSupported then returns false.
     */
    private boolean isFocusDistanceSupported() {
        if ( characteristics == null ) {
            CameraManager manager = ( CameraManager ) CameraController.appContext.getSystemService( Context.CAMERA_SERVICE );
            try {
                characteristics = manager.getCameraCharacteristics( String.valueOf( cameraId ) );
            } catch ( CameraAccessException e ) {
                Logger.error( TAG, "Error in isFocusDistanceSupported(): " + e.getMessage() );
            }
        }
        return isFocusSupported( characteristics );
    }

    /**
     * The argument is read as inches: 0.0254 metres per inch, and diopters are reciprocal metres,
     * so 10 gives 1/0.254 ≈ 3.94. A zero argument gives infinity.
     */
    private float diopterFromInches( double focusCm ) {
        return ( float ) ( 1.0 / ( focusCm * 0.0254 ) );
    }

    /**
     * Returns 0 when the key is absent or the characteristics are null, because unboxing null
     * throws and is caught. Callers read 0 as infinity focus or no focus control.
     */
    private float getMinFocusDistance( CameraCharacteristics cameraCharacteristics ) {

        float minimum_focus_distance = 0.0f;

        try {
            minimum_focus_distance = cameraCharacteristics.get( CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE );
        } catch ( Exception ex ) {
            Logger.warn( TAG, "LENS_INFO_MINIMUM_FOCUS_DISTANCE not supported" );
        }

        return minimum_focus_distance;
    }

    /**
     * The builder gets only the options of the one mode passed in, so a rebuild for another mode
     * drops the options of the previous mode. regular has no case and gets only the common
     * settings below.
     */
    private ImageAnalysis buildCaptureRequest( CaptureMode captureMode ) {
        ImageAnalysis.Builder cb =
                new ImageAnalysis.Builder();
        switch ( captureMode ) {
            case autoFocus:
                setAutoFocus( cb );
                break;
            case fixedFocus:
                setFixedFocus( cb );
                break;
            case setCameraId:
                // selectCamera does not touch the builder; it changes cameraSelector and
                // characteristics for the coming bind.
                selectCamera( cb );
                break;
            case sensitivityBoost:
                setSensitivityBoost( cb );
                break;
            case fixedExposureTime:
                setFixedExposureTime( cb );
                break;
            case whiteBalance:
                setWhiteBalance( cb );
                break;
            case setFixedFocusRange:
                setFixedFocusRange( cb );
                break;
        }
        return cb
                .setTargetResolution( getResolutionSize( settings.resolution ) )
                .setBackpressureStrategy( 0 )
                .setTargetRotation( 3 )
                .build();
    }

    /**
     * Fixed focus turns AF off and sets a clamped lens distance only when isFocusDistanceSupported
     * passes; otherwise it falls back to the auto branch. Auto prefers continuous-picture AF, then
     * continuous-video, and sets no AF mode if neither is listed. Other focus modes add nothing.
     */
    private void applyFocusMode( Preview.Builder cb, CameraController.FocusMode focusMode ) {
        Camera2Interop.Extender<Preview.Builder> camera2Config =
                new Camera2Interop.Extender<>( cb );
        if ( focusMode == CameraController.FocusMode.fixed ) {
            if ( isFocusDistanceSupported() ) {
                camera2Config.setCaptureRequestOption(
                        CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_OFF );
                // These characteristics come from the previous bind or were loaded for cameraId by
                // isFocusDistanceSupported. bindCamera refreshes them only after this builder has
                // been built.
                float minFocusDistance = getMinFocusDistance( characteristics );
                Logger.debug( TAG, "LENS_INFO_MINIMUM_FOCUS_DISTANCE " + minFocusDistance );
                Logger.debug( TAG, "CONTROL_AF_MODE = CONTROL_AF_MODE_OFF" );
                // LENS_INFO_MINIMUM_FOCUS_DISTANCE is in diopters and marks the nearest focus the
                // lens can reach, so taking the smaller value keeps the request in range.
                // settings.focusDistanceInches is treated as inches: 10 gives 1/(10*0.0254) ≈ 3.94
                // diopters, which is clamped to 3.0 if that is the minimum. A minimum of 0 yields
                // 0 diopters, which is infinity focus.
                float desiredFocusDiopters = Math.min(
                        diopterFromInches( settings.focusDistanceInches ),
                        minFocusDistance );
                double actualFocusCm = inchesFromDiopters( desiredFocusDiopters );
                camera2Config.setCaptureRequestOption(
                        CaptureRequest.LENS_FOCUS_DISTANCE,
                        desiredFocusDiopters );
                Logger.debug( TAG, "LENS_FOCUS_DISTANCE = " + desiredFocusDiopters + " diopters (" + actualFocusCm + " inches)" );
            } else {
                // Reassigning the parameter sends an unsupported fixed request through the auto
                // branch below.
                focusMode = CameraController.FocusMode.auto;
            }
        }
        // isAfModeSupported reads characteristics, which are null before the first bind or lookup;
        // with null, no AF mode is set and the camera default applies.
        if ( focusMode == CameraController.FocusMode.auto ) {
            if ( isAfModeSupported( CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE ) ) {
                camera2Config.setCaptureRequestOption( CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE );
                Logger.debug( TAG, "CONTROL_AF_MODE = CONTROL_AF_MODE_CONTINUOUS_PICTURE" );
            } else if ( isAfModeSupported( CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO ) ) {
                camera2Config.setCaptureRequestOption( CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO );
                Logger.debug( TAG, "CONTROL_AF_MODE = CONTROL_AF_MODE_CONTINUOUS_VIDEO" );
            }
        }
    }

    /**
     * Matches only Camera2 ids equal to the decimal form of cameraId; for example id "0" matches
     * cameraId 0.
     */
    private boolean matchesCameraId( CameraInfo cameraInfo ) {
        return Camera2CameraInfo.from( cameraInfo ).getCameraId().equals( String.valueOf( cameraId ) );
    }

    /**
     * Copies the crop region into one packed array: the full-resolution first plane, then the two
     * half-resolution planes interleaved, third plane first. For YUV_420_888 that is NV21 layout.
     */
    private byte[] extractPlaneBytes( ImageProxy srcImage ) {
        Rect crop = srcImage.getCropRect();
        int format = srcImage.getFormat();
        int width = crop.width();
        int height = crop.height();
        ImageProxy.PlaneProxy[] planes = srcImage.getPlanes();
        // getBitsPerPixel gives 12 for YUV_420_888, so a 640x480 crop gives 460800 bytes: 307200
        // of luma and 153600 of interleaved chroma.
        byte[] data = new byte[width * height * ImageFormat.getBitsPerPixel( format ) / 8];
        // Scratch row for strided copies, sized by the first plane's row stride.
        byte[] rowData = new byte[planes[0].getRowStride()];
        int channelOffset = 0;
        int outputStride = 1;
        // Plane 1 writes odd offsets from width*height+1 and plane 2 writes even offsets from
        // width*height, both with step 2. At 640x480 each chroma plane supplies 320x240 = 76800
        // samples, and the last writes land at 460799 and 460798, the final two bytes.
        for ( int i = 0; i < planes.length; i++ ) {
            switch ( i ) {
                case 0:
                    channelOffset = 0;
                    outputStride = 1;
                    break;
                case 1:
                    channelOffset = width * height + 1;
                    outputStride = 2;
                    break;
                case 2:
                    channelOffset = width * height;
                    outputStride = 2;
                    break;
            }

            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            // Planes after the first are subsampled by 2 in both directions, so their crop origin
            // and size are halved.
            int shift = ( i == 0 ) ? 0 : 1;
            int w = width >> shift;
            int h = height >> shift;
            // Moves to the crop origin within this plane; for example, crop top 10 and left 20 in
            // a chroma plane give rowStride*5 + pixelStride*10.
            buffer.position( rowStride * ( crop.top >> shift ) + pixelStride * ( crop.left >> shift ) );
            for ( int row = 0; row < h; row++ ) {
                int length;
                // Tightly packed luma rows go straight into place. Any other plane is read into
                // rowData and every pixelStride-th byte is scattered at outputStride spacing.
                if ( pixelStride == 1 && outputStride == 1 ) {
                    length = w;
                    buffer.get( data, channelOffset, length );
                    channelOffset += length;
                } else {
                    // Reads only up to the last sample of the row, (w-1)*pixelStride+1 bytes (639
                    // for w=320 and stride 2), so the final row never reads past the plane's end.
                    length = ( w - 1 ) * pixelStride + 1;
                    buffer.get( rowData, 0, length );
                    for ( int col = 0; col < w; col++ ) {
                        data[channelOffset] = rowData[col * pixelStride];
                        channelOffset += outputStride;
                    }
                }
                // Skips row padding between rows but not after the last row, where the buffer may
                // end.
                if ( row < h - 1 ) {
                    buffer.position( buffer.position() + rowStride - length );
                }
            }
        }
        return data;
    }

    /**
     * Any constant not listed falls back to 1280x720; a null resolution throws from the switch.
     */
    private Size getResolutionSize( CameraController.Resolution resolution ) {
        switch ( resolution ) {
            case res640x480:
                return new Size( 640, 480 );
            case res1280x720:
                return new Size( 1280, 720 );
            case res1920x1080:
                return new Size( 1920, 1080 );
            case res3840x2160:
                return new Size( 3840, 2160 );
        }
        return new Size( 1280, 720 );
    }

    /**
     * FULL devices count as supporting manual focus distance and LEGACY devices do not. Every
     * other level depends on a nonzero minimum focus distance, since fixed-focus lenses report 0.
     * Null characteristics or a missing key end in the catch and return false.
     */
    private boolean isFocusSupported( CameraCharacteristics cameraCharacteristics ) {
        int hardwareLevelSupported;
        try {
            hardwareLevelSupported = cameraCharacteristics.get( CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL );

            if ( hardwareLevelSupported == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ) {
                return true;
            } else if ( hardwareLevelSupported == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY ) {
                return false;
            } else {
                return getMinFocusDistance( cameraCharacteristics ) > 0.0f;
            }
        } catch ( Exception ex ) {
            Logger.error( TAG, "Error in isFocusDistanceSupported: " + ex.getMessage() );
            Logger.debug( TAG, "Focus distance not supported" );
        }

        return false;
    }

    /**
     * Scans the camera's listed AF modes for an exact match. Null characteristics or a missing key
     * are caught and reported as unsupported.
     */
    private boolean isAfModeSupported( int mode ) {
        try {
            int[] afModes = characteristics.get( CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES );

            for ( int afMode : afModes ) {
                if ( mode == afMode ) {
                    Logger.debug( TAG, "AF mode " + afModeName( afMode ) + " is supported" );
                    return true;
                }
            }
        } catch ( Exception ex ) {
            Logger.warn( TAG, "CONTROL_AF_AVAILABLE_MODES not supported" );
        }

        Logger.debug( TAG, "AF mode " + afModeName( mode ) + " is not supported" );
        return false;
    }

    /**
     * Inverse of diopterFromInches: 3.0 diopters is 1/3 m, about 13.1 inches. 0 gives infinity.
     */
    private double inchesFromDiopters( float D ) {
        return ( 1.0 / D ) / 0.0254;
    }

    /**
     * Passing true installs the tap-to-focus listener. Passing false removes it and cancels
     * metering, but only while a camera is bound; without one, the listener stays installed.
     */
    private void setTouchFocus( boolean enableTouch ) {

        if ( enableTouch && previewView != null ) {
            previewView.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch( View view, MotionEvent motionEvent ) {
                            int action = motionEvent.getAction();
                            switch ( action ) {
                                // Consuming ACTION_DOWN is what makes the view deliver the
                                // matching ACTION_UP to this listener.
                                case MotionEvent.ACTION_DOWN:
                                    return true; // Continue to track motion events
                                case MotionEvent.ACTION_UP:
                                    // The view's factory turns the tap position in view
                                    // coordinates into a metering point that follows the preview's
                                    // scaling and crop.
                                    MeteringPoint point = previewView
                                            .getMeteringPointFactory().createPoint(
                                                    motionEvent.getX(), motionEvent.getY() );
                                    FocusMeteringAction focusAction =
                                            new FocusMeteringAction.Builder( point ).build();
                                    // Ignored while no camera is bound (bind pending, failed or released).
                                    if ( camera != null ) {
                                        camera.getCameraControl().startFocusAndMetering( focusAction );
                                    }
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    }
            );
        } else if ( previewView != null && camera != null ) {
            previewView.setOnTouchListener( null );
            camera.getCameraControl().cancelFocusAndMetering();
        }
    }


    /**
     * Matches the exact names of the CaptureRequest AWB constants. Any other non-null string gives
     * 1, and a null name throws.
     */
    int parseAwbMode( String name ) {
        if ( name.equals( "CONTROL_AWB_MODE_OFF" ) ) {
            return CaptureRequest.CONTROL_AWB_MODE_OFF;
        } else if ( name.equals( "CONTROL_AWB_MODE_AUTO" ) ) {
            return CaptureRequest.CONTROL_AWB_MODE_AUTO;
        } else if ( name.equals( "CONTROL_AWB_MODE_INCANDESCENT" ) ) {
            return CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT;
        } else if ( name.equals( "CONTROL_AWB_MODE_FLUORESCENT" ) ) {
            return CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT;
        } else if ( name.equals( "CONTROL_AWB_MODE_WARM_FLUORESCENT" ) ) {
            return CaptureRequest.CONTROL_AWB_MODE_WARM_FLUORESCENT;
        } else if ( name.equals( "CONTROL_AWB_MODE_DAYLIGHT" ) ) {
            return CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT;
        } else if ( name.equals( "CONTROL_AWB_MODE_CLOUDY_DAYLIGHT" ) ) {
            return CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT;
        } else if ( name.equals( "CONTROL_AWB_MODE_TWILIGHT" ) ) {
            return CaptureRequest.CONTROL_AWB_MODE_TWILIGHT;
        } else if ( name.equals( "CONTROL_AWB_MODE_SHADE" ) ) {
            return CaptureRequest.CONTROL_AWB_MODE_SHADE;
        } else {
            return 1;
        }
    }

    public void setScaleType( PreviewView.ScaleType scaleType ) {
        previewView.setScaleType( scaleType );
    }

    /**
     * Used only to make log messages readable; modes not listed map to "UNKNOWN".
     */
    String afModeName( int mode ) {
        if ( mode == CaptureRequest.CONTROL_AF_MODE_OFF ) {
            return "CONTROL_AF_MODE_OFF";
        } else if ( mode == CaptureRequest.CONTROL_AF_MODE_AUTO ) {
            return "CONTROL_AF_MODE_AUTO";
        } else if ( mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE ) {
            return "CONTROL_AF_MODE_CONTINUOUS_PICTURE";
        } else if ( mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO ) {
            return "CONTROL_AF_MODE_CONTINUOUS_VIDEO";
        } else if ( mode == CaptureRequest.CONTROL_AF_MODE_EDOF ) {
            return "CONTROL_AF_MODE_EDOF";
        } else if ( mode == CaptureRequest.CONTROL_AF_MODE_MACRO ) {
            return "CONTROL_AF_MODE_MACRO";
        }

        return "UNKNOWN";
    }

    /**
     * Runs on the main thread from the analyzer. Every decoding frame is extracted and counted for
     * AGC, but only a frame arriving while settings.frameReady is 1 is copied and posted to the
     * decoder. The caller closes the frame after this returns.
     */
    void onPreviewFrame( ImageProxy frame ) {
        Logger.trace( TAG, "cameraX onPreviewFrame()" );
        Image mediaImage = frame.getImage();

        // Returns before any extraction, so no bytes are copied while decoding is off.
        if ( !frameProcessor.isDecoding() ) {
            Logger.trace( TAG, "onPreviewFrame dropping frame while decoding is disabled" );
            return;
        }
        // This is the size of the crop rect, which frameBytes follows and the decoder receives.
        int width = frame.getCropRect().width();
        int height = frame.getCropRect().height();
        Logger.debug( TAG, "width:" + width + ", height:" + height );

        // The frame buffer is reused between frames and recreated when the frame size changes.
        frameBytes = extractPlaneBytes( frame );

        // The buffer is reallocated only when the extracted size changes, so a steady stream of
        // frames reuses one direct buffer, and only while no decode is pending on it.
        if ( settings.frameReady == 1 && ( frameBuffer == null || frameBuffer.capacity() != frameBytes.length ) ) {
            frameBuffer = ByteBuffer.allocateDirect( frameBytes.length );
        }
        // A frameReady of 1 lets exactly one frame through: it is copied here, and the flag is
        // cleared below once its decode is posted. Frames arriving while the flag is 0 are still
        // extracted but are neither copied nor decoded.
        if ( settings.frameReady == 1 ) {
            frameBuffer.rewind();
            frameBuffer.put( frameBytes );
            frameBuffer.rewind();
        }
        if ( frameProcessor.isDecoding() ) {

            // AGC counters rise on every decoding frame, including frames that are not posted for
            // decode.
            if ( frameProcessor.agcMode == BarcodeScanner.AgcMode.MODE1 ) {
                frameProcessor.isoCount += 1;
                Log.e( TAG, "agc camera iso count:" + frameProcessor.isoCount );
            } else if ( frameProcessor.agcMode == BarcodeScanner.AgcMode.MODE2 ) {
                frameProcessor.isoCount += 1;
                frameProcessor.isoCountSecond += 1;
            }

            if ( settings.frameReady == 1 ) {
                settings.frameReady = 0;
                if ( settings.autoFocusEnabled ) {
                    settings.autoFocusFrameCount += 1;
                }
                // The decoder thread is started lazily by the first frame that is posted.
                if ( frameProcessor.decoderHandler == null ) {
                    frameProcessor.startDecodeThread();
                }
                final int finalWidth = width;
                final int finalHeight = height;
                // The decoder thread reads frameBuffer after this method returns. Because
                // frameReady is now 0, this method does not copy into the buffer again until the
                // flag is set back to 1.
                frameProcessor.decoderHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Decoding may have been switched off between the post and this
                                // run, so it is checked again.
                                if ( !frameProcessor.isDecoding() ) {
                                    Logger.trace( TAG, "onPreviewFrameX dropping frame while decoding is disable" );
                                    return;
                                }
                                Logger.trace(
                                        TAG,
                                        "tranROICoordinate image size:(" + finalWidth +
                                                " x " + finalHeight + ")" );

                                // Frame size is stored before applyRegion so that the region is
                                // computed for this frame's dimensions.
                                settings.setFrameSize( finalWidth, finalHeight );
                                settings.applyRegion();
                                if ( frameProcessor.isDecoding() ) {
                                    // The row stride passed equals the width because
                                    // extractPlaneBytes packs rows with no padding.
                                    frameProcessor.decode( frameBuffer,
                                            finalWidth,
                                            finalHeight,
                                            finalWidth );
                                }
                            }
                        }
                );
            }
            return;
        }
        Logger.trace( TAG, "onPreviewFrame dropping frame while decoding is disable" );
    }

    /**
     * getExposureTimeRange returns either null or a two-element array, so this is true exactly
     * when the characteristics report an exposure-time range.
     */
    public boolean hasFixedExposureRange() {
        return getExposureTimeRange() != null && getExposureTimeRange().length == 2;
    }

    /**
     * Returns [lower, upper] of the sensor's exposure-time range, which Camera2 gives in
     * nanoseconds. Returns null when characteristics are null or the key is absent.
     */
    public long[] getExposureTimeRange() {
        long[] range = null;

        try {

            Range<Long> exposuerTimeRange = characteristics.get( CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE );

            if ( exposuerTimeRange != null ) {
                range = new long[]{exposuerTimeRange.getLower(), exposuerTimeRange.getUpper()};
            }
        } catch ( Exception e ) {
            Logger.error( TAG, "Error in getFixedExposureTimeRange(): " + e.getMessage() );
            return range;
        }

        return range;
    }

    public CameraController.FocusMode getCaptureMode() {
        return settings.focusMode;
    }

    @Override
    public String getSensitivityBoostValue() {
        return null;
    }


    /**
     * Returns the sensor sensitivity range as two decimal strings, lower then upper, or null when
     * it cannot be read.
     */
    @Override
    public ArrayList getIsoValues() {
        try {
            Range<Integer> range = characteristics.get( CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE );

            if ( range == null ) {
                return null;
            }
            ArrayList rangeArray = new ArrayList();
            Integer lower = range.getLower();
            Integer upper = range.getUpper();
            rangeArray.add( lower.toString() );
            rangeArray.add( upper.toString() );
            return rangeArray;
        } catch ( Exception e ) {
            Logger.error( TAG, "Error in retrieving ISO values: " + e.getMessage() );
            return null;
        }
    }

    /**
     * Applies to the running camera without a rebind. With no camera bound, the null access is
     * caught and only logged.
     */
    @Override
    public void setExposureCompensation() {
        try {
            camera.getCameraControl().setExposureCompensationIndex( settings.exposureCompValue );
        } catch ( Exception e ) {
            Logger.error( TAG, "Error in setExposureCompensation(): " + e.getMessage() );
        }
    }

    /**
     * Without a reported exposure range this returns before touching the camera. Otherwise it
     * destroys the lifecycle, moves it back to STARTED, rebuilds analysis with manual exposure and
     * binds again; the lifecycle is left in STARTED, not RESUMED.
     */
    @Override
    public void setFixedExposureTime() {
        try {
            if ( !hasFixedExposureRange() ) {
                return;
            }
            releaseCamera( true );
            lifecycleHolder.onStart();
            imageAnalysis = buildCaptureRequest( CaptureMode.fixedExposureTime );
            bindCamera();
        } catch ( Exception ex ) {
            Logger.error( TAG, "Error in setFixedExposureTime(): " + ex.getMessage() );
        }
    }

    /**
     * These options go only on the analysis builder, so they affect the analysis use case's
     * capture requests.
     */
    private void setSensitivityBoost( ImageAnalysis.Builder cb ) {
        Camera2Interop.Extender<ImageAnalysis.Builder> captureBuilder =
                new Camera2Interop.Extender<>( cb );
        captureBuilder.setCaptureRequestOption( CaptureRequest.CONTROL_AE_MODE, 0 );
        captureBuilder.setCaptureRequestOption( CaptureRequest.SENSOR_SENSITIVITY, Integer.valueOf( settings.selectedIso ) );
    }

    private void setFixedExposureTime( ImageAnalysis.Builder cb ) {
        Camera2Interop.Extender<ImageAnalysis.Builder> captureBuilder =
                new Camera2Interop.Extender<>( cb );
        captureBuilder.setCaptureRequestOption( CaptureRequest.CONTROL_AE_MODE, 0 );
        // SENSOR_EXPOSURE_TIME is read by Camera2 in nanoseconds, so settings.exposureValue is
        // expected in those units.
        captureBuilder.setCaptureRequestOption( CaptureRequest.SENSOR_EXPOSURE_TIME, settings.exposureValue );
    }

    /**
     * A cameraId of -1 keeps the current selector and characteristics. Below API 24 the
     * characteristics change but the selector does not. If no available camera matches,
     * findFirst().get() throws NoSuchElementException, which is not caught here and goes up to the
     * caller.
     */
    private void selectCamera( ImageAnalysis.Builder cb ) {
        if ( cameraId != -1 ) {
            try {
                CameraManager manager = ( CameraManager ) CameraController.appContext
                        .getSystemService( Context.CAMERA_SERVICE );
                characteristics = manager
                        .getCameraCharacteristics( String.valueOf( cameraId ) );
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                    cameraSelector = cameraProvider.getAvailableCameraInfos().stream()
                            .filter(
                                    info -> matchesCameraId( info )
                            ).findFirst().get().getCameraSelector();
                }
            } catch ( CameraAccessException | ExecutionException | InterruptedException e ) {
                Logger.error( TAG, "Error in setCamera(Id): " + e.getMessage() );
            }
        }
    }

    private void setFixedFocusRange( ImageAnalysis.Builder cb ) {
        // raw type: the configured focus distance is passed through unconverted
        Camera2Interop.Extender captureBuilder =
                new Camera2Interop.Extender<>( cb );
        captureBuilder.setCaptureRequestOption( CaptureRequest.CONTROL_AF_MODE, 0 );
        // Unlike setFixedFocus, no support check or clamp to the lens minimum is applied.
        captureBuilder.setCaptureRequestOption( CaptureRequest.LENS_FOCUS_DISTANCE, settings.focusDistanceInches );
    }

    /**
     * Same preference order as the auto branch of applyFocusMode, but applied to the analysis
     * builder.
     */
    private void setAutoFocus( ImageAnalysis.Builder cb ) {
        Camera2Interop.Extender<ImageAnalysis.Builder> camera2Config =
                new Camera2Interop.Extender<>( cb );
        if ( isAfModeSupported( CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE ) ) {
            camera2Config.setCaptureRequestOption( CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE );
            Logger.debug( TAG, "CONTROL_AF_MODE = CONTROL_AF_MODE_CONTINUOUS_PICTURE" );
        } else if ( isAfModeSupported( CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO ) ) {
            camera2Config.setCaptureRequestOption( CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO );
            Logger.debug( TAG, "CONTROL_AF_MODE = CONTROL_AF_MODE_CONTINUOUS_VIDEO" );
        }
    }

    /**
     * Sets AF off and a clamped distance without the support check that applyFocusMode makes; with
     * null characteristics the minimum is 0, so the lens is asked for infinity focus.
     */
    private void setFixedFocus( ImageAnalysis.Builder cb ) {
        Camera2Interop.Extender<ImageAnalysis.Builder> camera2Config =
                new Camera2Interop.Extender<>( cb );
        camera2Config.setCaptureRequestOption(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_OFF );
        float minFocusDistance = getMinFocusDistance( characteristics );
        Logger.debug( TAG, "LENS_INFO_MINIMUM_FOCUS_DISTANCE " + minFocusDistance );
        Logger.debug( TAG, "CONTROL_AF_MODE = CONTROL_AF_MODE_OFF" );
        float desiredFocusDiopters = Math.min(
                diopterFromInches( settings.focusDistanceInches ),
                minFocusDistance );
        double actualFocusCm = inchesFromDiopters( desiredFocusDiopters );
        camera2Config.setCaptureRequestOption(
                CaptureRequest.LENS_FOCUS_DISTANCE,
                desiredFocusDiopters );
        Logger.debug( TAG, "LENS_FOCUS_DISTANCE = " + desiredFocusDiopters + " diopters (" + actualFocusCm + " inches)" );
    }

    /**
     * The name in settings.whiteBalanceValue is converted by parseAwbMode, so an unrecognised name
     * gives 1.
     */
    private void setWhiteBalance( ImageAnalysis.Builder cb ) {
        Camera2Interop.Extender<ImageAnalysis.Builder> captureBuilder = new Camera2Interop.Extender<>( cb );
        captureBuilder.setCaptureRequestOption(
                CaptureRequest.CONTROL_AWB_MODE,
                parseAwbMode( settings.whiteBalanceValue )
        );
    }

    /**
     * Returns Camera2 ids in the provider's order, blocking on the provider future. Returns an
     * empty array without camera permission and null when the future fails.
     */
    @Override
    public String[] getConnectedCameras() {
        try {
            if ( ContextCompat.checkSelfPermission( CameraController.appContext, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED ) {
                Logger.error( TAG, "Requires camera permission to be granted." );
                return new String[0];
            }

            int counter = 0;
            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            List<CameraInfo> cameraInfos = cameraProvider.getAvailableCameraInfos();
            String[] cameraIds = new String[cameraInfos.size()];

            for ( CameraInfo cameraInfo : cameraInfos ) {
                cameraIds[counter] = Camera2CameraInfo.from( cameraInfo ).getCameraId();
                counter++;
            }

            return cameraIds;
        } catch ( ExecutionException | InterruptedException e ) {
            Logger.error( TAG, "Error in getConnectedCameras(): " + e.getMessage() );
        }
        return null;
    }

    @Override
    public void setCamera( int cameraId ) {
        try {
            // getConnectedCameras returns an empty array without permission, which rejects every
            // id. It returns null on failure, which throws here and ends in the outer catch.
            // Negative ids are not rejected.
            if ( cameraId >= getConnectedCameras().length ) {
                Logger.error( TAG,
                        "Failure setting camera. CameraID index is greater than list of connected cameras" );
                return;
            }
            this.cameraId = cameraId;
            // Only a started or resumed lifecycle is released; releaseCamera would just log in
            // CREATED or DESTROYED.
            if ( lifecycleHolder.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED
                    || lifecycleHolder.getLifecycle().getCurrentState() == Lifecycle.State.STARTED ) {
                try {
                    releaseCamera( true );
                } catch ( Exception ex ) {
                    Logger.error( TAG, "Error in setCamera(): " + ex.getMessage() );
                }

            }
            // Reached after a release or an earlier destroy; a paused (CREATED) lifecycle skips
            // this and goes straight to onResume.
            if ( lifecycleHolder.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED ) {
                lifecycleHolder.onStart();
            }
            // Analysis is built before onResume and bindCamera, so the camera selector and
            // characteristics chosen here are the ones bound.
            imageAnalysis = buildCaptureRequest( CaptureMode.setCameraId );
            lifecycleHolder.onResume();
            try {
                bindCamera();
            } catch ( ExecutionException e ) {
                Logger.error( TAG, "Error in setCamera(): " + e.getMessage() );
            } catch ( InterruptedException e ) {
                Logger.error( TAG, "Error in setCamera(): " + e.getMessage() );
            } catch ( CameraAccessException e ) {
                Logger.error( TAG, "Error in setCamera(): " + e.getMessage() );
            }

        } catch ( Exception e ) {
            Logger.error( TAG, "Error in setCamera(): " + e.getMessage() );
        }

    }

    @Override
    public void releaseCamera( boolean inBackground ) {
        // Acts from INITIALIZED, STARTED or RESUMED. CREATED and DESTROYED are only logged, so a
        // paused camera stays bound. camera is cleared so that openCamera binds again instead of
        // returning early.
        if ( lifecycleHolder.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED &&
                lifecycleHolder.getLifecycle().getCurrentState() != Lifecycle.State.CREATED ) {
            try {
                // onPause then onDestroy walk through STARTED and CREATED to DESTROYED; a
                // destroyed owner makes CameraX unbind its use cases.
                lifecycleHolder.onPause();
                lifecycleHolder.onDestroy();
                camera = null;

            } catch ( Exception ex ) {
                Logger.error( TAG, "Error in releaseCamera(): " + ex.getMessage() );
            }

        } else {
            Logger.error( TAG, "Camera state is destroyed or created" );
        }
    }

    /**
     * false pauses the lifecycle to CREATED, which keeps the use cases bound but stopped, and
     * removes touch focus. true reopens the camera if needed, resumes the lifecycle and restores
     * touch focus and torch.
     */
    @Override
    public void setVideoCapturing( boolean isVideoCapturing ) {
        try {

            if ( isVideoCapturing == false ) {
                lifecycleHolder.onPause();
                setTouchFocus( false );
                return;
            }
            if ( isVideoCapturing == false ) {
                return;
            }

            // The scale type is switched to FIT_CENTER only when the camera had been fully
            // destroyed, before it is reopened.
            if ( lifecycleHolder.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED ) {
                setScaleType( PreviewView.ScaleType.FIT_CENTER );
            }
            if ( openCamera() == true ) {

                // restore the fill scaling with a short delay when the camera had been destroyed
                if ( lifecycleHolder.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED ) {
                    // Handler() with no arguments uses the calling thread's looper, so this path
                    // needs a thread with a looper, such as the main thread.
                    Handler handler = new Handler();
                    handler.postDelayed(
                            new Runnable() {
                                public void run() {
                                    setScaleType( PreviewView.ScaleType.FILL_CENTER );
                                }
                            },
                            300
                    );
                }
                // If openCamera has only queued its bind, camera is still null here. bindCamera
                // sets the torch itself once it has bound.
                lifecycleHolder.onResume();
                setTouchFocus( true );
                if ( camera != null ) {
                    camera.getCameraControl().enableTorch
                            ( settings.flashMode == CameraController.OnOff.on );
                }
            }

        } catch ( Exception ex ) {
            Logger.error( TAG, "Error in setVideoCapturing(): " + ex.getMessage() );
        }
    }

    /**
     * Reattaches the preview's surface to previewView, which stopCameraPreview detaches. The view
     * is returned even when nothing has been bound yet.
     */
    @Override
    public synchronized View startPreview() {
        if ( preview != null ) {
            try {
                preview.setSurfaceProvider( previewView.getSurfaceProvider() );
            } catch ( Exception ex ) {
                Logger.error( TAG, "Error in startCameraPreview(): " + ex.getMessage() );
            }
        } else {
            Logger.error( TAG, "Error in startCameraPreview(): Nothing to preview" );
        }

        return previewView;
    }

    /**
     * Same release, restart and rebind sequence as setFixedExposureTime, but with no capability
     * check first.
     */
    @Override
    public void setSensitivityBoost() {
        try {
            releaseCamera( true );
            lifecycleHolder.onStart();
            imageAnalysis = buildCaptureRequest( CaptureMode.sensitivityBoost );
            bindCamera();
        } catch ( Exception e ) {
            Logger.error( TAG, "Error in setSensitivityBoost(): " + e.getMessage() );
        }
    }

    @Override
    public void stopCameraPreview( boolean inBackground ) {
        // Detaching the surface provider stops the preview output; the analysis use case stays
        // bound.
        if ( preview != null ) {
            try {
                preview.setSurfaceProvider( null );
            } catch ( Exception ex ) {
                Logger.error( TAG, "Error in stopCameraPreview(): " + ex.getMessage() );
            }
        } else {
            Logger.error( TAG, "Error in stopCameraPreview(): No running preview found" );
        }
    }

    /**
     * previewView is normally created by the constructor already; this only covers the case where
     * it is still null.
     */
    @Override
    public View getPreviewView() {
        if ( previewView == null ) {
            previewView = new PreviewView( CameraController.appContext );
        }
        return previewView;
    }

    @Override
    public CameraController.CameraFacing getCameraFacing() {
        return settings.facing;
    }

    @Override
    public long getFixedExposureTime() {
        return settings.exposureValue;
    }


    /**
     * Returns true as soon as the bind is queued, before it runs and whether or not it succeeds.
     * The listener runs on the main thread once the provider is ready, at once if it already is.
     * If bindCamera returned early, characteristics may be null or stale, and reading streamMap
     * then throws and is only logged.
     */
    @Override
    public boolean openCamera() {
        if ( ContextCompat.checkSelfPermission( CameraController.appContext, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED ) {
            Logger.error( TAG, "Requires camera permission to be granted." );
            return false;
        } else if ( camera != null ) {
            return true;
        }

        cameraProviderFuture.addListener(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            imageAnalysis = buildCaptureRequest( CaptureMode.regular );
                            bindCamera();
                            settings.streamMap = characteristics
                                    .get( CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP );
                        } catch ( Exception ex ) {
                            Logger.error( TAG, "Error in openCamera(): " + ex.getMessage() );
                        }
                    }
                },
                ContextCompat.getMainExecutor( CameraController.appContext )
        );
        return true;
    }


    /**
     * Returns null here; bindCamera writes the preview size to settings.previewSize instead.
     */
    @Override
    public PreviewSize getPreviewSize() {
        return null;
    }

    @Override
    public int getCameraRotation() {
        return 0;
    }

    /**
     * Selects the one group of Camera2 options buildCaptureRequest adds; regular has no case there
     * and adds none.
     */
    private enum CaptureMode {
        regular,
        fixedExposureTime,
        sensitivityBoost,
        whiteBalance,
        setCameraId,
        fixedFocus,
        autoFocus,
        setFixedFocusRange
    }


    /**
     * Lifecycle owner driven only by the methods below; each setCurrentState dispatches the
     * intermediate events to CameraX, which starts and stops the bound camera to match.
     */
    private static class LifecycleHolder implements LifecycleOwner {

        private final LifecycleRegistry lifecycleRegistry =
                new LifecycleRegistry( this );

        /**
         * Starts in CREATED, so a camera bound before onStart or onResume is configured but not
         * running.
         */
        public LifecycleHolder() {
            lifecycleRegistry.setCurrentState( Lifecycle.State.INITIALIZED );
            lifecycleRegistry.setCurrentState( Lifecycle.State.CREATED );
        }

        @Override
        public Lifecycle getLifecycle() {
            return lifecycleRegistry;
        }

        /**
         * Logs when it is not called from CREATED but still moves to DESTROYED.
         */
        public void onDestroy() {
            if ( lifecycleRegistry.getCurrentState() != Lifecycle.State.CREATED ) {
                Logger.error( TAG, "Invalid state transition. Current state " +
                        lifecycleRegistry.getCurrentState() );
            }
            lifecycleRegistry.setCurrentState( Lifecycle.State.DESTROYED );
        }

        /**
         * Always ends in CREATED. From RESUMED it steps down through STARTED; the log is the only
         * check on other starting states.
         */
        public void onPause() {
            if ( lifecycleRegistry.getCurrentState() != Lifecycle.State.RESUMED &&
                    lifecycleRegistry.getCurrentState() != Lifecycle.State.STARTED ) {
                Logger.error( TAG, "Invalid state transition. Current state " +
                        lifecycleRegistry.getCurrentState() );
            }
            lifecycleRegistry.setCurrentState( Lifecycle.State.STARTED );
            lifecycleRegistry.setCurrentState( Lifecycle.State.CREATED );

        }

        /**
         * From DESTROYED it first returns to CREATED, so the release-then-start sequences used by
         * the setters end in STARTED. From RESUMED it logs and steps down to STARTED.
         */
        public void onStart() {
            if ( lifecycleRegistry.getCurrentState() == Lifecycle.State.DESTROYED ) {
                lifecycleRegistry.setCurrentState( Lifecycle.State.CREATED );
            }
            if ( lifecycleRegistry.getCurrentState() != Lifecycle.State.CREATED &&
                    lifecycleRegistry.getCurrentState() != Lifecycle.State.STARTED ) {
                Logger.error( TAG, "Invalid state transition. Current state " +
                        lifecycleRegistry.getCurrentState() );
            }
            lifecycleRegistry.setCurrentState( Lifecycle.State.STARTED );

        }

        /**
         * From RESUMED or DESTROYED it first drops to CREATED, so resuming an already resumed
         * owner stops and restarts it before it ends in RESUMED.
         */
        public void onResume() {
            if ( lifecycleRegistry.getCurrentState() != Lifecycle.State.CREATED &&
                    lifecycleRegistry.getCurrentState() != Lifecycle.State.STARTED ) {
                lifecycleRegistry.setCurrentState( Lifecycle.State.CREATED );
            }
            lifecycleRegistry.setCurrentState( Lifecycle.State.STARTED );
            lifecycleRegistry.setCurrentState( Lifecycle.State.RESUMED );

        }
    }
}
