package app.ducky;

import java.io.IOException;
import java.util.Collections;

import app.meta.Directory;
import app.meta.Metadata;
import app.reader.ByteArrayReader;
import app.reader.Charsets;
import app.reader.SequentialReader;
import app.segment.SegmentReader;
import app.segment.SegmentType;

public class DuckyReader implements SegmentReader
{

    @Override
    public Iterable<SegmentType> getSupportedTypes()
    {
        return Collections.singletonList(SegmentType.APPC);
    }

    @Override
    public void extract(Iterable<byte[]> segmentBytes, Metadata metadata, SegmentType segmentType)
    {
        for (final byte[] segmentData : segmentBytes) {
            // Only segments that start with the 5-byte "Ducky" prefix are parsed, and reading
            // begins just after it.
            if (segmentData.length < 5 || !"Ducky".equals(new String(segmentData, 0, 5)))
                continue;

            this.processSegments(new ByteArrayReader(segmentData, 5), metadata);
        }

    }

    /**
     * Reads marker and length pairs until a zero marker appears. The directory is added before
     * parsing, so anything read before an error is kept.
     */
    public void processSegments(SequentialReader reader, Metadata metadata)
    {
        Directory directory = new DuckyDirectory();
        metadata.addDirectory(directory);

        try {
            while (true) {
                final int marker = reader.readUnsigned();
                if (marker == 0) {
                    break;
                }

                final int byteCount = reader.readUnsigned();
                switch (marker) {
                    case 1: {
                        // A bad quality length stops parsing the rest of this segment.
                        if (byteCount != 4) {
                            directory.addError("Unexpected length for the quality tag");
                            return;
                        }
                        final int quality = reader.readInt32();
                        directory.setInt(marker, quality);
                        break;
                    }
                    default:
                        if (marker == 2 || marker == 3) {
                            // The first 4 bytes of a text value are skipped. A byteCount of 10
                            // therefore gives a 6-character string.
                            reader.skip(4);
                            String value = reader.readString(byteCount - 4, Charsets.TEXT);
                            directory.setString(marker, value);
                        } else
                            directory.setByteArray(marker, reader.readBytes(byteCount));
                        break;
                }
            }
        } catch (IOException e) {
            // Read failures, such as running past the end of the data, are recorded as errors on
            // the directory, not thrown.
            directory.addError(e.getMessage());
        }
    }

}
