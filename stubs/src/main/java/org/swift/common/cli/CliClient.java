// Replacement of the outside CLI library, written for this project from the calls its code makes.
package org.swift.common.cli;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.swift.common.cli.helpers.DefaultCrossClientHelper;
import org.swift.common.cli.helpers.RunHelper;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.common.cli.objects.TrackingCounts;

import com.martiansoftware.jsap.CommandLineTokenizer;
import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.Switch;

/**
 * A command line client: parameters through JSAP, an action per run, output to the console, a file
 * or a database table, and the run actions that repeat action lines.
 */
public abstract class CliClient {

    public enum ExitCode {
        SUCCESS(0), CLIENT_ERROR(1), PARAMETER_ERROR(2), INVALID_ACTION(3), REMOTE_ERROR(4);

        private final int value;

        ExitCode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public static class ClientException extends Exception {
        public ClientException(String message) {
            super(message);
        }
    }

    public static class ParameterClientException extends ClientException {
        public ParameterClientException(String message) {
            super(message);
        }
    }

    public static class InvalidActionClientException extends ClientException {
        public InvalidActionClientException(String message) {
            super(message);
        }
    }

    public static class RemoteRestException extends Exception {
        public RemoteRestException(String message) {
            super(message);
        }
    }

    public static class RemoteResourceNotFoundException extends RemoteRestException {
        public RemoteResourceNotFoundException(String message) {
            super(message);
        }
    }

    public record DatabaseParameters(String driver, String url, String user, String password) {
        public Connection getConnection() throws ClientException {
            try {
                if (driver != null) {
                    Class.forName(driver);
                }
                return DriverManager.getConnection(url, user, password);
            } catch (ClassNotFoundException | SQLException e) {
                throw new ClientException("Unable to connect to database " + url + ": " + e.getMessage());
            }
        }
    }

    /** Parameters a new client for a run line takes from the client that made it. */
    static final String[] CONNECTION = { "server", "user", "password", "token" };

    protected final Base base;
    protected JSAP jsap;
    protected JSAPResult jsapResult;
    protected Map<String, String> inherited = new HashMap<>();
    protected List<String> runLines = new ArrayList<>();

    public CliClient(Base base) {
        this.base = base;
    }

    public abstract String handleRequest(String action) throws ClientException, RemoteRestException;

    public abstract boolean isValidAction(String action);

    protected abstract void addActionHelp(List<ActionHelp> actionHelpList);

    public abstract String getClientName();

    public abstract CliClient getNewClient();

    public abstract DefaultCrossClientHelper getCrossClientHelper();

    protected String getDefaultDbTableKeys(String action) throws InvalidActionClientException {
        return "";
    }

    public static String getActionNotFoundMessage(String action) {
        return "Action " + CliUtils.quoteString(action) + " is not valid. Use --help to list the actions.";
    }

    /**
     * Parses the arguments, then runs the action and prints its result. Errors print their message
     * and give a non-zero exit code.
     */
    public ExitCode doWork(String[] args) {
        try {
            parseArguments(args);
            if (jsapResult.userSpecified("help")) {
                List<ActionHelp> actionHelpList = new ArrayList<>();
                addActionHelp(actionHelpList);
                StringBuilder sb = new StringBuilder("Usage: --action ACTION [parameters]\n\nActions:\n");
                actionHelpList.stream().filter(Objects::nonNull).forEach(help -> sb.append(help).append('\n'));
                getOut().println(sb.append("\nParameters:\n").append(jsap.getHelp()));
                return ExitCode.SUCCESS;
            }
            String action = getString("action");
            if (!isValidAction(action)) {
                throw new InvalidActionClientException(getActionNotFoundMessage(action));
            }
            getOut().println(handleRequest(action));
            return ExitCode.SUCCESS;
        } catch (ClientException | RemoteRestException e) {
            System.err.println(e.getMessage());
            return e instanceof RemoteRestException ? ExitCode.REMOTE_ERROR
                    : e instanceof InvalidActionClientException ? ExitCode.INVALID_ACTION
                    : e instanceof ParameterClientException ? ExitCode.PARAMETER_ERROR : ExitCode.CLIENT_ERROR;
        }
    }

    public void parseArguments(String[] args) throws ParameterClientException {
        jsap = new JSAP();
        addParameters();
        jsapResult = jsap.parse(args);
        if (!jsapResult.success()) {
            StringBuilder sb = new StringBuilder();
            jsapResult.getErrorMessageIterator().forEachRemaining(message -> sb.append(message).append(' '));
            throw new ParameterClientException(sb.toString().trim());
        }
    }

    protected void addParameters() {
        addOption("action", "Requested operation to perform.");
        addSwitch("help", "Help for the actions and parameters.");
        addOption("server", "Server URL.");
        addParametersForCredentials();
        addOption("file", "Output file, or the input file of a run.");
        addSwitch("append", "Append output to the file.");
        addOption("encoding", "Character encoding of files. Default UTF-8.");
        addOption("columns", "Comma separated list of the column names to keep in list output.");
        register(new FlaggedOption("outputFormat").setStringParser(JSAP.INTEGER_PARSER).setDefault("1")
                .setLongFlag("outputFormat"), "Output format of the action.");
        addOption("dateFormat", "Format of dates given and shown. Default yyyy-MM-dd.");
        addOption("regex", "Regular expression that names must match.");
        register(new FlaggedOption("limit").setStringParser(JSAP.INTEGER_PARSER)
                .setDefault(String.valueOf(Integer.MAX_VALUE)).setLongFlag("limit"), "Maximum number of items.");
        addOption("common", "Parameters added to each action line of a run.");
        addOption("input", "Action lines of a run, newline separated.");
        addSwitch("continue", "Continue after errors.");
        addSwitch("quiet", "Less output.");
        addSwitch("simulate", "Only print the action lines a run would run.");
        addSwitch("verbose", "More output.");
        addOption("findReplace", "Comma separated from:to pairs replaced in action lines.");
        addOption("findReplaceRegex", "Comma separated regex:replacement pairs replaced in action lines.");
        addSwitch("clearFileBeforeAppend", "Empty each append file the first time a run writes to it.");
        addOption("reference", "Replacement variable name that takes the id of what is created.");
        addOption("value", "Value that runIf matches against regex.");
        addOption("list", "Comma separated list of entries for runFromList.");
        addOption("sql", "SQL query for runFromSql.");
        addOption("driver", "JDBC driver class.");
        addOption("url", "JDBC database URL.");
        addOption("dbUser", "Database user.");
        addOption("dbPassword", "Database password.");
        addOption("dbTable", "Database table that list output is written to.");
        addOption("dbTableKeys", "Comma separated key columns of dbTable; rows with the same keys are replaced.");
    }

    protected void addParametersForCredentials() {
        addOption("user", "User name.");
        addOption("password", "Password.");
    }

    protected void addParametersForCredentialsAtlassianCloud() {
        addOption("user", "User name or email.");
        addOption("password", "Password.");
        addOption("token", "API token, used in place of the password.");
    }

    protected void addOption(String name, String help) {
        register(new FlaggedOption(name).setStringParser(JSAP.STRING_PARSER).setLongFlag(name), help);
    }

    protected void addLongOption(String name, String help) {
        register(new FlaggedOption(name).setStringParser(JSAP.LONG_PARSER).setLongFlag(name), help);
    }

    protected void addSwitch(String name, String help) {
        register(new Switch(name).setLongFlag(name), help);
    }

    private void register(Parameter parameter, String help) {
        try {
            jsap.registerParameter(parameter.setHelp(help));
        } catch (JSAPException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The value given on the command line, else the one inherited from the client that made this
     * one; null when blank.
     */
    public String getStringOrNull(String name) {
        String value = jsapResult.userSpecified(name) ? String.valueOf(jsapResult.getObject(name)) : inherited.get(name);
        return StringUtils.isBlank(value) ? null : value;
    }

    public String getString(String name) {
        return getString(name, "");
    }

    public String getString(String name, String defaultValue) {
        return Objects.toString(getStringOrNull(name), defaultValue);
    }

    /**
     * The first of the names with a non-blank value.
     */
    public String getRequiredString(String... names) throws ParameterClientException {
        for (String name : names) {
            String value = getStringOrNull(name);
            if (value != null) {
                return value;
            }
        }
        throw new ParameterClientException("A non-blank value is required for " + String.join(" or ", names) + ".");
    }

    public Long getLongOrNull(String name) {
        return jsapResult.userSpecified(name) ? jsapResult.getLong(name) : null;
    }

    public long getLong(String name) {
        return Objects.requireNonNullElse(getLongOrNull(name), 0L);
    }

    public long getRequiredLong(String name) throws ParameterClientException {
        verifyRequired(name);
        return getLong(name);
    }

    public int getInteger(String name) {
        return jsapResult.getInt(name);
    }

    public Pattern getRegexPattern() {
        String regex = getStringOrNull("regex");
        return regex == null ? null : Pattern.compile(regex);
    }

    /**
     * At least one of the names must be given.
     */
    public void verifyRequired(String... names) throws ParameterClientException {
        for (String name : names) {
            if (jsapResult.userSpecified(name) || inherited.containsKey(name)) {
                return;
            }
        }
        throw new ParameterClientException("A value is required for " + String.join(" or ", names) + ".");
    }

    public void cloneClient(CliClient other) {
        for (String name : CONNECTION) {
            if (other.getStringOrNull(name) != null) {
                inherited.put(name, other.getStringOrNull(name));
            }
        }
    }

    public Base getBase() {
        return base;
    }

    public PrintStream getOut() {
        return base.out;
    }

    public JSAPResult getJsapResult() {
        return jsapResult;
    }

    public Charset getCharset() {
        return Charset.forName(getString("encoding", "UTF-8"));
    }

    public DateFormatHelper getDateFormatHelper() {
        return new DateFormatHelper(getString("dateFormat", "yyyy-MM-dd"));
    }

    public JSONObject getJsonWithVerboseLogging(String data) {
        if (jsapResult.userSpecified("verbose")) {
            getOut().println(data);
        }
        return (JSONObject) JSONValue.parse(data);
    }

    public DatabaseParameters getDatabaseParameters() throws ParameterClientException {
        return new DatabaseParameters(getStringOrNull("driver"), getRequiredString("url"), getStringOrNull("dbUser"),
                getStringOrNull("dbPassword"));
    }

    /**
     * Client name, version (of the jar) and client class, as a list.
     */
    public String getClientInfo() throws ClientException {
        StringBuilder sb = new StringBuilder(isExistingFileWithAppend() ? "" : "\"Client\",\"Version\",\"Name\"\n");
        CliUtils.appendDoubleQuoteStringWithComma(sb, getClientName());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getClass().getPackage().getImplementationVersion());
        CliUtils.appendDoubleQuoteString(sb, getClass().getName());
        return standardFinishNew("Client information", true, sb.append('\n'));
    }

    public ActionHelp actionHelpForGetClientInfo() {
        return new ActionHelp("getClientInfo", "Information about this client. Needs no server.", "",
                "file, append, encoding, columns, dbTable");
    }

    public ActionHelp actionHelpForValidateLicense() {
        return new ActionHelp("validateLicense", "Validate the license of this client.", "server, user, password", "");
    }

    public String getLicenseAddonKey() {
        return getClass().getPackageName();
    }

    public String getLicenseRestRequest() {
        return "/rest/license/1.0/" + getLicenseAddonKey();
    }

    public boolean isExistingFileWithAppend() {
        String file = getString("file");
        return jsapResult.userSpecified("append") && new File(file).exists()
                && (base.clearedFiles == null || base.clearedFiles.contains(file));
    }

    /**
     * Formatted information: to --file when given, else returned after the message.
     */
    public String standardFinishNew(String message, StringBuilder sb) throws ClientException {
        String file = getStringOrNull("file");
        if (file == null) {
            return message + "\n" + StringUtils.stripEnd(sb.toString(), "\n");
        }
        boolean append = jsapResult.userSpecified("append") && !(base.clearedFiles != null && base.clearedFiles.add(file));
        try {
            Files.writeString(Path.of(file), sb, getCharset(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            throw new ClientException("Unable to write file " + CliUtils.quoteString(file) + ": " + e.getMessage());
        }
        return message + " written to file: " + file;
    }

    /**
     * A CSV list: --columns keeps the named columns and --dbTable writes the rows to that table.
     */
    public String standardFinishNew(String message, boolean hasData, StringBuilder sb) throws ClientException {
        if (hasData && getStringOrNull("columns") != null) {
            List<CSVRecord> rows = CsvUtilities.parse(sb.toString(), CSVFormat.DEFAULT);
            List<String> header = rows.get(0).toList().stream().map(String::toLowerCase).collect(Collectors.toList());
            List<Integer> keep = new ArrayList<>();
            for (String column : CsvUtilities.csvDataAsListWithSingleQuote(getString("columns"))) {
                int index = header.indexOf(column.toLowerCase());
                if (index < 0) {
                    throw new ParameterClientException("Column " + CliUtils.quoteString(column) + " not found.");
                }
                keep.add(index);
            }
            sb = new StringBuilder();
            for (CSVRecord row : rows) {
                sb.append(CsvUtilities.CSV.format(keep.stream().map(row::get).toArray())).append('\n');
            }
        }
        if (hasData && getStringOrNull("dbTable") != null) {
            message = message + ". " + writeDbTable(CsvUtilities.parse(sb.toString(), CSVFormat.DEFAULT));
        }
        return standardFinishNew(message, sb);
    }

    /**
     * Column names come from the header, lower case with other characters as _. A row replaces the
     * rows with the same key values.
     */
    protected String writeDbTable(List<CSVRecord> rows) throws ClientException {
        String table = getString("dbTable");
        List<String> columns = rows.get(0).toList().stream().map(c -> c.toLowerCase().replaceAll("[^a-z0-9]+", "_"))
                .collect(Collectors.toList());
        List<String> keys = CsvUtilities
                .csvDataAsListWithSingleQuote(getString("dbTableKeys", getDefaultDbTableKeys(getString("action"))));
        if (!columns.containsAll(keys)) {
            throw new ParameterClientException("Key columns " + keys + " are not all among the columns " + columns + ".");
        }
        String insert = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        String delete = "DELETE FROM " + table + " WHERE "
                + keys.stream().map(key -> key + " = ?").collect(Collectors.joining(" AND "));
        try (Connection connection = getDatabaseParameters().getConnection();
                PreparedStatement insertStatement = connection.prepareStatement(insert);
                PreparedStatement deleteStatement = keys.isEmpty() ? null : connection.prepareStatement(delete)) {
            for (CSVRecord row : rows.subList(1, rows.size())) {
                if (deleteStatement != null) {
                    for (int i = 0; i < keys.size(); i++) {
                        deleteStatement.setString(i + 1, row.get(columns.indexOf(keys.get(i))));
                    }
                    deleteStatement.executeUpdate();
                }
                for (int i = 0; i < columns.size(); i++) {
                    insertStatement.setString(i + 1, row.get(i));
                }
                insertStatement.executeUpdate();
            }
        } catch (SQLException e) {
            throw new ClientException("Unable to write to table " + table + ": " + e.getMessage());
        }
        return (rows.size() - 1) + " rows written to table " + table;
    }

    public Map<String, String> getReplaceMap() {
        return base.replaceMap;
    }

    /**
     * @key@ from the replace map, then the --findReplace and --findReplaceRegex pairs.
     */
    public String findReplace(String line) throws ParameterClientException {
        for (Map.Entry<String, String> entry : getReplaceMap().entrySet()) {
            line = line.replace("@" + entry.getKey() + "@", Objects.toString(entry.getValue(), ""));
        }
        for (String name : new String[] { "findReplace", "findReplaceRegex" }) {
            for (String pair : CsvUtilities.csvDataAsListWithSingleQuote(getString(name))) {
                String[] parts = pair.split(":", 2);
                if (parts.length < 2) {
                    throw new ParameterClientException(name + " entry " + CliUtils.quoteString(pair) + " has no colon.");
                }
                line = name.equals("findReplace") ? line.replace(parts[0], parts[1]) : line.replaceAll(parts[0], parts[1]);
            }
        }
        return line;
    }

    public void setReferenceReplacement(String value) {
        String reference = getStringOrNull("reference");
        if (reference != null) {
            getReplaceMap().put(reference, value);
        }
    }

    public RunHelper getRunHelper() {
        return new RunHelper(this);
    }

    /**
     * Action lines come from --input (newline separated) and from --file, except for runFromCsv,
     * whose --file is the CSV data.
     */
    public void runFromSetUp() throws ClientException {
        base.clearedFiles = jsapResult.userSpecified("clearFileBeforeAppend") ? new HashSet<>() : null;
        runLines = new ArrayList<>(Arrays.asList(getString("input").split("\\R")));
        String file = getStringOrNull("file");
        if (file != null && !"runFromCsv".equalsIgnoreCase(getString("action"))) {
            try {
                runLines.addAll(Files.readAllLines(Path.of(file), getCharset()));
            } catch (IOException e) {
                throw new ClientException("Unable to read file " + CliUtils.quoteString(file) + ": " + e.getMessage());
            }
        }
    }

    public List<String> getRunFromLineList() {
        return runLines;
    }

    public boolean isActionLine(String line, boolean quiet) {
        return StringUtils.isNotBlank(line) && !line.trim().startsWith("#");
    }

    public String updateLineWithCommon(String line) {
        return line + " " + getString("common");
    }

    /**
     * Simulate only prints the line. Otherwise the line, which may start with a client name, runs
     * through a new client; true when it succeeded.
     */
    public boolean doSingleRunLine(String line, boolean quiet, boolean simulate) {
        if (simulate || !quiet) {
            getOut().println((simulate ? "Simulate: " : "Run: ") + line);
        }
        if (simulate) {
            return true;
        }
        List<String> args = new ArrayList<>(Arrays.asList(CommandLineTokenizer.tokenize(line)));
        String clientName = args.get(0).startsWith("-") ? null : args.remove(0);
        try {
            return getCrossClientHelper().getClient(clientName).doWork(args.toArray(new String[0])) == ExitCode.SUCCESS;
        } catch (ClientException e) {
            System.err.println(e.getMessage());
            return false;
        }
    }

    public String getRunActionCompletionMessage(TrackingCounts tracking, boolean quiet) throws ClientException {
        String message = "Run completed: " + tracking.getGood() + " actions succeeded and " + tracking.getBad()
                + " failed.";
        if (!tracking.noBad()) {
            throw new ClientException(message);
        }
        return message;
    }
}
