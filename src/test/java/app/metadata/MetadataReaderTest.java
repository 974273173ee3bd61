/*
 * Checks that MetadataReader.readMetadata reads a WebP file held in a RIFF container and exposes
 * its canvas size through a WebpDirectory, and that a stream in another format ends in
 * RiffProcessingException.
 */
package app.metadata;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import com.drew.imaging.riff.RiffProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.webp.WebpDirectory;

import org.junit.Test;

public class MetadataReaderTest {

  @Test
  public void readsRiffFile() throws Exception {
    // RIFF container of a WebP image holding one VP8X chunk for a 320 x 200 canvas.
    ByteBuffer file = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
    // RIFF sizes leave out the eight bytes of the RIFF tag and the size field itself: 30 - 8 = 22.
    file.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(22);
    file.put("WEBPVP8X".getBytes(StandardCharsets.US_ASCII)).putInt(10);
    file.putInt(0);
    // Canvas width and height are 24-bit little-endian values stored minus one, so 319 reads back
    // as 320 and 199 as 200.
    file.putShort((short) 319).put((byte) 0);
    file.putShort((short) 199).put((byte) 0);

    Metadata metadata = MetadataReader.readMetadata(new ByteArrayInputStream(file.array()));

    WebpDirectory directory = metadata.getFirstDirectoryOfType(WebpDirectory.class);
    assertEquals(320, directory.getInt(WebpDirectory.TAG_IMAGE_WIDTH));
    assertEquals(200, directory.getInt(WebpDirectory.TAG_IMAGE_HEIGHT));
  }

  @Test(expected = RiffProcessingException.class)
  public void streamNotInRiffFormatFails() throws Exception {
    // The reader reports this as RiffProcessingException rather than returning empty metadata.
    MetadataReader.readMetadata(new ByteArrayInputStream("GIF89a plain bytes".getBytes(StandardCharsets.US_ASCII)));
  }
}
