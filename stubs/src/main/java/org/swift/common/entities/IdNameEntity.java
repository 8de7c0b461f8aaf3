// Replacement of the outside CLI library, written for this project from the calls its code makes.
package org.swift.common.entities;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

/**
 * An item with an id and a name, read from JSON (the id may come as a number or a string).
 */
public class IdNameEntity implements Comparable<IdNameEntity> {
    protected Long id;
    protected String name;

    public IdNameEntity(JSONObject obj) {
        String value = JsonUtils.getString(obj, "id");
        id = value == null ? null : Long.valueOf(value);
        name = JsonUtils.getString(obj, "name");
    }

    public static void appendCsvHeader(final StringBuilder sb) {
        sb.append("\"Id\",\"Name\"");
    }

    public void appendCsv(final StringBuilder sb) {
        CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
        CliUtils.appendDoubleQuoteString(sb, getName());
    }

    public void appendFormattedOutput(final StringBuilder sb) {
        PrettyUtils.appendLine(sb, "Id", getId());
        PrettyUtils.appendLine(sb, "Name", getName());
    }

    /**
     * The first item whose name or id is the given text; null when none.
     */
    public static IdNameEntity findByNameOrId(final String nameOrId, final List<? extends IdNameEntity> list) {
        for (IdNameEntity entity : list) {
            if (nameOrId.equals(entity.getName()) || nameOrId.equals(entity.getIdString())) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public int compareTo(final IdNameEntity object) {
        return StringUtils.compare(getName(), object.getName());
    }

    public Long getId() {
        return id;
    }

    public String getIdString() {
        return id == null ? "" : id.toString();
    }

    public String getName() {
        return name;
    }
}
