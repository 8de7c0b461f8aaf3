// Replacement of the outside CLI library, written for this project from the calls its code makes.
package org.swift.common.cli.helpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.DatabaseParameters;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.CsvUtilities;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.common.cli.objects.TrackingCounts;

/**
 * The run actions: the action lines (from --input and --file) run once, or once for each row of a
 * list, CSV file or SQL query, with the row's values in the replace map.
 */
public class RunHelper {
    static final String RUN_OPTIONS = "common, continue, quiet, simulate, findReplace, findReplaceRegex, clearFileBeforeAppend";

    protected final CliClient client;

    public RunHelper(CliClient client) {
        this.client = client;
    }

    public String run(boolean continueFlag, boolean quiet, boolean simulate) throws ClientException {
        return runEach(List.of(Map.of()), continueFlag, quiet, simulate);
    }

    /**
     * Runs the lines only when the value matches the regex (or no regex is given).
     */
    public String runIf(String value, Pattern pattern, boolean continueFlag, boolean quiet, boolean simulate)
            throws ClientException {
        if (pattern != null && !pattern.matcher(value).matches()) {
            return "Value " + CliUtils.quoteString(value) + " does not match " + CliUtils.quoteString(pattern.pattern())
                    + ". Nothing was run.";
        }
        return run(continueFlag, quiet, simulate);
    }

    /**
     * Replacement variable: entry.
     */
    public String runFromList(boolean continueFlag, boolean quiet, boolean simulate) throws ClientException {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String entry : CsvUtilities.csvDataAsListWithSingleQuote(client.getRequiredString("list"))) {
            rows.add(Map.of("entry", entry));
        }
        return runEach(rows, continueFlag, quiet, simulate);
    }

    /**
     * --file is a CSV file with a header; each column name is a replacement variable.
     */
    public String runFromCsv(boolean continueFlag, boolean quiet, boolean simulate) throws ClientException {
        String file = client.getRequiredString("file");
        String data;
        try {
            data = Files.readString(Path.of(file), client.getCharset());
        } catch (IOException e) {
            throw new ClientException("Unable to read file " + CliUtils.quoteString(file) + ": " + e.getMessage());
        }
        List<Map<String, String>> rows = new ArrayList<>();
        CsvUtilities.parse(data, CSVFormat.DEFAULT.builder().setHeader().get()).forEach(row -> rows.add(row.toMap()));
        return runEach(rows, continueFlag, quiet, simulate);
    }

    /**
     * Each column label of the --sql query is a replacement variable.
     */
    public String runFromSql(DatabaseParameters database, boolean continueFlag, boolean quiet, boolean simulate)
            throws ClientException {
        List<Map<String, String>> rows = new ArrayList<>();
        try (Connection connection = database.getConnection();
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(client.getRequiredString("sql"))) {
            while (resultSet.next()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    row.put(resultSet.getMetaData().getColumnLabel(i), resultSet.getString(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new ClientException("SQL request failed: " + e.getMessage());
        }
        return runEach(rows, continueFlag, quiet, simulate);
    }

    /**
     * After a failed line the remaining rows are skipped unless continue is set.
     */
    public String runEach(List<Map<String, String>> rows, boolean continueFlag, boolean quiet, boolean simulate)
            throws ClientException {
        TrackingCounts tracking = new TrackingCounts();
        for (Map<String, String> row : rows) {
            if (!tracking.noBad() && !continueFlag) {
                break;
            }
            client.getReplaceMap().putAll(row);
            for (String line : client.getRunFromLineList()) {
                line = client.findReplace(line);
                if (!client.isActionLine(line, quiet)) {
                    continue;
                }
                if (client.doSingleRunLine(client.findReplace(client.updateLineWithCommon(line)), quiet, simulate)) {
                    tracking.addGood();
                } else {
                    tracking.addBad();
                }
            }
        }
        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    public ActionHelp actionHelpForRun() {
        return new ActionHelp("run", "Run the action lines from input or file.", "input or file", RUN_OPTIONS);
    }

    public ActionHelp actionHelpForRunIf() {
        return new ActionHelp("runIf", "Run the action lines when value matches regex.", "value, input or file",
                "regex, " + RUN_OPTIONS);
    }

    public ActionHelp actionHelpForRunFromSql() {
        return new ActionHelp("runFromSql", "Run the action lines for each row of the sql query.",
                "sql, url, input or file", "driver, dbUser, dbPassword, " + RUN_OPTIONS, "", "each column label");
    }

    public ActionHelp actionHelpForRunFromCsv() {
        return new ActionHelp("runFromCsv", "Run the action lines from input for each row of the CSV file.",
                "file, input", "encoding, " + RUN_OPTIONS, "", "each column name");
    }

    public ActionHelp actionHelpForRunFromList() {
        return new ActionHelp("runFromList", "Run the action lines for each entry of a comma separated list.",
                "list, input or file", RUN_OPTIONS, "", "entry");
    }
}
