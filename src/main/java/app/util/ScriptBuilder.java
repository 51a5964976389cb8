/*
 * Thin string helpers: a StringBuilder seeded with a start text, and a join of parts in order with
 * no separator, where a null part appends the text null.
 */
package app.util;

public final class ScriptBuilder {

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static String concat(String... parts) {
        StringBuilder b = new StringBuilder();
        for (String part : parts) {
            b.append(part);
        }
        return b.toString();
    }
}
