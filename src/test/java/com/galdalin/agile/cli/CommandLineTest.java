/*
 * Runs the agile and cloud clients end to end through doWork, as main runs them, and checks exit
 * codes, the text in out and err, written files and an H2 table. Each call builds a fresh client
 * from newBase and returns its exit code. Checks on out and err see the text from all earlier
 * calls in the same test, so several assertions count lines or match with contains.
 */
package com.galdalin.agile.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;
import org.swift.common.cli.CliClient.ExitCode;

/**
 * The jobs a user runs at the command line, through doWork as main runs it.
 */
public class CommandLineTest extends StandInTestBase {

    /**
     * Builds a new client for each call and returns its exit code instead of exiting.
     */
    private ExitCode main(String... args) {
        return new AgileClient(newBase()).doWork(args);
    }

    @Test
    public void helpListsEveryAction() {
        assertEquals(ExitCode.SUCCESS, main("--help"));
        String help = out.toString().toLowerCase();
        // Every Action value must appear in the help as its lower case name at the start of a
        // line, followed by " - ".
        for (AgileClient.Action action : AgileClient.Action.values()) {
            assertTrue(action.name(), help.contains("\n" + action.name().toLowerCase() + " - "));
        }
        // Help is compared in lower case, so the option --dbTableKeys is looked for as
        // --dbtablekeys.
        assertTrue(help.contains("--dbtablekeys"));
    }

    @Test
    public void clientInfoNeedsNoServer() {
        // getClientInfo succeeds without any --server option.
        assertEquals(ExitCode.SUCCESS, main("--action", "getClientInfo"));
        assertTrue(out.toString().contains("\"Client\",\"Version\",\"Name\"\n\"agile\","));
        // Action names match regardless of case: getclientinfo works for the cloud client.
        assertEquals(ExitCode.SUCCESS, new AgileCloudClient(newBase()).doWork(new String[] { "--action", "getclientinfo" }));
        // The cloud client's row has an empty version.
        assertTrue(out.toString().contains("\"agilecloud\",\"\",\"com.galdalin.agile.cli.AgileCloudClient\""));
    }

    @Test
    public void unknownActionFails() {
        assertEquals(ExitCode.INVALID_ACTION, main("--action", "nosuch", "--server", url));
        assertTrue(err.toString().contains("Action \"nosuch\" is not valid."));
        // A non-numeric --id is a parameter error, as is getServerInfo with no server given.
        assertEquals(ExitCode.PARAMETER_ERROR, main(withServer("--action", "getBoard", "--id", "x")));
        assertEquals(ExitCode.PARAMETER_ERROR, main("--action", "getServerInfo"));
    }

    @Test
    public void licenceRefusesEveryOtherAction() {
        // Each of these four actions, including validateLicense and a run, ends with CLIENT_ERROR
        // and one line in err.
        assertEquals(ExitCode.CLIENT_ERROR, main(withServer("--action", "validateLicense")));
        assertEquals(ExitCode.CLIENT_ERROR, main(withServer("--action", "getBoardList")));
        assertEquals(ExitCode.CLIENT_ERROR, main(withServer("--action", "run", "--input", "--action getClientInfo")));
        assertEquals(ExitCode.CLIENT_ERROR,
                new AgileCloudClient(newBase()).doWork(withServer("--action", "createSprint", "--name", "S", "--id", "1")));
        String[] lines = err.toString().split("\n");
        // Four refused calls give exactly four error lines; the first three name the agile license
        // path and the last the agilecloud one.
        assertEquals(4, lines.length);
        for (int i = 0; i < 3; i++) {
            assertTrue(lines[i], lines[i].contains("org.swift.jira.cli is not valid: request /rest/license/1.0/org.swift.jira.cli/agile was refused."));
        }
        assertTrue(lines[3].contains("/org.swift.jira.cli/agilecloud was refused."));
        // Nothing reaches out, so no action output followed a refusal.
        assertFalse(out.toString().contains("Client"));
    }

    @Test
    public void serverInfoByOutputFormatAndToFile() throws Exception {
        assertEquals(ExitCode.SUCCESS, main(withServer("--action", "getServerInfo")));
        assertTrue(out.toString().contains("deploymentType      : Server"));
        // The default output leaves out buildNumber; output format 2 includes it.
        assertFalse(out.toString().contains("buildNumber"));
        assertEquals(ExitCode.SUCCESS, main(withServer("--action", "getServerInfo", "--outputFormat", "2")));
        assertTrue(out.toString().contains("buildNumber"));
        assertEquals(ExitCode.SUCCESS, main(withServer("--action", "getServerInfo", "--file", path("info.txt"))));
        assertTrue(out.toString().contains("Server information written to file: " + path("info.txt")));
        // With --file the details go to the file and out only reports where they went.
        assertTrue(Files.readString(Path.of(path("info.txt"))).contains("baseUrl             : " + url));
    }

    @Test
    public void listToFileThenAppendHasOneHeader() throws Exception {
        assertEquals(ExitCode.SUCCESS, main("--action", "getClientInfo", "--file", path("list.csv")));
        // --append adds rows without a second header, so the file ends with one header and two
        // rows.
        assertEquals(ExitCode.SUCCESS, main("--action", "getClientInfo", "--file", path("list.csv"), "--append"));
        // A --columns call without --file writes only to out, with the columns in the order
        // listed.
        assertEquals(ExitCode.SUCCESS, main("--action", "getClientInfo", "--columns", "name,client"));
        String file = Files.readString(Path.of(path("list.csv")));
        assertEquals(3, file.split("\n").length);
        assertTrue(file.startsWith("\"Client\",\"Version\",\"Name\"\n\"agile\""));
        assertTrue(out.toString().contains("\"Name\",\"Client\"\n\"com.galdalin.agile.cli.AgileClient\",\"agile\""));
    }

    @Test
    public void listToDatabaseTableReplacesRowsWithTheSameKeys() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, so the
        // table lasts across the doWork calls.
        String db = "jdbc:h2:mem:info;DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(db)) {
            connection.createStatement().execute("CREATE TABLE info (client VARCHAR(20), version VARCHAR(20), name VARCHAR(99))");
            assertEquals(ExitCode.SUCCESS, main("--action", "getClientInfo", "--dbTable", "info", "--url", db));
            // The second identical write still leaves one agile row, and the cloud client adds a
            // second, as the query below confirms.
            assertEquals(ExitCode.SUCCESS, main("--action", "getClientInfo", "--dbTable", "info", "--url", db));
            assertEquals(ExitCode.SUCCESS, new AgileCloudClient(newBase()).doWork(
                    new String[] { "--action", "getClientInfo", "--dbTable", "info", "--url", db }));
            assertTrue(out.toString().contains("1 rows written to table info"));
            ResultSet rows = connection.createStatement().executeQuery("SELECT client FROM info ORDER BY client");
            assertTrue(rows.next());
            assertEquals("agile", rows.getString(1));
            assertTrue(rows.next());
            assertEquals("agilecloud", rows.getString(1));
            assertFalse(rows.next());
            // Naming a key column the table does not have is a parameter error.
            assertEquals(ExitCode.PARAMETER_ERROR, main("--action", "getClientInfo", "--dbTable", "info", "--url", db, "--dbTableKeys", "nosuch"));
        }
    }
}
