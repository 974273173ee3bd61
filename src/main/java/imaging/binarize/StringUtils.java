/*
 * Guesses the character set of raw bytes. It returns the hinted set when one is supplied and
 * otherwise one of "UTF8", "SJIS", "ISO8859_1" or the JVM default name. A single pass tracks the
 * three candidates possibleUTF8, possibleSJIS and possibleGB18030, drops each one when a byte
 * breaks its rules, and stops early once all three are gone. The counters gathered on the way then
 * decide between the candidates that survive.
 */
package imaging.binarize;

import com.google.zxing.DecodeHintType;

import java.nio.charset.Charset;
import java.util.Map;

public final class StringUtils {
    private static final String defaultEncoding = Charset.defaultCharset().name();
    /**
     * Read once at class load from the JVM default charset; when true, any input still valid as
     * SJIS is reported as SJIS unless UTF8 wins first.
     */
    private static final boolean shiftJisFamily = "SJIS".equalsIgnoreCase(defaultEncoding) || "EUC_JP".equalsIgnoreCase(defaultEncoding);

    public static String guessEncoding(byte[] bytes, Map<DecodeHintType, ?> map) {
        // A CHARACTER_SET hint wins outright and bytes is never read; without one, a null array
        // fails at bytes.length.
        if (map != null && map.containsKey(DecodeHintType.CHARACTER_SET)) {
            return map.get(DecodeHintType.CHARACTER_SET).toString();
        }

        int length = bytes.length;
        boolean possibleGB18030 = true;
        boolean possibleSJIS = true;
        boolean possibleUTF8 = true;
        // Requires more than three bytes, so an input of exactly three bytes never sets it.
        boolean isBOM = bytes.length > 3 && bytes[0] == -17 && bytes[1] == -69 && bytes[2] == -65;

        int utf8BytesLeft = 0;
        int utf2MultiBytes = 0;
        int utf3MultiBytes = 0;
        int utf4MultiBytes = 0;
        int sjisByteCount = 0;
        int sjisLikeKanaCount = 0;
        int maxSJISContinuousSize = 0;
        int gb18030Suspicious = 0;
        int gb18030Unknown = 0;
        int gb18030HighOther = 0;

        int currentPosition = 0;
        int sjisBytesLeft = 0;

        while (currentPosition < length && (possibleGB18030 || possibleSJIS || possibleUTF8)) {
            int value = bytes[currentPosition] & 0xFF;

            if (possibleUTF8) {
                // Any byte with the high bit set counts as a continuation, and the run of high
                // bits in a lead byte sets how many continuations follow. Example: for C3 A9, C3
                // starts with bits 110, so one byte is expected and utf2MultiBytes becomes 1; A9
                // then brings utf8BytesLeft back to 0.
                if (utf8BytesLeft > 0) {
                    if ((value & 0x80) == 0x80) {
                        utf8BytesLeft -= 1;
                    } else {
                        possibleUTF8 = false;
                    }
                } else if ((value & 0x80) != 0) {
                    if ((value & 0x40) == 0x40) {
                        utf8BytesLeft += 1;

                        if ((value & 0x20) == 0) {
                            utf2MultiBytes += 1;
                        } else {
                            utf8BytesLeft += 1;

                            if ((value & 0x10) == 0) {
                                utf3MultiBytes += 1;
                            } else {
                                utf8BytesLeft += 1;

                                if ((value & 0x08) == 0) {
                                    utf4MultiBytes += 1;
                                } else {
                                    possibleUTF8 = false;
                                }
                            }
                        }
                    } else {
                        possibleUTF8 = false;
                    }
                }
            }

            if (possibleGB18030) {
                // Bytes 0x80 to 0x9F rule this candidate out; 0xA0 to 0xBF, 0xD7 and 0xF7 are only
                // counted in gb18030HighOther for the tie-break below.
                if ((value > 0x7F) && (value < 0xA0)) {
                    possibleGB18030 = false;
                } else if (value > 0x9F && (value < 0xC0 || value == 0xD7 || value == 0xF7)) {
                    gb18030HighOther++;
                }
            }

            if (possibleSJIS) {
                if (sjisBytesLeft > 0) {
                    if (value < 0x40 || value == 0x7F || value > 0xFC) {
                        possibleSJIS = false;
                    } else {
                        sjisBytesLeft -= 1;
                    }
                } else if (value == 0x80 || value == 0xA0 || value > 0xEF) {
                    possibleSJIS = false;
                } else if (value > 0xA0 && 0xDF >= value) {
                    sjisLikeKanaCount += 1;

                    if (++sjisByteCount > maxSJISContinuousSize) {
                        maxSJISContinuousSize = sjisByteCount;
                    }

                    gb18030Suspicious = 0;
                } else if (value > 0x7F) {
                    sjisBytesLeft += 1;

                    if (++gb18030Suspicious > gb18030Unknown) {
                        gb18030Unknown = gb18030Suspicious;
                    }

                    sjisByteCount = 0;
                } else {
                    gb18030Suspicious = 0;
                    sjisByteCount = 0;
                }
            }

            currentPosition += 1;
        }

        // A multi-byte sequence cut off by the end of the input rules the candidate out.
        if (possibleUTF8 && utf8BytesLeft > 0) {
            possibleUTF8 = false;
        }

        if (possibleSJIS && sjisBytesLeft > 0) {
            possibleSJIS = false;
        }

        if (possibleUTF8 && (isBOM || (utf2MultiBytes + utf3MultiBytes + utf4MultiBytes) > 0)) {
            return "UTF8";
        } else if (possibleSJIS && (shiftJisFamily || maxSJISContinuousSize >= 3 || gb18030Unknown >= 3)) {
            return "SJIS";
        } else if (possibleGB18030 && possibleSJIS) {
            // Picks SJIS when exactly two single-byte characters formed one run, or when at least
            // a tenth of the bytes were counted in gb18030HighOther: 20 bytes with 2 such bytes
            // give 20 >= 20. Non-empty plain ASCII reaches here with every counter at 0 and yields
            // ISO8859_1, while an empty array yields SJIS, as 0 >= 0.
            return !((sjisLikeKanaCount == 2 && maxSJISContinuousSize == 2) || gb18030HighOther * 10 >= length) ? "ISO8859_1" : "SJIS";
        } else if (possibleGB18030) {
            return "ISO8859_1";
        } else if (possibleSJIS) {
            return "SJIS";
        } else if (possibleUTF8) {
            return "UTF8";
        } else {
            // Reached only when all three candidates were ruled out.
            return defaultEncoding;
        }
    }
}
