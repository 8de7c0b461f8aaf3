/*
 * Holds one agile board's details for command-line output. The constructor reads the base fields
 * through super(obj) and only the type from JSON; projects, filter details, administrators and
 * quick filters stay null until their setters fill them in. Output comes in two forms that must
 * stay in step: appendCsvHeader writes the column titles and appendCsv writes a matching row, and
 * both add the filter and membership columns only when outputFormat is above 1.
 * appendFormattedOutput writes the same fields as labelled lines.
 */
package com.galdalin.agile.cli.objects;

import java.util.List;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.IdNameEntity;

public class RemoteAgileBoard extends IdNameEntity {
    protected String         type;
    protected List<String>   projects;
    protected String         filter;
    protected Long           filterId;
    protected List<String>   filterShares;
    protected String         filterOwner;
    protected String         filterQuery;
    protected List<String>   filterSubqueries;
    protected List<String>   administrators;
    /**
     * Filled only through setQuickFilters; neither the CSV nor the formatted output writes it.
     */
    protected List<RemoteQuickFilter> quickFilters;

    public RemoteAgileBoard(JSONObject obj) {
        super(obj);
        // Every other field declared above keeps its default null here, so the output methods must
        // tolerate nulls in the lists they guard.
        type = JsonUtils.getString(obj, "type");
    }

    public static void appendCsvHeader(final StringBuilder sb, final int outputFormat) {
        IdNameEntity.appendCsvHeader(sb);

        sb.append(",\"Type\"");
        // With outputFormat 1 the header is the base columns plus Type; with 2 or more it gains
        // eight more columns. appendCsv uses the same threshold so each row lines up with this
        // header.
        if (outputFormat > 1) {
            sb.append(",\"Projects\",\"Filter\",\"Filter Id\",\"Filter Owner\",\"Filter Shares\",\"Filter Query\",\"Filter Subquery\",\"Administrators\"");
        }
    }

    /**
     * Column order follows appendCsvHeader. Projects, Filter Shares and Administrators are
     * written only when their list is non-null; otherwise their column is left empty.
     */
    public void appendCsv(final StringBuilder sb, final int outputFormat) {
        // The base id and name columns come first, matching the order IdNameEntity.appendCsvHeader
        // writes them in the header.
        super.appendCsv(sb);

        sb.append(",");CliUtils.appendDoubleQuoteString(sb, getType());

        if (outputFormat > 1) {
            // The separator is written even when projects is null, so the Projects column keeps
            // its place with empty content instead of shifting later values left.
            sb.append(",");
            if (projects != null) {
                CliUtils.appendDoubleQuoteString(sb, CliUtils.listToSeparatedStringNoBlank(getProjects()));
            }

            // the "WithComma" variants supply the separator for the following column
            sb.append(",");CliUtils.appendDoubleQuoteStringWithComma(sb, getFilter());
            // Its trailing comma is the separator before Filter Owner, which is why no plain comma
            // is appended between these two values.
            CliUtils.appendDoubleQuoteStringWithComma(sb, getFilterId());
            CliUtils.appendDoubleQuoteString(sb, getFilterOwner());
            sb.append(",");
            if (filterShares != null) {
                CliUtils.appendDoubleQuoteString(sb, CliUtils.listToSeparatedStringNoBlank(getFilterShares()));
            }
            sb.append(",");CliUtils.appendDoubleQuoteString(sb, getFilterQuery());
            sb.append(",");CliUtils.appendDoubleQuoteString(sb, CliUtils.listToSeparatedStringNoBlank(getFilterSubqueries()));
            sb.append(",");
            if (administrators != null) {
                CliUtils.appendDoubleQuoteString(sb, CliUtils.listToSeparatedStringNoBlank(getAdministrators()));
            }
        }
    }

    @Override
    public void appendFormattedOutput(final StringBuilder sb) {
        super.appendFormattedOutput(sb);
        PrettyUtils.appendLine(sb, "Type", getType());
        // A null list produces no line at all here, whereas in the CSV row the same field still
        // takes an empty column.
        if (projects != null) {
            PrettyUtils.appendLine(sb, "Projects", CliUtils.listToSeparatedStringNoBlank(getProjects()));
        }
        PrettyUtils.appendLine(sb, "Filter", getFilter());
        PrettyUtils.appendLine(sb, "Filter Id", getFilterId());
        PrettyUtils.appendLine(sb, "Filter Owner", getFilterOwner());
        if (filterShares != null) {
            PrettyUtils.appendLine(sb, "Filter Shares", CliUtils.listToSeparatedStringNoBlank(getFilterShares()));
        }
        PrettyUtils.appendLine(sb, "Filter Query", getFilterQuery());
        PrettyUtils.appendLine(sb, "Filter Subquery", CliUtils.listToSeparatedStringNoBlank(getFilterSubqueries()));
        if (administrators != null) {
            PrettyUtils.appendLine(sb, "Administrators", CliUtils.listToSeparatedStringNoBlank(getAdministrators()));
        }
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public Long getFilterId() {
        return filterId;
    }

    public void setFilterId(final Long filterId) {
        this.filterId = filterId;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(final String filter) {
        this.filter = filter;
    }

    public String getFilterOwner() {
        return filterOwner;
    }

    public void setFilterOwner(final String owner) {
        this.filterOwner = owner;
    }

    public String getFilterQuery() { return filterQuery; }

    public void setFilterQuery(final String filterQuery) { this.filterQuery = filterQuery; }

    public List<String> getProjects() {
        return projects;
    }

    /**
     * The list reference is stored as given, so later changes the caller makes to that list show
     * up in the next output.
     */
    public void setProjects(final List<String> projects) {
        this.projects = projects;
    }

    public List<String> getFilterShares() {
        return filterShares;
    }

    public void setFilterShares(final List<String> shares) {
        this.filterShares = shares;
    }

    public List<String> getFilterSubqueries() {
        return filterSubqueries;
    }

    public void setFilterSubqueries(final List<String> filterSubqueries) { this.filterSubqueries = filterSubqueries; }

    public List<String> getAdministrators() {
        return administrators;
    }

    public void setAdministrators(final List<String> administrators) {
        this.administrators = administrators;
    }

    public List<RemoteQuickFilter> getQuickFilters() {
        return quickFilters;
    }

    public void setQuickFilters(final List<RemoteQuickFilter> quickFilters) {
        this.quickFilters = quickFilters;
    }

}
