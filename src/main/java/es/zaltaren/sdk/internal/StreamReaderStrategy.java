package es.zaltaren.sdk.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * How a response stream becomes a value; null when it can't be read.
 */
public interface StreamReaderStrategy<T> {
    T read(InputStream inputStream);

    /**
     * The whole stream as UTF-8 text.
     */
    StreamReaderStrategy<String> UTF8 = inputStream -> {
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    };
}
