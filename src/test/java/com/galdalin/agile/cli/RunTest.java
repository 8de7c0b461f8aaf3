/*
 * Each test builds its client with runClient, which parses the arguments and calls runFromSetUp,
 * and only then calls one of RunHelper's run, runIf, runFromList, runFromCsv or runFromSql. The
 * action lines are getClientInfo calls whose --file points into the test's temporary folder, so
 * ran can check afterwards which lines executed and which names their placeholders became. The
 * tests pass true as the first boolean to continue past failures and as the last to only simulate.
 * A failed run ends in a ClientException carrying the completion message.
 */
package com.galdalin.agile.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;
import org.swift.common.cli.CliClient.ClientException;

/**
 * The run actions, called as handleRequest calls them once the license passes. Their lines write
 * getClientInfo to files named by the replacement values, so each line that ran leaves a file.
 */
public class RunTest extends StandInTestBase {

    private String line(String name) {
        return "--action getClientInfo --file \"" + path(name + ".csv") + "\"";
    }

    /**
     * The temporary folder is new for each test, so a file found here can only have been written
     * by this test's lines.
     */
    private boolean ran(String name) {
        return new File(path(name + ".csv")).exists();
    }

    /**
     * runFromSetUp loads the lines from --input and --file and resets the cleared-file set, so
     * every helper call in these tests comes after it.
     */
    private AgileClient runClient(String... args) throws Exception {
        AgileClient client = client(args);
        client.runFromSetUp();
        return client;
    }

    @Test
    public void runRunsEachLineWithReplacements() throws Exception {
        // The comment line and the blank line are skipped, the last line starts with the client
        // name agile before its options, and the --findReplace pair "@two@:two" turns its file
        // name into two.csv.
        AgileClient client = runClient("--input", line("one") + "\n# comment\n\nagile " + line("@two@"),
                "--findReplace", "@two@:two");
        // Only the two action lines are counted, which shows that the comment and the blank line
        // are not actions.
        assertEquals("Run completed: 2 actions succeeded and 0 failed.", client.getRunHelper().run(false, false, false));
        assertTrue(ran("one") && ran("two"));
    }

    @Test
    public void runIfRunsOnlyWhenTheValueMatches() throws Exception {
        // "yes" matches y.*, so this line is expected to run; the result of this first call is
        // checked only through ran("yes").
        AgileClient client = runClient("--input", line("yes"), "--value", "yes", "--regex", "y.*");
        client.getRunHelper().runIf(client.getRequiredString("value"), client.getRegexPattern(), false, false, false);
        client = runClient("--input", line("no"), "--value", "no", "--regex", "y.*");
        // "no" does not match y.*, so the message ends in "Nothing was run." and no.csv must not
        // exist.
        assertTrue(client.getRunHelper().runIf(client.getRequiredString("value"), client.getRegexPattern(), false, false, false)
                .endsWith("Nothing was run."));
        assertTrue(ran("yes"));
        assertFalse(ran("no"));
    }

    @Test
    public void runFromListRunsForEachEntry() throws Exception {
        // Here the action lines come from --file instead of --input, and each entry replaces
        // @entry@ in list-@entry@.
        Files.writeString(Path.of(path("lines.txt")), line("list-@entry@"));
        // Single quotes keep b,c together, so the list has two entries, a and "b,c", and the files
        // are list-a.csv and list-b,c.csv.
        AgileClient client = runClient("--list", "a,'b,c'", "--file", path("lines.txt"));
        client.getRunHelper().runFromList(false, false, false);
        assertTrue(ran("list-a") && ran("list-b,c"));
    }

    @Test
    public void runFromCsvRunsForEachRow() throws Exception {
        // The header row gives the placeholder names, and the quoted "csv a" stays one value with
        // its space.
        Files.writeString(Path.of(path("rows.csv")), "name,other\n\"csv a\",1\ncsvb,2\n");
        // --action runFromCsv has to be given even though the helper is called directly, because
        // runFromSetUp treats --file as CSV data only for that action and otherwise reads it as
        // more action lines.
        AgileClient client = runClient("--action", "runFromCsv", "--file", path("rows.csv"), "--input", line("@name@"));
        client.getRunHelper().runFromCsv(false, false, false);
        assertTrue(ran("csv a") && ran("csvb"));
    }

    @Test
    public void runFromSqlRunsForEachRow() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps this in-memory H2 database, and the rows inserted below, alive
        // after a connection closes, so the run can open its own connection through the same URL.
        String db = "jdbc:h2:mem:run;DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(db)) {
            connection.createStatement().execute("CREATE TABLE names (name VARCHAR(20)); INSERT INTO names VALUES ('sql1'), ('sql2')");
            // The placeholder is @NAME@ in upper case because H2 stores the unquoted column name
            // as NAME.
            AgileClient client = runClient("--input", line("@NAME@"), "--url", db, "--sql", "SELECT name FROM names");
            client.getRunHelper().runFromSql(client.getDatabaseParameters(), false, false, false);
        }
        assertTrue(ran("sql1") && ran("sql2"));
    }

    @Test
    public void simulateOnlyPrintsTheLines() throws Exception {
        // Without a --input option for the helper's lines, each entry of s1,s2 fills @entry@ in
        // the one input line.
        AgileClient client = runClient("--list", "s1,s2", "--input", line("@entry@"));
        // Only the last flag is true, so the lines are printed and not run.
        client.getRunHelper().runFromList(false, false, true);
        // Each expected line ends in a space before the newline, which matches
        // updateLineWithCommon appending " " plus an empty --common.
        assertTrue(out.toString().contains("Simulate: " + line("s1") + " \nSimulate: " + line("s2")));
        assertFalse(ran("s1") || ran("s2"));
    }

    @Test
    public void failedLineFailsTheRunAndStopsItUnlessContinue() throws Exception {
        // For each entry the first line fails as an invalid action and the second writes
        // f-<entry>.csv, so each entry yields one failure and one success.
        String lines = "--action nosuch\n" + line("f-@entry@");
        try {
            // Without continue, entry x runs both of its lines (one fails, one succeeds) and the
            // run stops before entry y, which gives 1 and 1.
            runClient("--list", "x,y", "--input", lines).getRunHelper().runFromList(false, false, false);
            fail();
        } catch (ClientException e) {
            assertEquals("Run completed: 1 actions succeeded and 1 failed.", e.getMessage());
        }
        // f-x exists even though the line before it failed, so the stop comes only after the whole
        // entry has run.
        assertTrue(ran("f-x"));
        assertFalse(ran("f-y"));
        try {
            // With continue both entries run, which gives 2 successes and 2 failures and writes
            // f-y.csv.
            runClient("--list", "x,y", "--input", lines).getRunHelper().runFromList(true, false, false);
            fail();
        } catch (ClientException e) {
            assertEquals("Run completed: 2 actions succeeded and 2 failed.", e.getMessage());
        }
        assertTrue(ran("f-y"));
    }

    @Test
    public void clearFileBeforeAppendEmptiesTheFileOnce() throws Exception {
        // The file already holds text before the run, so the test can tell whether the first
        // append emptied it.
        Files.writeString(Path.of(path("all.csv")), "old\n");
        // The path is not quoted here, and both entries append to the same all.csv.
        AgileClient client = runClient("--list", "1,2", "--clearFileBeforeAppend",
                "--input", "--action getClientInfo --append --file " + path("all.csv"));
        client.getRunHelper().runFromList(false, false, false);
        String file = Files.readString(Path.of(path("all.csv")));
        // Entry 1 finds the file missing from the cleared set, so it writes the header and
        // truncates the old text; entry 2 then appends only its data row.
        assertTrue(file.startsWith("\"Client\""));
        // The header plus one row per entry gives 3 lines, and the old line is gone.
        assertEquals(3, file.split("\n").length);
    }
}
