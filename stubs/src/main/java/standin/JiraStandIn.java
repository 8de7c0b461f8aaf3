// A stand-in for a Jira server, written for this project: it serves only the
// REST paths the client calls and keeps all of its state in memory.
package standin;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings("unchecked")
public class JiraStandIn {
    private final boolean cloud;
    private int port;
    private long next = 10010;
    private final Map<String, JSONObject> projects = new HashMap<>(), issues = new LinkedHashMap<>(),
            filters = new LinkedHashMap<>(), boards = new LinkedHashMap<>(), sprints = new LinkedHashMap<>();
    private final Map<Object, Object> sprintOf = new HashMap<>();
    private final List<JSONObject> versions = new ArrayList<>();

    private JiraStandIn(boolean cloud) {
        this.cloud = cloud;
        for (var p : List.of(obj("id", "10000", "key", "ABC", "name", "Acme Billing"),
                obj("id", "10001", "key", "XYZ", "name", "Xenon Yard"))) {
            projects.put("" + p.get("key"), put(projects, p));
        }
        for (String key : List.of("ABC-1", "ABC-2", "ABC-3", "XYZ-1", "XYZ-2")) {
            issues.put(key, obj("id", "" + next++, "key", key, "fields", obj("summary", "Do " + key)));
        }
        version("1.0", 10000L);
        version("1.1", 10000L);
        version("2.0", 10001L);
        put(filters, obj("id", "10000", "name", "ABC issues", "jql", "project = ABC ORDER BY Rank ASC", "favourite",
                true, "owner", obj("name", "admin"), "sharePermissions", List.of(obj("type", "group", "group",
                        obj("name", "jira-users")), obj("type", "project", "project", projects.get("ABC")))));
    }

    public static HttpServer start(int port, boolean cloud) throws IOException {
        var standIn = new JiraStandIn(cloud);
        System.setProperty("sun.net.httpserver.nodelay", "true"); // answers without the delayed-ACK wait
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        standIn.port = server.getAddress().getPort();
        server.createContext("/", standIn::handle).setAuthenticator(new BasicAuthenticator("jira") {
            public boolean checkCredentials(String user, String password) {
                return true;
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        var server = start(Integer.parseInt(args[0]), List.of(args).contains("--cloud"));
        System.out.println("Jira stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        int code;
        Object out;
        try {
            // The route is the method and the path with its ids replaced by {}, e.g. "GET agile/board/{}".
            List<String> ids = new ArrayList<>();
            String path = ex.getRequestURI().getPath().replaceFirst("^/rest/(agile|greenhopper)/1\\.0/|^/rest/(api)/2/",
                    "$1$2/");
            String route = ex.getRequestMethod() + " " + Pattern.compile("(?<=/project/)[^/]+|(?<=/)\\d+(?=/|$)")
                    .matcher(path).replaceAll(r -> ids.add(r.group()) ? "{}" : "");
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            out = route(route, ids, query(ex.getRequestURI().getRawQuery()),
                    (JSONObject) (body.isBlank() ? obj() : JSONValue.parse(body)), ex.getPrincipal().getUsername());
            code = out == null ? 204 : route.matches("POST agile/(board|sprint)") ? 201 : 200;
        } catch (RuntimeException e) {
            code = e instanceof NoSuchElementException ? 404 : 400;
            out = obj("errorMessages", List.of("" + e.getMessage()), "errors", obj());
        }
        byte[] bytes = out == null ? new byte[0] : JSONValue.toJSONString(out).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out == null ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Object route(String route, List<String> ids, Map<String, String> q, JSONObject b, String user) {
        String id = ids.isEmpty() ? null : ids.get(0), picker = "jira.date.picker.java.format";
        Object name = b.get("name"), type = b.get("type");
        switch (route) {
        case "GET agile/board":
            return page(boards.values().stream().map(JiraStandIn::boardJson).toList(), q, "values");
        case "POST agile/board":
            boolean scrum = "scrum".equals(type);
            need(!blank(name) && (scrum || "kanban".equals(type)) && filters.containsKey("" + b.get("filterId")),
                    "Bad name, type or filterId.");
            var columns = ((scrum ? "To Do" : "Backlog,Selected for Development") + ",In Progress,Done").split(",");
            return addBoard(obj("name", name, "type", type, "filterId", "" + b.get("filterId"),
                    "boardAdmins", obj("userKeys", keys(List.of(user)), "groupKeys", List.of()),
                    "columns", Arrays.stream(columns).map(c -> obj("name", c)).toList(), "quickFilters", List.of(),
                    "subqueries", scrum ? List.of()
                            : List.of(obj("query", "fixVersion in unreleasedVersions() OR fixVersion is EMPTY"))));
        case "GET agile/board/{}":
            return boardJson(board(id));
        case "DELETE agile/board/{}":
            boards.remove(id, board(id));
            return null;
        case "GET agile/board/{}/sprint":
            return page(where(sprints.values(), "originBoardId", board(id).get("id")), q, "values");
        case "POST agile/sprint":
            need(!blank(name) && boards.containsKey("" + b.get("originBoardId")), "Bad name or board.");
            return put(sprints, take(obj("id", next++, "state", "future", "originBoardId", num(b.get("originBoardId"))),
                    b, "name", "startDate", "endDate", "goal"));
        case "GET agile/sprint/{}":
            return sprint(id);
        case "DELETE agile/sprint/{}":
            sprints.remove(id, sprint(id));
            return null;
        case "POST agile/sprint/{}":
            var sprint = sprint(id);
            var merged = take(new JSONObject(sprint), b, "name", "state", "startDate", "endDate", "goal");
            String change = sprint.get("state") + ">" + merged.get("state");
            need(change.matches("\\w+>(future|active|closed)") && !change.equals("future>closed")
                    && (!change.matches("(future|closed)>active") || merged.get("startDate") != null
                    && merged.get("endDate") != null), "Bad state change " + change);
            sprint.putAll(with(merged, "completeDate", change.equals("active>closed") ? now() : null));
            return sprint;
        case "POST agile/sprint/{}/issue":
            var target = sprint(id);
            var keys = (List<?>) b.get("issues");
            need(!target.get("state").equals("closed"), "Sprint " + id + " is closed.");
            need(issues.keySet().containsAll(keys), "Unknown issue among " + keys + ".");
            keys.forEach(k -> sprintOf.put(k, target.get("id")));
            return null;
        case "GET agile/sprint/{}/issue":
            Object sprintId = sprint(id).get("id");
            return page(issues.values().stream().filter(i -> sprintId.equals(sprintOf.get(i.get("key"))))
                    .map(i -> obj("id", i.get("id"), "key", i.get("key"))).toList(), q, "issues");
        case "GET greenhopper/rapidviewconfig/editmodel.json":
            var bd = board(q.get("rapidViewId"));
            var f = filters.getOrDefault(bd.get("filterId"), obj("owner", obj(), "sharePermissions", List.of()));
            var perms = ((List<Map<String, Map<?, ?>>>) f.get("sharePermissions")).stream()
                    .map(s -> s.containsKey("group") ? "Group: " + s.get("group").get("name")
                            : "Project: " + s.get("project").get("key"))
                    .map(e -> obj("values", List.of(obj("type", e.split(":")[0], "name", e)))).toList();
            var config = obj("id", num(bd.get("filterId")), "name", f.get("name"), "query", f.get("jql"),
                    "owner", obj("userName", ((Map<?, ?>) f.get("owner")).get("name")), "permissionEntries", perms,
                    "queryProjects", obj("projects", jqlProjects(f.get("jql"))));
            return obj("id", bd.get("id"), "name", bd.get("name"), "isSprintSupportEnabled",
                    "scrum".equals(bd.get("type")), "subqueryConfig", obj("subqueries", bd.get("subqueries")),
                    "filterConfig", config, "boardAdmins", bd.get("boardAdmins"),
                    "quickFilterConfig", obj("quickFilters", bd.get("quickFilters")));
        case "PUT greenhopper/rapidviewconfig/name":
            var renamed = board(b.get("id"));
            need(!blank(name), "Blank name.");
            return obj("id", renamed.get("id"), "name", with(renamed, "name", name).get("name"));
        case "PUT greenhopper/rapidviewconfig/boardadmins":
            var given = (Map<String, List<?>>) b.get("boardAdmins");
            return with(board(b.get("id")), "boardAdmins", obj("userKeys", keys(given.get("userKeys")),
                    "groupKeys", keys(given.get("groupKeys")))).get("boardAdmins");
        case "PUT greenhopper/rapidview/{}/copy":
            return addBoard(with(new JSONObject(board(id)), "name", "Copy of " + board(id).get("name")));
        case "POST greenhopper/quickfilters/{}":
            var quickFilters = (List<JSONObject>) board(id).get("quickFilters");
            need(!blank(name) && !blank(b.get("query")), "Blank name or query.");
            quickFilters.add(take(obj("id", next++), b, "name", "query", "description"));
            return quickFilters.get(quickFilters.size() - 1);
        case "PUT greenhopper/quickfilters/{}/{}":
            return take(quickFilter(board(id), ids.get(1)), b, "name", "query", "description");
        case "DELETE greenhopper/quickfilters/{}/{}":
            ((List<?>) board(id).get("quickFilters")).remove(quickFilter(board(id), ids.get(1)));
            return null;
        case "GET greenhopper/xboard/work/allData.json":
            var viewed = board(q.get("rapidViewId"));
            return obj("rapidViewId", viewed.get("id"), "columnsData", obj("columns", viewed.get("columns")));
        case "POST greenhopper/release":
            String date = LocalDate.parse((String) b.get("releaseDate"),
                    DateTimeFormatter.ofPattern("d/MMM/yy", Locale.ENGLISH)).toString();
            var released = board(b.get("rapidViewId"));
            var boardColumns = (List<JSONObject>) released.get("columns");
            var ps = jqlProjects(filters.getOrDefault(released.get("filterId"), obj()).get("jql"));
            need(boardColumns.get(boardColumns.size() - 1).get("id").equals(num(b.get("columnId"))),
                    "Not the board's last column.");
            need(!ps.isEmpty(), "No project.");
            var v = version(b.get("versionName"), num(ps.get(0).get("id")));
            need(!Boolean.TRUE.equals(v.get("released")), "Already released.");
            return take(with(v, "released", true, "releaseDate", date), b, "description");
        case "GET api/serverInfo":
            return obj("baseUrl", "http://localhost:" + port, "version", "9.12.2", "versionNumbers", List.of(9, 12, 2),
                    "deploymentType", cloud ? "Cloud" : "Server", "buildNumber", 912002, "buildDate", now(),
                    "serverTime", now(), "serverTitle", "Jira Stand-In");
        case "GET api/application-properties":
            var prop = obj("id", picker, "key", picker, "value", "d/MMM/yy");
            return q.get("key") == null ? List.of(prop)
                    : found(picker.equals(q.get("key")) ? prop : null, "No application property " + q.get("key"));
        case "GET api/project/{}":
            return project(id);
        case "GET api/project/{}/versions":
            return where(versions, "projectId", num(project(id).get("id")));
        case "PUT api/version/{}":
            return take(found(first(where(versions, "id", id)), "No version " + id), b,
                    "released", "releaseDate", "description");
        case "POST api/filter":
            need(!blank(name) && !blank(b.get("jql")) && filters.values().stream().noneMatch(o ->
                    name.equals(o.get("name")) && user.equals(((Map<?, ?>) o.get("owner")).get("name"))),
                    "Blank or duplicate name, or blank jql.");
            return put(filters, take(obj("id", "" + next++, "favourite", Boolean.TRUE.equals(b.get("favourite")),
                    "owner", obj("name", user), "sharePermissions", List.of()), b, "name", "jql", "description"));
        case "GET api/filter/{}":
            return filter(id);
        case "PUT api/filter/{}":
            need(!blank(name), "Blank name.");
            return take(filter(id), b, "name", "jql", "description", "favourite");
        case "DELETE api/filter/{}":
            filters.remove(id, filter(id));
            return null;
        case "GET api/filter/favourite":
            return where(filters.values(), "favourite", true);
        case "GET api/search":
            var matched = jql(q.get("jql"));
            need(matched != null, "Unsupported JQL or unknown project: " + q.get("jql"));
            return page(issues.values().stream().filter(i -> matched.contains(i.get("key"))
                    || matched.contains(i.get("key").toString().replaceAll("-\\d+$", ""))).toList(), q, "issues");
        default:
            throw new NoSuchElementException("Not found: " + route);
        }
    }

    // Stores a new board, giving it and its columns, subqueries and quick filters new ids.
    private JSONObject addBoard(JSONObject bd) {
        put(boards, with(bd, "id", next++));
        for (String k : List.of("columns", "subqueries", "quickFilters")) {
            bd.put(k, new ArrayList<>(((List<JSONObject>) bd.get(k)).stream()
                    .map(o -> with(new JSONObject(o), "id", next++)).toList()));
        }
        return boardJson(bd);
    }

    private JSONObject version(Object name, Long projectId) {
        var v = first(where(where(versions, "projectId", projectId), "name", name));
        if (v == null) {
            versions.add(v = obj("id", "" + next++, "name", name, "released", false, "archived", false,
                    "projectId", projectId));
        }
        return v;
    }

    // The keys named by a supported JQL query (whose projects must exist), else null.
    private List<String> jql(Object text) {
        Matcher m = Pattern.compile("(?is)\\s*(project|key)\\s*(?:=|in)\\s*\\(?([\\w\\s,\"-]*?)\\)?"
                + "(\\s+order\\s+by\\b.*)?").matcher("" + text);
        var keys = m.matches() ? List.of(m.group(2).replaceAll("[\"\\s]", "").toUpperCase().split(",")) : null;
        boolean known = keys != null && (m.group(1).equalsIgnoreCase("key") || projects.keySet().containsAll(keys));
        return known ? keys : null;
    }

    private List<JSONObject> jqlProjects(Object text) {
        var keys = jql(text);
        return keys == null ? List.of() : keys.stream().map(k -> projects.get(k.replaceAll("-\\d+$", "")))
                .filter(Objects::nonNull).distinct().toList();
    }

    private JSONObject board(Object id) {
        return found(boards.get("" + id), "Board does not exist or you do not have permission to see it.");
    }

    private JSONObject sprint(String id) {
        return found(sprints.get(id), "Sprint " + id + " does not exist.");
    }

    private JSONObject filter(String id) {
        return found(filters.get(id), "Filter " + id + " does not exist.");
    }

    private JSONObject project(String keyOrId) {
        return found(projects.get(keyOrId), "No project could be found with key '" + keyOrId + "'.");
    }

    private static JSONObject quickFilter(JSONObject bd, String id) {
        return found(first(where((List<JSONObject>) bd.get("quickFilters"), "id", num(id))), "No quick filter " + id);
    }

    private static List<JSONObject> where(Collection<JSONObject> all, String key, Object value) {
        return all.stream().filter(o -> value.equals(o.get(key))).toList();
    }

    private static JSONObject first(List<JSONObject> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    private static JSONObject boardJson(JSONObject bd) {
        return obj("id", bd.get("id"), "name", bd.get("name"), "type", bd.get("type"));
    }

    private static List<JSONObject> keys(List<?> list) {
        return list.stream().map(k -> obj("key", k)).toList();
    }

    private static JSONObject page(List<?> all, Map<String, String> q, String key) {
        int start = Integer.parseInt(q.getOrDefault("startAt", "0"));
        int max = Integer.parseInt(q.getOrDefault("maxResults", "50"));
        return obj("startAt", start, "maxResults", max, "total", all.size(), "isLast", start + max >= all.size(),
                key, all.subList(Math.min(start, all.size()), Math.min(all.size(), start + max)));
    }

    private static JSONObject put(Map<String, JSONObject> map, JSONObject o) {
        map.put("" + o.get("id"), o);
        return o;
    }

    private static JSONObject obj(Object... pairs) {
        return with(new JSONObject(), pairs);
    }

    private static JSONObject with(JSONObject o, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                o.put(pairs[i], pairs[i + 1]);
            }
        }
        return o;
    }

    private static JSONObject take(JSONObject o, JSONObject body, String... keys) {
        for (String k : keys) {
            with(o, k, body.get(k));
        }
        return o;
    }

    private static boolean blank(Object o) {
        return o == null || o.toString().isBlank();
    }

    private static Long num(Object o) {
        return Long.valueOf("" + o);
    }

    private static String now() {
        return OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : URLDecoder.decode("" + raw, UTF_8).split("&")) {
            q.put(pair.replaceAll("=.*", ""), pair.replaceAll("^[^=]*=?", ""));
        }
        return q;
    }

    private static <T> T found(T value, String message) {
        if (value == null) {
            throw new NoSuchElementException(message);
        }
        return value;
    }

    private static void need(boolean ok, String message) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }
}
