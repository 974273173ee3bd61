/*
 * Builds Ducky segments byte by byte with DataOutputStream, which writes big-endian, and passes
 * each one to DuckyReader as a single APPC segment. A segment is the Ducky prefix followed by
 * records, each a two-byte tag, a two-byte length and that many bytes, and the list ends with tag
 * 0. A record that is cut short must leave an error on the directory and no value for its tag.
 */
package app.ducky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import com.drew.imaging.jpeg.JpegSegmentType;
import com.drew.metadata.Metadata;

import org.junit.Test;

public class DuckyReaderTest {

  /**
   * Text records hold a four-byte int 0 before the UTF-16BE text, and the length counts both, so
   * an eight-character value gives 16 + 4 = 20.
   */
  private static void text(DataOutputStream out, int marker, String value) throws IOException {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_16BE);
    out.writeShort(marker);
    out.writeShort(bytes.length + 4);
    out.writeInt(0);
    out.write(bytes);
  }

  private static DuckyDirectory read(byte[] segment) {
    Metadata metadata = new Metadata();
    // The reader adds its directory to the Metadata, and the first one is returned; the truncated
    // test relies on it existing even when reading fails.
    new DuckyReader().readJpegSegments(Collections.singletonList(segment), metadata, JpegSegmentType.APPC);
    return metadata.getFirstDirectoryOfType(DuckyDirectory.class);
  }

  @Test
  public void readsQualityCommentAndCopyright() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBytes("Ducky");
    out.writeShort(1);
    out.writeShort(4);
    out.writeInt(80);
    text(out, 2, "Shelf 12");
    text(out, 3, "Example Studio");
    out.writeShort(0);

    DuckyDirectory directory = read(bytes.toByteArray());

    assertEquals(80, directory.getInt(1));
    assertEquals("Shelf 12", directory.getString(2));
    assertEquals("Example Studio", directory.getString(3));
    assertFalse(directory.hasErrors());
  }

  @Test
  public void truncatedSegmentRecordsError() throws Exception {
    // Tag 1 declares four value bytes, but only two follow.
    byte[] segment = {'D', 'u', 'c', 'k', 'y', 0, 1, 0, 4, 0, 0};

    DuckyDirectory directory = read(segment);

    assertTrue(directory.hasErrors());
    assertFalse(directory.containsTag(1));
  }
}
