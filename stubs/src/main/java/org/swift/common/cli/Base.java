// Replacement of the outside CLI library, written for this project from the calls its code makes.
package org.swift.common.cli;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Shared by every client made from the first one: the output stream and the replace map, so values
 * set by one run line are seen by the next.
 */
public class Base {
    protected final PrintStream out = System.out;
    protected final Map<String, String> replaceMap = new HashMap<>();
    /** With --clearFileBeforeAppend, the append files a run has already emptied; null otherwise. */
    protected Set<String> clearedFiles;
}
