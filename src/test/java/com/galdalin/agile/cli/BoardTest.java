/*
 * Tests the board helper's actions (create, get, list, delete, update, copy, administrators, quick
 * filters, run from lists and version release). Each test builds a client from command line style
 * arguments and calls the helper method directly with the parsed values. Results are checked
 * through the returned messages, the text collected in out, follow-up get calls and files under
 * path(). Each test creates its own named boards and finds them again by those names or by ids
 * taken from returned messages with idIn.
 */
package com.galdalin.agile.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.ParameterClientException;
import org.swift.common.cli.CliClient.RemoteResourceNotFoundException;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;

/**
 * Board, quick filter and release jobs against the stand-in, called as handleRequest calls them once
 * the license passes.
 */
public class BoardTest extends StandInTestBase {

    /**
     * Wraps getBoardList with the parsed outputFormat, limit and regex options.
     */
    private String boardList(String... args) throws Exception {
        AgileClient client = client(args);
        return client.getBoardHelper().getBoardList(client.getInteger("outputFormat"), client.getInteger("limit"), client.getRegexPattern());
    }

    /**
     * One wrapper for add and update: adding requires filter and jql and passes null for the new
     * name, while updating allows each of them to be absent and passes a new name. Either board or
     * id must be given.
     */
    private String addOrUpdateQuickFilter(boolean update, String... args) throws Exception {
        AgileClient client = client(args);
        client.verifyRequired("board", "id");
        return client.getBoardHelper().addOrUpdateQuickFilters(client.getStringOrNull("board"), client.getLongOrNull("id"),
                update ? client.getStringOrNull("filter") : client.getRequiredString("filter"), update ? client.getStringOrNull("name") : null,
                update ? client.getStringOrNull("jql") : client.getRequiredString("jql"), client.getStringOrNull("description"), update);
    }

    private String getQuickFilter(String... args) throws Exception {
        AgileClient client = client(args);
        return client.getBoardHelper().getQuickFilter(client.getLongOrNull("id"), client.getStringOrNull("board"), client.getStringOrNull("filter"));
    }

    /**
     * With add true, users and groups are added to the board's administrators; with false they
     * replace them, as addThenSetBoardAdministrators checks.
     */
    private String administrators(boolean add, String... args) throws Exception {
        AgileClient client = client(args);
        return client.getBoardHelper().addOrSetBoardAdministrators(client.getLongOrNull("id"), client.getStringOrNull("board"),
                client.getString("userId"), client.getString("group"), add);
    }

    /**
     * Releases through the Jira client's version helper instead of the board; the version may come
     * from --version or --name, and --continue turns an already released version into a message.
     */
    private String releaseThroughJira(String... args) throws Exception {
        AgileClient client = client(args);
        return client.getJiraClient().getVersionHelper().releaseVersion(client.getRequiredString("project"),
                client.getRequiredString("version", "name"), true, client.getStringOrNull("date"), client.getStringOrNull("description"),
                client.getDateFormatHelper(), client.getJsapResult().userSpecified("continue"));
    }

    /**
     * Name may be absent, in which case the copy's name is built from the original's, as
     * copyBoardByNameWithAndWithoutNewName shows.
     */
    private String copyBoard(String... args) throws Exception {
        AgileClient client = client(args);
        client.verifyRequired("board", "id");
        return client.getBoardHelper().copyBoard(client.getLongOrNull("id"), client.getString("board"), client.getString("name"));
    }

    @Test
    public void createBoardWithProjectCreatesTheProjectFilterOnce() throws Exception {
        // Cutting the message up to its last "and" leaves the part with the filter id, so filterId
        // holds that id and not the board's.
        long filterId = idIn(createBoard("--name", "P1", "--type", "scrum", "--project", "ABC").replaceFirst(".*and", ""));
        assertTrue(out.toString().contains("Filter \"Filter for project ABC\" created with id " + filterId + "."));
        // A second board for the same project reuses that filter, and its message names the same
        // filter id.
        String second = createBoard("--name", "P2", "--type", "kanban", "--project", "ABC");
        assertTrue(second.endsWith("assocated with filter with id " + filterId + "."));
        // Splitting on the filter name and subtracting one counts how often it appears: exactly
        // one means only the first board created the filter.
        assertEquals(1, out.toString().split("Filter for project ABC").length - 1);
        try {
            // An unknown project surfaces as RemoteResourceNotFoundException with the project
            // named in its message.
            createBoard("--name", "P3", "--type", "scrum", "--project", "NOPE");
            fail();
        } catch (RemoteResourceNotFoundException e) {
            assertTrue(e.getMessage().contains("NOPE"));
        }
    }

    @Test
    public void getBoardShowsDetailsByNameAndById() throws Exception {
        // The board created with --board "Details" is found by that name below, so on create
        // --board gives the name.
        long id = idIn(createBoard("--board", "Details", "--type", "scrum", "--filter", "ABC issues"));
        String board = getBoard("--board", "Details");
        // Detail labels are padded to a fixed width before ": "; each expected line must appear
        // somewhere in the output.
        for (String line : new String[] { "Id                  : " + id, "Type                : scrum", "Projects            : ABC",
                "Filter              : ABC issues", "Filter Owner        : admin", "Filter Shares       : Group: jira-users,Project: ",
                "Filter Query        : project = ABC", "Administrators      : User: admin" }) {
            assertTrue(board, board.contains(line));
        }
        assertTrue(getBoard("--id", Long.toString(id)).contains("Name                : Details"));
        try {
            getBoard("--board", "nope");
            fail();
        } catch (ClientException e) {
            // A missing name gives a ClientException with the name in quotes.
            assertEquals("Board \"nope\" not found.", e.getMessage());
        }
    }

    @Test
    public void getBoardListByOutputFormatRegexLimitAndFile() throws Exception {
        createBoard("--name", "List B", "--type", "kanban", "--filter", "ABC issues");
        createBoard("--name", "List A", "--type", "scrum", "--filter", "10000");
        // The regex must match the whole name; List A comes out before List B even though List B
        // was created first.
        String list = boardList("--regex", "List.*");
        assertTrue(list, list.matches("2 boards in list\n\"Id\",\"Name\",\"Type\"\n\"\\d+\",\"List A\",\"scrum\"\n\"\\d+\",\"List B\",\"kanban\""));
        list = boardList("--regex", "List A", "--outputFormat", "2");
        // Output format 2 adds filter columns; List A shows project ABC, filter "ABC issues",
        // filter id 10000 and owner admin, matching the filter given by id when it was created.
        assertTrue(list, list.contains("\"Filter Owner\",\"Filter Shares\"") && list.contains(",\"ABC\",\"ABC issues\",\"10000\",\"admin\","));
        // With limit 1 one row is kept, and the count reports kept rows only.
        assertTrue(boardList("--regex", "List.*", "--limit", "1").startsWith("1 boards in list\n"));
        assertTrue(boardList("--regex", "List.*", "--file", path("boards.csv")).endsWith("written to file: " + path("boards.csv")));
        // The file has three lines, a header and the two matching boards; the returned text only
        // reports where it was written.
        assertEquals(3, Files.readAllLines(Path.of(path("boards.csv"))).size());
    }

    @Test
    public void deleteBoardWithItsFilterAndContinueForAMissingOne() throws Exception {
        createBoard("--name", "Doomed", "--type", "scrum", "--project", "XYZ");
        AgileClient client = client("--board", "Doomed");
        // The first flag also deletes the board's filter, checked both in out and in the filter
        // list; the second flag is continue on failure.
        assertTrue(client.getBoardHelper().deleteBoard(true, false).endsWith(" deleted. Board had name \"Doomed\"."));
        assertTrue(out.toString().contains("Filter \"Filter for project XYZ\" deleted."));
        assertTrue(client.getJiraClient().getFilterHelper().getFilterListInternal(false, 99, null).stream()
                .noneMatch(filter -> filter.getName().equals("Filter for project XYZ")));
        // With continue on failure, a missing board looked up by name or by id gives a message
        // ending in " Ignore." instead of an error.
        assertEquals("Board \"Doomed\" not found. Ignore.", client("--board", "Doomed").getBoardHelper().deleteBoard(false, true));
        assertTrue(client("--id", "999999").getBoardHelper().deleteBoard(false, true).endsWith(" Ignore."));
        try {
            // Without it, the same lookup by --name fails with the not found message.
            client("--name", "Doomed").getBoardHelper().deleteBoard(false, false);
            fail();
        } catch (ClientException e) {
            assertEquals("Board \"Doomed\" not found.", e.getMessage());
        }
    }

    @Test
    public void updateBoardRenamesAndChangesTheFilter() throws Exception {
        // Two projects give a filter named "Filter for projects ABC,XYZ".
        long id = idIn(createBoard("--name", "Before", "--type", "scrum", "--project", "ABC,XYZ"));
        AgileClient client = client("--board", "Before", "--name", "After", "--jql", "project = XYZ");
        // Rename and new jql are reported together; the jql changes the board's existing filter,
        // whose name stays the same.
        assertEquals("Board with id " + id + " renamed to \"After\". Filter details updated.", client.getBoardHelper().updateBoard(
                client.getLongOrNull("id"), client.getStringOrNull("board"), client.getStringOrNull("name"),
                client.getStringOrNull("filter"), client.getStringOrNull("jql")));
        String board = getBoard("--id", Long.toString(id));
        assertTrue(board, board.contains("Name                : After") && board.contains("Filter Query        : project = XYZ")
                && board.contains("Filter              : Filter for projects ABC,XYZ"));
        // Reads the favourite filters directly through the Jira request helper to check that the
        // filter's description still names the old board "Before".
        DefaultRequestHelper requestHelper = client.getJiraClient().getRequestHelper();
        requestHelper.makeStandardRequest("/filter/favourite");
        assertTrue(requestHelper.getResponseData(), JsonUtils.getJsonArray(requestHelper.getResponseData()).stream()
                .anyMatch(filter -> "Filter for projects ABC,XYZ".equals(((JSONObject) filter).get("name"))
                        && "Auto created for board\"Before\"".equals(((JSONObject) filter).get("description"))));
    }

    @Test
    public void copyBoardByNameWithAndWithoutNewName() throws Exception {
        createBoard("--name", "Original", "--type", "kanban", "--filter", "ABC issues");
        // Without --name the copy is named "Copy of " followed by the original name.
        assertTrue(copyBoard("--board", "Original").startsWith("Board copied to \"Copy of Original\" with id "));
        AgileClient client = client("--board", "Original", "--name", "Renamed copy", "--reference", "copy");
        long id = idIn(client.getBoardHelper().copyBoard(client.getLongOrNull("id"), client.getString("board"), client.getString("name")));
        // After the copy, the board replacement holds the copy's name and the --reference name
        // copy holds its id.
        assertEquals("Renamed copy", client.getReplaceMap().get("board"));
        assertEquals(Long.toString(id), client.getReplaceMap().get("copy"));
        // The copy keeps the original's kanban type.
        assertTrue(getBoard("--board", "Renamed copy").contains("Type                : kanban"));
    }

    @Test
    public void addThenSetBoardAdministrators() throws Exception {
        long id = idIn(createBoard("--name", "Admins", "--type", "scrum", "--filter", "ABC issues"));
        // Adding by id names the board by its id in the message; u1 and u2 come from one comma
        // list and devs is added as a group.
        assertEquals("Administrators added to board \"" + id + "\".", administrators(true, "--id", Long.toString(id), "--userId", "u1,u2", "--group", "devs"));
        String board = getBoard("--board", "Admins");
        // The creator admin stays alongside the added users and group.
        for (String admin : new String[] { "Group: devs", "User: admin", "User: u1", "User: u2" }) {
            assertTrue(board, board.contains(admin));
        }
        // Setting by name replaces the whole list, so only u3 is left, as the end of the details
        // shows.
        assertEquals("Administrators set for board \"Admins\".", administrators(false, "--board", "Admins", "--userId", "u3"));
        assertTrue(getBoard("--board", "Admins").endsWith("Administrators      : User: u3"));
    }

    @Test
    public void quickFiltersAddUpdateGetListRemove() throws Exception {
        long id = idIn(createBoard("--name", "Quick", "--type", "scrum", "--filter", "ABC issues"));
        String board = Long.toString(id);
        assertTrue(addOrUpdateQuickFilter(false, "--id", board, "--filter", "Mine", "--jql", "assignee = currentUser()").endsWith(" added."));
        addOrUpdateQuickFilter(false, "--board", "Quick", "--filter", "Other", "--jql", "priority = High", "--description", "urgent");
        // Update finds the filter by its old name Mine and renames it Mine2 with new jql.
        assertTrue(addOrUpdateQuickFilter(true, "--board", "Quick", "--filter", "Mine", "--name", "Mine2", "--jql", "status = Open").endsWith(" updated."));
        String filter = getQuickFilter("--id", board, "--filter", "Mine2");
        assertTrue(filter, filter.startsWith("Quick filter information for Mine2") && filter.contains("JQL                 : status = Open"));
        // The regex O.* keeps only Other, since Mine2 fails a match that must cover the whole
        // name.
        AgileClient client = client("--board", "Quick", "--regex", "O.*");
        String list = client.getBoardHelper().getQuickFilterList(client.getLongOrNull("id"), client.getStringOrNull("board"),
                client.getInteger("limit"), client.getRegexPattern());
        assertTrue(list, list.matches("1 quick filters in list\n\"Id\",\"Name\",\"Description\",\"JQL\"\n\"\\d+\",\"Other\",\"urgent\",\"priority = High\""));
        client = client("--id", board, "--filter", "Other");
        // Removal is by name with the last flag false; the message starts with the filter's name,
        // followed by its id.
        assertTrue(client.getBoardHelper().removeQuickFilters(client.getStringOrNull("board"), client.getLongOrNull("id"),
                client.getStringOrNull("filter"), false).startsWith("Quick filter Other removed with id "));
        try {
            // After removal the filter is no longer found by that name.
            getQuickFilter("--id", board, "--filter", "Other");
            fail();
        } catch (ClientException e) {
            assertEquals("Quick filter \"Other\" not found.", e.getMessage());
        }
    }

    @Test
    public void runFromBoardAndQuickFilterListsFillTheReplacements() throws Exception {
        long id1 = idIn(createBoard("--name", "Run 1", "--type", "scrum", "--filter", "ABC issues"));
        long id2 = idIn(createBoard("--name", "Run 2", "--type", "scrum", "--filter", "ABC issues"));
        // With --simulate each --input line is printed after "Simulate: " with @board@ and
        // @boardId@ filled in for each matching board, rather than run.
        AgileClient client = client("--regex", "Run .*", "--simulate", "--input", "--action getBoard --id @boardId@ --board \"@board@\"");
        client.runFromSetUp();
        client.getBoardHelper().runFromBoardList(client.getInteger("limit"), client.getRegexPattern());
        // Each simulated line ends with a space before the newline, and Run 1 comes before Run 2.
        assertTrue(out.toString().contains("Simulate: --action getBoard --id " + id1 + " --board \"Run 1\" \nSimulate: --action getBoard --id " + id2 + " --board \"Run 2\""));
        addOrUpdateQuickFilter(false, "--board", "Run 1", "--filter", "Q1", "--jql", "priority = Low");
        addOrUpdateQuickFilter(false, "--board", "Run 1", "--filter", "Q2", "--jql", "priority = High");
        // For quick filters the replacements are quickFilter and quickFilterId; the text after #
        // stays in the printed line.
        client = client("--board", "Run 1", "--simulate", "--input", "--action getQuickFilter --filter @quickFilterId@ # @quickFilter@");
        client.runFromSetUp();
        client.getBoardHelper().runFromQuickFilterList(client.getLongOrNull("id"), client.getString("board"), client.getInteger("limit"), client.getRegexPattern());
        // (?s) lets .* span lines, since out still holds the earlier board run.
        assertTrue(out.toString(), out.toString().matches("(?s).*Simulate: --action getQuickFilter --filter \\d+ # Q1 \nSimulate: --action getQuickFilter --filter \\d+ # Q2 .*"));
    }

    @Test
    public void releaseVersionThroughBoardAndThroughJira() throws Exception {
        long id = idIn(createBoard("--name", "Release", "--type", "scrum", "--filter", "ABC issues"));
        // The date is given as dd.MM.yyyy and declared with --dateFormat, so 15.12.2026 is
        // accepted.
        AgileClient client = client("--id", Long.toString(id), "--project", "ABC", "--version", "1.1", "--date", "15.12.2026", "--dateFormat", "dd.MM.yyyy");
        assertEquals("Version \"1.1\" added and released for board \"" + id + "\".", client.getBoardHelper().releaseVersion(client.getLongOrNull("id"),
                client.getStringOrNull("board"), client.getRequiredString("project"), client.getRequiredString("version", "name"),
                client.getRequiredString("date"), client.getStringOrNull("description"), client.getDateFormatHelper()));
        try {
            // An ISO style date checked against that format gives a ParameterClientException that
            // names both the date and the format.
            client.getBoardHelper().releaseVersion((long) id, null, "ABC", "1.2", "2026-12-15", null, client.getDateFormatHelper());
            fail();
        } catch (ParameterClientException e) {
            assertEquals("Date \"2026-12-15\" does not match the date format \"dd.MM.yyyy\".", e.getMessage());
        }
        // Through Jira, version 1.0 is taken from --name and released with a date in the default
        // format.
        assertEquals("Version \"1.0\" released.", releaseThroughJira("--project", "ABC", "--name", "1.0", "--date", "2026-12-16"));
        try {
            // Version 1.1 was released through the board above, so releasing it again fails.
            releaseThroughJira("--project", "ABC", "--version", "1.1");
            fail();
        } catch (ClientException e) {
            assertEquals("Version \"1.1\" is already released.", e.getMessage());
        }
        // With --continue the already released message gets " Ignore." instead of an exception.
        assertEquals("Version \"1.0\" is already released. Ignore.", releaseThroughJira("--project", "ABC", "--version", "1.0", "--continue"));
    }
}
