/*
 * Before each test, a scrum board with a name unique to that test is created with two sprints, one
 * addressed by board name and given dates and one addressed by board id without them. The private
 * helpers repeat the checks made before each sprint helper is called: verifyRequired accepts
 * either --board or --id, and the values are then read with getters that allow them to be absent.
 * sprintId finds an id by listing the board with a regex and only the id column. The tests use it
 * to reach each sprint they read, change, fill with issues, delete or run lines over.
 */
package com.galdalin.agile.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.RemoteResourceNotFoundException;
import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;

/**
 * Sprint jobs against the stand-in, called as handleRequest calls them once the license passes.
 */
public class SprintTest extends StandInTestBase {
    /**
     * The server runs for the whole class and keeps every board made by earlier tests, so the name
     * gets System.nanoTime to keep this test's listings to its own two sprints.
     */
    private String board;
    private long boardId;

    @Before
    public void createBoardWithTwoSprints() throws Exception {
        board = "Sprints " + System.nanoTime();
        // The filter is given by name and resolved in createBoard through getFilterId, so the
        // server has to know a filter called "ABC issues"; idIn reads the new board's id from the
        // returned message.
        boardId = idIn(createBoard("--name", board, "--type", "scrum", "--filter", "ABC issues"));
        // Sprint 1 is found through the board name and gets both dates, while Sprint 2 uses the
        // board id and has no dates, which later shows as empty date cells.
        createSprint("--name", "Sprint 1", "--board", board, "--startDate", "2026-12-01", "--endDate", "2026-12-14");
        createSprint("--name", "Sprint 2", "--id", Long.toString(boardId));
    }

    private String createSprint(String... args) throws Exception {
        AgileClient client = client(args);
        // Either --board or --id passes the check; the absent one reaches createSprint as a null
        // id or as the empty string that getString gives.
        client.verifyRequired("board", "id");
        return client.getSprintHelper().createSprint(client.getRequiredString("name"), client.getLongOrNull("id"), client.getString("board"),
                client.getString("startDate"), client.getString("endDate"));
    }

    private String sprintList(String... args) throws Exception {
        AgileClient client = client(args);
        client.verifyRequired("board", "id");
        return client.getSprintHelper().getSprintListByBoard(client.getLongOrNull("id"), client.getString("board"),
                client.getInteger("limit"), client.getRegexPattern());
    }

    private long sprintId(String name) throws Exception {
        return Long.parseLong(sprintList("--board", board, "--regex", name, "--columns", "id").split("\n")[2].replace("\"", ""));
    }

    private String getSprint(long id) throws Exception {
        return client().getSprintHelper().getSprint(id);
    }

    @Test
    public void createdSprintsAreListedWithRegexAndLimit() throws Exception {
        String list = sprintList("--id", Long.toString(boardId));
        // The list is also the failure message; Sprint 1's dates come back with a midnight time
        // and a four-digit zone offset whose sign depends on the zone, and Sprint 2's dates are
        // empty strings.
        assertTrue(list, list.matches("2 sprints in list\n\"Id\",\"Name\",\"State\",\"Start Date\",\"End Date\"\n"
                + "\"\\d+\",\"Sprint 1\",\"future\",\"2026-12-01T00:00:00.000[+-]\\d{4}\",\"2026-12-14T00:00:00.000[+-]\\d{4}\"\n"
                + "\"\\d+\",\"Sprint 2\",\"future\",\"\",\"\""));
        // (?s) lets .* span the newlines; the regex .*2 keeps only Sprint 2, so the count is 1.
        assertTrue(sprintList("--board", board, "--regex", ".*2").matches("(?s)1 sprints in list\n.*\"Sprint 2\".*"));
        // A limit of 1 keeps the first sprint in list order, Sprint 1.
        assertTrue(sprintList("--board", board, "--limit", "1").matches("(?s)1 sprints in list\n.*\"Sprint 1\".*"));
        try {
            // An unknown board name fails before anything is created, and the message quotes the
            // name.
            createSprint("--name", "Sprint 3", "--board", "no such board");
            fail();
        } catch (ClientException e) {
            assertEquals("Board \"no such board\" not found.", e.getMessage());
        }
    }

    @Test
    public void getSprintShowsOneSprint() throws Exception {
        AgileClient client = client();
        String sprint = client.getSprintHelper().getSprint(sprintId("Sprint 1"));
        assertTrue(sprint, sprint.startsWith("Sprint information for \"Sprint 1\"\n") && sprint.contains("State               : future"));
        // getSprint also stores the sprint's name in the shared replace map under "sprint", so
        // later run lines can use @sprint@.
        assertEquals("Sprint 1", client.getReplaceMap().get("sprint"));
    }

    @Test
    public void updateStartAndCompleteSprint() throws Exception {
        long id = sprintId("Sprint 2");
        // Only --name is given; verifyRequired passes because one of the four names is present,
        // and the null state and dates leave those fields unchanged, so the state stays future.
        AgileClient client = client("--id", Long.toString(id), "--name", "Renamed");
        client.verifyRequired("name", "state", "startDate", "endDate");
        assertEquals("Sprint \"Renamed\" with id " + id + " updated. State is future.", client.getSprintHelper().updateSprint(
                client.getRequiredLong("id"), client.getStringOrNull("name"), client.getStringOrNull("state"),
                client.getStringOrNull("startDate"), client.getStringOrNull("endDate")));
        try {
            // A sprint that is still future cannot be completed, and the server's error is
            // expected to mention "closed".
            client.getSprintHelper().completeSprint(id);
            fail();
        } catch (RemoteRestException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("closed"));
        }
        // --dateFormat dd.MM.yyyy makes the dates be read day first, and the check below expects
        // them back in year-month-day order.
        client = client("--id", Long.toString(id), "--startDate", "20.12.2026", "--endDate", "03.01.2027", "--dateFormat", "dd.MM.yyyy");
        client.getSprintHelper().startSprint(client.getRequiredLong("id"), client.getRequiredString("startDate"), client.getRequiredString("endDate"));
        assertTrue(getSprint(id).matches("(?s).*State +: active\nStart Date +: 2026-12-20T00:00:00.000.*End Date +: 2027-01-03T.*"));
        // Once started the sprint is active, so completing it now succeeds.
        assertTrue(client.getSprintHelper().completeSprint(id).endsWith("State is closed."));
    }

    @Test
    public void addIssuesByKeyAndByJql() throws Exception {
        long id = sprintId("Sprint 1");
        // --issue and --jql are used together, and the expected count of 3 is the one key plus the
        // issues that the server's JQL search returns for project XYZ.
        AgileClient client = client("--id", Long.toString(id), "--issue", "ABC-1", "--jql", "project = XYZ");
        assertEquals("3 issues added to sprint with id " + id + ".", client.getSprintHelper().addIssuesToSprint(client.getRequiredLong("id"),
                client.getStringOrNull("jql"), client.getStringOrNull("issue")));
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // A raw GET on the sprint's issues through the same request helper confirms that the
        // server now holds a total of 3.
        requestHelper.makeStandardRequest("/sprint/" + id + "/issue");
        assertTrue(requestHelper.getResponseData(), requestHelper.getResponseData().matches(".*\"total\":3.*"));
        try {
            // An unknown key makes the add fail with a remote error that names the key.
            client.getSprintHelper().addIssuesToSprint(id, null, "ABC-99");
            fail();
        } catch (RemoteRestException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ABC-99"));
        }
    }

    @Test
    public void deleteSprintAndIgnoreAMissingOneWithContinue() throws Exception {
        long id = sprintId("Sprint 2");
        assertEquals("Sprint with id " + id + " deleted.", client().getSprintHelper().deleteSprint(id, false));
        // The second delete passes true as the continue flag, so the missing sprint gives a
        // message ending in " Ignore." instead of an exception.
        assertTrue(client().getSprintHelper().deleteSprint(id, true).endsWith(" Ignore."));
        try {
            // Without continue, the same missing sprint raises RemoteResourceNotFoundException,
            // and the board then lists only Sprint 1.
            client().getSprintHelper().deleteSprint(id, false);
            fail();
        } catch (RemoteResourceNotFoundException e) {
            assertTrue(sprintList("--board", board).startsWith("1 sprints in list"));
        }
    }

    @Test
    public void runFromSprintListFillsTheReplacements() throws Exception {
        // --simulate makes the run print the lines instead of running them; the "#" is inside the
        // line rather than at its start, so the line is still an action line.
        AgileClient client = client("--board", board, "--simulate", "--input", "--action getSprint --id @sprintId@ # @sprint@");
        // runFromSetUp loads the --input line before runFromSprintList fills @sprintId@ and
        // @sprint@ for each sprint of the board.
        client.runFromSetUp();
        client.verifyRequired("board", "id");
        client.getSprintHelper().runFromSprintList(client.getLongOrNull("id"), client.getString("board"), client.getInteger("limit"),
                client.getRegexPattern());
        // out.toString() is evaluated before the sprintId calls, and those calls print nothing, so
        // the captured text holds only the two simulated lines.
        assertTrue(out.toString().contains("Simulate: --action getSprint --id " + sprintId("Sprint 1") + " # Sprint 1 \n"
                + "Simulate: --action getSprint --id " + sprintId("Sprint 2") + " # Sprint 2 \n"));
    }
}
