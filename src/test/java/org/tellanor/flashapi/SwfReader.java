package org.tellanor.flashapi;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.InflaterInputStream;

/**
 * Reads an SWF file back for the tests.
 */
public class SwfReader {

    /**
     * Checks the signature, the version, the length field and the frame count, and returns the
     * codes of the tags, which must run one after another to an end tag at the end of the file.
     */
    public static List tags(byte[] swf, String signature, int version) throws IOException {
        assertEquals(signature, new String(swf, 0, 3, "ISO-8859-1"));
        assertEquals(version, swf[3]);
        byte[] body = Arrays.copyOfRange(swf, 8, swf.length);
        if (signature.equals("CWS")) {
            body = new InflaterInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        assertEquals(8 + body.length, (int)number(swf, 4, 4));
        // the frame size rectangle: 5 bits of field width, then four fields
        int pos = ((body[0] & 0xff) >> 3) * 4 + 5;
        pos = (pos + 7) / 8 + 4;
        int frames = (int)number(body, pos - 2, 2);
        List tags = new ArrayList();
        int code;
        do {
            int header = (int)number(body, pos, 2);
            pos += 2;
            code = header >> 6;
            long length = header & 0x3f;
            if (length == 0x3f) {
                length = number(body, pos, 4);
                pos += 4;
            }
            tags.add(new Integer(code));
            pos += length;
        } while (code != 0);
        assertEquals(body.length, pos);
        assertEquals(frames, Collections.frequency(tags, new Integer(FlashTag.TAG_SHOW_FRAME)));
        return tags;
    }

    /** Little-endian unsigned number of the given byte count. */
    private static long number(byte[] data, int pos, int bytes) {
        long n = 0;
        for (int i = bytes - 1; i >= 0; i--) {
            n = n << 8 | (data[pos + i] & 0xff);
        }
        return n;
    }
}
