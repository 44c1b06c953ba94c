package nasserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in NAS server: the little JSON it needs. Objects are LinkedHashMaps, arrays Lists,
 * numbers Long or Double, plus String, Boolean and null. write() turns such values (and ints,
 * Strings, Collections, Maps) into JSON text; parse() reads JSON text back. The getters take a
 * missing map as an empty one.
 */
final class Json {
    private final String mText;
    private int mPos;

    private Json(String text) {
        mText = text;
    }

    static Object parse(String text) {
        Json parser = new Json(text);
        Object value = parser.value();
        parser.skipSpace();
        if (parser.mPos != text.length()) {
            throw parser.error("trailing text");
        }
        return value;
    }

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value, "");
        return out.toString();
    }

    /** Indented output, for the files the server keeps. */
    static String writePretty(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value, "\n");
        return out.append('\n').toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<Object>();
    }

    static String str(Map<String, Object> map, String key, String fallback) {
        Object value = map == null ? null : map.get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    static long num(Map<String, Object> map, String key, long fallback) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? fallback : Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static boolean bool(Map<String, Object> map, String key, boolean fallback) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Boolean ? (Boolean) value : value == null ? fallback : "1".equals(value.toString()) || "true".equals(value.toString());
    }

    private static void write(StringBuilder out, Object value, String newline) {
        String inner = newline.isEmpty() ? "" : newline + "  ";
        if (value == null) {
            out.append("null");
        } else if (value instanceof String) {
            quote(out, (String) value);
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(first ? "" : ",").append(inner);
                quote(out, String.valueOf(entry.getKey()));
                out.append(newline.isEmpty() ? ":" : ": ");
                write(out, entry.getValue(), inner);
                first = false;
            }
            out.append(first ? "" : newline).append('}');
        } else if (value instanceof Iterable) {
            out.append('[');
            boolean first = true;
            for (Object item : (Iterable<?>) value) {
                out.append(first ? "" : ",").append(inner);
                write(out, item, inner);
                first = false;
            }
            out.append(first ? "" : newline).append(']');
        } else {
            quote(out, value.toString());
        }
    }

    private static void quote(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    private Object value() {
        skipSpace();
        if (mPos >= mText.length()) {
            throw error("unexpected end");
        }
        char c = mText.charAt(mPos);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            mPos++;
            skipSpace();
            if (peek('}')) {
                return map;
            }
            do {
                skipSpace();
                String key = string();
                skipSpace();
                expect(':');
                map.put(key, value());
                skipSpace();
            } while (peek(','));
            expect('}');
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            mPos++;
            skipSpace();
            if (peek(']')) {
                return list;
            }
            do {
                list.add(value());
                skipSpace();
            } while (peek(','));
            expect(']');
            return list;
        }
        if (c == '"') {
            return string();
        }
        if (mText.startsWith("true", mPos)) {
            mPos += 4;
            return Boolean.TRUE;
        }
        if (mText.startsWith("false", mPos)) {
            mPos += 5;
            return Boolean.FALSE;
        }
        if (mText.startsWith("null", mPos)) {
            mPos += 4;
            return null;
        }
        int start = mPos;
        while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
            mPos++;
        }
        String number = mText.substring(start, mPos);
        if (number.isEmpty()) {
            throw error("unexpected '" + c + "'");
        }
        return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
    }

    private String string() {
        expect('"');
        StringBuilder out = new StringBuilder();
        while (mPos < mText.length()) {
            char c = mText.charAt(mPos++);
            if (c == '"') {
                return out.toString();
            }
            if (c == '\\') {
                char e = mText.charAt(mPos++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16)); mPos += 4; break;
                    default: out.append(e);
                }
            } else {
                out.append(c);
            }
        }
        throw error("unterminated string");
    }

    private void skipSpace() {
        while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
            mPos++;
        }
    }

    private boolean peek(char c) {
        if (mPos < mText.length() && mText.charAt(mPos) == c) {
            mPos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!peek(c)) {
            throw error("expected '" + c + "'");
        }
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("JSON: " + what + " at " + mPos);
    }
}
