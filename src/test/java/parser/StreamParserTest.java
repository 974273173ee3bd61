/*
 * Feeds StreamParser.parse a minimal GIF89a stream and a stream that starts with RIFF. It checks
 * the version, size, tags and errors of the GifHeaderDirectory in the returned Metadata.
 */
package parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;

import com.drew.metadata.Metadata;
import com.drew.metadata.gif.GifHeaderDirectory;

import org.junit.Test;

public class StreamParserTest {

  @Test
  public void parsesGifHeader() throws Exception {
    // GIF89a header of a 3 x 2 image without colour table, followed by the trailer.
    byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 3, 0, 2, 0, 0, 0, 0, 0x3B};

    // GIF stores width and height as little-endian 16-bit values, so 3, 0 reads as 3 and 2, 0 as
    // 2; a flags byte of 0 means no global colour table.
    Metadata result = StreamParser.parse(new ByteArrayInputStream(gif));

    GifHeaderDirectory header = result.getFirstDirectoryOfType(GifHeaderDirectory.class);
    assertEquals("89a", header.getString(GifHeaderDirectory.TAG_GIF_FORMAT_VERSION));
    assertEquals(3, header.getInt(GifHeaderDirectory.TAG_IMAGE_WIDTH));
    assertEquals(2, header.getInt(GifHeaderDirectory.TAG_IMAGE_HEIGHT));
    assertFalse(header.hasErrors());
  }

  @Test
  public void streamNotInGifFormatGivesOnlyTheError() {
    // This test declares no throws clause, so parse throws no checked exception; a bad signature
    // is kept as the directory's only error instead.
    Metadata result = StreamParser.parse(new ByteArrayInputStream("RIFF....WEBP".getBytes()));

    GifHeaderDirectory header = result.getFirstDirectoryOfType(GifHeaderDirectory.class);
    assertEquals("[Invalid GIF file signature]", header.getErrors().toString());
    assertEquals(0, header.getTagCount());
  }
}
