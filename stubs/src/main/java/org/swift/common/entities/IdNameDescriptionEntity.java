// Replacement of the outside CLI library, written for this project from the calls its code makes.
package org.swift.common.entities;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

public class IdNameDescriptionEntity extends IdNameEntity {
    protected String description;

    public IdNameDescriptionEntity(JSONObject obj) {
        super(obj);
        description = JsonUtils.getString(obj, "description");
    }

    public static void appendCsvHeader(final StringBuilder sb) {
        IdNameEntity.appendCsvHeader(sb);
        sb.append(",\"Description\"");
    }

    @Override
    public void appendCsv(final StringBuilder sb) {
        super.appendCsv(sb);
        sb.append(",");
        CliUtils.appendDoubleQuoteString(sb, getDescription());
    }

    @Override
    public void appendFormattedOutput(final StringBuilder sb) {
        super.appendFormattedOutput(sb);
        PrettyUtils.appendLine(sb, "Description", getDescription());
    }

    public String getDescription() {
        return description;
    }
}
