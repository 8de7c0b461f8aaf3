/*
 * Runs the sprint actions of the agile client against the agile REST API. Each action sets up the
 * client's request helper (request type, post data, parameters) and then calls makeStandardRequest
 * with a sprint or board path. Actions that work from a board first resolve it through the board
 * helper to get its numeric id. Create and get store the sprint's name and id in the client's
 * replace map under sprint and sprintId for later action lines, while runFromSprintList hands one
 * such row per listed sprint to the run helper. Update, start and complete all go through
 * updateSprint with a partial JSON payload.
 */
package com.galdalin.agile.cli.helpers;

import com.galdalin.agile.cli.AgileClient;
import com.galdalin.agile.cli.objects.RemoteAgileBoard;
import com.galdalin.agile.cli.objects.RemoteSprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.RemoteResourceNotFoundException;
import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.CsvUtilities;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper.RequestType;

public class SprintHelper extends Helper {

    /**
     * Form of the dates that the agile REST API takes; dates given are read with --dateFormat.
     */
    static final String REST_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * Upper bound for one addIssuesToSprint call; the search asks for one key more than this so
     * that a result above the bound can be seen and refused.
     */
    static final int MAX_ISSUES = 50;

    public SprintHelper(AgileClient client) {
        super(client);
    }

    /**
     * Later replacement text can refer to the new sprint by sprint and sprintId.
     */
    public String createSprint(String name, Long id, String board, String startDate, String endDate) throws ClientException, RemoteRestException {
        // Resolves the board by id or by name to get the numeric id that the payload's
        // originBoardId needs.
        RemoteAgileBoard remoteBoard = client.getBoardHelper().getBoard(id, board, null, false, true);
        // Starts from the date payload, which holds only the dates that are not blank; name and
        // origin board are added on top.
        JSONObject jsonPayload = getDatePayload(startDate, endDate);
        jsonPayload.put("name", name);
        jsonPayload.put("originBoardId", remoteBoard.getId());

        // Request type and post data are set on the helper before makeStandardRequest sends them.
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(RequestType.POST);
        requestHelper.setPostData(jsonPayload);
        requestHelper.makeStandardRequest("/sprint");
        // The response body is read as the created sprint, and setReplacements stores its name and
        // id before the id string is also recorded as the client's reference replacement.
        RemoteSprint sprint = setReplacements(new RemoteSprint(requestHelper.getResponseJson()));
        client.setReferenceReplacement(sprint.getIdString());
        return "Sprint " + CliUtils.quoteString(name) + " created with id " + sprint.getId() + " for board " + CliUtils.quoteString(remoteBoard.getName()) + ".";
    }

    /**
     * With continueOnFailure, a sprint not found yields a message ending in "Ignore.".
     */
    public String deleteSprint(long id, boolean continueOnFailure) throws ClientException, RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(RequestType.DELETE);
        try {
            requestHelper.makeStandardRequest("/sprint/" + id);
        }
        catch (RemoteResourceNotFoundException e) {
            if (!continueOnFailure)
                throw e;
            // The server's not found message is kept and " Ignore." is appended, so a run can go
            // on past a missing sprint.
            return e.getMessage() + " Ignore.";
        }
        return "Sprint with id " + id + " deleted.";
    }

    public String getSprint(long id) throws ClientException, RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.makeStandardRequest("/sprint/" + id);
        // Name and id are stored for later lines before the details are formatted.
        RemoteSprint sprint = setReplacements(new RemoteSprint(requestHelper.getResponseJson()));
        StringBuilder sb = new StringBuilder();
        sprint.appendFormattedOutput(sb);
        return client.standardFinishNew("Sprint information for " + CliUtils.quoteString(sprint.getName()), sb);
    }

    /**
     * The header is left out when appending to an existing file.
     */
    public String getSprintListByBoard(Long id, String board, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteSprint> sprints = getSprintList(id, board, limit, pattern);
        StringBuilder sb = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemoteSprint.appendCsvHeader(sb);
            sb.append("\n");
        }
        for (RemoteSprint sprint : sprints) {
            // Each sprint becomes one CSV row in the header's column order: the base entity's id
            // and name, then state, start and end date.
            sprint.appendCsv(sb);
            sb.append("\n");
        }
        // The boolean passed is whether any row was found; a board with no matching sprints gives
        // "0 sprints in list" and false.
        return client.standardFinishNew(sprints.size() + " sprints in list", !sprints.isEmpty(), sb);
    }

    /**
     * Pages through the board's sprints 50 at a time, keeping those whose name matches the pattern,
     * until the last page or limit sprints.
     */
    protected List<RemoteSprint> getSprintList(Long id, String board, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // Same board resolution as createSprint; the board's id forms the list path.
        RemoteAgileBoard remoteBoard = client.getBoardHelper().getBoard(id, board, null, false, true);
        List<RemoteSprint> sprints = new ArrayList<>();
        Map<String, String> parameters = new HashMap<>();
        // Page size is fixed at 50 whatever the limit, so a limit of 5 still fetches a full page
        // and keeps the first 5 matches.
        parameters.put("maxResults", "50");
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        boolean isLast = false;
        // Paging stops when the server marks a page as last or when limit sprints are kept.
        // Example: limit 60 with 120 matching sprints: the page at startAt 0 adds 50, the page at
        // startAt 50 adds 10 and skips its other 40, and the loop ends with 60. A limit of 0 or
        // below makes no sprint request and returns an empty list.
        for (int index = 0; !isLast && sprints.size() < limit; index += 50) {
            parameters.put("startAt", Integer.toString(index));
            // Parameters are set again on each pass because startAt in the map has changed.
            requestHelper.setParameters(parameters);
            requestHelper.makeStandardRequest("/board/" + remoteBoard.getId() + "/sprint");
            JSONObject jsonResponse = requestHelper.getResponseJson();
            // When fewer than limit sprints match, this flag is what ends the paging.
            isLast = JsonUtils.getBoolean(jsonResponse, "isLast");
            for (Object obj : JsonUtils.getJsonArray(jsonResponse, "values")) {
                RemoteSprint sprint = new RemoteSprint((JSONObject) obj);
                // The size test is repeated for each item so one page cannot push the list past
                // limit; a null pattern keeps every sprint, and matches() needs the whole name to
                // match, not just a part of it.
                if (sprints.size() < limit && (pattern == null || pattern.matcher(sprint.getName()).matches()))
                    sprints.add(sprint);
            }
        }
        return sprints;
    }

    /**
     * Only the non-null values are changed.
     */
    public String updateSprint(long id, String name, String state, String startDate, String endDate) throws ClientException, RemoteRestException {
        // Dates pass through getDatePayload, so blank strings are treated like null and are not
        // sent.
        JSONObject jsonPayload = getDatePayload(startDate, endDate);
        if (name != null)
            jsonPayload.put("name", name);
        if (state != null)
            jsonPayload.put("state", state.toLowerCase());

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(RequestType.POST);
        requestHelper.setPostData(jsonPayload);
        requestHelper.makeStandardRequest("/sprint/" + id);
        // The response is read as a sprint to report its name and state; unlike create and get, no
        // replacements are set here.
        RemoteSprint sprint = new RemoteSprint(requestHelper.getResponseJson());
        return "Sprint " + CliUtils.quoteString(sprint.getName()) + " with id " + id + " updated. State is " + sprint.getState() + ".";
    }

    public String startSprint(long id, String startDate, String endDate) throws ClientException, RemoteRestException {
        // Starting is an update of the state to active, with optional new dates.
        return updateSprint(id, null, "active", startDate, endDate);
    }

    public String completeSprint(long id) throws ClientException, RemoteRestException {
        // Completing sends only the state closed; no name or dates are sent.
        return updateSprint(id, null, "closed", null, null);
    }

    /**
     * Issues come from the comma separated keys and from the jql search, together at most 50.
     */
    public String addIssuesToSprint(long id, String jql, String issue) throws ClientException, RemoteRestException {
        // A LinkedHashSet keeps the given order and drops duplicates, so a key listed twice, or
        // both listed and found by the jql, counts once.
        Set<String> issueKeys = new LinkedHashSet<>(CsvUtilities.csvDataAsListWithSingleQuote(issue));
        if (jql != null) {
            // The search runs through the Jira client's request helper rather than the agile one,
            // asking only for the key field.
            DefaultRequestHelper searchHelper = client.getJiraClient().getRequestHelper();
            // Asking for MAX_ISSUES + 1 keys lets the size check see a result that is too big: 51
            // hits with no listed keys give 51 keys, and the action fails instead of quietly
            // adding only 50.
            searchHelper.setParameters(Map.of("jql", jql, "maxResults", Integer.toString(MAX_ISSUES + 1), "fields", "key"));
            searchHelper.makeStandardRequest("/search");
            for (Object obj : JsonUtils.getJsonArray(searchHelper.getResponseJson(), "issues")) {
                issueKeys.add(JsonUtils.getString((JSONObject) obj, "key"));
            }
        }
        // The check comes before the sprint request, so a refused call sends no issues.
        if (issueKeys.size() > MAX_ISSUES)
            throw new ClientException("At most " + MAX_ISSUES + " issues can be added to a sprint at once.");

        JSONObject jsonPayload = new JSONObject();
        // The payload takes the keys as a list in set order.
        jsonPayload.put("issues", new ArrayList<>(issueKeys));
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(RequestType.POST);
        requestHelper.setPostData(jsonPayload);
        requestHelper.makeStandardRequest("/sprint/" + id + "/issue");
        return issueKeys.size() + " issues added to sprint with id " + id + ".";
    }

    /**
     * Runs the action lines for each sprint of the board, with sprint and sprintId replaced.
     */
    public String runFromSprintList(Long id, String board, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<Map<String, String>> rows = new ArrayList<>();
        // Each row maps the two replacement names to one sprint, in list order.
        for (RemoteSprint sprint : getSprintList(id, board, limit, pattern)) {
            rows.add(Map.of("sprint", sprint.getName(), "sprintId", sprint.getIdString()));
        }
        // continue, quiet and simulate are passed as whether the user gave each option.
        return client.getRunHelper().runEach(rows, client.getJsapResult().userSpecified("continue"),
                client.getJsapResult().userSpecified("quiet"), client.getJsapResult().userSpecified("simulate"));
    }

    /**
     * Overwrites any earlier sprint values in the client's replace map and returns the same sprint
     * so the call can wrap a constructor.
     */
    private RemoteSprint setReplacements(RemoteSprint sprint) {
        client.getReplaceMap().put("sprint", sprint.getName());
        client.getReplaceMap().put("sprintId", sprint.getIdString());
        return sprint;
    }

    /**
     * Each date given is converted from the user's date format into REST_DATE_FORMAT; with both
     * dates blank or null the payload comes back empty.
     */
    private JSONObject getDatePayload(String startDate, String endDate) throws ClientException {
        JSONObject jsonPayload = new JSONObject();
        if (StringUtils.isNotBlank(startDate))
            jsonPayload.put("startDate", client.getDateFormatHelper().convertDateString(startDate, REST_DATE_FORMAT));
        if (StringUtils.isNotBlank(endDate))
            jsonPayload.put("endDate", client.getDateFormatHelper().convertDateString(endDate, REST_DATE_FORMAT));
        return jsonPayload;
    }
}
