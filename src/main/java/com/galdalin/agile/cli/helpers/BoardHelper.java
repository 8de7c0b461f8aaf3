/*
 * Manages agile boards and their quick filters on a Jira server through REST calls, and turns the
 * results into command-line messages, CSV lists and formatted output. A board is found either by
 * id or by scanning the full paged board list for a name. Details such as the filter, its shares,
 * projects, administrators and quick filters are then filled in from a separate rapid view
 * configuration endpoint. Each request is made by setting the type, parameters and payload on a
 * request helper, calling makeStandardRequest, and reading the response back from the same helper.
 * Many methods place board and quick filter names and ids in the client's replace map, which the
 * run-from methods apply to each line through findReplace.
 */
package com.galdalin.agile.cli.helpers;

import com.galdalin.agile.cli.AgileClient;
import com.galdalin.agile.cli.objects.RemoteAgileBoard;
import com.galdalin.agile.cli.objects.RemoteQuickFilter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.ParameterClientException;
import org.swift.common.cli.CliClient.RemoteResourceNotFoundException;
import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.CsvUtilities;
import org.swift.common.cli.DateFormatHelper;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.objects.TrackingCounts;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper.RequestContentType;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper.RequestType;
import org.swift.jira.cli.objects.ApplicationInfo;
import org.swift.jira.cli.objects.RemoteFilter;
import org.swift.jira.cli.objects.RemoteProject;

/**
 * The client used by every method is inherited from Helper and supplies request helpers, the Jira
 * client, output streams and the replace map.
 */
public class BoardHelper extends Helper {

    /**
     * Base path given to getRequestHelper for the rapid view config, quick filter, copy, release
     * and work data endpoints. The /board calls use the helper returned by the no-argument
     * getRequestHelper instead.
     */
    static final String GREENHOPPER_SERVICE = "/rest/greenhopper";
    static final String JIRA_DATE_FORMAT = "dd/MMM/yy";

    public BoardHelper(AgileClient client) {
        super(client);
    }

    /**
     * Without a filter id, builds or reuses a project filter before creating the board. For a
     * single project ABC, the JQL is "project in (ABC) order by Rank ASC" and the filter name is
     * "Filter for project ABC". An existing filter with exactly that name is reused instead of
     * creating a new one.
     */
    public String createBoard(String boardName, String type, Long boardFilterId, String projects, boolean favourite) throws ClientException, RemoteRestException {
        Long filterId = boardFilterId;
        if (filterId == null) {
            // Each CSV entry is resolved through getRemoteProject, so both the JQL and the
            // generated filter name use project keys.
            List<String> projectlist = CsvUtilities.csvDataAsListWithSingleQuote(projects);
            List<String> projectKeyList = new ArrayList<>();

            for (String project : projectlist) {
                RemoteProject remoteProject = client.getJiraClient().getProjectHelper().getRemoteProject(project);
                projectKeyList.add(remoteProject.getKey());
            }

            String boardJql = "project in (" + CliUtils.listToSeparatedString(projectKeyList) + ") order by Rank ASC";
            // The name uses "projects" for any count other than one, so the word depends on how
            // many entries were given.
            String projectFilterName = "Filter for project" + (projectlist.size() == 1 ? "" : "s") + " " + CliUtils.listToSeparatedString(projectKeyList);
            // Pattern.LITERAL keeps characters in the generated name from acting as regex syntax,
            // and the filter lookup asks for only one result.
            RemoteFilter remoteFilter = (RemoteFilter)RemoteFilter.findByNameOrId(projectFilterName, client.getJiraClient().getFilterHelper().getFilterListInternal(false, 1, Pattern.compile(projectFilterName, Pattern.LITERAL)));
            try {
                // A new filter is marked as a favourite when the caller asks for it, and always on
                // a non-cloud server.
                if (remoteFilter == null) {
                    // autocreate new filter off of project filter name
                    remoteFilter = client.getJiraClient().getFilterHelper().createFilterInternal(projectFilterName, boardJql, "Auto created for board" + CliUtils.quoteString(boardName), (favourite || !client.isCloud()));
                    client.getOut().println(client.getJiraClient().getFilterHelper().getCreateFilterMessage(remoteFilter));
                }
            }
            catch (RemoteRestException e) {
                // Only a failure while creating the filter is converted, into a ClientException
                // that names the filter so the user can pass an explicit filter instead.
                throw new ClientException("Unable to auto create a filter " + CliUtils.quoteString(projectFilterName) + ". Provide a filter on the request or determine why the create of the filter could not be done. Exception: " + e.getMessage());
            }
            // Whether the filter was found or just created, its id becomes the board's filter.
            filterId = remoteFilter.getId();
        }

        // After creation, the board name and id go into the replace map, and the id becomes the
        // reference replacement for later commands.
        RemoteAgileBoard retval = createBoardInternal(boardName, type, filterId);
        client.getReplaceMap().put("board", retval.getName());
        client.getReplaceMap().put("boardId", retval.getIdString());
        client.setReferenceReplacement(retval.getIdString());
        return "Board " + CliUtils.quoteString(boardName) + " created with id " + retval.getId() + " and assocated with filter with id " + filterId + ".";
    }

    /**
     * Posts name, type and filter id to /board and builds the board from the legacy JSON response.
     * No details are loaded, so the filter, administrator and quick filter fields stay unset.
     */
    public RemoteAgileBoard createBoardInternal(String boardName, String type, Long filterId) throws ClientException, RemoteRestException {

        JSONObject jsonPayload = new JSONObject();

        jsonPayload.put("name", boardName);
        jsonPayload.put("type", type);
        jsonPayload.put("filterId", filterId);

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(RequestType.POST);
        requestHelper.setPostData(jsonPayload);
        requestHelper.makeStandardRequest("/board");
        return new RemoteAgileBoard(requestHelper.getResponseJsonLegacy());
    }

    /**
     * An explicitly given id takes precedence. Otherwise the name comes from the board parameter,
     * falling back to the name parameter, and is resolved through the board list. When the name is
     * missing and continueOnFailure is set, the id stays null. No delete request is sent, and the
     * returned message ends with " Ignore.".
     */
    public String deleteBoard(boolean deleteFilter, boolean continueOnFailure) throws ClientException, RemoteRestException {

        String retval = "";
        Long id = (client.getJsapResult().userSpecified("id")) ? Long.valueOf(client.getLong("id")) : null;
        String name = null;
        RemoteAgileBoard oldBoard = null;
        if (id == null) {
            name = client.getString("board", client.getString("name"));
            if (name.equals(""))
                throw new ParameterClientException("This function requires a non-blank value for either id or board parameters.");

            // Lookup throws itself unless continueOnFailure is set, so the null branch below is
            // reached mainly in continue mode.
            oldBoard = findBoard(name, null, !continueOnFailure);
            if (oldBoard == null) {
                retval = getBoardNotFoundMessage(name, null);
                if (!continueOnFailure)
                    throw new ClientException(retval);
                else
                    retval = retval + " Ignore.";
            }
            else
                id = oldBoard.getId();
        }

        Long filterId = null;
        String filterName = null;
        String boardName = (oldBoard != null) ? oldBoard.getName() : null;
        // An id of 0 is treated like no id, and nothing is deleted.
        if (id != null && id.longValue() != 0L) {
            // List entries carry no filter information, so the board is fetched by id through
            // findBoard, which also loads details and so supplies the filter id and name.
            if (deleteFilter) {
                // board details carry the filter to delete
                RemoteAgileBoard remoteBoard = findBoard(id.longValue());
                filterId = remoteBoard.getFilterId();
                filterName = remoteBoard.getFilter();
                boardName = remoteBoard.getName();
            }
            try {
                DefaultRequestHelper requestHelper = client.getRequestHelper();
                requestHelper.setRequestType(RequestType.DELETE);
                requestHelper.makeStandardRequest("/board/" + id);
                // The name is added to the message only when it is known, either from the name
                // lookup or from the details fetch.
                retval = "Board with id " + id + " deleted." + ((boardName != null) ? " Board had name " + CliUtils.quoteString(boardName) + "." : "");
                if (deleteFilter) {
                    // The filter is deleted only after the board DELETE returned without an
                    // exception. A missing or zero filter id produces a warning rather than an
                    // error.
                    if (filterId != null && filterId.longValue() != 0L) {
                        client.getJiraClient().getFilterHelper().deleteFilterInternal(filterId);
                        client.getOut().println("Filter " + CliUtils.quoteString(filterName) + " deleted.");
                    }
                    else {
                        // filter deletion is optional, so show the filter deletion but don't worry if it is not found
                        client.getOut().println("Warning: filter " + CliUtils.quoteString(filterName) + " could not be found. Request to delete filter was ignored.");
                    }
                }
            }
            catch (RemoteResourceNotFoundException e) {
                // Only a not-found response is absorbed here; other exceptions from the delete or
                // the filter removal still propagate.
                if (!continueOnFailure)
                    throw e;
                else
                    retval = e.getMessage() + " Ignore.";
            }
        }
        return retval;
    }

    /**
     * Resolves the board with details, publishes its name and id for replacement, and formats the
     * full board description as the command output.
     */
    public String getBoard(Long id, String board, String type) throws ClientException, RemoteRestException {
        // this function will also need to get the extra board details
        RemoteAgileBoard remoteBoard = getBoard(id, board, type, true, true);
        client.getReplaceMap().put("board", remoteBoard.getName());
        client.getReplaceMap().put("boardId", remoteBoard.getIdString());
        StringBuilder sb = new StringBuilder();
        remoteBoard.appendFormattedOutput(sb);
        return client.standardFinishNew("Board information for " + CliUtils.quoteString(remoteBoard.getName()), sb);
    }

    /**
     * An id takes precedence, and findBoard(long) always loads details. The type filter is then
     * ignored. Name lookup checks the type and raises ClientException when nothing matches, and
     * loads details only when needDetails is true.
     */
    public RemoteAgileBoard getBoard(Long id, String board, String type, boolean needDetails, boolean throwException) throws ClientException, RemoteRestException {
        RemoteAgileBoard remoteBoard;
        if (id != null) {
            remoteBoard = findBoard(id.longValue());
        }
        else {
            remoteBoard = findBoard(board, type, true);
            if (needDetails)
                getBoardDetails(remoteBoard);
        }
        return remoteBoard;
    }

    /**
     * Single GET of /board/{id} parsed from the legacy JSON. Unlike findBoard(long), it makes no
     * details request.
     */
    public RemoteAgileBoard getBoard(long id) throws ClientException, RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.makeStandardRequest("/board/" + id);
        return new RemoteAgileBoard(requestHelper.getResponseJsonLegacy());
    }

    /**
     * Two requests in a row: the board itself, then the rapid view edit model that getBoardDetails
     * merges into the same object.
     */
    public RemoteAgileBoard findBoard(long id) throws ClientException, RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.makeStandardRequest("/board/" + id);
        return getBoardDetails(new RemoteAgileBoard(requestHelper.getResponseJson()));
    }

    /**
     * Scans every board, without details, for the first exact name match in the sorted list order.
     * A null type matches any type, and any other type is compared without regard to case. If no
     * name matches and the name is all digits, it is matched against board ids instead. For
     * example, "42" finds the board with id 42 when no board is named "42".
     */
    public RemoteAgileBoard findBoard(String name, String type, boolean throwException) throws ClientException, RemoteRestException {
        RemoteAgileBoard retval = null;
        List<RemoteAgileBoard> boards = getBoardList(false, Integer.MAX_VALUE, null);
        for (RemoteAgileBoard board : boards) {
            if (name.equals(board.getName()) && type == null) {
                retval = board;
                break;
            }
            else if (name.equals(board.getName()) && type.equalsIgnoreCase(board.getType())) {
                retval = board;
                break;
            }
        }
        if (retval == null && StringUtils.isNumeric(name)) {
            for (RemoteAgileBoard board : boards) {
                if (name.equals(board.getIdString())) {
                    retval = board;
                    break;
                }
            }
        }
        if (throwException && retval == null)
            throw new ClientException(getBoardNotFoundMessage(name, type));
        return retval;
    }

    /**
     * The type argument is accepted so callers can pass it along, but the message text uses only
     * the board name.
     */
    protected String getBoardNotFoundMessage(String board, String type) {
        return "Board " + CliUtils.quoteString(board) + " not found.";
    }

    /**
     * Any output format above 1 loads details for every board, which costs one extra request per
     * board. The CSV header is left out when the output appends to a file that already exists.
     */
    public String getBoardList(int outputFormat, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        List<RemoteAgileBoard> boards = getBoardList((outputFormat > 1), limit, pattern);

        if (!client.isExistingFileWithAppend()) {
            RemoteAgileBoard.appendCsvHeader(sb, outputFormat);
            sb.append("\n");
        }
        
        for (RemoteAgileBoard board : boards) {
            if (pattern != null) {
                Matcher matcher = pattern.matcher(board.getName());
                if (!matcher.matches())
                    continue;  // if set, pattern must match
            }
            board.appendCsv(sb, outputFormat);
            sb.append("\n");
            ++count;
        }
        // The count covers only the rows written. standardFinishNew receives whether any row was
        // written.
        String message = count + " boards in list";
        return client.standardFinishNew(message, (count > 0), sb);
    }

    /**
     * Pages through /board 50 boards at a time, stopping when the server reports isLast or when
     * enough boards have been kept. The pattern must match the whole name. Filtering happens
     * before the limit is counted, so paging continues until limit matches are found. For example,
     * a limit of 120 requests startAt 0, 50 and 100, and stops once the 120th match is added.
     */
    public List<RemoteAgileBoard> getBoardList(boolean getDetails, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        List<RemoteAgileBoard> remoteBoards = new ArrayList<>();

        int maxResults = 50;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("maxResults", Integer.toString(maxResults));
        boolean isLast = false;

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        int index = 0;

        while (!isLast) {
            // The same parameter map is reused, and only startAt changes between pages.
            parameters.put("startAt", Integer.toString(index));
            requestHelper.setParameters(parameters);
            requestHelper.makeStandardRequest("/board");
            JSONObject jsonResponse = client.getJsonWithVerboseLogging(requestHelper.getResponseData());
            isLast = JsonUtils.getBoolean(jsonResponse, "isLast");
            // The values array is read as a string and parsed again into a list. Entries that are
            // not JSON objects are skipped.
            JSONArray jsonResponseArray = JsonUtils.getJsonArray(JsonUtils.getString(jsonResponse, "values"));

            for (Object obj : jsonResponseArray) {
                if (!(obj instanceof JSONObject))
                    continue;

                RemoteAgileBoard board = new RemoteAgileBoard((JSONObject) obj);
                if (pattern != null) {
                    Matcher matcher = pattern.matcher(board.getName());
                    if (!matcher.matches())
                        continue;  // if set, pattern must match
                }
                if (getDetails) {
                    getBoardDetails(board);
                }

                remoteBoards.add(board);
                if (remoteBoards.size() >= limit)
                    break;
            }

            // The offset advances by the requested page size, not by the number of entries the
            // server returned.
            index += maxResults;
            if (remoteBoards.size() >= limit)
                break;
        }

        // Sorting happens after the limit is applied. The kept boards are therefore the first
        // matches in server order, returned in the board's natural order.
        Collections.sort(remoteBoards);
        return remoteBoards;
    }

    /**
     * Runs every run-from line once per listed board, with board and boardId set in the replace
     * map. After a failed line, the remaining lines for the current board still run. Later boards
     * are skipped unless the continue option was given.
     */
    public String runFromBoardList(int limit, Pattern pattern) throws ClientException, RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();
        List<String> lines = client.getRunFromLineList();
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueFlag = client.getJsapResult().userSpecified("continue");
        List<RemoteAgileBoard> remoteBoards = getBoardList(false, limit, pattern);

        for (RemoteAgileBoard board : remoteBoards) {
            if (!tracking.noBad() && !continueFlag)
                continue;
            client.getReplaceMap().put("board", board.getName());
            client.getReplaceMap().put("boardId", board.getIdString());
            for (String line : lines) {
                // Replacement happens before the action-line check, so the check sees the
                // substituted text. It is applied again to the line produced by
                // updateLineWithCommon.
                line = client.findReplace(line);
                if (!client.isActionLine(line, quiet))
                    continue;

                line = client.updateLineWithCommon(line);
                if (client.doSingleRunLine(client.findReplace(line), quiet, simulate))
                    tracking.addGood();
                else
                    tracking.addBad();
            }
        }
        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    /**
     * Fills the given board in place from the rapid view edit model and returns the same object.
     * The board id must already be set, because it is sent as rapidViewId.
     */
    protected RemoteAgileBoard getBoardDetails(RemoteAgileBoard remoteBoard) throws ClientException, RemoteRestException {

        DefaultRequestHelper requestHelper = client.getRequestHelper(GREENHOPPER_SERVICE);
        List<String> administrators = new ArrayList<>();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("rapidViewId", Long.toString(remoteBoard.getId()));
        requestHelper.setRequestType(RequestType.GET);
        requestHelper.setParameters(parameters);
        requestHelper.makeStandardRequest("/rapidviewconfig/editmodel.json");
        JSONObject jsonResponse = requestHelper.getResponseJsonLegacy();

        // Filter subqueries are recorded only for boards whose sprint support is turned off.
        boolean isSprintSupportEnabled = (Boolean) jsonResponse.get("isSprintSupportEnabled");
        if (!isSprintSupportEnabled) {
            List<JSONObject> subQueryList = JsonUtils.getJsonArray(JsonUtils.getString(((JSONObject)jsonResponse.get("subqueryConfig")), "subqueries"));
            List<String> subQueries = subQueryList.stream()
                    .map(q ->  (String) q.get("query"))
                    .collect(Collectors.toList());
            remoteBoard.setFilterSubqueries(subQueries);
        }

        // The filter id, name, JQL and owner user name all come from filterConfig. Those are the
        // values that deleteBoard and updateBoardFilterDetails depend on.
        JSONObject filterConfig = (JSONObject) jsonResponse.get("filterConfig");
        remoteBoard.setFilterId((Long) filterConfig.get("id"));
        remoteBoard.setFilter((String) filterConfig.get("name"));
        remoteBoard.setFilterQuery((String) filterConfig.get("query"));
        remoteBoard.setFilterOwner((String) ((JSONObject) filterConfig.get("owner")).get("userName"));

        // Each share entry reads only its first value. For example, "Group: developers" becomes
        // "Group: developers", and a text with no colon becomes "<type>: <text>". Group is tested
        // before Project. A text with a colon that names neither is dropped.
        List<JSONObject> filterShareList = JsonUtils.getJsonArray(JsonUtils.getString(filterConfig, "permissionEntries"));
        List<String> filterShares = new ArrayList<>();
        for (JSONObject filterShare : filterShareList) {
            List<JSONObject> filterValues = JsonUtils.getJsonArray(JsonUtils.getString(filterShare, "values"));
            String filterValue = (String) filterValues.get(0).get("name");
            if(filterValue != null && filterValue.contains("Group") && filterValue.contains(":")){
                filterShares.add("Group: " + filterValue.substring(filterValue.lastIndexOf(":") + 1, filterValue.length()).trim());
            }
            else if(filterValue != null && filterValue.contains("Project") && filterValue.contains(":")){
                filterShares.add("Project: " + filterValue.substring(filterValue.lastIndexOf(":") + 1, filterValue.length()).trim());
            }
            else if(filterValue != null && !filterValue.contains(":")){
                filterShares.add(filterValues.get(0).get("type") + ": " + filterValue);
            }
        }
        remoteBoard.setFilterShares(filterShares);

        // Only the project keys from the filter's query projects are kept.
        List<JSONObject> linkedProjectList = JsonUtils.getJsonArray(JsonUtils.getString(((JSONObject)filterConfig.get("queryProjects")), "projects"));
        List<String> linkedProjects = linkedProjectList.stream()
                .map(p ->  (String) p.get("key"))
                .collect(Collectors.toList());
        remoteBoard.setProjects(linkedProjects);

        // Administrators are stored as "Group: key" entries followed by "User: key" entries.
        // addOrSetBoardAdministrators splits them back on the word "Group" and the text after
        // the last colon.
        List<JSONObject> adminGroups = JsonUtils.getJsonArray(JsonUtils.getString(((JSONObject)jsonResponse.get("boardAdmins")), "groupKeys"));
        // Group keys are checked for null before mapping. Groups are added first so they precede
        // users in the administrator list.
        List<String> adminGroupIds = adminGroups != null ? adminGroups.stream()
                .map(gr -> "Group: " + gr.get("key"))
                .collect(Collectors.toList()) : null;
        if (adminGroupIds != null) {
            administrators.addAll(adminGroupIds);
        }


        // User keys are mapped directly, so a missing userKeys array is not handled the way a
        // missing group list is.
        List<JSONObject> adminUsers = JsonUtils.getJsonArray(JsonUtils.getString(((JSONObject)jsonResponse.get("boardAdmins")), "userKeys"));
        List<String> adminUserIds = adminUsers.stream()
                .map(us -> "User: " + us.get("key"))
                .collect(Collectors.toList());

        if (adminUserIds != null) {
            administrators.addAll(adminUserIds);
        }
        remoteBoard.setAdministrators(administrators);

        // Each quick filter object is wrapped as a RemoteQuickFilter. This list is what the quick
        // filter search, list and run methods work on.
        List<JSONObject> quickFilters = JsonUtils.getJsonArray(JsonUtils.getString(((JSONObject)jsonResponse.get("quickFilterConfig")), "quickFilters"));
        List<RemoteQuickFilter> remoteQuickFilterList = quickFilters.stream()
                .map(qf -> new RemoteQuickFilter(qf))
                .collect(Collectors.toList());
        remoteBoard.setQuickFilters(remoteQuickFilterList);

        return remoteBoard;
    }

    /**
     * The board is loaded with details because a filter update needs its current filter id, name
     * and query. A null name, filter name or JQL means that part stays unchanged.
     */
    public String updateBoard(Long id, String board, String name, String filterName, String jql) throws ClientException, RemoteRestException {
        RemoteAgileBoard remoteBoard = getBoard(id, board, null, true, true);
        Map<String, String> paramDetails= new HashMap<>();
        paramDetails.put("board", name);
        paramDetails.put("filterName", filterName);
        paramDetails.put("jql", jql);

        return updateBoardDetails(remoteBoard, paramDetails);
    }

    /**
     * The rename runs before the filter update. If the filter update then throws, the rename has
     * already taken effect. The two messages are joined by a space, and null is returned when
     * nothing was requested.
     */
    protected String updateBoardDetails(RemoteAgileBoard remoteBoard, Map<String, String> paramDetails) throws ClientException, RemoteRestException {
        String message = null;

        if (paramDetails.get("board") != null) {
            message = renameBoard (remoteBoard, paramDetails.get("board"));
        }
        if (paramDetails.get("filterName") != null || paramDetails.get("jql") != null) {
            if (message != null) {
                message = message + " " + updateBoardFilterDetails(remoteBoard, paramDetails);
            }
            else {
                message = updateBoardFilterDetails(remoteBoard, paramDetails);
            }
        }
        return message;
    }

    /**
     * Sends the board id and new name to /rapidviewconfig/name as a JSON PUT. Any response code
     * other than 200 becomes a RemoteRestException.
     */
    protected String renameBoard(RemoteAgileBoard remoteBoard, String board) throws ClientException, RemoteRestException {
        String message = null;
        DefaultRequestHelper requestHelper = client.getRequestHelper(GREENHOPPER_SERVICE);
        JSONObject jsonPayload = new JSONObject();
        jsonPayload.put("id", remoteBoard.getId());
        jsonPayload.put("name", board);

        requestHelper.setRequestType(RequestType.PUT);
        requestHelper.setContentType(RequestContentType.JSON);
        requestHelper.setPostData(jsonPayload);
        requestHelper.makeStandardRequest("/rapidviewconfig/name");
        if (requestHelper.getResponseCode() == HttpURLConnection.HTTP_OK) {
            message = "Board with id " + remoteBoard.getId() + " renamed to " + CliUtils.quoteString(board) + ".";
        }
        else {
            throw new RemoteRestException("Board rename failed.");
        }
        return message;
    }

    /**
     * Both name and jql are always sent, a null one replaced by the board's current filter name or
     * query, together with the filter's current description and favourite set to true. This uses
     * the Jira client's request helper, not the board one.
     */
    protected String updateBoardFilterDetails(RemoteAgileBoard remoteBoard, Map<String, String> paramDetails) throws ClientException, RemoteRestException {
        String message = null;
        // The filter lives in Jira, so the Jira client's request helper is used rather than the
        // rapid view one.
        DefaultRequestHelper requestHelper = client.getJiraClient().getRequestHelper();
        JSONObject jsonPayload = new JSONObject();
        jsonPayload.put("name", ObjectUtils.defaultIfNull(paramDetails.get("filterName"), remoteBoard.getFilter()));
        jsonPayload.put("jql", ObjectUtils.defaultIfNull(paramDetails.get("jql"), remoteBoard.getFilterQuery()));
        // Fetching the filter first lets the PUT send back its current description along with the
        // new name and JQL.
        requestHelper.makeStandardRequest("/filter/" + remoteBoard.getFilterId());
        jsonPayload.put("description", JsonUtils.getString(requestHelper.getResponseJson(), "description"));
        jsonPayload.put("favourite", true);

        requestHelper.setRequestType(RequestType.PUT);
        requestHelper.setContentType(RequestContentType.JSON);
        requestHelper.setPostData(jsonPayload);
        requestHelper.makeStandardRequest("/filter/" + remoteBoard.getFilterId());

        // Only a 200 response counts as success. Any other code raises RemoteRestException.
        if (requestHelper.getResponseCode() == HttpURLConnection.HTTP_OK) {
            message = "Filter details updated.";
        }
        else {
            throw new RemoteRestException("Filter details update failed.");
        }
        return message;
    }

    /**
     * The board is copied by a PUT to /rapidview/{id}/copy, and the response describes the new
     * board. Its name and id replace the source board's values in the replace map and the
     * reference replacement. When a name is given, the copy is then renamed and the replace map
     * board entry is updated.
     */
    public String copyBoard(Long id, String board, String name) throws ClientException, RemoteRestException {
        RemoteAgileBoard remoteBoard = getBoard(id, board, null, true, true);
        DefaultRequestHelper requestHelper = client.getRequestHelper(GREENHOPPER_SERVICE);
        JSONObject jsonPayload = new JSONObject();
        jsonPayload.put("id", remoteBoard.getId());

        requestHelper.setRequestType(RequestType.PUT);
        requestHelper.setContentType(RequestContentType.JSON);
        requestHelper.setPostData(jsonPayload);
        requestHelper.makeStandardRequest("/rapidview/" + remoteBoard.getId() + "/copy");
        String retval = null;

        if (requestHelper.getResponseCode() == HttpURLConnection.HTTP_OK) {
            RemoteAgileBoard createdRemoteBoard = new RemoteAgileBoard(requestHelper.getResponseJson());
            client.getReplaceMap().put("board", createdRemoteBoard.getName());
            client.getReplaceMap().put("boardId", createdRemoteBoard.getIdString());
            client.setReferenceReplacement(createdRemoteBoard.getIdString());
            retval = "Board copied to " + CliUtils.quoteString(createdRemoteBoard.getName()) + " with id " + createdRemoteBoard.getId() + ". ";
            if (StringUtils.isNotBlank(name)) {
                try {
                    retval = retval + renameBoard(createdRemoteBoard, name);
                    client.getReplaceMap().put("board", name);
                }
                catch (ClientException | RemoteRestException e) {
                    retval = retval + "Error occurred renaming board.";
                    throw new ClientException(retval);
                }
            }
        }
        else {
            // Any non-200 copy response raises RemoteRestException, and no replacements are set.
            throw new RemoteRestException("Board failed to be copy.");
        }
        return retval;
    }

    /**
     * Returns true or throws; it never returns false. The type must match exactly, including case,
     * unlike the case-insensitive match in findBoard.
     */
    protected boolean validateBoardType(RemoteAgileBoard remoteBoard, String type) throws ClientException, RemoteRestException {
        boolean retval = false;
        if (remoteBoard != null && type.equals(remoteBoard.getType()))
            retval = true;
        else
            throw new ClientException(getBoardNotValidMessage(remoteBoard.getName()));
        return retval;
    }

    protected String getBoardNotValidMessage(String board) {
        return "Board " + CliUtils.quoteString(board) + " not a valid type.";
    }

    /**
     * The board is resolved without details because only its id is needed. The release date is
     * converted into the server's date picker format, taken from the application info. The release
     * goes to the board's last column, as found by getReleaseColumnData. The message names the
     * board if one was given, otherwise its id.
     */
    public String releaseVersion(Long id, String board, String project, String versionName, String releaseDate,
            String description, DateFormatHelper dateFormatHelper) throws ClientException, RemoteRestException {
        RemoteAgileBoard remoteBoard = client.getBoardHelper().getBoard(id, board, null, false, true);

        DefaultRequestHelper requestHelper = client.getRequestHelper(GREENHOPPER_SERVICE);
        ApplicationInfo applicationInfo = client.getJiraClient().getSystemHelper().getApplicationInfo();
        JSONObject jsonPayload = new JSONObject();
        jsonPayload.put("versionName", versionName);
        jsonPayload.put("releaseDate", dateFormatHelper.convertDateString(releaseDate, applicationInfo.getPickerDateFormat()));
        jsonPayload.put("description", description);
        jsonPayload.put("rapidViewId", remoteBoard.getId());
        jsonPayload.put("columnId", getReleaseColumnData(remoteBoard.getId()));

        requestHelper.setRequestType(RequestType.POST);
        requestHelper.setPostData(jsonPayload);
        requestHelper.makeStandardRequest("/release");
        return "Version " + CliUtils.quoteString(versionName) + " added and released for board " + (board != null && !"".equals(board) ? CliUtils.quoteString(board) : CliUtils.quoteString(id.toString())) + ".";

    }

    /**
     * Reads the board's work data and returns the id of the last entry in columnsData.columns.
     * That is the column the release request is posted with. A null last entry yields 0.
     */
    private Long getReleaseColumnData(Long boardId) throws ClientException, RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper(GREENHOPPER_SERVICE);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("rapidViewId", Long.toString(boardId));
        requestHelper.setRequestType(RequestType.GET);
        requestHelper.setParameters(parameters);
        requestHelper.makeStandardRequest("/xboard/work/allData.json");
        List<JSONObject> columns = JsonUtils.getJsonArray(JsonUtils.getJson(JsonUtils.getString(requestHelper.getResponseJsonLegacy(), "columnsData")), "columns");
        JSONObject lastColumn = columns.get(columns.size() - 1);
        return lastColumn != null ? (Long) lastColumn.get("id") : 0L;
    }

    /**
     * When isAdd is true, the given users and groups are merged with the current
     * administrators. When it is false, they replace them. Sets drop duplicates before the PUT.
     * The add path only skips empty strings, while the set path also skips null.
     */
    public String addOrSetBoardAdministrators(Long id, String board, String users, String group,
            boolean isAdd) throws ClientException, RemoteRestException {

        // Details are loaded so that the add path can read the current administrators, which are
        // stored as "Group: key" and "User: key" strings by getBoardDetails.
        RemoteAgileBoard remoteBoard = client.getBoardHelper().getBoard(id, board, null, true, true);
        Set<String> userAdministrators = null;
        Set<String> groupAdministrators = null;
        String message = null;
        if (isAdd) {
            List<String> currentAdministrators = remoteBoard.getAdministrators();
            userAdministrators = new HashSet<>();
            groupAdministrators = new HashSet<>();

            // Entries containing "Group" go into the group set, and all others into the user set,
            // using the text after the last colon. The requested CSV values are also merged inside
            // the loop. The sets remove the repeats, so each key ends up once.
            for (String administrator : currentAdministrators) {
                if (administrator.contains("Group")) {
                    List<String> groupIds = CsvUtilities.csvDataAsListWithSingleQuote(group);
                    groupAdministrators.add(administrator.substring(administrator.lastIndexOf(":") + 1, administrator.length()).trim());
                    groupAdministrators.addAll(groupIds);
                }
                else {
                    List<String> userKeys = CsvUtilities.csvDataAsListWithSingleQuote(users);
                    userAdministrators.add(administrator.substring(administrator.lastIndexOf(":") + 1, administrator.length()).trim());
                    userAdministrators.addAll(userKeys);
                }
            }

            // Without these additions, new users and groups would be lost when the board has no
            // current administrators in a category.
            if (!"".equals(users)) {
                List<String> userKeys = CsvUtilities.csvDataAsListWithSingleQuote(users);
                userAdministrators.addAll(userKeys);
            }
            if (!"".equals(group)) {
                List<String> groupIds = CsvUtilities.csvDataAsListWithSingleQuote(group);
                groupAdministrators.addAll(groupIds);
            }
        }
        else {
            userAdministrators = new HashSet<>();
            groupAdministrators = new HashSet<>();
            if (users != null && !"".equals(users)) {
                List<String> userKeys = CsvUtilities.csvDataAsListWithSingleQuote(users);
                userAdministrators.addAll(userKeys);
            }
            if (group != null && !"".equals(group)) {
                List<String> groupIds = CsvUtilities.csvDataAsListWithSingleQuote(group);
                groupAdministrators.addAll(groupIds);
            }
        }

        // The payload holds the board id and a boardAdmins object with userKeys and groupKeys
        // lists. Their order follows the sets' iteration order.
        JSONObject jsonPayload = new JSONObject();
        jsonPayload.put("id", remoteBoard.getId());
        JSONObject administrators = new JSONObject();

        List<String> userList = new ArrayList<String>(userAdministrators);
        List<String> groupList = new ArrayList<String>(groupAdministrators);
        administrators.put("userKeys", userList);
        administrators.put("groupKeys", groupList);
        jsonPayload.put("boardAdmins", administrators);

        // A single PUT replaces the board's whole administrator configuration. This is why the add
        // path must resend the current administrators.
        DefaultRequestHelper requestHelper = client.getRequestHelper(GREENHOPPER_SERVICE);
        requestHelper.setRequestType(RequestType.PUT);
        requestHelper.setPostData(jsonPayload);
        requestHelper.makeStandardRequest("/rapidviewconfig/boardadmins");
        if (isAdd)
            message = "Administrators added to board " + (board != null && !"".equals(board) ? CliUtils.quoteString(board) : CliUtils.quoteString(id.toString())) + ".";
        else
            message = "Administrators set for board " + (board != null && !"".equals(board) ? CliUtils.quoteString(board) : CliUtils.quoteString(id.toString())) + ".";
        return message;
    }

    /**
     * Lists the quick filters of a board, which is loaded with details, as CSV. The header is left
     * out when appending to a file that already exists.
     */
    public String getQuickFilterList(Long id, String board, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        RemoteAgileBoard remoteBoard = client.getBoardHelper().getBoard(id, board, null, true, true);
        List<RemoteQuickFilter> quickFiltersList = getQuickFilterListInternal(remoteBoard, limit, pattern);

        if (!client.isExistingFileWithAppend()) {
            RemoteQuickFilter.appendCsvHeader(sb);
            sb.append("\n");
        }

        for (RemoteQuickFilter filter : quickFiltersList) {
            filter.appendCsv(sb);
            sb.append("\n");
            ++count;
        }
        String message = count + " quick filters in list";
        return client.standardFinishNew(message, (count > 0), sb);
    }

    /**
     * Keeps the board's quick filters, in their stored order, whose names fully match the pattern.
     * The limit counts only kept filters and is checked after each one is added.
     */
    protected List<RemoteQuickFilter> getQuickFilterListInternal(RemoteAgileBoard remoteBoard, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteQuickFilter> remoteQuickFilters = new ArrayList<>();
        int count = 0;
        for (RemoteQuickFilter filter : remoteBoard.getQuickFilters()) {
            if (pattern != null) {
                Matcher matcher = pattern.matcher(filter.getName());
                if (!matcher.matches())
                    continue;  // if set, pattern must match
            }
            remoteQuickFilters.add(filter);
            ++count;
            if (count >= limit)
                break;
        }
        return remoteQuickFilters;
    }

    /**
     * The add path posts existingFilter as the new filter's name; quickFilterName is used only
     * when updating. The update path finds the filter by name or id, throwing if it is missing. It
     * sends a PUT holding only the fields that are not null.
     */
    public String addOrUpdateQuickFilters(String board, Long id, String existingFilter, String quickFilterName, String jql, String description,
            boolean isQuickUpdate) throws ClientException, RemoteRestException {
        RemoteAgileBoard remoteBoard = client.getBoardHelper().getBoard(id, board, null, true, true);
        DefaultRequestHelper requestHelper = client.getRequestHelper(GREENHOPPER_SERVICE);
        JSONObject jsonPayload = null;
        if (!isQuickUpdate) {
            jsonPayload = new JSONObject();
            jsonPayload.put("name", existingFilter);
            jsonPayload.put("query", jql);
            jsonPayload.put("description", description);

            requestHelper.setRequestType(RequestType.POST);
            requestHelper.setPostData(jsonPayload);
            requestHelper.makeStandardRequest("/quickfilters/" + remoteBoard.getId());
        }
        else {
            RemoteQuickFilter filter = findQuickFilter(existingFilter, remoteBoard.getQuickFilters(), true);
            if (filter != null) {
                jsonPayload = new JSONObject();
                if (quickFilterName != null)
                    jsonPayload.put("name", quickFilterName);
                if (jql != null)
                    jsonPayload.put("query", jql);
                if (description != null)
                    jsonPayload.put("description", description);

                requestHelper.setRequestType(RequestType.PUT);
                requestHelper.setPostData(jsonPayload);
                requestHelper.makeStandardRequest("/quickfilters/" + remoteBoard.getId() + "/" + filter.getId());
            }
        }
        // The response from whichever request ran last is parsed to report the quick filter's name
        // and id.
        RemoteQuickFilter filter = new RemoteQuickFilter(requestHelper.getResponseJson());
        return "Quick filter " + filter.getName() + " with id " + filter.getId() + (!isQuickUpdate ? " added." : " updated.");
    }

    /**
     * An all-digit argument is compared only with ids, and any other string only with names. For
     * example, "12" finds the filter with id 12 but not a filter named "12".
     */
    public RemoteQuickFilter findQuickFilter(String nameOrId, List<RemoteQuickFilter> remoteQuickFilters,
            boolean throwException) throws ClientException, RemoteRestException {
        RemoteQuickFilter retval = null;
        if (!StringUtils.isNumeric(nameOrId)) {
            for (RemoteQuickFilter quickFilter : remoteQuickFilters) {
                if (nameOrId.equals(quickFilter.getName())) {
                    retval = quickFilter;
                    break;
                }
            }
        }
        else {
            for (RemoteQuickFilter quickFilter : remoteQuickFilters) {
                if (nameOrId.equals(quickFilter.getIdString())) {
                    retval = quickFilter;
                    break;
                }
            }
        }
        if (throwException && retval == null)
            throw new ClientException(getQuickFilterNotFoundMessage(nameOrId));
        return retval;
    }

    protected String getQuickFilterNotFoundMessage(String filter) {
        return "Quick filter " + CliUtils.quoteString(filter) + " not found.";
    }

    /**
     * Resolving the board and the quick filter throws regardless of continueOnFailure. Only a
     * not-found response to the DELETE itself is turned into a message ending in ". Ignore.".
     */
    public String removeQuickFilters(String board, Long id, String quickFilter, boolean continueOnFailure)
            throws ClientException, RemoteRestException {
        String retval = null;
        RemoteAgileBoard remoteBoard = client.getBoardHelper().getBoard(id, board, null, true, true);
        RemoteQuickFilter filter = findQuickFilter(quickFilter, remoteBoard.getQuickFilters(), true);
        DefaultRequestHelper requestHelper = client.getRequestHelper(GREENHOPPER_SERVICE);
        requestHelper.setRequestType(RequestType.DELETE);
        try {
            requestHelper.makeStandardRequest("/quickfilters/" + remoteBoard.getId() + "/" + filter.getId());
            retval = "Quick filter " + filter.getName() + " removed with id " + filter.getIdString() + ".";
        }
        catch (RemoteResourceNotFoundException exc) {
            if (!continueOnFailure)
                throw exc;
            retval = exc.getMessage() + ". Ignore.";
        }
        return retval;
    }

    /**
     * Works like runFromBoardList but loops over the board's matching quick filters, setting
     * quickFilter and quickFilterId in the replace map. The board and boardId entries are not set
     * here.
     */
    public String runFromQuickFilterList(Long id, String board, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();
        List<String> lines = client.getRunFromLineList();
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueFlag = client.getJsapResult().userSpecified("continue");
        RemoteAgileBoard remoteBoard = getBoard(id, board, null, true, true);
        List<RemoteQuickFilter> quickFilters = getQuickFilterListInternal(remoteBoard, limit, pattern);

        for (RemoteQuickFilter qFilter : quickFilters) {
            if (!tracking.noBad() && !continueFlag)
                continue;
            client.getReplaceMap().put("quickFilter", qFilter.getName());
            client.getReplaceMap().put("quickFilterId", qFilter.getIdString());

            for (String line : lines) {
                line = client.findReplace(line);
                if (!client.isActionLine(line, quiet))
                    continue;
                line = client.updateLineWithCommon(line);
                if (client.doSingleRunLine(client.findReplace(line), quiet, simulate))
                    tracking.addGood();
                else
                    tracking.addBad();
            }
        }
        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    /**
     * Publishes the board and quick filter names and ids for replacement. It then formats the
     * quick filter with the client's date format helper.
     */
    public String getQuickFilter(Long id, String board, String quickFilter)
            throws ClientException, RemoteRestException {
        RemoteAgileBoard remoteBoard = client.getBoardHelper().getBoard(id, board, null, true, true);
        RemoteQuickFilter filter = findQuickFilter(quickFilter, remoteBoard.getQuickFilters(), true);
        client.getReplaceMap().put("board", remoteBoard.getName());
        client.getReplaceMap().put("boardId", remoteBoard.getIdString());
        client.getReplaceMap().put("quickFilter", filter.getName());
        client.getReplaceMap().put("quickFilterId", filter.getIdString());
        StringBuilder sb = new StringBuilder();
        filter.appendFormattedOutput(sb, client.getDateFormatHelper());
        return client.standardFinishNew("Quick filter information for " + filter.getName(), sb);
    }

}
