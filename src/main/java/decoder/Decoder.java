/*
 * Decodes a MaxiCode symbol from its sampled bit matrix. The 144 codewords are read, the primary
 * block is Reed-Solomon corrected, its first codeword picks the mode, and the secondary block is
 * corrected as two interleaved halves. The primary and secondary data, without their EC codewords,
 * are then joined and parsed into text. One ReedSolomonDecoder over the 64-element MaxiCode field
 * is built per Decoder and reused for every block. A block with too many errors ends the decode
 * with ChecksumException, and a mode other than 2 to 5 ends it with FormatException.
 */
package decoder;

import java.util.Map;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

public final class Decoder {

  private final ReedSolomonDecoder rsDecoder;

  public Decoder() {
    rsDecoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);
  }

 
  /**
   * Demuxes one Reed-Solomon block from payload[start..start+dataSize+ecSize), corrects it and
   * writes the data part back. Interleaving 0 takes every codeword, 1 the even offsets and 2 the
   * odd offsets. For example, 84 data and 40 EC codewords give 124, so each half holds 62
   * codewords with 20 EC symbols.
   */
  private void correctInterleaved(byte[] payload, int start, int dataSize, int ecSize, int interleaving)
      throws ChecksumException {
    int codewords = dataSize + ecSize;
    // an interleaved block holds every second codeword
    int divisor = interleaving == 0 ? 1 : 2;

    // Make temporary buffer to hold received codewords, data and EC
    int[] codewordsInts = new int[codewords / divisor];

    // Copy data into int array to demux
    for (int i = 0; i < codewords; i++) {
      // Interleaving 1 keeps even offsets and interleaving 2 keeps odd ones, so with interleaving
      // 2, offset 5 goes to slot 5 / 2 = 2. The & 0xFF turns the signed byte into a value from 0
      // to 255.
      if ((interleaving == 0) || (i % 2 == interleaving - 1)) {
        codewordsInts[i / divisor] = payload[start + i] & 0xFF;
      }
    } 

    // Try to correct the demuxed block
    try {
      // The EC count halves along with the block, for example 40 / 2 = 20 or 56 / 2 = 28.
      rsDecoder.decode(codewordsInts, ecSize / divisor);
    } catch (ReedSolomonException rse) {
      throw ChecksumException.getChecksumInstance();
    }

    // Copy corrected data back to data array
    for (int i = 0; i < dataSize; i++) {
      if ((interleaving == 0) || (i % 2 == interleaving - 1)) {
        payload[start + i] = (byte) codewordsInts[i / divisor];
      }
    }

  }

  public DecoderResult decode(BitMatrix bits, Map<DecodeHintType,?> hints)
      throws ChecksumException, FormatException {

    //From the barcode extract the payload bytes
    BitMatrixParser parser = new BitMatrixParser(bits);
    byte[] payload = parser.readCodewords();

    int primaryPayloadSize = 10;
    int secondaryPayloadSize = 20;
    int primaryEcSize = 10;
    int totalSize;

    // The primary block (codewords 0-19, 10 data plus 10 EC) must be corrected first, because the
    // layout nibble is read from its first codeword.
    correctInterleaved(payload, 0, primaryPayloadSize, primaryEcSize, 0);

    // the low nibble of the first codeword selects the layout
    int check = payload[0] & 0x0F;

    // Modes 2-4 give 10 + 84 = 94 data codewords, and mode 5 gives 10 + 68 = 78. Any other mode is
    // rejected.
    if (check == 2 || check == 3 || check == 4) {
      // The secondary block starts at codeword 20 and spans 84 + 40 = 124 codewords, ending at
      // 144.
      correctInterleaved(payload, secondaryPayloadSize, 84, 40, 1);
      correctInterleaved(payload, secondaryPayloadSize, 84, 40, 2);
      totalSize = 94;
    } else if (check == 5) {
      // Here 68 + 56 is also 124, so mode 5 gives up 16 data codewords for 16 more EC codewords in
      // the same space.
      correctInterleaved(payload, secondaryPayloadSize, 68, 56, 1);
      correctInterleaved(payload, secondaryPayloadSize, 68, 56, 2);
      totalSize = 78;
    } else {
      throw FormatException.getFormatInstance();
    }

    //get the total payload byte array (including the primary payload)
    byte[] totalPayload = new byte[totalSize];

    System.arraycopy(payload, 0, totalPayload, 0, primaryPayloadSize);
    // Drops the primary EC codewords (10-19) so that secondary data directly follows primary data.
    System.arraycopy(payload, secondaryPayloadSize, totalPayload, primaryPayloadSize, totalPayload.length - primaryPayloadSize);

    //get the main data object from the payload
    return DecodedBitStreamParser.decode(totalPayload, check);

  }



}
