/*
 * Accepts a byte array only if it passes two checks. First, a hand-written chunk walk checks the
 * signature, chunk lengths and CRCs, that IHDR comes first and only once with bounded dimensions,
 * that IDAT chunks are contiguous, that no unknown critical chunk appears, and that IEND ends the
 * array exactly. The collected IDAT data must then inflate within a size cap, and a full ImageIO
 * decode must succeed. readBounded reads a stream into memory under the same byte limit.
 */
package com.zallara.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Verifies that bytes are a real, bounded PNG. */
final class IconImageValidator {
    static final int MAX_BYTES = 600_000;
    static final int MAX_DIMENSION = 1_024;
    static final long MAX_PIXELS = 1_048_576;

    private IconImageValidator() {
    }

    static boolean isValid(byte[] data) {
        // 33 bytes is the smallest size that holds the 8-byte signature plus a full IHDR chunk of
        // 12 overhead and 13 data bytes.
        if (data == null || data.length < 33 || data.length > MAX_BYTES) {
            return false;
        }
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        for (int i = 0; i < signature.length; i++) {
            if (data[i] != signature[i]) {
                return false;
            }
        }
        int offset = 8;
        boolean seenHeader = false;
        boolean seenData = false;
        boolean seenEnd = false;
        boolean dataAfterGap = false;
        int width = 0;
        int height = 0;
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        // Each chunk carries 12 bytes besides its data: 4 for length, 4 for type and 4 for CRC.
        while (offset + 12 <= data.length) {
            int length = ByteBuffer.wrap(data, offset, 4).getInt();
            // A length with its top bit set reads as negative. The long sum keeps a huge length
            // from overflowing past the bounds check.
            if (length < 0 || (long) offset + 12 + length > data.length) {
                return false;
            }
            String type = new String(data, offset + 4, 4, StandardCharsets.US_ASCII);
            if (!seenHeader && (!"IHDR".equals(type) || length != 13)) {
                return false;
            }
            if (seenHeader && "IHDR".equals(type)) {
                return false;
            }
            CRC32 crc = new CRC32();
            // As in the PNG format, the CRC covers the type and data bytes but not the length.
            crc.update(data, offset + 4, length + 4);
            if ((int) crc.getValue() != ByteBuffer.wrap(data, offset + 8 + length, 4).getInt()) {
                return false;
            }
            if (!seenHeader) {
                // IHDR data begins with width then height, both as 4-byte big-endian integers.
                width = ByteBuffer.wrap(data, offset + 8, 4).getInt();
                height = ByteBuffer.wrap(data, offset + 12, 4).getInt();
                if (width <= 0 || height <= 0 || width > MAX_DIMENSION || height > MAX_DIMENSION
                        || (long) width * height > MAX_PIXELS) {
                    return false;
                }
            }
            seenHeader = true;
            if ("IDAT".equals(type)) {
                // IDAT chunks must be consecutive: any other chunk between two IDAT chunks causes
                // rejection.
                if (dataAfterGap) {
                    return false;
                }
                seenData = true;
                zlib.write(data, offset + 8, length);
            } else if (seenData) {
                dataAfterGap = true;
            }
            // An uppercase first letter marks a critical chunk in PNG, so unknown critical chunks
            // are rejected while unknown ancillary ones pass.
            if (!PngChunkTypes.ALLOWED_CRITICAL.contains(type) && Character.isUpperCase(type.charAt(0))) {
                return false;
            }
            offset += 12 + length;
            if ("IEND".equals(type)) {
                // IEND must be empty and must end the array, so trailing bytes are rejected.
                if (length != 0 || offset != data.length) {
                    return false;
                }
                seenEnd = true;
                break;
            }
        }
        // The loop can also end by running out of bytes before any IEND.
        if (!seenData || !seenEnd) {
            return false;
        }
        // Allows 16 bytes per pixel, enough for four 16-bit samples, plus 16 per row and 1024
        // spare. Example: 100 × 100 gives 160000 + 1600 + 1024 = 162624 bytes.
        long maxInflated = (long) width * height * 4L * 4L + height * 16L + 1_024L;
        if (!boundedInflate(zlib.toByteArray(), maxInflated)) {
            return false;
        }
        try (ImageInputStream input =
                     ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            if (input == null) {
                return false;
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                return false;
            }
            ImageReader reader = readers.next();
            try {
                if (!"png".equalsIgnoreCase(reader.getFormatName())) {
                    return false;
                }
                reader.setInput(input, true, true);
                int imageWidth = reader.getWidth(0);
                int imageHeight = reader.getHeight(0);
                if (imageWidth <= 0 || imageHeight <= 0 || imageWidth > MAX_DIMENSION
                        || imageHeight > MAX_DIMENSION || (long) imageWidth * imageHeight > MAX_PIXELS) {
                    return false;
                }
                // The full decode catches corrupt pixel data that the chunk walk cannot see.
                return reader.read(0) != null;
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /** Critical PNG chunk types that are accepted. */
    private static final class PngChunkTypes {
        static final Set<String> ALLOWED_CRITICAL = Set.of("IHDR", "PLTE", "IDAT", "IEND");
        private PngChunkTypes() {
        }
    }

    /**
     * Fails if output passes the cap, if the stream stalls needing more input or a preset
     * dictionary, or if bytes remain after the zlib stream ends.
     */
    private static boolean boundedInflate(byte[] data, long maxOutput) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            byte[] buffer = new byte[8_192];
            long total = 0;
            while (!inflater.finished()) {
                int read = inflater.inflate(buffer);
                total += read;
                if (total > maxOutput || (read == 0 && !inflater.finished()
                        && (inflater.needsInput() || inflater.needsDictionary()))) {
                    return false;
                }
                // Any step that produces nothing without finishing counts as a stall, which keeps
                // the loop from spinning forever.
                if (read == 0 && !inflater.finished()) {
                    return false;
                }
            }
            return inflater.getRemaining() == 0;
        } catch (DataFormatException ignored) {
            return false;
        } finally {
            inflater.end();
        }
    }

    static byte[] readBounded(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8_192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Checked before writing, so the buffer never grows past MAX_BYTES; the stream is not
            // closed here.
            if (output.size() + read > MAX_BYTES) {
                throw new IOException("Icon exceeds byte limit");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
