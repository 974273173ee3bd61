package app.metadata;

import java.io.IOException;
import java.io.InputStream;

import app.handler.MetadataHandler;
import app.meta.Metadata;
import app.parser.StreamParseException;
import app.parser.StreamParser;
import app.reader.StreamReader;

/**
 * Main class for extracting metadata from a file and reading this data into a {@link Metadata} object.
 * <p>
 * To extract the {@link Metadata} simply call {@link MetadataReader#readMetadata}.
 */
public class MetadataReader
{
    /**
     * Obtain the {@link Metadata} from specified input.
     *
     * @param inputStream a stream from which the file data may be read.
     * @return the extracted {@link Metadata}.
     */
    public static Metadata readMetadata(InputStream inputStream) throws IOException, StreamParseException
    {
        // Parse errors propagate, so a partly filled object is never returned.
        Metadata metadata = new Metadata();
        new StreamParser().parse(new StreamReader(inputStream), new MetadataHandler(metadata));
        return metadata;
    }
}
