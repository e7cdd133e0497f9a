package ex.dev.tool.fotaupgradetool.util;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;

/**
 * Reads an A/B update package: a zip whose payload.bin entry is stored uncompressed, so that
 * update_engine can apply it in place from its offset, with the header lines of
 * payload_properties.txt.
 */
public abstract class UpdateParser {
    private static final String PAYLOAD_BIN_FILE = "payload.bin";
    private static final String PAYLOAD_PROPERTIES = "payload_properties.txt";

    public abstract boolean isValid();

    public static ParsedUpdate parse(File file) throws IOException {
        long offset = -1;
        long size = -1;
        String[] props = null;
        try (ZipFile zipFile = ZipFile.builder().setFile(file).get()) {
            ZipArchiveEntry payload = zipFile.getEntry(PAYLOAD_BIN_FILE);
            if (payload != null && payload.getMethod() == ZipEntry.STORED) {
                offset = payload.getDataOffset();
                size = payload.getSize();
            }
            ZipArchiveEntry properties = zipFile.getEntry(PAYLOAD_PROPERTIES);
            if (properties != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        zipFile.getInputStream(properties), StandardCharsets.UTF_8))) {
                    props = reader.lines().toArray(String[]::new);
                }
            }
        }
        return new ParsedUpdate(file, offset, size, props);
    }

    public static class ParsedUpdate extends UpdateParser {
        public final String mUrl;
        public final long mOffset;
        public final long mSize;
        public final String[] mProps;

        ParsedUpdate(File file, long offset, long size, String[] props) {
            mUrl = "file://" + file.getAbsolutePath();
            mOffset = offset;
            mSize = size;
            mProps = props;
        }

        @Override
        public boolean isValid() {
            return mOffset >= 0 && mSize > 0 && mProps != null;
        }
    }
}
