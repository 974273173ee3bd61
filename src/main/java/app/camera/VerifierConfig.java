/*
 * Pushes decoder options to the native library through CRD_Set on handle 1 and persists each
 * choice with SettingsStore, from one shared instance. BarcodeUtils.charsToByteBuffer converts
 * text options, which are then copied into a direct ByteBuffer held in a field, flipped, passed to
 * native and cleared. This class only persists the verification mode and mirrors it in
 * verificationMode. CameraController.initVerifierResolution calls setVerification and rebuilds the
 * native verifier, and setFrameSize reads verificationMode to decide when to do so.
 */
package app.camera;

import android.content.Context;
import android.text.TextUtils;

import com.codecorp.NativeLib;

import java.nio.ByteBuffer;

import settings.SettingsStore;

public class VerifierConfig {
    private static VerifierConfig instance;

    private NativeLib nativeLib;
    private Context context;

    /**
     * Each field keeps the last direct buffer sent for its option until the next call replaces it.
     */
    private ByteBuffer dataFormatBuffer;
    private ByteBuffer strMatchBuffer;
    private ByteBuffer dlBuffer;
    private ByteBuffer gs1Buffer;
    private ByteBuffer udiBuffer;
    private ByteBuffer jsonBuffer;
    private ByteBuffer isoBuffer;

    /**
     * Reads the persisted name with NONE as the default, so a missing or unknown setting gives
     * NONE.
     */
    public VerificationMode getVerification() {
        return parseVerification(SettingsStore.getString(context, "CDSDK_PERF_VERIFICATION", verificationName(VerificationMode.NONE)));
    }

    public void setDataFormatting(String template){
        // A null, blank or one-character template turns formatting off, so " a " trims to "a" and
        // disables it. An enabled template is stored untrimmed.
        if (template == null || template.trim().equals("") || !(template.trim().length() > 1)){
            SettingsStore.putInt(context,"CDSDK_PERF_DataFormatting_Enable", 0);
            SettingsStore.putString(context,"CDSDK_PERF_DataFormatting_String", "");
            // 810: data formatting on/off
            nativeLib.CRD_Set(1, 810, 0);
        }
        else {
            SettingsStore.putInt(context,"CDSDK_PERF_DataFormatting_Enable",1);
            SettingsStore.putString(context,"CDSDK_PERF_DataFormatting_String", template);
            nativeLib.CRD_Set(1, 810, 1);

            char dateChars [] = template.toCharArray();

            ByteBuffer formatBuffer = BarcodeUtils.charsToByteBuffer(dateChars);

            // Copies into a direct buffer of the same capacity. flip sets the position to 0 and
            // the limit to the bytes written, which the native call reads. clear afterwards only
            // resets the position and limit.
            dataFormatBuffer = ByteBuffer.allocateDirect(formatBuffer.capacity());
            dataFormatBuffer.put(formatBuffer);
            dataFormatBuffer.flip();
            // 804: data formatting template
            nativeLib.CRD_Set(1, 804, dataFormatBuffer);
            dataFormatBuffer.clear();
        }
    }

    /**
     * A null or empty expression becomes an empty string. Each mode stores its code under
     * cdsdk_format_output_option_validation, and the same value is sent for 811.
     */
    public void setParsing(ParsingMode mode, String expression) {
        if (TextUtils.isEmpty(expression)) expression = "";
        char chars [] = expression.toCharArray();
        ByteBuffer expBuffer = BarcodeUtils.charsToByteBuffer(chars);
        // 811 selects the output validation mode, 803-808 carry its expression
        switch(mode) {
            case dlParsing:
                SettingsStore.putInt(context, "cdsdk_format_output_option_validation", 1);
                SettingsStore.putString(context,"CDSDK_PERF_DataParsing_DLParsing_String", expression);

                dlBuffer = ByteBuffer.allocateDirect(expBuffer.capacity());
                dlBuffer.put(expBuffer);
                dlBuffer.flip();
                nativeLib.CRD_Set(1, 811, 1);
                nativeLib.CRD_Set(1, 803, dlBuffer);
                dlBuffer.clear();
                break;
            // Uses the same DLParsing settings key and option 803 as dlParsing. Only the mode
            // value 2 differs.
            case jsonParsing:
                SettingsStore.putInt(context, "cdsdk_format_output_option_validation", 2);
                SettingsStore.putString(context,"CDSDK_PERF_DataParsing_DLParsing_String", expression);

                jsonBuffer = ByteBuffer.allocateDirect(expBuffer.capacity());
                jsonBuffer.put(expBuffer);
                jsonBuffer.flip();
                nativeLib.CRD_Set(1, 811, 2);
                nativeLib.CRD_Set(1, 803, jsonBuffer);
                jsonBuffer.clear();
                break;
            // strMatchReplace, gs1Parsing, udiParsing and isoParsing send modes 4 to 7, each with
            // its own settings key and its own option from 805 to 808.
            case strMatchReplace:
                SettingsStore.putInt(context, "cdsdk_format_output_option_validation", 4);
                SettingsStore.putString(context,"CDSDK_PERF_StrMatchReplace_String", expression);

                strMatchBuffer = ByteBuffer.allocateDirect(expBuffer.capacity());
                strMatchBuffer.put(expBuffer);
                strMatchBuffer.flip();
                nativeLib.CRD_Set(1, 811, 4);
                nativeLib.CRD_Set(1, 805, strMatchBuffer);
                strMatchBuffer.clear();
                break;
            case gs1Parsing:
                SettingsStore.putInt(context, "cdsdk_format_output_option_validation", 5);
                SettingsStore.putString(context,"CDSDK_PERF_GS1Parsing_String", expression);

                gs1Buffer = ByteBuffer.allocateDirect(expBuffer.capacity());
                gs1Buffer.put(expBuffer);
                gs1Buffer.flip();
                nativeLib.CRD_Set(1, 811, 5);
                nativeLib.CRD_Set(1, 806, gs1Buffer);
                gs1Buffer.clear();
                break;
            case udiParsing:
                SettingsStore.putInt(context, "cdsdk_format_output_option_validation", 6);
                SettingsStore.putString(context,"CDSDK_PERF_UDIParsing_String", expression);

                udiBuffer = ByteBuffer.allocateDirect(expBuffer.capacity());
                udiBuffer.put(expBuffer);
                udiBuffer.flip();
                nativeLib.CRD_Set(1, 811, 6);
                nativeLib.CRD_Set(1, 807, udiBuffer);
                udiBuffer.clear();
                break;
            case isoParsing:
                SettingsStore.putInt(context, "cdsdk_format_output_option_validation", 7);
                SettingsStore.putString(context,"CDSDK_PERF_ISOParsing_String", expression);

                isoBuffer = ByteBuffer.allocateDirect(expBuffer.capacity());
                isoBuffer.put(expBuffer);
                isoBuffer.flip();
                nativeLib.CRD_Set(1, 811, 7);
                nativeLib.CRD_Set(1, 808, isoBuffer);
                isoBuffer.clear();
                break;
            // Turns validation off without clearing the stored expression strings.
            case disable:
                SettingsStore.putInt(context, "cdsdk_format_output_option_validation", 0);
                nativeLib.CRD_Set(1, 811, 0);
                break;
        }
    }

    public enum ParsingMode {
        disable, dlParsing, jsonParsing, strMatchReplace, gs1Parsing, udiParsing, isoParsing
    }

    /**
     * Gives the stored name for each DpmMode. disable falls to the default and yields "disable".
     */
    private String dpmName(DpmMode mode) {
        switch(mode) {
            case dotPeenDarkOnLight:
                return "dotPeenDarkOnLight";
            case dotPeenLightOnDark:
                return "dotPeenLightOnDark";
            case laserChemEtch:
                return "laserChemEtch";
            case dotpeenAndEtch:
                return "dotpeenAndEtch";
            default:
                return "disable";
        }
    }

    private String verificationName(VerificationMode mode) {
        switch (mode) {
            case ISO15415:
                return "ISO15415";
            case AIMDPM:
                return "AIMDPM";
            default:
                return "NONE";
        }
    }

    /**
     * Reverses verificationName for all three modes. Any unrecognized string parses as NONE.
     */
    private VerificationMode parseVerification(String mode) {
        switch (mode) {
            case "NONE":
                return VerificationMode.NONE;
            case "ISO15415":
                return VerificationMode.ISO15415;
            case "AIMDPM":
                return VerificationMode.AIMDPM;
            default:
                return VerificationMode.NONE;
        }
    }

    public enum VerificationMode {
        NONE, ISO15415, AIMDPM
    }

    public enum DpmMode {
        disable, dotPeenDarkOnLight, dotPeenLightOnDark, laserChemEtch, dotpeenAndEtch
    }

    public enum ResultMode {
        undefined, lowContrast, multicode, dpm, dlParsing, gs1Parsing, udiParsing, verifier
    }

    // Clears all DPM modes (359-362)
    private void resetDpm() {
        nativeLib.CRD_Set(1, 359, 0);
        nativeLib.CRD_Set(1, 360, 0);
        nativeLib.CRD_Set(1, 361, 0);
        nativeLib.CRD_Set(1, 362, 0);
    }

    /**
     * 0 means NONE, 1 ISO15415 and 2 AIMDPM. CameraController.setFrameSize rebuilds the verifier
     * only while this is above 0. It starts at 0 and is not loaded from settings on creation.
     */
    int verificationMode = 0;
    private VerifierConfig(Context context) {
        this.context = context;
        init();
    }
    private void init() {
        getNativeLib();
    }

    private NativeLib getNativeLib() {
        if (nativeLib == null) {
            nativeLib = NativeLib.m();
        }
        return nativeLib;
    }

    /**
     * Keeps the first context, and later contexts are ignored.
     */
    public static VerifierConfig getInstance(Context context) {
        if (instance == null) {
            instance = new VerifierConfig(context);
        }
        return instance;
    }

    /**
     * Persists the name, clears all four DPM flags, then sets only the chosen one, so at most one
     * flag is 1 afterwards. disable leaves all four at 0.
     */
    public void setDpm(DpmMode mode) {
        SettingsStore.putString(context, "CDSDK_PERF_DPM", dpmName(mode));
        resetDpm();
        switch(mode) {
            case dotPeenDarkOnLight:
                nativeLib.CRD_Set(1, 359, 1);
                break;
            case dotPeenLightOnDark:
                nativeLib.CRD_Set(1, 360, 1);
                break;
            case laserChemEtch:
                nativeLib.CRD_Set(1, 361, 1);
                break;
            case dotpeenAndEtch:
                nativeLib.CRD_Set(1, 362, 1);
                break;
            default:
                resetDpm();
        }
    }

    /**
     * Only stores the name and updates verificationMode, with no native call. The verifier changes
     * when CameraController.initVerifierResolution rebuilds it.
     */
    public void setVerification(VerificationMode mode) {
        SettingsStore.putString(context, "CDSDK_PERF_VERIFICATION", verificationName(mode));
        switch (mode) {
            case ISO15415:
                verificationMode = 1;
                break;
            case AIMDPM:
                verificationMode = 2;
                break;
            default:
                verificationMode = 0;
                break;
        }
    }
}
