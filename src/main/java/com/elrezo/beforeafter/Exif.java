/*
 * Scans a JPEG byte array for its EXIF block and maps the orientation entry of the first image
 * directory to degrees. getOrientation walks the segment markers, readOrientation parses the TIFF
 * header and directory inside the segment, and pack assembles multi-byte integers in either byte
 * order. Missing or malformed parts yield 0.
 */
package com.elrezo.beforeafter;

/**
 * Reads the orientation tag of a JPEG's EXIF block.
 */
public class Exif {

    /**
     * 0, 90, 180 or 270 from the EXIF orientation; 0 when there is none.
     */
    public static int getOrientation(byte[] jpeg) {
        // Rejects arrays that don't start with the JPEG start-of-image marker.
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            return 0;
        }
        int offset = 2;
        // Walk the markers up to the start of the scan, looking for the APP1 "Exif" segment.
        while (offset + 4 <= jpeg.length && (jpeg[offset] & 0xFF) == 0xFF) {
            int marker = jpeg[offset + 1] & 0xFF;
            // The big-endian segment length counts its own two bytes but not the marker, hence the
            // minimum of 2 and the step of 2 + length.
            int length = pack(jpeg, offset + 2, 2, false);
            if (marker == 0xDA || length < 2) {
                return 0;
            }
            // The TIFF data begins after the six-byte header, ten bytes past the marker; the
            // length handed on drops the two length bytes and that header. Example: a segment at
            // offset 2 with length 100 gives TIFF at 12 with 92 bytes.
            if (marker == 0xE1 && length >= 8 && offset + 2 + length <= jpeg.length
                    && pack(jpeg, offset + 4, 4, false) == 0x45786966 && pack(jpeg, offset + 8, 2, false) == 0) {
                return readOrientation(jpeg, offset + 10, length - 8);
            }
            offset += 2 + length;
        }
        return 0;
    }

    private static int readOrientation(byte[] jpeg, int tiff, int length) {
        if (length < 8) {
            return 0;
        }
        // The TIFF byte-order mark and the number 42 are read big-endian; they set the order for
        // every later field.
        int order = pack(jpeg, tiff, 4, false);
        boolean littleEndian;
        if (order == 0x49492A00) {
            littleEndian = true;
        } else if (order == 0x4D4D002A) {
            littleEndian = false;
        } else {
            return 0;
        }
        int ifd = pack(jpeg, tiff + 4, 4, littleEndian);
        // The directory offset is relative to the TIFF start and must leave room for its two-byte
        // entry count.
        if (ifd < 8 || ifd + 2 > length) {
            return 0;
        }
        int count = pack(jpeg, tiff + ifd, 2, littleEndian);
        int entry = tiff + ifd + 2;
        // Entries are 12 bytes each; a short value sits at entry + 8.
        for (int i = 0; i < count && entry + 12 <= tiff + length; i++, entry += 12) {
            if (pack(jpeg, entry, 2, littleEndian) == 0x0112) {
                switch (pack(jpeg, entry + 8, 2, littleEndian)) {
                case 3:
                    return 180;
                case 6:
                    return 90;
                case 8:
                    return 270;
                default:
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Example: bytes 12 34 give 0x1234 big-endian and 0x3412 little-endian, which starts at the
     * last byte and steps back.
     */
    private static int pack(byte[] bytes, int offset, int length, boolean littleEndian) {
        int step = 1;
        if (littleEndian) {
            offset += length - 1;
            step = -1;
        }
        int value = 0;
        while (length-- > 0) {
            value = (value << 8) | (bytes[offset] & 0xFF);
            offset += step;
        }
        return value;
    }
}
