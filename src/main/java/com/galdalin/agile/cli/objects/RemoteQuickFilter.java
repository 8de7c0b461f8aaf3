/*
 * Represents a board quick filter whose JSON "query" value is kept as its JQL. It adds a JQL
 * column after the base header and row, which must stay in the same order, and a JQL line after
 * the base formatted output. Sorting uses the base comparison first and then falls back to id.
 */
package com.galdalin.agile.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DateFormatHelper;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.IdNameDescriptionEntity;
import org.swift.common.entities.IdNameEntity;

public class RemoteQuickFilter extends IdNameDescriptionEntity {
    private String                  jql;

    public static void appendCsvHeader(final StringBuilder sb) {
        IdNameDescriptionEntity.appendCsvHeader(sb);

        sb.append(",\"JQL\"");
    }

    public RemoteQuickFilter(JSONObject obj) {
        super(obj);
        // The JSON key is "query" even though the field and the output label say JQL.
        jql = JsonUtils.getString(obj, "query");
    }

    @Override
    public void appendCsv(final StringBuilder sb) {
        super.appendCsv(sb);

        sb.append(",");CliUtils.appendDoubleQuoteString(sb, getJql());
    }

    public void appendFormattedOutput(final StringBuilder sb, final DateFormatHelper dateFormatHelper) {
        super.appendFormattedOutput(sb);
        PrettyUtils.appendLine(sb, "JQL", getJql());
    }

    public String getJql() {
        return jql;
    }

    @Override
    public int compareTo(final IdNameEntity object) {
        // Ties in the base comparison are broken by id in reverse: with this id 5 and the other 7,
        // 7 compared to 5 is positive, so id 5 sorts after id 7.
        int result = super.compareTo(object);
        if (result != 0) return result;
        return object.getId().compareTo(getId());
    }

    public void setJql(final String jql) {
        this.jql = jql;
    }
}
