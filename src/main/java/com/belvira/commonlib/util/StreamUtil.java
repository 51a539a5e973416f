/*
 * Copies one stream into another through a fixed buffer, leaving both open for the caller.
 */
package com.belvira.commonlib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilities for streams.
 */
public class StreamUtil {
    private StreamUtil() {
    }

    /**
     * Copies everything left in the input to the output. Neither stream is closed.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int count;
        // read returns -1 only at end of stream, and after a partial read just count bytes are
        // written.
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
    }
}
