package app.metadata;

import java.io.IOException;
import java.io.InputStream;

import com.drew.imaging.riff.RiffProcessingException;
import com.drew.imaging.riff.RiffReader;
import com.drew.lang.StreamReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.webp.WebpRiffHandler;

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
    public static Metadata readMetadata(InputStream inputStream) throws IOException, RiffProcessingException
    {
        // Parse errors propagate, so a partly filled object is never returned.
        Metadata metadata = new Metadata();
        new RiffReader().processRiff(new StreamReader(inputStream), new WebpRiffHandler(metadata));
        return metadata;
    }
}
