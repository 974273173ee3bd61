/*
 * Static helpers for a camera barcode reader: they turn decoder output (raw bytes and symbology
 * bit flags) into strings and enum values, pick and rotate camera preview sizes and regions, parse
 * configuration and license strings, and save bitmaps to app storage. Configuration text passes
 * from applyConfiguration to splitCommands, then to applyCommand for each command, and on to
 * applyIntParameter or applyStringParameter. findUnquotedIndices supplies the separator positions
 * for both splitting steps, so a '#' or a space inside double quotes stays part of a value. Each
 * parameter goes to the NativeLib singleton and, when the command's third field is 1, also to
 * SettingsStore under a key chosen per parameter. The methods keep nothing between calls; the size
 * and rectangle helpers depend only on their arguments and on the rotation the camera backend
 * reports.
 */
package app.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Size;
import android.view.WindowManager;

import com.codecorp.NativeLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import logging.Logger;
import util.PreviewSize;
import settings.SettingsStore;

/**
 * Abstract only so it cannot be instantiated directly; every method is static and called on the
 * class itself, and the settings and native calls go through other singletons rather than instance
 * state.
 */
abstract class BarcodeUtils {
    public static int counter = 0;
    /**
     * Log tag taken from BarcodeScanner's simple name, so messages from these helpers appear under
     * the same tag as that class's.
     */
    private static final String TAG = BarcodeScanner.class.getSimpleName();
    /**
     * Resolved once, when the class is first loaded, from the shared external storage root; it
     * does not follow later changes to that location.
     */
    private static final File externalStorageDir = Environment.getExternalStorageDirectory();
    /**
     * Built by string concatenation of the storage root and a fixed file name, so the path sits
     * directly at the top of shared external storage.
     */
    private static final File licenseFile = new File(externalStorageDir + "/LicenseFile.v2c");

    /**
     * Package-private no-argument constructor; since the class is abstract, only a subclass in
     * this package could run it.
     */
    BarcodeUtils() {
    }

    /**
     * Maps each DPM mode to the exact spelling stored under the DPM settings key by the 359–362
     * cases of applyIntParameter; a null mode throws NullPointerException from the enum switch.
     */
    private static String dpmModeToString(VerifierConfig.DpmMode dpmMode) {
        switch (dpmMode) {
            case disable:
                return "disable";
            case dotPeenDarkOnLight:
                return "dotPeenDarkOnLight";
            case dotPeenLightOnDark:
                return "dotPeenLightOnDark";
            case laserChemEtch:
                return "laserChemEtch";
            case dotpeenAndEtch:
                return "dotpeenAndEtch";
            default:
                // Any constant not listed above is stored as "disable", so an unexpected mode
                // turns DPM off in the settings rather than failing.
                return "disable";
        }
    }

    /**
     * Decodes each byte with the ASCII charset; bytes above 0x7F cannot be represented in ASCII
     * and come out as replacement characters rather than throwing.
     */
    public static String bytesToAscii(byte[] bytes) {
        try {
            return new String(bytes, "ASCII");
        } catch (UnsupportedEncodingException e) {
            // Only reached if the runtime rejects the charset name; the platform default charset
            // is then used, which may decode high bytes differently.
            return new String(bytes);
        }
    }

    /**
     * Packs a char array into a direct ByteBuffer with one byte per char, which is the form
     * setStringParameter receives in applyStringParameter.
     */
    public static ByteBuffer charsToByteBuffer(char[] chars) {
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            // The cast keeps only the low 8 bits of each char: 'A' (0x41) becomes 0x41, 'é' (0xE9)
            // becomes the byte 0xE9 (-23), and '€' (0x20AC) becomes 0xAC, so chars above 0xFF do
            // not survive the round trip.
            bytes[i] = (byte) chars[i];
        }
        // A direct buffer is used, whose memory native code can address without a copy; its
        // capacity equals the char count, so an empty array gives a zero-length buffer.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        ((Buffer) buffer).rewind();
        // put leaves the position at the end of the data; the rewind before this return sets it
        // back to 0 so a reader sees every byte, while the limit stays at the capacity. Calling
        // rewind through Buffer binds to the method Buffer declares, avoiding the covariant
        // ByteBuffer override added in Java 9 when run on older runtimes.
        return buffer;
    }

    /**
     * Turns raw decoder bytes into text: either lowercase hex, when the encoding name matches the
     * HEX constant in any letter case, or characters in the named charset. The encoding must not
     * be null, because equalsIgnoreCase is called on it first.
     */
    public static String bytesToString(byte[] bytes, String encoding) {
        if (encoding.equalsIgnoreCase(BarcodeScanner.EncodingType.HEX.name())) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Formatter treats a negative byte as unsigned for %x, so each byte yields exactly
                // two digits: {0x0A, (byte) 0xFF} gives "0aff". An empty array gives an empty
                // string.
                sb.append(String.format("%02x", Byte.valueOf(b)));
            }
            return sb.toString();
        }
        try {
            // Any name other than HEX is handed to the String constructor as a charset name, for
            // example "UTF-8" or "ISO-8859-1".
            return new String(bytes, encoding);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name does not fail the caller; the bytes are decoded with the
            // platform default charset instead.
            return new String(bytes);
        }
    }

    /** Returns the indices of every {@code separator} that is not inside double quotes. */
    private static List<Integer> findUnquotedIndices(String text, char separator) {
        // Walks the text once, flipping an in-quotes flag at every double quote and recording a
        // separator only while the flag is off. There is no escape handling, so a lone quote hides
        // every later separator. For text a "b c" d with separator ' ', the result is 1 and 7; the
        // space at 4 is inside quotes.
        char[] chars = text.toCharArray();
        ArrayList<Integer> indices = new ArrayList<>();
        boolean inQuotes = false;
        for (int i = 0; i < chars.length; i++) {
            // Each quote toggles the state, so quotes pair up in order: the first opens, the
            // second closes, the third opens again.
            if (chars[i] == '\"') {
                if (inQuotes) {
                    inQuotes = false;
                } else {
                    inQuotes = true;
                }
            }
            // The separator check comes after the toggle, so a separator that is itself a quote
            // character would never be recorded while a quote was opening.
            if (chars[i] == separator && !inQuotes) {
                indices.add(Integer.valueOf(i));
            }
        }
        return indices;
    }

    /**
     * "window" is the window service name, so this returns the default display's rotation constant
     * from Surface, which counts quarter turns (0 to 3) rather than degrees.
     */
    public static int getDisplayRotation(Context context) {
        return ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getRotation();
    }

    /**
     * Maps the decoder's primary symbology flag value to an enum constant. Only exact values
     * match: a value with two unrelated bits set, such as 3, or 0, returns undefined rather than
     * the first matching bit.
     */
    public static BarcodeListener.SymbologyType symbologyFromFlags(int flags) {
        BarcodeListener.SymbologyType symbologyType;
        switch (flags) {
            case 1:
                symbologyType = BarcodeListener.SymbologyType.goCode;
                break;
            case 2:
                symbologyType = BarcodeListener.SymbologyType.dataMatrix;
                break;
            case 4:
                symbologyType = BarcodeListener.SymbologyType.qrCode;
                break;
            case 8:
                symbologyType = BarcodeListener.SymbologyType.aztecCode;
                break;
            case 16:
                symbologyType = BarcodeListener.SymbologyType.maxiCode;
                break;
            case 32:
                symbologyType = BarcodeListener.SymbologyType.pdf417;
                break;
            case 64:
                symbologyType = BarcodeListener.SymbologyType.microPDF417;
                break;
            case 128:
                symbologyType = BarcodeListener.SymbologyType.databarOmniTruncatedCCA;
                break;
            case 256:
                symbologyType = BarcodeListener.SymbologyType.databarOmniTruncatedCCB;
                break;
            case 512:
                symbologyType = BarcodeListener.SymbologyType.databarOmniTruncatedCCC;
                break;
            case 1024:
                symbologyType = BarcodeListener.SymbologyType.code39;
                break;
            case 2048:
                symbologyType = BarcodeListener.SymbologyType.interleaved2of5;
                break;
            case 4096:
                symbologyType = BarcodeListener.SymbologyType.codabar;
                break;
            case 8192:
                symbologyType = BarcodeListener.SymbologyType.code128;
                break;
            // Composite variants are the base value plus 128, 256 or 512, the values that map
            // alone to the three DataBar CC constants above: 8320 = 8192 + 128 gives code128_CCA,
            // and 32896 = 32768 + 128 gives upca_CCA.
            case 8320:
                symbologyType = BarcodeListener.SymbologyType.code128_CCA;
                break;
            case 8448:
                symbologyType = BarcodeListener.SymbologyType.code128_CCB;
                break;
            case 8704:
                symbologyType = BarcodeListener.SymbologyType.code128_CCC;
                break;
            case 16384:
                symbologyType = BarcodeListener.SymbologyType.code93;
                break;
            case 32768:
                symbologyType = BarcodeListener.SymbologyType.upca;
                break;
            case 32896:
                symbologyType = BarcodeListener.SymbologyType.upca_CCA;
                break;
            case 33024:
                symbologyType = BarcodeListener.SymbologyType.upca_CCB;
                break;
            case 33280:
                symbologyType = BarcodeListener.SymbologyType.upca_CCC;
                break;
            case 65536:
                symbologyType = BarcodeListener.SymbologyType.upce;
                break;
            case 65664:
                symbologyType = BarcodeListener.SymbologyType.upce_CCA;
                break;
            case 65792:
                symbologyType = BarcodeListener.SymbologyType.upce_CCB;
                break;
            case 66048:
                symbologyType = BarcodeListener.SymbologyType.upce_CCC;
                break;
            case 131072:
                symbologyType = BarcodeListener.SymbologyType.ean13;
                break;
            case 131200:
                symbologyType = BarcodeListener.SymbologyType.ean13_CCA;
                break;
            case 131328:
                symbologyType = BarcodeListener.SymbologyType.ean13_CCB;
                break;
            case 131584:
                symbologyType = BarcodeListener.SymbologyType.ean13_CCC;
                break;
            case 262144:
                symbologyType = BarcodeListener.SymbologyType.ean8;
                break;
            case 262272:
                symbologyType = BarcodeListener.SymbologyType.ean8_CCA;
                break;
            case 262400:
                symbologyType = BarcodeListener.SymbologyType.ean8_CCB;
                break;
            case 262656:
                symbologyType = BarcodeListener.SymbologyType.ean8_CCC;
                break;
            case 524288:
                symbologyType = BarcodeListener.SymbologyType.gs1DatabarOmniTruncated;
                break;
            case 524416:
                symbologyType = BarcodeListener.SymbologyType.db14_CCA;
                break;
            case 524544:
                symbologyType = BarcodeListener.SymbologyType.db14_CCB;
                break;
            case 524800:
                symbologyType = BarcodeListener.SymbologyType.db14_CCC;
                break;
            case 1048576:
                symbologyType = BarcodeListener.SymbologyType.gs1DatabarStacked;
                break;
            case 1048704:
                symbologyType = BarcodeListener.SymbologyType.databarStackedCCA;
                break;
            case 1048832:
                symbologyType = BarcodeListener.SymbologyType.databarStackedCCB;
                break;
            case 1049088:
                symbologyType = BarcodeListener.SymbologyType.databarStackedCCC;
                break;
            case 2097152:
                symbologyType = BarcodeListener.SymbologyType.gs1DatabarLimited;
                break;
            case 2097280:
                symbologyType = BarcodeListener.SymbologyType.databarLimitedCCA;
                break;
            case 2097408:
                symbologyType = BarcodeListener.SymbologyType.databarLimitedCCB;
                break;
            case 2097664:
                symbologyType = BarcodeListener.SymbologyType.databarLimitedCCC;
                break;
            case 4194304:
                symbologyType = BarcodeListener.SymbologyType.gs1DatabarExpanded;
                break;
            case 4194432:
                symbologyType = BarcodeListener.SymbologyType.databarExpandedCCA;
                break;
            case 4194560:
                symbologyType = BarcodeListener.SymbologyType.databarExpandedCCB;
                break;
            case 4194816:
                symbologyType = BarcodeListener.SymbologyType.databarExpandedCCC;
                break;
            case 8388608:
                symbologyType = BarcodeListener.SymbologyType.gs1DatabarExpandedStacked;
                break;
            case 8388736:
                symbologyType = BarcodeListener.SymbologyType.databarExpandedStackedCCA;
                break;
            case 8388864:
                symbologyType = BarcodeListener.SymbologyType.databarExpandedStackedCCB;
                break;
            case 8389120:
                symbologyType = BarcodeListener.SymbologyType.databarExpandedStackedCCC;
                break;
            case 16777216:
                symbologyType = BarcodeListener.SymbologyType.hanxin;
                break;
            case 33554432:
                symbologyType = BarcodeListener.SymbologyType.qrCodeMicro;
                break;
            case 67108864:
                symbologyType = BarcodeListener.SymbologyType.qrCodeModel1;
                break;
            case 134217728:
                symbologyType = BarcodeListener.SymbologyType.gridMatrix;
                break;
            case 268435456:
                symbologyType = BarcodeListener.SymbologyType.dotcode;
                break;
            case 1073741824:
                symbologyType = BarcodeListener.SymbologyType.qrConfigurationCode;
                break;
            // Any value not listed above, including a composite sum with a base that has no
            // composite cases here, returns undefined.
            default:
                symbologyType = BarcodeListener.SymbologyType.undefined;
                break;
        }
        return symbologyType;
    }

    /**
     * Same exact-match scheme as symbologyFromFlags, but over a second flag word; equal numbers
     * mean different symbologies in the two methods, so callers must pass each flag word to its
     * own method.
     */
    public static BarcodeListener.SymbologyType extendedSymbologyFromFlags(int flags) {
        BarcodeListener.SymbologyType symbologyType;
        switch (flags) {
            case 1:
                symbologyType = BarcodeListener.SymbologyType.code11;
                break;
            case 2:
                symbologyType = BarcodeListener.SymbologyType.code32;
                break;
            case 4:
                symbologyType = BarcodeListener.SymbologyType.plessey;
                break;
            case 8:
                symbologyType = BarcodeListener.SymbologyType.msiPlessey;
                break;
            case 16:
                symbologyType = BarcodeListener.SymbologyType.telepen;
                break;
            case 32:
                symbologyType = BarcodeListener.SymbologyType.trioptic;
                break;
            case 64:
                symbologyType = BarcodeListener.SymbologyType.pharmacode;
                break;
            case 128:
                symbologyType = BarcodeListener.SymbologyType.matrix2of5;
                break;
            case 256:
                symbologyType = BarcodeListener.SymbologyType.straight2of5;
                break;
            case 512:
                symbologyType = BarcodeListener.SymbologyType.code49;
                break;
            case 2048:
                symbologyType = BarcodeListener.SymbologyType.codablockF;
                break;
            case 4096:
                symbologyType = BarcodeListener.SymbologyType.uspsPostnet;
                break;
            case 8192:
                symbologyType = BarcodeListener.SymbologyType.uspsPlanet;
                break;
            case 16384:
                symbologyType = BarcodeListener.SymbologyType.uspsIntelligentMail;
                break;
            case 32768:
                symbologyType = BarcodeListener.SymbologyType.australiaPost;
                break;
            case 65536:
                symbologyType = BarcodeListener.SymbologyType.dutchPost;
                break;
            case 131072:
                symbologyType = BarcodeListener.SymbologyType.japanPost;
                break;
            case 262144:
                symbologyType = BarcodeListener.SymbologyType.royalMail;
                break;
            case 524288:
                symbologyType = BarcodeListener.SymbologyType.upuTag;
                break;
            case 1048576:
                symbologyType = BarcodeListener.SymbologyType.koreaPost;
                break;
            case 2097152:
                symbologyType = BarcodeListener.SymbologyType.hongkong2of5;
                break;
            case 4194304:
                symbologyType = BarcodeListener.SymbologyType.nec2of5;
                break;
            case 8388608:
                symbologyType = BarcodeListener.SymbologyType.iata2of5;
                break;
            case 16777216:
                symbologyType = BarcodeListener.SymbologyType.canadaPost;
                break;
            case 33554432:
                symbologyType = BarcodeListener.SymbologyType.bc412;
                break;
            // Unlisted values, 0 and combinations of bits all return undefined.
            default:
                symbologyType = BarcodeListener.SymbologyType.undefined;
                break;
        }
        return symbologyType;
    }

    /**
     * Joins four bytes big-endian into an int. Each shifted byte is masked to its own 8 bits,
     * because Java sign-extends a negative byte before shifting and the extra one bits would
     * otherwise spill into the higher bytes.
     */
    public static int bytesToInt(byte b1, byte b2, byte b3, byte b4) {
        // Example: (0x00, (byte) 0xFF, 0x00, 0x01) gives 0x00FF0001 = 16711681; without the
        // 16711680 mask, 0xFF << 16 would be 0xFFFF0000 and set the top byte. (0x80, 0, 0, 0)
        // gives a negative result, -2147483648.
        return (b1 << 24) & (-16777216) | (b2 << 16) & 16711680 | (b3 << 8) & 65280 | (b4 & 255);
    }

    /** Swaps width and height of the rectangle when the camera is rotated by 90 or 270 degrees. */
    public static Rect rotateRect(Rect rect, CameraBackend cameraApi) {
        // A null rectangle passes straight through as null, so callers need no separate check.
        if (rect == null) {
            return null;
        }
        // Only the 90 and 270 values swap axes; 0, 180 and any other value return an unchanged
        // copy.
        int orientation = cameraApi.getCameraRotation();
        if (orientation != 90 && orientation != 270) {
            // A new Rect is returned in every non-null case, so callers can modify the result
            // without changing the input.
            return new Rect(rect);
        }
        // Transposes coordinates: left takes the old top, top the old left, right the old bottom,
        // bottom the old right. For example, (10, 20, 110, 70), 100 wide and 50 high, becomes (20,
        // 10, 70, 110), 50 wide and 100 high.
        return new Rect(rect.top, rect.left, rect.bottom, rect.right);
    }

    /**
     * Picks the Camera2 output size nearest to a target that keeps about the area width × height
     * with the given aspect ratio. Null or empty sizes return null; otherwise the result is never
     * null, because the first candidate's finite distance always beats MAX_VALUE.
     */
    public static PreviewSize getClosestPreviewSizeRoiCamera2(Size[] sizes, int width, int height, double aspectRatio) {
        Logger.debug(TAG, "getClosestPreviewSizeROICamera2(" + width + ", " + height + ")");
        if (sizes != null && sizes.length != 0) {
            Size size = null;
            // A ratio above 1 is inverted so the ratio is always at most 1, meaning height over
            // width; 4/3 and 3/4 therefore give the same target.
            if (aspectRatio > 1.0d) {
                Log.e(TAG, "getClosestPreviewSizeROICamera2: aspect ratio > 1!");
                aspectRatio = 1.0d / aspectRatio;
            }
            // Example: width 1280, height 720, ratio 0.75: 1280 × 720 × 0.75 = 691200, whose
            // square root truncates to 831, and 831 / 0.75 truncates to 1108, so the target is
            // 1108 × 831, close to 921600 pixels at 4:3.
            int targetHeight = (int) Math.sqrt(width * height * aspectRatio);
            int targetWidth = (int) (targetHeight / aspectRatio);
            double bestDistance = Double.MAX_VALUE;
            for (Size candidate : sizes) {
                // Distance is the sum of absolute width and height differences, not an area or
                // ratio difference, so a candidate with the wrong shape can still win if both
                // sides are close.
                double distance = Math.abs(candidate.getHeight() - targetHeight) + Math.abs(candidate.getWidth() - targetWidth);
                // Strict less-than means ties keep the earlier candidate, so the order of the
                // input array decides between equally close sizes.
                if (distance < bestDistance) {
                    size = candidate;
                    bestDistance = distance;
                }
            }
            Logger.info(TAG, "getClosestPreviewSizeROICamera2 returns size " + size.getWidth() + " x " + size.getHeight());
            // Returned in the camera's width × height order as listed; no rotation is applied
            // here, and rotateSize does that separately.
            return new PreviewSize(size.getWidth(), size.getHeight());
        }
        // A null or empty list returns null rather than a default size.
        return null;
    }

    /**
     * Camera1 twin of getClosestPreviewSizeRoiCamera2 with the same target math, distance and tie
     * rule, reading the public width and height fields of Camera.Size.
     */
    public static PreviewSize getClosestPreviewSizeRoiCamera1(List<Camera.Size> sizes, int width, int height, double aspectRatio) {
        if (sizes != null && sizes.size() != 0) {
            Camera.Size size = null;
            if (aspectRatio > 1.0d) {
                Log.e(TAG, "getClosestPreviewSizeROICamera1: aspect ratio > 1!");
                aspectRatio = 1.0d / aspectRatio;
            }
            // Example: width 640, height 480, ratio 0.5625 gives sqrt(172800) truncated to 415,
            // and 415 / 0.5625 truncated to 737, so the target is 737 × 415.
            int targetHeight = (int) Math.sqrt(width * height * aspectRatio);
            int targetWidth = (int) (targetHeight / aspectRatio);
            double bestDistance = Double.MAX_VALUE;
            for (Camera.Size candidate : sizes) {
                double distance = Math.abs(candidate.height - targetHeight) + Math.abs(candidate.width - targetWidth);
                if (distance < bestDistance) {
                    size = candidate;
                    bestDistance = distance;
                }
            }
            Logger.info(TAG, "getClosestPreviewSizeROICamera1 returns size " + size.width + " x " + size.height);
            return new PreviewSize(size.width, size.height);
        }
        return null;
    }

    /**
     * Picks the supported Camera1 preview size nearest to the exact width and height asked for,
     * with no aspect or area step. A null camera, or a camera with no listed sizes, returns null.
     */
    public static PreviewSize getClosestPreviewSize(Camera camera, int width, int height) {
        Logger.info(TAG, "getClosestPreviewSize(" + width + ", " + height + ")");
        if (camera == null) {
            return null;
        }
        // Reads the sizes from the camera's current parameters, so the camera must be open and not
        // yet released when this is called.
        List<Camera.Size> supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
        if (supportedPreviewSizes == null || supportedPreviewSizes.size() == 0) {
            return null;
        }
        Camera.Size bestSize = null;
        double bestDistance = Double.MAX_VALUE;
        for (Camera.Size candidate : supportedPreviewSizes) {
            Logger.info(TAG, "Found preview size " + candidate.width + " x " + candidate.height);
            // Example: asking for 1600 × 900 with 1280 × 720 and 1920 × 1080 supported gives 320 +
            // 180 = 500 for each; the tie keeps whichever appears first in the list.
            double distance = (double) (Math.abs(candidate.height - height) + Math.abs(candidate.width - width));
            if (distance < bestDistance) {
                bestDistance = distance;
                bestSize = candidate;
            }
        }
        // bestSize cannot be null here, because the list is non-empty and the first candidate
        // always beats MAX_VALUE.
        return new PreviewSize(bestSize.width, bestSize.height);
    }

    /**
     * Turns the controller's resolution choice into a landscape width × height; a null resolution
     * throws NullPointerException from the enum switch.
     */
    public static PreviewSize resolutionToSize(CameraController.Resolution resolution) {
        switch (resolution) {
            case res640x480:
                return new PreviewSize(640, 480);
            case res1280x720:
                return new PreviewSize(1280, 720);
            case res1920x1080:
                return new PreviewSize(1920, 1080);
            case res3840x2160:
                return new PreviewSize(3840, 2160);
            default:
                Log.e(TAG, "Unknown value for resolution: " + resolution);
                // Any other constant logs an error and returns 0 × 0 rather than failing, so
                // callers receive a size they must treat as invalid.
                return new PreviewSize(0, 0);
        }
    }

    /** Swaps width and height when the camera is rotated by 90 or 270 degrees. */
    public static PreviewSize rotateSize(PreviewSize previewSize, CameraBackend cameraApi) {
        // A null size passes through as null, matching rotateRect.
        if (previewSize == null) {
            return null;
        }
        int orientation = cameraApi.getCameraRotation();
        if (orientation != 90 && orientation != 270) {
            // Rotations other than 90 and 270 return an unchanged copy, so the result is always a
            // new object and the input is never shared.
            return new PreviewSize(previewSize.width, previewSize.height);
        }
        // Example: 1920 × 1080 at rotation 90 or 270 becomes 1080 × 1920.
        return new PreviewSize(previewSize.height, previewSize.width);
    }

    /**
     * Broadcasts the media-scanner scan action for the file, so the system indexes the new image
     * and other apps can see it; it must run after the file is fully written.
     */
    private static void scanMediaFile(Context context, File file) {
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        intent.setData(Uri.fromFile(file));
        context.sendBroadcast(intent);
    }

    /** Applies every '#'-separated command of a configuration string. */
    public static void applyConfiguration(Context context, String configuration) {
        // Blank input, or anything shorter than 6 characters, is ignored. The length check also
        // protects splitCommands, whose substring from 4 to length − 2 would throw for shorter
        // strings.
        if (configuration.trim().equals("") || configuration.length() < 6) {
            return;
        }
        // Commands are applied in text order and are not collected first, so a command that throws
        // stops all later commands while earlier ones stay applied and stored.
        for (String command : splitCommands(configuration)) {
            // Commands that are empty or only whitespace, such as the text between two adjacent
            // '#' markers, are skipped.
            if (!command.trim().equals("") && command.length() != 0) {
                applyCommand(context, command);
            }
        }
    }

    /**
     * Sets a numeric decoder parameter and, if {@code persist} is 1, stores it in the settings.
     */
    private static void applyIntParameter(Context context, String param, int value, int persist) {
        new StringBuilder().append(param).append(" : ").append(value);
        // The native library singleton is fetched once per call; each matched case then sends
        // exactly one native parameter.
        NativeLib nativeLib = NativeLib.getInstance();
        // Dispatch is by exact string match on the parameter code, so " 101" or "0101" match no
        // case and fall to the silent default.
        switch (param) {
            // Boolean-style cases such as this one send and store 1 only when the value is exactly
            // 1; any other number, including 2 or -1, becomes 0. When persisting, the settings
            // write happens before the native call.
            case "100":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_GoCode_Enable", value == 1 ? 1 : 0);
                }
                // parseInt cannot fail here, because param has just matched a numeric case label;
                // the code sent to the native side is the same number as the string.
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "101":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_DataMatrix_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "102":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_QR_ENABLE", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "103":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Aztec_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "104":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_MaxiCode_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "105":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_PDF417_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "106":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_MicroPDF417_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "107":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_CompositeCode_ComponentAEnable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "108":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_CompositeCode_ComponentBEnable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "109":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_CompositeCode_ComponentCEnable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "110":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Code128_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "111":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Code39_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "112":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Code93_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "113":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Interleaved2Of5_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "114":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Codabar_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "115":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_UPCA_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "116":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_UPCE_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "117":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_EAN13_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "118":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_EAN8_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "119":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_GS1DataBar14_OmniTruncatedDecoding", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "120":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_GS1DataBar14_StackedDecoding", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "121":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_GS1DataBar14_LimitedDecoding", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "122":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_GS1DataBar14_ExpandedDecoding", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "123":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_GS1DataBar14_ExpandedStackDecoding", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "127":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_HanXin_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "128":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_MicroQR_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "129":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_QR_Model1", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "130":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_GridMatrix_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "133":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_DotCode_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "140":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Code11_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "141":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Code32_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "142":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Plessey_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "143":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_MSIPlessey_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "144":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Telepen_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "145":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Trioptic_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "146":
                // Stored and applied as 0 whatever the requested value.
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_PharmaCode_Enable", 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), 0);
                return;
            case "147":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Matrix2Of5_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "148":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Straight2Of5_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "149":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Code49_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "151":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_CodaBlock_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "152":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_HongKong2Of5_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "153":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_USPSPostnet_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "154":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_USPSPlanet_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "155":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_USPSIntelligentMail_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "156":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_UPU_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "157":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_AustraliaPost_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "158":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_DutchPost_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "159":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_JapanPost_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "160":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_RoyalMail_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "161":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_KoreaPost_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "162":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_NEC2Of5_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "163":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Iata2Of5_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "164":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_CanadaPost_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "165":
                // Stored and applied as 0 whatever the requested value.
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_BC412_Enable", 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), 0);
                return;
            // Numeric cases such as this checksum one store and send the value unchanged, so no
            // range check happens on the Java side.
            case "200":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Code39_Checksum", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "201":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Interleaved2Of5_Checksum", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "202":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Codabar_Checksum", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "203":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Code39_FullASCII", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "204":
                // Odd values are stored as 8.
                if (persist == 1) {
                    // Example: value 7 is stored as 8 while the native side still receives 7;
                    // value 6 is stored and sent as 6.
                    SettingsStore.putInt(context, "CDSDK_SYM_Interleaved2Of5_LengthPlusQuietZone", value % 2 == 0 ? value : 8);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "207":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_UPCE_Expansion", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "209":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_DataMatrix_Polarity", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "210":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_QR_Mirror", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "211":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Aztec_Polarity", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "212":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_GoCode_Polarity", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "214":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_GridMatrix_Polarity", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "215":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_DotCode_Polarity", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "217":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_DataMatrix_Mirror", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "218":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_QR_Polarity", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "219":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Aztec_MirrorDecoding", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "222":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_GridMatrix_MirrorDecoding", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "223":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_DotCode_MirrorDecoding", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "225":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_DataMatrix_RectDecoding", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "239":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Code11_Checksum", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "241":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_MSIPlessey_Checksum", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "242":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_MSIPlessey_StripChecksum", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "243":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_PharmaCode_MinimumBars", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "244":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_PharmaCode_MaximumBars", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "245":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_PharmaCode_MinimumValue", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "246":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_PharmaCode_MaximumValue", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "247":
                // Stored and applied as 0 whatever the requested value.
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_PharmaCode_ReverseDecoding", 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), 0);
                return;
            case "249":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Code11_StripChecksum", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "250":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_UPCA_ConvertToEAN13", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "251":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_EAN8_ConvertToEAN13", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "254":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_UPCA_StripUPCASysNumberDigit", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "255":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_UPCE_StripUPCESysNumberDigit", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "256":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_UPCA_StripCheckDigit", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "257":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_UPCE_StripCheckDigit", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "258":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_EAN13_StripCheckDigit", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "259":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_EAN8_StripCheckDigit", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "260":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Codabar_StripStartStopChar", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "261":
                // The decoder receives the inverse of the stored flag.
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Code39_StripStartStopChar", value == 1 ? 1 : 0);
                }
                // Example: "261 1 1" stores 1 but sends 0; "261 0 1" stores 0 but sends 1.
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 0 : 1);
                return;
            case "262":
                // The decoder receives the inverse of the stored flag.
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Trioptic_StripStartStopChar", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 0 : 1);
                return;
            case "271":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_BC412_ReverseDecoding", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "278":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_UPCA_Supplement2Digit", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "279":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_UPCE_Supplement2Digit", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "280":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_EAN13_Supplement2Digit", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "281":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_EAN8_Supplement2Digit", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "282":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_UPCA_Supplement5Digit", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "283":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_UPCE_Supplement5Digit", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "284":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_EAN13_Supplement5Digit", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "285":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_EAN8_Supplement5Digit", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "286":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_UPCA_SupplementAddSpace", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "287":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_UPCE_SupplementAddSpace", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "288":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_EAN13_SupplementAddSpace", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "289":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_EAN8_SupplementAddSpace", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "290":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_UPCA_SupplementRequired", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "291":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_UPCE_SupplementRequired", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "292":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_EAN13_SupplementRequired", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "293":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_EAN8_SupplementRequired", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "296":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Interleaved2Of5_RejectPartialDecode", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            // Cases 359 to 362 all write the same DPM string key: value 1 stores that case's mode,
            // and any other value stores "disable". With persisting on, the stored mode is
            // whatever the last of these four commands wrote, while each sends only its own native
            // flag.
            case "359":
                if (persist == 1) {
                    SettingsStore.putString(context, "CDSDK_PERF_DPM",
                            dpmModeToString(value == 1 ? VerifierConfig.DpmMode.dotPeenDarkOnLight : VerifierConfig.DpmMode.disable));
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "360":
                if (persist == 1) {
                    SettingsStore.putString(context, "CDSDK_PERF_DPM",
                            dpmModeToString(value == 1 ? VerifierConfig.DpmMode.dotPeenLightOnDark : VerifierConfig.DpmMode.disable));
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "361":
                if (persist == 1) {
                    SettingsStore.putString(context, "CDSDK_PERF_DPM",
                            dpmModeToString(value == 1 ? VerifierConfig.DpmMode.laserChemEtch : VerifierConfig.DpmMode.disable));
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "362":
                if (persist == 1) {
                    SettingsStore.putString(context, "CDSDK_PERF_DPM",
                            dpmModeToString(value == 1 ? VerifierConfig.DpmMode.dotpeenAndEtch : VerifierConfig.DpmMode.disable));
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            // Length limits are stored and sent as given; negative or zero values are not rejected
            // here.
            case "500":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Code39_MinimumLength", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "501":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Codabar_MinimunLength", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "502":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Code128_MinimumLength", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "503":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Code93_MinimumLength", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "510":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Iata2Of5_MinimunLength", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "511":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_MSIPlessey_MinimumLength", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "514":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Straight2Of5_Checksum", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "515":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Iata2Of5_Checksum", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "516":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_Matrix2Of5_Checksum", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "517":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_NEC2Of5_Checksum", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "518":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_SYM_HongKong2Of5_Checksum", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            case "810":
                if (persist == 1) {
                    SettingsStore.putInt(context, "CDSDK_PERF_DataFormatting_Enable", value == 1 ? 1 : 0);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value == 1 ? 1 : 0);
                return;
            case "811":
                if (persist == 1) {
                    SettingsStore.putInt(context, "cdsdk_format_output_option_validation", value);
                }
                nativeLib.setIntParameter(Integer.parseInt(param), value);
                return;
            // Unknown codes are ignored: nothing is stored and nothing is sent to the native side.
            default:
                return;
        }
    }

    /**
     * Sets a string decoder parameter and, if {@code persist} is 1, stores it in the settings.
     */
    private static void applyStringParameter(Context context, String param, String value, int persist) {
        new StringBuilder().append(param).append(" : ").append(value);
        // The native call comes before the switch, so every code is sent, including ones that have
        // no settings key below. A code that is not a number throws NumberFormatException here,
        // unlike the integer path, which ignores unknown codes before parsing.
        NativeLib.getInstance().setStringParameter(Integer.parseInt(param), charsToByteBuffer(value.toCharArray()));
        // Only the codes listed below are also persisted, and only when persist is 1; other codes
        // take effect natively for this session but are not stored.
        switch (param) {
            case "803":
                if (persist == 1) {
                    SettingsStore.putString(context, "CDSDK_PERF_DataParsing_DLParsing_String", value);
                }
                return;
            case "804":
                if (persist == 1) {
                    SettingsStore.putString(context, "CDSDK_PERF_DataFormatting_String", value);
                }
                return;
            case "805":
                if (persist == 1) {
                    SettingsStore.putString(context, "CDSDK_PERF_StrMatchReplace_String", value);
                }
                return;
            case "806":
                if (persist == 1) {
                    SettingsStore.putString(context, "CDSDK_PERF_GS1Parsing_String", value);
                }
                return;
            case "807":
                if (persist == 1) {
                    SettingsStore.putString(context, "CDSDK_PERF_UDIParsing_String", value);
                }
                return;
            case "808":
                if (persist == 1) {
                    SettingsStore.putString(context, "CDSDK_PERF_ISOParsing_String", value);
                }
                return;
            case "809":
                if (persist == 1) {
                    SettingsStore.putString(context, "CDSDK_PERF_ISO1Parsing_String", value);
                }
                return;
            default:
                return;
        }
    }

    /** Strips the 4-character prefix and 2-character suffix and returns the text between '#' markers. */
    private static String[] splitCommands(String configuration) {
        // Drops a fixed 4-character prefix and 2-character suffix without checking their content,
        // then cuts the body at each '#' that is outside quotes. Example: prefix, "#101 1 1#102 0
        // 0#", suffix gives the body "#101 1 1#102 0 0#" with markers at 0, 8 and 16.
        String body = configuration.substring(4, configuration.length() - 2);
        List<Integer> indices = findUnquotedIndices(body, '#');
        ArrayList<String> commands = new ArrayList<>();
        // Only text between consecutive markers becomes a command, so n markers give n − 1
        // commands; text before the first marker or after the last is dropped, and a body with
        // fewer than two markers gives none.
        for (int i = 0; i < indices.size() - 1; i++) {
            commands.add(body.substring(indices.get(i).intValue() + 1, indices.get(i + 1).intValue()));
        }
        // The returned array may contain empty strings for adjacent markers; applyConfiguration
        // skips those.
        return (String[]) commands.toArray(new String[0]);
    }

    /**
     * Returns the sentinel "InvalidString" for blank input or input shorter than 30 characters, so
     * callers must compare against that literal; otherwise the stripped license body is returned.
     */
    public static String parseLicense(Context context, String license) {
        if (license.trim().equals("") || license.length() < 30) {
            return "InvalidString";
        }
        return stripLicense(license);
    }

    private static String stripLicense(String license) {
        // Removes the fixed 4-character prefix and 2-character suffix, every occurrence of the
        // marker literal and every double quote. For example, "ABCD" + "\"key\"" + "EF" becomes
        // key. The caller's length check keeps the substring bounds valid.
        return license.substring(4, license.length() - 2).replace("CDSDKLIC", "").replaceAll("\"", "");
    }

    /** Applies a single "parameter value persist" command; a quoted value is a string parameter. */
    private static void applyCommand(Context context, String command) {
        String[] parts;
        // Any quote in the command switches to quote-aware splitting, so spaces inside a quoted
        // value do not split it; otherwise each single space splits.
        if (command.contains("\"")) {
            parts = splitQuoted(command);
        } else {
            // split on one space keeps empty parts between doubled spaces but drops trailing empty
            // parts: "101 1 1 " gives 3 parts, while "101  1 1" and " 101 1 1" give 4 and are
            // ignored.
            parts = command.split(" ");
        }
        // Anything but exactly code, value and persist flag is dropped silently, including the
        // empty array splitQuoted returns.
        if (parts.length != 3) {
            return;
        }
        // A non-numeric persist field throws NumberFormatException out of this method and out of
        // applyConfiguration.
        int persist = Integer.parseInt(parts[2]);
        // Integer path when the value has no quote, or is a single character; the value must then
        // parse as an int or NumberFormatException is thrown.
        if (parts[1].length() <= 1 || !parts[1].contains("\"")) {
            applyIntParameter(context, parts[0], Integer.parseInt(parts[1]), persist);
        } else {
            // Every double quote is removed from the value, not only the enclosing pair. For
            // example, "804 \"A B\" 1" splits into 804, "A B" with its quotes, and 1, then sends A
            // B as the string.
            applyStringParameter(context, parts[0], parts[1].replaceAll("\"", ""), persist);
        }
    }

    /** Splits on the spaces outside quotes; returns an empty array unless there are exactly two. */
    private static String[] splitQuoted(String command) {
        // Expects exactly two unquoted spaces. For "804 \"A B\" 1" the unquoted spaces are at 3
        // and 9, so the parts are text before 3, between 3 and 9, and after 9.
        List<Integer> indices = findUnquotedIndices(command, ' ');
        ArrayList<String> parts = new ArrayList<>();
        // Any other count of unquoted spaces, for example a doubled space, yields an empty array,
        // which applyCommand rejects.
        if (indices.size() == 2) {
            parts.add(command.substring(0, indices.get(0).intValue()));
            parts.add(command.substring(indices.get(0).intValue() + 1, indices.get(1).intValue()));
            // The last part runs to the end of the command, so trailing text after the persist
            // flag would make parseInt fail in applyCommand.
            parts.add(command.substring(indices.get(1).intValue() + 1));
        }
        return (String[]) parts.toArray(new String[0]);
    }

    /**
     * PNG entry point to saveBitmap; name becomes the file name before the .png extension.
     */
    public static void saveBitmapPng(Context context, String name, Bitmap bitmap) {
        saveBitmap(context, name, bitmap, Bitmap.CompressFormat.PNG);
    }

    /**
     * Writes the bitmap to name.extension in a fixed subdirectory of the app's external files
     * directory, overwriting any earlier file of that name, then asks the media scanner to index
     * it. Failures are logged and never thrown.
     */
    private static void saveBitmap(Context context, String name, Bitmap bitmap, Bitmap.CompressFormat compressFormat) {
        String extension;
        Logger.debug(TAG, "saveBitmap(" + name + ")");
        // Only JPEG gets "jpg"; PNG and any other format get "png".
        if (compressFormat == Bitmap.CompressFormat.JPEG) {
            extension = "jpg";
        } else {
            extension = "png";
        }
        // External files storage is private to the app and needs no storage permission; the
        // directory is created on first use.
        File directory = new File(context.getExternalFilesDir(null), "CortexDecoder");
        if (!directory.exists()) {
            // The result of mkdirs is not checked; if the directory cannot be made, opening the
            // stream below throws FileNotFoundException, an IOException, which is caught and
            // logged.
            directory.mkdirs();
        }
        // Example: name "frame_3" with PNG gives frame_3.png in that subdirectory.
        File file = new File(directory, String.format("%s.%s", name, extension));
        new StringBuilder("Saving image \"").append(file).append("\"");
        try {
            // createNewFile returns false when the file already exists; that is harmless because
            // FileOutputStream truncates and rewrites it.
            file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // Quality 80 applies to lossy formats such as JPEG; Android ignores the quality hint
            // for PNG, which is lossless.
            bitmap.compress(compressFormat, 80, fileOutputStream);
            fileOutputStream.close();
            // The scan runs only after the stream is closed, so the scanner reads a complete file;
            // on an IOException no scan is requested.
            scanMediaFile(context, file);
            Logger.debug(TAG, "saveBitmap(" + name + ") done");
        } catch (IOException e) {
            Log.e(TAG, "Could not write jpeg: ", e);
        }
    }
}
