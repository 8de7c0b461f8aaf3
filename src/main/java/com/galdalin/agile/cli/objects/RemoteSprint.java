/*
 * Holds one sprint read from the agile REST JSON: id and name through IdNameEntity, plus state and
 * the two dates as strings. The three fields extend both the CSV output, where appendCsvHeader and
 * appendCsv must keep the same column order, and the labelled detail output.
 */
package com.galdalin.agile.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.IdNameEntity;

/**
 * Dates stay in the form the server gives them.
 */
public class RemoteSprint extends IdNameEntity {
    private String                  state;
    private String                  startDate;
    private String                  endDate;

    public static void appendCsvHeader(final StringBuilder sb) {
        IdNameEntity.appendCsvHeader(sb);

        // Columns follow the base header in the order appendCsv writes the values: state, start
        // date, end date.
        sb.append(",\"State\",\"Start Date\",\"End Date\"");
    }

    public RemoteSprint(JSONObject obj) {
        super(obj);
        state = JsonUtils.getString(obj, "state");
        startDate = JsonUtils.getString(obj, "startDate");
        endDate = JsonUtils.getString(obj, "endDate");
    }

    @Override
    public void appendCsv(final StringBuilder sb) {
        super.appendCsv(sb);

        // The comma separates the base entity's last field from state; the end date is written
        // without a trailing comma, so none closes the row.
        sb.append(",");CliUtils.appendDoubleQuoteStringWithComma(sb, getState());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getStartDate());
        CliUtils.appendDoubleQuoteString(sb, getEndDate());
    }

    @Override
    public void appendFormattedOutput(final StringBuilder sb) {
        super.appendFormattedOutput(sb);
        PrettyUtils.appendLine(sb, "State", getState());
        PrettyUtils.appendLine(sb, "Start Date", getStartDate());
        PrettyUtils.appendLine(sb, "End Date", getEndDate());
    }

    public String getState() {
        return state;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
