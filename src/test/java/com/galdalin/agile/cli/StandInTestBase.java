/*
 * The server is started once per test class on port 0, so the system picks a free port, and url
 * records the address that every client receives. newBase sends System.out and System.err into
 * buffers for each test, and restoreOut puts back the originals saved when the class was loaded.
 * client prepends the server and fixed credentials to the given arguments and parses them.
 * createBoard, getBoard and path are shared by the subclasses.
 */
package com.galdalin.agile.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.swift.common.cli.Base;

import com.sun.net.httpserver.HttpServer;

import standin.JiraStandIn;

/**
 * Each test class gets a Jira stand-in of its own on a free loopback port. Clients are made as main
 * makes them, on a new Base that prints to the captured output.
 */
public abstract class StandInTestBase {
    /**
     * Static and reassigned by startStandIn each time a subclass starts, so every test method of a
     * class talks to that class's server.
     */
    static HttpServer server;
    static String url;
    /**
     * The console streams are saved when the class loads, before any test redirects them, so
     * restoreOut can always put the originals back.
     */
    static final PrintStream SYSTEM_OUT = System.out;
    static final PrintStream SYSTEM_ERR = System.err;

    /**
     * JUnit makes a new instance for each test method, so these buffers only ever hold the output
     * of one test.
     */
    protected final ByteArrayOutputStream out = new ByteArrayOutputStream();
    protected final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = JiraStandIn.start(0, false);
        // The port is read back from the bound address because 0 only asks the system for a free
        // port.
        url = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }

    @After
    public void restoreOut() {
        // Without this, the print streams set by newBase would keep capturing output after the
        // test ends.
        System.setOut(SYSTEM_OUT);
        System.setErr(SYSTEM_ERR);
    }

    protected Base newBase() {
        // The streams are replaced before new Base() because Base takes System.out when it is
        // built, which sends the client's output into out.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        return new Base();
    }

    protected String[] withServer(String... args) {
        // The connection options come first, and the caller's arguments are appended after them.
        List<String> all = new ArrayList<>(List.of("--server", url, "--user", "admin", "--password", "secret"));
        all.addAll(List.of(args));
        return all.toArray(new String[0]);
    }

    /**
     * A client with the user's parameters parsed, to call the helper that handleRequest calls.
     */
    protected AgileClient client(String... args) throws Exception {
        // Each client gets its own new Base, so clients made by separate calls share no replace
        // map or cleared-file set.
        AgileClient client = new AgileClient(newBase());
        client.parseArguments(withServer(args));
        return client;
    }

    /**
     * The id in a message such as "... created with id 12 ...".
     */
    protected static long idIn(String message) {
        // Only the first "with id N" in the message is used, and the assertion fails the test with
        // the whole message when none is found.
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("with id (\\d+)").matcher(message);
        org.junit.Assert.assertTrue(message, matcher.find());
        return Long.parseLong(matcher.group(1));
    }

    protected String createBoard(String... args) throws Exception {
        AgileClient client = client(args);
        // Either --filter or --project is required; the name comes from --name or else --board,
        // and favorite is true only when that switch is given.
        client.verifyRequired("filter", "project");
        return client.getBoardHelper().createBoard(client.getRequiredString("name", "board"), client.getRequiredString("type"),
                client.getJiraClient().getFilterHelper().getFilterId(false), client.getString("project"),
                client.getJsapResult().userSpecified("favorite"));
    }

    protected String getBoard(String... args) throws Exception {
        AgileClient client = client(args);
        client.verifyRequired("board", "id");
        return client.getBoardHelper().getBoard(client.getLongOrNull("id"), client.getString("board"), client.getStringOrNull("type"));
    }

    protected String path(String name) {
        // Names resolve inside the test's temporary folder, which JUnit creates before the test
        // and deletes after it.
        return folder.getRoot().toPath().resolve(name).toString();
    }
}
