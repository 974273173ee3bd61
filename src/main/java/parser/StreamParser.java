package parser;

import java.io.InputStream;

import input.StreamReader;

import document.ParseResult;

import elements.ElementParser;

public class StreamParser {


    /**
     * Parse a document.
     *
     * @param stream the input stream.
     * @return parser result
     */
    public static ParseResult parse(InputStream stream) {
        // Create new parse result to hold document.
        ParseResult result = new ParseResult();

        // The parser fills result in place. The stream is not closed here; the caller owns it.
        new ElementParser().parse(new StreamReader(stream), result);
        return result;

    }

}
