package parser;

import java.io.InputStream;

import com.drew.lang.StreamReader;

import com.drew.metadata.Metadata;

import com.drew.metadata.gif.GifReader;

public class StreamParser {


    /**
     * Parse a document.
     *
     * @param stream the input stream.
     * @return parser result
     */
    public static Metadata parse(InputStream stream) {
        // Create new parse result to hold document.
        Metadata result = new Metadata();

        // The parser fills result in place. The stream is not closed here; the caller owns it.
        new GifReader().extract(new StreamReader(stream), result);
        return result;

    }

}
