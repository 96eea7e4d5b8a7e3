// Stand-in support: not part of any real product. File URLs of the file service stand-ins, on the
// base URL of the setting stubs.files.url (default http://localhost:8080/files).
package stubs.plm;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class FileUrls {

    private FileUrls() {
    }

    /** The base URL, then each part URL-encoded and joined by '/'. */
    public static String url(String... parts) {
        StringBuilder sb = new StringBuilder(Settings.get("stubs.files.url", "http://localhost:8080/files").replaceAll("/+$", ""));
        for (String p : parts) {
            sb.append('/').append(enc(p));
        }
        return sb.toString();
    }

    public static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
