/*
 * Reads Ducky data from JPEG APPC segments into a DuckyDirectory. readJpegSegments keeps only
 * segments whose first five bytes spell Ducky and hands the rest to processSegments.
 * processSegments reads 16-bit marker and length pairs, storing each payload under its marker
 * number until a zero marker, a bad quality length or a read failure ends the loop.
 */
package app.ducky;

import java.io.IOException;
import java.util.Collections;

import com.drew.imaging.jpeg.JpegSegmentMetadataReader;
import com.drew.imaging.jpeg.JpegSegmentType;
import com.drew.lang.Charsets;
import com.drew.lang.SequentialByteArrayReader;
import com.drew.lang.SequentialReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;

public class DuckyReader implements JpegSegmentMetadataReader
{

    @Override
    public Iterable<JpegSegmentType> getSegmentTypes()
    {
        return Collections.singletonList(JpegSegmentType.APPC);
    }

    @Override
    public void readJpegSegments(Iterable<byte[]> segmentBytes, Metadata metadata, JpegSegmentType segmentType)
    {
        for (final byte[] segmentData : segmentBytes) {
            // The length check runs first, so the five-byte slice cannot fail on a short segment.
            if (segmentData.length < 5 || !"Ducky".equals(new String(segmentData, 0, 5)))
                continue;

            // Reading starts at offset 5, just past the identifier.
            this.processSegments(new SequentialByteArrayReader(segmentData, 5), metadata);
        }

    }

    public void processSegments(SequentialReader reader, Metadata metadata)
    {
        // Each accepted segment gets its own directory, so two Ducky segments give two
        // DuckyDirectory entries in the metadata.
        Directory directory = new DuckyDirectory();
        metadata.addDirectory(directory);

        try {
            while (true) {
                final int marker = reader.getUInt16();
                // A zero marker ends the record list; no length follows it.
                if (marker == 0) {
                    break;
                }

                final int byteCount = reader.getUInt16();
                switch (marker) {
                    case 1: {
                        // Quality must be exactly 4 bytes. Any other length records an error and
                        // abandons the rest of the segment, but values already set stay.
                        if (byteCount != 4) {
                            directory.addError("Unexpected length for the quality tag");
                            return;
                        }
                        final int quality = reader.getInt32();
                        directory.setInt(marker, quality);
                        break;
                    }
                    default:
                        if (marker == 2 || marker == 3) {
                            reader.skip(4);
                            String value = reader.getString(byteCount - 4, Charsets.UTF_16BE);
                            directory.setString(marker, value);
                        } else
                            directory.setByteArray(marker, reader.getBytes(byteCount));
                        break;
                }
            }
        } catch (IOException e) {
            // A read failure, such as running past the end of the data, becomes a directory error,
            // and tags read before it remain.
            directory.addError(e.getMessage());
        }
    }

}
