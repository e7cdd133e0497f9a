/*
 * Checks UpdateParser.parse against packages that AppTestSupport.writeAbPackage builds in a
 * temporary folder: one that holds a payload, whose URL, size, properties and offset must match,
 * and one built with a null payload, which must parse as invalid.
 */
package ex.dev.tool.fotaupgradetool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ex.dev.tool.fotaupgradetool.util.UpdateParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class UpdateParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsTheStoredPayloadAndItsProperties() throws Exception {
        byte[] payload = "CrAUpayload-bytes".getBytes(StandardCharsets.US_ASCII);
        File file = AppTestSupport.writeAbPackage(folder.newFile("90.13_20260901.PFU"), payload);

        UpdateParser.ParsedUpdate parsed = UpdateParser.parse(file);

        assertTrue(parsed.isValid());
        assertEquals("file://" + file.getAbsolutePath(), parsed.mUrl);
        assertEquals(payload.length, parsed.mSize);
        assertArrayEquals(new String[] {"FILE_HASH=abc", "FILE_SIZE=8"}, parsed.mProps);
        // Reading the file at mOffset and comparing the bytes with the payload shows that the
        // offset points at the stored bytes, not just that the size agrees.
        byte[] atOffset = new byte[payload.length];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(parsed.mOffset);
            raf.readFully(atOffset);
        }
        assertArrayEquals(payload, atOffset);
    }

    @Test
    public void aPackageWithoutPayloadIsInvalid() throws Exception {
        File file = AppTestSupport.writeAbPackage(folder.newFile("90.13_20260901.PFU"), null);

        assertFalse(UpdateParser.parse(file).isValid());
    }
}
