/*
 * Plain data holder for one decode. DecodeResult has public mutable fields that the decoder fills
 * in, while the nested EccData and Grades hold final values fixed at construction. Nothing here
 * checks or derives a value. Every field stays null until assigned, so readers must allow for ecc,
 * grades, points or licenseResult being absent.
 */
package decoder;

import android.graphics.PointF;

import java.util.List;

import app.camera.BarcodeListener;
import app.camera.LicenseInfo;

/**
 * One result of a decode: its status, the data as text and raw bytes, the symbology, the corner
 * points and, when read, error correction data, verification grades and a licence result.
 */
public class DecodeResult {

    /**
     * The constants are in lower camel case, so name() and valueOf use exactly these spellings.
     */
    public enum Status {
        success,
        noDecode,
        unknown,
        decodingDisabled,
        noUniqueDecode,
        decodedQRConfigCode,
        failedQRConfigCode
    }

    /**
     * Null until set, so a new DecodeResult has no status at all rather than unknown.
     */
    public Status status;
    public String barcodeData;
    public byte[] rawData;
    public String symbologyName;
    public BarcodeListener.SymbologyType symbology;
    public EccData ecc;
    public List<PointF> points;
    public Grades grades;
    public LicenseInfo licenseResult;

    /**
     * Block counts and the codewords before and after correction. The arrays are stored as the
     * same objects the caller passes, with no copy, so later changes to them show here.
     */
    public static class EccData {
        public final int numCodewords;
        public final int numBlocksShort;
        public final int numBlocksLong;
        public final int numBlocksData;
        public final int numBlocksEc;
        public final byte[] codewordsBefore;
        public final byte[] codewordsAfter;

        public EccData(int numCodewords, int numBlocksShort, int numBlocksLong, int numBlocksData,
                       int numBlocksEc, byte[] codewordsBefore, byte[] codewordsAfter) {
            this.numCodewords = numCodewords;
            this.numBlocksShort = numBlocksShort;
            this.numBlocksLong = numBlocksLong;
            this.numBlocksData = numBlocksData;
            this.numBlocksEc = numBlocksEc;
            this.codewordsBefore = codewordsBefore;
            this.codewordsAfter = codewordsAfter;
        }
    }

    /**
     * Verification grades in the order the decoder reports them (fields 470 to 483).
     */
    public static class Grades {
        public final int gradeFinal;
        public final int gradeReferenceDecode;
        public final int gradeContrast;
        public final int scoreContrast;
        public final int gradeModulation;
        public final int gradeReflectanceMargin;
        public final int gradeFixedPatternDamage;
        public final int gradeAxialNonuniformity;
        public final int scoreAxialNonuniformity;
        public final int gradeGridNonuniformity;
        public final int scoreGridNonuniformity;
        public final int gradeUnusedErrorCorrect;
        public final int scoreUnusedErrorCorrect;
        public final int apertureSizeUsed;

        /**
         * Each of the fourteen ints goes to the field of the same name in the same position.
         * Arguments passed out of order still compile and land in the wrong fields.
         */
        public Grades(int gradeFinal, int gradeReferenceDecode, int gradeContrast, int scoreContrast,
                      int gradeModulation, int gradeReflectanceMargin, int gradeFixedPatternDamage,
                      int gradeAxialNonuniformity, int scoreAxialNonuniformity,
                      int gradeGridNonuniformity, int scoreGridNonuniformity,
                      int gradeUnusedErrorCorrect, int scoreUnusedErrorCorrect, int apertureSizeUsed) {
            this.gradeFinal = gradeFinal;
            this.gradeReferenceDecode = gradeReferenceDecode;
            this.gradeContrast = gradeContrast;
            this.scoreContrast = scoreContrast;
            this.gradeModulation = gradeModulation;
            this.gradeReflectanceMargin = gradeReflectanceMargin;
            this.gradeFixedPatternDamage = gradeFixedPatternDamage;
            this.gradeAxialNonuniformity = gradeAxialNonuniformity;
            this.scoreAxialNonuniformity = scoreAxialNonuniformity;
            this.gradeGridNonuniformity = gradeGridNonuniformity;
            this.scoreGridNonuniformity = scoreGridNonuniformity;
            this.gradeUnusedErrorCorrect = gradeUnusedErrorCorrect;
            this.scoreUnusedErrorCorrect = scoreUnusedErrorCorrect;
            this.apertureSizeUsed = apertureSizeUsed;
        }
    }
}
