/*
 * Local stand-in for the app's servers: reading of the app's requests (path segments, url-encoded
 * forms, multipart bodies, date parameters).
 */
package localserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Http {
    private static final Pattern NAME = Pattern.compile("(?i)content-disposition:[^\r\n]*; *name=\"([^\"]*)\"");

    /**
     * Path decoding of one segment: "%xx" escapes only, a "+" stays a "+".
     */
    static String pathDecode(String segment) {
        return formDecode(segment.replace("+", "%2B"));
    }

    static String formDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * "a=1&b=x%20y" (a form body or a query string) as a map.
     */
    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body != null ? body.split("&") : new String[0]) {
            String[] nameAndValue = pair.split("=", 2);
            if (!pair.isEmpty()) {
                form.put(formDecode(nameAndValue[0]), nameAndValue.length > 1 ? formDecode(nameAndValue[1]) : "");
            }
        }
        return form;
    }

    /**
     * The data of each part of a multipart/form-data body, by part name. The body is read as
     * ISO-8859-1, which keeps every byte as one char.
     */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        String delimiter = "\r\n--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(delimiter))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part);
            if (headersEnd >= 0 && name.find() && name.start() < headersEnd) {
                parts.put(name.group(1), part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    /**
     * A date the app sent in one of its patterns, read in the default time zone.
     */
    static Date date(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = text != null ? format.parse(text, position) : null;
        if (date == null || position.getIndex() != text.length()) {
            throw new IllegalArgumentException("Bad date " + text);
        }
        return date;
    }
}
