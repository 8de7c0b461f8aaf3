/*
 * Command-line client for agile boards, sprints, quick filters and version releases, started
 * through main. handleRequest parses the action name into the Action enum and answers
 * getClientInfo at once. For every other action it checks the server and credentials, validates
 * the license through a lazily built JiraClient, and dispatches to BoardHelper, SprintHelper, the
 * run helper or the JiraClient. Each case reads the parameters declared in addParameters through
 * jsapResult and the getString/getLong accessors. The helpers and the JiraClient are created on
 * first use and kept in fields, so repeated calls on one instance reuse them.
 */
package com.galdalin.agile.cli;

import com.galdalin.agile.cli.helpers.BoardHelper;
import com.galdalin.agile.cli.helpers.CrossClientHelper;
import com.galdalin.agile.cli.helpers.SprintHelper;

import java.util.List;

import org.swift.common.cli.Base;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.helpers.DefaultCrossClientHelper;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.jira.cli.JiraClient;

/**
 * Adds agile-specific actions, parameters and help on top of the generic remote client, and reuses
 * the Jira client for license, server and filter work.
 */
public class AgileClient extends DefaultRemoteClient {
    /**
     * Stays null until getJiraClient first runs. After that it is reused for license validation,
     * server info, filter ids, version release and cloud detection.
     */
    protected JiraClient jiraClient;

    /**
     * The REST service path handed back by getDefaultServiceExtension.
     */
    final static String DEFAULT_SERVICE = "/rest/agile";

    /**
     * Both helpers are built lazily with this client as their owner, in getBoardHelper and
     * getSprintHelper.
     */
    protected BoardHelper boardHelper;
    protected SprintHelper sprintHelper;

    public AgileClient(Base base) {
        super(base);
    }

    public String getDefaultServiceExtension() {
        return DEFAULT_SERVICE;
    }

    public String getLicenseAddonKey() {
        return "org.swift.jira.cli";
    }

    public String getLicenseRestRequest() {
        // Appends the client name to the inherited request path, so this class ends with "/agile"
        // and the cloud subclass ends with "/agilecloud".
        return super.getLicenseRestRequest() + "/" + getClientName();
    }

    public static void main(final String[] args) {
        String[] arguments = args;
        // Both a null array and an empty array are turned into a help request, so running with no
        // arguments prints usage instead of failing on a missing action.
        if (arguments == null || arguments.length == 0) {
            arguments = new String[] { "--help" };
        }
        AgileClient client = new AgileClient(new Base());
        final ExitCode exitCode = client.doWork(arguments);
        // The process exit status is the numeric value of the ExitCode returned by doWork.
        System.exit(exitCode.value());
    }

    public JiraClient getJiraClient() throws ClientException, RemoteRestException {
        // The JiraClient is built once, on the same Base, and is registered with this client as
        // its license client. It then receives this client's settings through
        // setInfoForDelegatedClient before it is cached, so every later call shares one configured
        // instance.
        if (jiraClient == null) {
            jiraClient = new JiraClient(getBase());
            jiraClient.setLicenseClient(this);
            setInfoForDelegatedClient(jiraClient);
        }
        return jiraClient;
    }

    public BoardHelper getBoardHelper() {
        if (boardHelper == null) {
            boardHelper = new BoardHelper(this);
        }
        return boardHelper;
    }

    public SprintHelper getSprintHelper() {
        if (sprintHelper == null) {
            sprintHelper = new SprintHelper(this);
        }
        return sprintHelper;
    }

    /**
     * Returns a new client with the same parameters for making shared calls without contaminating the current state.
     *
     * @return cloned client
     */
    public CliClient getNewClient() {
        // The copy shares the Base and takes its state from cloneClient. Shared calls made on it
        // do not change this instance's fields.
        AgileClient client = new AgileClient(getBase());
        client.cloneClient(this);
        return client;
    }

    /**
     * Uses a central helper class for remote calls to get information about other clients and create cross client
     * objects.
     *
     * @return cross client helper
     */
    public DefaultCrossClientHelper getCrossClientHelper() {
        // crossClientHelper is an inherited field. It is filled lazily with the agile-specific
        // CrossClientHelper, so callers get the subclass even though the declared type is the
        // default helper.
        if (crossClientHelper == null) {
            crossClientHelper = new CrossClientHelper(this);
        }
        return crossClientHelper;
    }

    public String getClientName() {
        return "agile";
    }

    /**
     * Action names are matched case-insensitively by upper-casing and then calling valueOf, so
     * "getSprintList" resolves to GETSPRINTLIST. The declaration order here is also the order of
     * the entries that addActionHelp lists.
     */
    protected enum Action {
        // server and license
        GETCLIENTINFO,
        GETSERVERINFO,
        VALIDATELICENSE,

        // run actions
        RUN,
        RUNIF,
        RUNFROMSQL,
        RUNFROMCSV,
        RUNFROMLIST,
        RUNFROMBOARDLIST,
        RUNFROMSPRINTLIST,
        RUNFROMQUICKFILTERLIST,

        // board actions
        CREATEBOARD,

        DELETEBOARD,
        GETBOARD,
        GETBOARDLIST,
        UPDATEBOARD,

        COPYBOARD,

        ADDBOARDADMINISTRATORS,
        SETBOARDADMINISTRATORS,

        // quick filter actions
        ADDQUICKFILTER,
        UPDATEQUICKFILTER,
        REMOVEQUICKFILTER,
        GETQUICKFILTERLIST,
        GETQUICKFILTER,

        // sprint actions
        CREATESPRINT,

        DELETESPRINT,
        GETSPRINT,
        GETSPRINTLIST,
        UPDATESPRINT,

        STARTSPRINT,
        COMPLETESPRINT,

        ADDISSUESTOSPRINT,

        RELEASEVERSION;

        private static Action toAction(String action) {
            try {
                return valueOf(action.toUpperCase());
            } catch (Exception e) {
                return null;
            }
        }

        private static Action getActionWithException(String action) throws InvalidActionClientException {
            try {
                return valueOf(action.toUpperCase());
            } catch (Exception e) {
                // This variant is used where an unknown action must stop processing. It reports
                // the standard not-found message instead of returning null.
                throw new InvalidActionClientException(CliClient.getActionNotFoundMessage(action));
            }
        }
    }

    protected void addActionHelp(List<ActionHelp> actionHelpList) {
        // Each constant's name goes back through getActionHelp(String). That lookup always
        // resolves for a constant's own name, so the entries follow enum declaration order.
        for (Action action : Action.values()) {
            actionHelpList.add(getActionHelp(action.toString()));
        }
    }

    protected ActionHelp getActionHelp(String action) {
        Action actionName = Action.toAction(action);
        // Returns null for names outside the enum, so a caller asking for help on an unknown
        // action gets null rather than an exception.
        return actionName == null ? null : getActionHelp(actionName);
    }

    public boolean isValidAction(String action) {
        return action != null && Action.toAction(action) != null;
    }

    public String handleRequest(String action) throws ClientException, RemoteRestException {
        // An unknown action fails here with InvalidActionClientException before any server,
        // credential or license work is done.
        Action actionName = Action.getActionWithException(action);
        // Client info is answered before the server and credential checks, so it works with no
        // connection parameters at all.
        if (actionName.equals(Action.GETCLIENTINFO)) {
            return getClientInfo();
        }

        verifyRequiredServer();
        verifyRequiredTokenOrPassword();

        // Every action except VALIDATELICENSE and GETSERVERINFO validates the license first. The
        // flag is true when the lowercased action starts with "run", for example "runFromCsv"
        // gives true and "getBoard" gives false.
        switch (actionName) {
            case VALIDATELICENSE:
            case GETSERVERINFO:
                break;
            default:
                getJiraClient().validateLicense(action.toLowerCase().startsWith("run"));
                break;
        }

        // All actions except GETCLIENTINFO, which returned above, are dispatched here. Each case
        // returns the helper's output string directly.
        switch (actionName) {
            case VALIDATELICENSE:
                return getJiraClient().validateLicense(true);

            case GETSERVERINFO:
                return getJiraClient().getServerInfo();

            case RUN:
                // Each run-style action calls runFromSetUp before delegating. The continue, quiet
                // and simulate switches are passed as booleans that say only whether the user gave
                // them.
                runFromSetUp();
                return getRunHelper().run(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"),
                        jsapResult.userSpecified("simulate"));

            case RUNIF:
                runFromSetUp();
                return getRunHelper().runIf(getRequiredString("value"), getRegexPattern(),
                        jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"),
                        jsapResult.userSpecified("simulate"));

            case RUNFROMSQL:
                runFromSetUp();
                return getRunHelper().runFromSql(getDatabaseParameters(), jsapResult.userSpecified("continue"),
                        jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));

            case RUNFROMCSV:
                runFromSetUp();
                return getRunHelper().runFromCsv(jsapResult.userSpecified("continue"),
                        jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));

            case RUNFROMLIST:
                runFromSetUp();
                return getRunHelper().runFromList(jsapResult.userSpecified("continue"),
                        jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));

            case RUNFROMBOARDLIST:
                runFromSetUp();
                // Board-list runs need no board selector. They only narrow boards by limit and
                // regex.
                return getBoardHelper().runFromBoardList(getInteger("limit"), getRegexPattern());

            case RUNFROMSPRINTLIST:
                runFromSetUp();
                // The "board","id" pair here matches the "id or board" requirement in this
                // action's help text. The id is read as a nullable Long and the board as a name
                // string.
                verifyRequired("board","id");
                return getSprintHelper().runFromSprintList(getLongOrNull("id"), getString("board"), getInteger("limit"),
                        getRegexPattern());

            case RUNFROMQUICKFILTERLIST:
                runFromSetUp();
                verifyRequired("board","id");
                return getBoardHelper().runFromQuickFilterList(getLongOrNull("id"), getString("board"),
                        getInteger("limit"), getRegexPattern());



            case CREATEBOARD:
                // The filter id comes from the Jira filter helper called with false. The project
                // list is passed as well, which the help text describes as the basis for a filter
                // when none is given.
                verifyRequired("filter","project");
                return getBoardHelper().createBoard(getRequiredString("name", "board"), getRequiredString("type"),
                        getJiraClient().getFilterHelper().getFilterId(false),
                        getString("project"), jsapResult.userSpecified("favorite"));

            case DELETEBOARD:
                // The board to delete is not read here. Only the deleteFilter and continue
                // switches are passed, and BoardHelper reads the rest.
                return getBoardHelper().deleteBoard(jsapResult.userSpecified("deleteFilter"), jsapResult.userSpecified("continue"));

            case GETBOARD:
                verifyRequired("board","id");
                return getBoardHelper().getBoard(getLongOrNull("id"), getString("board"), getStringOrNull("type"));

            case GETBOARDLIST:
                return getBoardHelper().getBoardList(getInteger("outputFormat"), getInteger("limit"),
                        getRegexPattern());

            case CREATESPRINT:
                verifyRequired("board","id");
                return getSprintHelper().createSprint(getRequiredString("name"), getLongOrNull("id"), getString("board"),
                        getString("startDate"), getString("endDate"));

            case DELETESPRINT:
                return getSprintHelper().deleteSprint(getRequiredLong("id"), jsapResult.userSpecified("continue"));

            case GETSPRINTLIST:
                verifyRequired("board","id");
                return getSprintHelper().getSprintListByBoard(getLongOrNull("id"), getString("board"),
                        getInteger("limit"), getRegexPattern());

            case GETSPRINT:
                return getSprintHelper().getSprint(getRequiredLong("id"));

            case UPDATESPRINT:
                // All four updatable fields are read as nullable strings, so each one the user
                // leaves out reaches updateSprint as null.
                verifyRequired("name","state","startDate","endDate");
                return getSprintHelper().updateSprint(getRequiredLong("id"),
                        getStringOrNull("name"),
                        getStringOrNull("state"),
                        getStringOrNull("startDate"),
                        getStringOrNull("endDate"));

            case STARTSPRINT:
                return getSprintHelper().startSprint(getRequiredLong("id"),
                        getRequiredString("startDate"),
                        getRequiredString("endDate"));

            case COMPLETESPRINT:
                return getSprintHelper().completeSprint(getRequiredLong("id"));

            case ADDISSUESTOSPRINT:
                verifyRequired("jql","issue");
                return getSprintHelper().addIssuesToSprint(getRequiredLong("id"), getStringOrNull("jql"),
                        getStringOrNull("issue"));

            case UPDATEBOARD:
                verifyRequired("board","id");
                verifyRequired("name","filter","jql");
                // Both the board selector and the new values are read nullable, in the order id,
                // board, name, filter, jql.
                return getBoardHelper().updateBoard(getLongOrNull("id"), getStringOrNull("board"),
                        getStringOrNull("name"), getStringOrNull("filter"), getStringOrNull("jql"));

            case COPYBOARD:
                verifyRequired("board","id");
                return getBoardHelper().copyBoard(getLongOrNull("id"), getString("board"), getString("name"));

            case RELEASEVERSION:
                // With neither an id nor a board, the release goes through the Jira version helper
                // with a nullable date and the continue switch. The literal true is passed as its
                // third argument.
                if (getLongOrNull("id") == null && getStringOrNull("board") == null) {
                    return getJiraClient().getVersionHelper().releaseVersion(getRequiredString("project"),
                            getRequiredString("version", "name"), true,
                            getStringOrNull("date"), getStringOrNull("description"), getDateFormatHelper(),
                            jsapResult.userSpecified("continue"));
                }
                // With a board given by id or name, the board helper needs a date as well, since
                // getRequiredString("date") is used here and not getStringOrNull.
                return getBoardHelper().releaseVersion(getLongOrNull("id"), getStringOrNull("board"),
                        getRequiredString("project"),
                        getRequiredString("version", "name"),
                        getRequiredString("date"),
                        getStringOrNull("description"), getDateFormatHelper());

            case ADDBOARDADMINISTRATORS:
                verifyRequired("board", "id");
                verifyRequired("userId","group");
                // The final flag is the only difference from SETBOARDADMINISTRATORS. It is true
                // here for add and false there, which the help text describes as replacing
                // existing administrators.
                return getBoardHelper().addOrSetBoardAdministrators(getLongOrNull("id"), getStringOrNull("board"),
                        getString("userId"), getString("group"), true);

            case SETBOARDADMINISTRATORS:
                verifyRequired("board", "id");
                verifyRequired("userId","group");
                return getBoardHelper().addOrSetBoardAdministrators(getLongOrNull("id"), getStringOrNull("board"),
                        getString("userId"), getString("group"), false);


            case ADDQUICKFILTER:
                verifyRequired("board", "id");
                // This helper takes the board name before the id, the reverse of getBoard. For an
                // add, filter is the new filter's name, the rename argument is null, and false
                // marks the call as an add.
                return getBoardHelper().addOrUpdateQuickFilters(getStringOrNull("board"), getLongOrNull("id"),
                        getRequiredString("filter"), null, getRequiredString("jql"),
                        getStringOrNull("description"), false);

            case UPDATEQUICKFILTER:
                verifyRequired("board", "id");
                verifyRequired("filter","name");
                // For an update, filter names the existing quick filter and name is the optional
                // new name. The final true marks the call as an update.
                return getBoardHelper().addOrUpdateQuickFilters(getStringOrNull("board"), getLongOrNull("id"),
                        getStringOrNull("filter"), getStringOrNull("name"), getStringOrNull("jql"),
                        getStringOrNull("description"), true);

            case REMOVEQUICKFILTER:
                verifyRequired("board", "id");
                return getBoardHelper().removeQuickFilters(getStringOrNull("board"), getLongOrNull("id"),
                        getStringOrNull("filter"), jsapResult.userSpecified("continue"));

            case GETQUICKFILTER:
                verifyRequired("board", "id");
                return getBoardHelper().getQuickFilter(getLongOrNull("id"), getStringOrNull("board"),
                        getStringOrNull("filter"));

            case GETQUICKFILTERLIST:
                return getBoardHelper().getQuickFilterList(getLongOrNull("id"), getStringOrNull("board"),
                        getInteger("limit"), getRegexPattern());
        }
        // Every constant except GETCLIENTINFO, which returned earlier, has a case above that
        // returns. This return only matters if a constant is added without a matching case.
        return "";
    }

    protected ActionHelp getActionHelp(Action action) {
        // Help for the run actions is supplied by the shared run helper. All other entries are
        // built here from the action name, description, required parameters and optional
        // parameters, plus output formats and replacement variables where given.
        switch (action) {

            case VALIDATELICENSE:
                return actionHelpForValidateLicense();

            case GETSERVERINFO:
                // The last argument lists outputFormat levels: 1 for basic, 2 for detail, 999 for
                // all.
                return new ActionHelp("getServerInfo", "Get information about the Jira.",
                        "", "outputFormat, dateFormat, file, append, encoding",
                        "1 - basic, 2 - detail, 999 - all");

            case RUN:
                return getRunHelper().actionHelpForRun();

            case RUNIF:
                return getRunHelper().actionHelpForRunIf();

            case RUNFROMSQL:
                return getRunHelper().actionHelpForRunFromSql();

            case RUNFROMCSV:
                return getRunHelper().actionHelpForRunFromCsv();

            case RUNFROMLIST:
                return getRunHelper().actionHelpForRunFromList();

            case RUNFROMBOARDLIST:
                return new ActionHelp("runFromBoardList",
                        "Run actions for each board matching selection criteria similar to getBoardList.",
                        "", "regex, limit, outputFormat, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "",
                        "board, boardId");

            case RUNFROMSPRINTLIST:
                return new ActionHelp("runFromSprintList",
                        "Run actions for each sprint matching selection criteria similar to getSprintList.",
                        "id or board", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "",
                        "sprint, sprintId");

            case RUNFROMQUICKFILTERLIST:
                return new ActionHelp("runFromQuickFilterList",
                        "Run actions for each board matching selection criteria similar to getQuickFilterList.",
                        "board or id", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "",
                        "board or id, filter");


            case ADDBOARDADMINISTRATORS:
                return new ActionHelp("addBoardAdministrators",
                        "Add users and groups as board administrators. Both userId and group can be specified as a comma separated list.",
                        "board or id, userId or group", "");

            case SETBOARDADMINISTRATORS:
                return new ActionHelp("setBoardAdministrators", "Set users and groups as board administrators replacing any previously configured administrators. " +
                        "Both userId and group can be specified as a comma separated list.",
                        "board or id, userId or group", "");

            case ADDQUICKFILTER:
                return new ActionHelp("addQuickFilter", "Add a quick filter to a board. Specify a filter name and a JQL query.",
                        "board or id, filter, jql", "description");

            case UPDATEQUICKFILTER:
                return new ActionHelp("updateQuickFilter",
                        "Update a quick filter for a board. You can update the filter name, description, or JQL.",
                        "board or id, filter", "name, jql, description");

            case REMOVEQUICKFILTER:
                return new ActionHelp("removeQuickFilter", "Remove a quick filter from a board.", "board or id, filter", "");


            case GETQUICKFILTER:
                return new ActionHelp("getQuickFilter", "Get information about a quick filter.",
                        "board or id, filter", "");

            case GETQUICKFILTERLIST:
                return new ActionHelp("getQuickFilterList", "Get quick filters list for a board.", "board or id",
                        "limit, regex, file, append, columns, encoding");



            case CREATEBOARD:
                return new ActionHelp("createBoard",
                        "Create a board. Type is any supported type like scrum, kanban, or diy. If a filter is not provided," +
                                " a filter will be automatically created from the  project parameter representing a comma separated list of projects.",
                        "name, board, type, filter or project",
                        "reference", "", "board, boardId");

            case DELETEBOARD:
                return new ActionHelp("deleteBoard", "Delete a board. Use continue to ignore not found errors.", "id or board", "continue");

            case GETBOARD:
                return new ActionHelp("getBoard", "Get information about a board by id or board name.",
                        "id, board", "type, file, append, encoding", "", "board, boardId");

            case GETBOARDLIST:
                return new ActionHelp("getBoardList", "List of boards with optional filtering by regex on name.",
                        "", "limit, regex, file, append, columns, encoding", "1 - basic, 999 - all");

            case CREATESPRINT:
                return new ActionHelp("createSprint",
                        "Create a sprint by name for a board identified by board or id.",
                        "name, board or id",
                        "startDate, endDate, dateFormat, reference", "",
                        "sprint, sprintId");

            case DELETESPRINT:
                return new ActionHelp("deleteSprint", "Delete a sprint by id. Use continue to ignore not found errors.", "id", "continue");

            case GETSPRINTLIST:
                return new ActionHelp("getSprintList", "List of sprints for a board.", "id or board", "limit, regex, file, append, columns, encoding");

            case GETSPRINT:
                return new ActionHelp("getSprint", "Get information about a sprint.",
                        "id", "", "", "sprint, sprintId");

            case UPDATESPRINT:
                return new ActionHelp("updateSprint", "Update sprint details.",
                        "id", "state, name, startDate, endDate, dateFormat");

            case STARTSPRINT:
                return new ActionHelp("startSprint", "To start the sprint.",
                        "id, startDate, endDate", "dateFormat");

            case COMPLETESPRINT:
                return new ActionHelp("completeSprint", "To complete the sprint.",
                        "id", "");

            case ADDISSUESTOSPRINT:
                return new ActionHelp("addIssuesToSprint", "Add issues to the sprint. Limit 50 issues. " +
                        "Use jql to identify issues to add or issue representing a comma separated list of issues or both.",
                        "id", "jql, issue");

            case UPDATEBOARD:
                return new ActionHelp("updateBoard", "Update the board configuration including name, filter, and jql.",
                        "id or board", "name, filter, jql");

            case COPYBOARD:
                return new ActionHelp("copyBoard",
                        "Copy a board identified by id or board parameters. Optionally, use the name parameter to specify the name of the new board.",
                        "id or board", "name, reference", "", "board, boardId");

            case RELEASEVERSION:
                return new ActionHelp("releaseVersion",
                        "Release a version for a board. Resets release date if provided. Defaults to current server date if release date\\n" +
                                "\\t is not set. Use continue to ignore error when that the version is already in the correct state.",
                        "project, version, date",
                        "board, id, dateFormat, description, continue");



            case GETCLIENTINFO:
                return actionHelpForGetClientInfo();
        }
        // Every constant has a case above, so null is returned only for a constant added without
        // help.
        return null;
    }

    /**
     * The list actions are keyed on "id" and client info on "client,version,name". Other known
     * actions get an empty key, and unknown names throw.
     */
    protected String getDefaultDbTableKeys(String action) throws InvalidActionClientException {
        Action actionName = Action.getActionWithException(action);
        switch (actionName) {
            case GETBOARDLIST:
            case GETSPRINTLIST:
            case GETQUICKFILTERLIST:
                return "id";

            case GETCLIENTINFO:
                return "client,version,name";
        }
        return "";
    }

    protected void addParameters() {
        // The inherited parameters are registered first, then the agile options that handleRequest
        // reads by name.
        super.addParameters();

        addOption("project", "Project key. In some cases, a comma separated list of project keys.");
        addOption("name", "Name.");

        addOption("description", "Description.");

        addOption("startDate", "Start date of sprint.");
        addOption("endDate", "End date of sprint.");
        addOption("state", "Sprint state like future, active, closed.");

        addOption("type", "Board type like scrum, kanban, or DIY (do it yourself).");
        addOption("board", "Board name. In most cases, board id will also find the board, but recommend using id parameter instead.");
        addOption("filter", "Filter name.");

        // Declared as a long option, so getLongOrNull and getRequiredLong can read it, which lets
        // board and sprint ids skip name lookups.
        addLongOption("id", "Numeric id of an item like board or sprint id. More efficient compared to resolving by name.");

        addSwitch("favorite", "Mark a filter as a favorite when creating or updating a filter.");
        addSwitch("deleteFilter", "Attempt to delete the filter associated with the board. Filter must be a findable as a favorite filter.");

        addOption("jql", "JQL query. Standard way to specify a search for issues.");
        addOption("issue", "Issue key. For some actions, may be a comma separated list of issue keys.");

        addOption("version", "Release version name");
        addOption("date", "Release version date");

        addOption("userId", "User id for user management and other actions. For some actions, a comma separated list of ids. For Cloud, use an account id or a public name.");
        addOption("group", "Group name. For some actions addUser, a comma separated list of group names.");
    }

    protected void addParametersForCredentials() {
        // Only the Atlassian Cloud credential parameters are registered for this client.
        addParametersForCredentialsAtlassianCloud();
    }

    protected void requiresCloud() throws ClientException, RemoteRestException {
        // Actions that call this fail with ClientException on any server whose info does not
        // report Cloud.
        if (!isCloud()) {
            throw new ClientException("This action is only available for Cloud at this time.");
        }
    }

    public boolean isCloud() throws ClientException, RemoteRestException {
        // Fetches remote server info through the JiraClient, so it needs a working connection. The
        // cloud subclass overrides it to skip that call.
        return getJiraClient().getRemoteServerInfo().isCloud();
    }


}
