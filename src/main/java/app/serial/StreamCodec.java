package app.serial;

import java.io.IOException;

import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.Protocol;

/**
 * Simple I/O Stream codec used to read and write objects from and to a data stream.
 *
 * @param <S> the type of the object handled by this codec
 * @param <B> the type of the builder used to create instances of the
 * object handled by this codec
 */
public interface StreamCodec<S, B extends StructBuilder<S>> {

    /**
     * Reads and decodes an object from a data stream.
     *
     * @param in data stream
     * @return decoded object
     * @throws IOException if an I/O error occurred while accessing the data stream
     */
    S read(Protocol in) throws IOException;

    /**
     * Encodes and writes an object to a data stream.
     *
     * @param out data stream
     * @param s   object to encode and write
     * @throws IOException if an I/O error occurred while accessing the data stream
     */
    void write(Protocol out, S s) throws IOException;
}
