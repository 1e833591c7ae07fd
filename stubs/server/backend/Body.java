package backend;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in backend server (BackendServer): the text fields and file parts of a request
 * body, application/x-www-form-urlencoded or multipart/form-data (as android-async-http sends it).
 */
final class Body {
    final Map<String, String> fields = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> fileNames = new HashMap<>();

    Body(String contentType, byte[] data) throws UnsupportedEncodingException {
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            multipart(data, param(contentType, "boundary"));
            return;
        }
        for (String pair : new String(data, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private void multipart(byte[] d, String boundary) throws UnsupportedEncodingException {
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(d, Arrays.copyOfRange(next, 2, next.length), 0);
        while (pos >= 0 && pos + next.length + 2 <= d.length && d[pos + next.length - 2] != '-') {
            int start = pos + next.length;
            int end = indexOf(d, next, start);
            int body = indexOf(d, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (end < 0 || body < 0)
                return;
            String name = null, fileName = null, charset = "UTF-8";
            for (String line : new String(d, start, body - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = param(line, "name");
                    fileName = param(line, "filename");
                } else if (lower.startsWith("content-type:") && param(line, "charset") != null)
                    charset = param(line, "charset");
            }
            byte[] value = Arrays.copyOfRange(d, body + 4, end);
            if (fileName != null) {
                files.put(name, value);
                fileNames.put(name, fileName);
            } else if (name != null)
                fields.put(name, new String(value, charset));
            pos = end + 2;
        }
    }

    /** The value of a `key=value` parameter of a header, unquoted, or null. */
    private static String param(String header, String key) {
        for (String p : header.split(";")) {
            p = p.trim();
            if (p.startsWith(key + "="))
                return p.substring(key.length() + 1).replaceAll("^\"|\"$", "");
        }
        return null;
    }

    private static int indexOf(byte[] d, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= d.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (d[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
