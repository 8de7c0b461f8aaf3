// Replacement of the outside CLI library, written for this project from the calls its code makes.
package org.swift.common.cli;

/**
 * Formatted (label: value) output.
 */
public class PrettyUtils {

    public static void appendLine(final StringBuilder sb, final String label, final Object value) {
        sb.append(String.format("%-20s: %s%n", label, value == null ? "" : value));
    }
}
