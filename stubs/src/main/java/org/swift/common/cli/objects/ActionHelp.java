// Replacement of the outside CLI library, written for this project from the calls its code makes.
package org.swift.common.cli.objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Help for one action: its name, what it does, its required and optional parameters, output
 * formats and the replacement variables it sets.
 */
public class ActionHelp {
    protected final String[] parts;

    public ActionHelp(String name, String description, String required, String optional) {
        this(name, description, required, optional, "", "");
    }

    public ActionHelp(String name, String description, String required, String optional, String outputFormats) {
        this(name, description, required, optional, outputFormats, "");
    }

    public ActionHelp(String name, String description, String required, String optional, String outputFormats,
            String replacementVariables) {
        parts = new String[] { name, description, required, optional, outputFormats, replacementVariables };
    }

    @Override
    public String toString() {
        // descriptions may carry escaped line breaks and tabs
        StringBuilder sb = new StringBuilder(parts[0]).append(" - ")
                .append(parts[1].replace("\\n", "\n").replace("\\t", "\t"));
        String[] labels = { "Required", "Optional", "Output formats", "Replacement variables" };
        for (int i = 0; i < labels.length; i++) {
            if (StringUtils.isNotBlank(parts[i + 2])) {
                sb.append("\n\t").append(labels[i]).append(": ").append(parts[i + 2]);
            }
        }
        return sb.toString();
    }
}
