/*
 * Static helpers that compute hash codes, text and small immutable collections for record-like
 * value types. Every hash helper folds its arguments left to right as hash * 31 + element hash.
 * Int overflow wraps silently and a null object counts as 0, so equal inputs in the same order
 * give equal results.
 */
package games.crowbot.client;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class JavaBackports {
    public static int hashRecord(int first, int second, int third, long fourth, long fifth, long sixth,
                                 Object seventh, Object eighth, Object ninth, Object tenth, Object eleventh,
                                 Object twelfth, Object thirteenth) {
        // Primitives are folded first, then objects; for example first=1, second=2, third=3 give
        // (1*31+2)*31+3 = 1026 before the long fields are added.
        int hash = (first * 31 + second) * 31 + third;
        hash = (hash * 31 + Long.hashCode(fourth)) * 31 + Long.hashCode(fifth);
        hash = hash * 31 + Long.hashCode(sixth);
        hash = hash * 31 + Objects.hashCode(seventh);
        hash = hash * 31 + Objects.hashCode(eighth);
        hash = hash * 31 + Objects.hashCode(ninth);
        hash = hash * 31 + Objects.hashCode(tenth);
        hash = hash * 31 + Objects.hashCode(eleventh);
        hash = hash * 31 + Objects.hashCode(twelfth);
        return hash * 31 + Objects.hashCode(thirteenth);
    }

    /**
     * One step of the same fold, letting callers chain further fields onto a hash; mixHash(0,
     * null) returns 0.
     */
    public static int mixHash(int hash, Object value) {
        return hash * 31 + Objects.hashCode(value);
    }

    public static int pairHash(Object first, Object second) {
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }

    public static int hashFlagged(boolean flag, long number, Object first, Object second) {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so the flag seeds the fold with
        // a nonzero value.
        int hash = Boolean.hashCode(flag);
        hash = hash * 31 + Long.hashCode(number);
        hash = hash * 31 + Objects.hashCode(first);
        return hash * 31 + Objects.hashCode(second);
    }

    public static int hashFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag, long number, Object first,
                                Object second, Object third, Object fourth) {
        int hash = Boolean.hashCode(firstFlag);
        hash = hash * 31 + Boolean.hashCode(secondFlag);
        hash = hash * 31 + Boolean.hashCode(thirdFlag);
        hash = (hash * 31 + Long.hashCode(number)) * 31 + Objects.hashCode(first);
        hash = hash * 31 + Objects.hashCode(second);
        hash = hash * 31 + Objects.hashCode(third);
        return hash * 31 + Objects.hashCode(fourth);
    }

    /**
     * Renders Type[name=value, ...], splitting names on ';' and matching them to values by
     * position; names "a;b", values {1, "x"} and a type named Point give Point[a=1, b=x]. An empty
     * names string yields Type[], and values must hold at least as many entries as there are names
     * or indexing fails.
     */
    public static String recordToString(Object[] values, Class type, String names) {
        String[] fieldNames;
        if (names.length() == 0) {
            fieldNames = new String[0];
        } else {
            fieldNames = names.split(";");
        }

        StringBuilder builder = new StringBuilder();
        builder.append(type.getSimpleName());
        builder.append("[");

        for(int i = 0; i < fieldNames.length; ++i) {
            builder.append(fieldNames[i]).append("=").append(values[i]);
            if (i != fieldNames.length - 1) {
                builder.append(", ");
            }
        }

        builder.append("]");
        return builder.toString();
    }

    public static Map mapOf(Object key1, Object value1, Object key2, Object value2, Object key3, Object value3, Object key4, Object value4, Object key5, Object value5, Object key6, Object value6, Object key7, Object value7, Object key8, Object value8) {
        // Map.ofEntries copies the entries into an immutable map and throws on a null key or value
        // or on a repeated key.
        return Map.ofEntries(new AbstractMap.SimpleEntry(key1, value1), new AbstractMap.SimpleEntry(key2, value2), new AbstractMap.SimpleEntry(key3, value3), new AbstractMap.SimpleEntry(key4, value4), new AbstractMap.SimpleEntry(key5, value5), new AbstractMap.SimpleEntry(key6, value6), new AbstractMap.SimpleEntry(key7, value7), new AbstractMap.SimpleEntry(key8, value8));
    }

    public static Set setOf(Object first, Object second) {
        // Set.of throws when either element is null or when both are equal.
        return Set.of(first, second);
    }
}
