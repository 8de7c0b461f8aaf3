// Replacement of the outside CLI library, written for this project from the calls its code makes.
package org.swift.common.cli;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CliUtils {

    public static String quoteString(final String value) {
        return "\"" + value + "\"";
    }

    public static String listToSeparatedString(final List<String> list) {
        return String.join(",", list);
    }

    public static String listToSeparatedStringNoBlank(final List<String> list) {
        return list == null ? "" : list.stream().filter(StringUtils::isNotBlank).collect(Collectors.joining(","));
    }

    /**
     * A CSV field in double quotes, inner double quotes doubled; null is an empty field.
     */
    public static void appendDoubleQuoteString(final StringBuilder sb, final Object value) {
        sb.append('"').append(value == null ? "" : value.toString().replace("\"", "\"\"")).append('"');
    }

    public static void appendDoubleQuoteStringWithComma(final StringBuilder sb, final Object value) {
        appendDoubleQuoteString(sb, value);
        sb.append(',');
    }
}
