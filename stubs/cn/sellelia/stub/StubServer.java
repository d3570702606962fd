/*
 * Stand-in for the back-end REST server that both SDKs call, which can't be had here. It keeps its
 * records in memory and answers only the routes that the SDKs use:
 *   /{root}/{version or service}/{Model}s[/...]
 * Start it with: mvn -B -q test-compile exec:java -Dstub.port=3000
 */
package cn.sellelia.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /**
     * "Model.relation": kind, target model, then the key: "one" and "many" match the target's key
     * to the record's id, "belongs" matches the target's id to the record's key, "through" goes
     * over link records (link model, key to the record, key to the target).
     */
    private static final Map<String, String[]> RELATIONS = new HashMap<>();

    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private static final Pattern CHARSET = Pattern.compile("charset=([^;\\s]+)");

    static {
        relation("User.student", "one", "Student", "userId");
        relation("User.parent", "one", "Parent", "userId");
        relation("User.teachers", "one", "Teacher", "userId");
        relation("User.apps", "many", "App", "userId");
        relation("User.roles", "through", "Role", "RoleMapping", "principalId", "roleId");
        relation("Student.user", "belongs", "User", "userId");
        relation("Parent.user", "belongs", "User", "userId");
        relation("Teacher.user", "belongs", "User", "userId");
        relation("Student.class", "belongs", "Class", "classId");
        relation("Student.parents", "through", "Parent", "ParentChild", "childId", "parentId");
        relation("Parent.children", "through", "Student", "ParentChild", "parentId", "childId");
        relation("Teacher.classes", "many", "Class", "teacherId");
        relation("School.classes", "many", "Class", "schoolId");
        relation("Region.children", "many", "Region", "parentId");
    }

    private final HttpServer server;
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    /** access token to user id */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 1;

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts serving and answers the port, which is a free one when 0 was asked for. */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = new StubServer(Integer.parseInt(args[0])).start();
        System.out.println("stand-in server listening on http://localhost:" + port);
    }

    private static void relation(String name, String... definition) {
        RELATIONS.put(name, definition);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            answer = route(exchange);
        } catch (Fail f) {
            status = f.status;
            answer = error(f.status, f.code, f.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = error(500, "INTERNAL_ERROR", String.valueOf(e));
        }
        boolean bytes = answer instanceof byte[];
        byte[] body = bytes ? (byte[]) answer : JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                bytes ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @SuppressWarnings("unchecked")
    private Object route(HttpExchange exchange) throws IOException {
        List<String> path = new ArrayList<>();
        for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
            if (!segment.isEmpty()) {
                path.add(URLDecoder.decode(segment, "UTF-8"));
            }
        }
        String method = exchange.getRequestMethod();
        if (path.size() < 3) {
            throw new Fail(404, "NOT_FOUND", method + " " + path);
        }
        String model = path.get(2).replaceAll("^_|s$", "");
        List<String> rest = path.subList(3, path.size());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = readAll(exchange.getRequestBody());
        if ("POST".equals(method) && "File".equals(model) && type.startsWith("multipart/")) {
            return upload(exchange, path, type, body);
        }
        JSONObject params = new JSONObject();
        readForm(exchange.getRequestURI().getRawQuery(), "UTF-8", params);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            Matcher charset = CHARSET.matcher(type);
            readForm(new String(body, StandardCharsets.ISO_8859_1),
                    charset.find() ? charset.group(1) : "UTF-8", params);
        }
        String token = exchange.getRequestHeaders().getFirst("kw-session-token");
        if (token == null) {
            token = params.getString("access_token");
        }
        params.remove("access_token");
        JSONObject filter = params.containsKey("filter") ? params.getJSONObject("filter") : new JSONObject();
        String id = rest.isEmpty() ? null : rest.get(0);

        if (rest.isEmpty() && ("POST".equals(method) || "PUT".equals(method))) {
            return upsert(model, params);
        } else if (rest.isEmpty() && "GET".equals(method)) {
            return apply(records(model), filter, model);
        } else if (rest.size() == 1 && "POST".equals(method) && "User".equals(model)) {
            return account(id, params, token);
        } else if (rest.size() == 1 && "GET".equals(method) && "File".equals(model)) {
            if (!files.containsKey(id)) {
                throw notFound("File", id);
            }
            return files.get(id);
        } else if (rest.size() == 1 && "GET".equals(method) && "findOne".equals(id)) {
            List<JSONObject> found = apply(records(model), filter, model);
            if (found.isEmpty()) {
                throw notFound(model, "findOne");
            }
            return found.get(0);
        } else if (rest.size() == 1 && "GET".equals(method) && "count".equals(id)) {
            JSONObject where = new JSONObject();
            where.put("where", params.get("where"));
            return count(apply(records(model), where, model).size());
        } else if (rest.size() == 1 && "GET".equals(method)) {
            return shape(model, record(model, id), filter);
        } else if (rest.size() == 1 && "DELETE".equals(method)) {
            return count(records(model).removeIf(r -> id.equals(r.getString("id"))) ? 1 : 0);
        } else if (rest.size() == 2 && "GET".equals(method) && "getParentsInfo".equals(rest.get(1))) {
            List<JSONObject> parents = new ArrayList<>();
            JSONObject region = record(model, id);
            while ((region = find(model, region.getString("parentId"))) != null) {
                parents.add(region);
            }
            return parents;
        } else if (rest.size() == 2 && "GET".equals(method)) {
            Object related = related(model, record(model, id), rest.get(1));
            if (related == null) {
                throw notFound(rest.get(1), id);
            }
            return related instanceof List ? apply((List<JSONObject>) related, filter,
                    definition(model, rest.get(1))[1]) : related;
        } else if (rest.size() == 3 && "GET".equals(method)) {
            Object related = related(model, record(model, id), rest.get(1));
            for (Object r : related instanceof List ? (List<?>) related : Collections.singletonList(related)) {
                if (r != null && rest.get(2).equals(((JSONObject) r).getString("id"))) {
                    return r;
                }
            }
            throw notFound(rest.get(1), rest.get(2));
        } else if (rest.size() == 4 && "rel".equals(rest.get(2))) {
            String[] through = definition(model, rest.get(1));
            record(model, id);
            if ("PUT".equals(method)) {
                params.remove("id");
                params.put(through[3], id);
                params.put(through[4], rest.get(3));
                return upsert(through[2], params);
            } else if ("DELETE".equals(method)) {
                return count(records(through[2]).removeIf(r -> id.equals(r.getString(through[3]))
                        && rest.get(3).equals(r.getString(through[4]))) ? 1 : 0);
            }
        }
        throw new Fail(404, "NOT_FOUND", method + " " + path);
    }

    /** login, oauthLogin, logout and reset of /Users */
    private Object account(String action, JSONObject params, String token) {
        JSONObject user = null;
        if ("login".equals(action)) {
            String name = params.containsKey("username") ? params.getString("username") : params.getString("email");
            for (JSONObject u : records("User")) {
                if (name != null && (name.equals(u.getString("username")) || name.equals(u.getString("email")))
                        && String.valueOf(params.get("password")).equals(u.getString("password"))) {
                    user = u;
                }
            }
            if (user == null) {
                throw new Fail(401, "LOGIN_FAILED", "login failed");
            }
        } else if ("oauthLogin".equals(action)) {
            user = record("User", params.getString("userId"));
        } else if ("logout".equals(action)) {
            if (token == null || tokens.remove(token) == null) {
                throw new Fail(401, "INVALID_TOKEN", "invalid access token");
            }
            return new JSONObject();
        } else if ("reset".equals(action)) {
            user = token == null ? null : find("User", tokens.get(token));
            if (user == null || !String.valueOf(params.get("oldPassword")).equals(user.getString("password"))) {
                throw new Fail(401, "INVALID_PASSWORD", "invalid token or old password");
            }
            user.put("password", params.getString("password"));
            return new JSONObject();
        } else {
            throw new Fail(404, "NOT_FOUND", "POST Users/" + action);
        }
        String newToken = UUID.randomUUID().toString();
        tokens.put(newToken, user.getString("id"));
        JSONObject answer = new JSONObject();
        answer.put("id", newToken);
        answer.put("userId", user.getString("id"));
        return answer;
    }

    /** Stores each file part under its file name. */
    private JSONArray upload(HttpExchange exchange, List<String> path, String type, byte[] body)
            throws UnsupportedEncodingException {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        JSONArray answer = new JSONArray();
        for (String part : text.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = FILENAME.matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find()) {
                String fileName = new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                files.put(fileName, part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                JSONObject file = new JSONObject();
                file.put("name", fileName);
                file.put("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + path.get(0)
                        + "/" + path.get(1) + "/Files/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
                answer.add(file);
            }
        }
        return answer;
    }

    /** Creates a record, or updates the one whose id the parameters carry. */
    private JSONObject upsert(String model, JSONObject params) {
        String id = params.getString("id");
        JSONObject record = find(model, id);
        if (record == null) {
            id = String.valueOf(nextId++);
            record = new JSONObject(true);
            records(model).add(record);
        }
        record.putAll(params);
        record.put("id", id);
        return record;
    }

    private List<JSONObject> records(String model) {
        return tables.computeIfAbsent(model, k -> new ArrayList<>());
    }

    private List<JSONObject> where(String model, String key, Object value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : records(model)) {
            if (String.valueOf(value).equals(String.valueOf(record.get(key)))) {
                found.add(record);
            }
        }
        return found;
    }

    private JSONObject find(String model, String id) {
        List<JSONObject> found = where(model, "id", id);
        return id == null || found.isEmpty() ? null : found.get(0);
    }

    private JSONObject record(String model, String id) {
        JSONObject record = find(model, id);
        if (record == null) {
            throw notFound(model, id);
        }
        return record;
    }

    private static String[] definition(String model, String name) {
        String[] definition = RELATIONS.get(model + "." + name);
        if (definition == null) {
            throw new Fail(404, "NOT_FOUND", "no relation " + model + "." + name);
        }
        return definition;
    }

    /** The related record (null when there is none) or list. */
    private Object related(String model, JSONObject record, String name) {
        String[] r = definition(model, name);
        if ("belongs".equals(r[0])) {
            return find(r[1], record.getString(r[2]));
        } else if ("through".equals(r[0])) {
            List<JSONObject> targets = new ArrayList<>();
            for (JSONObject link : where(r[2], r[3], record.get("id"))) {
                JSONObject target = find(r[1], link.getString(r[4]));
                if (target != null) {
                    targets.add(target);
                }
            }
            return targets;
        }
        List<JSONObject> targets = where(r[1], r[2], record.get("id"));
        return "many".equals(r[0]) ? targets : targets.isEmpty() ? null : targets.get(0);
    }

    /** where, order, skip and limit, then each record shaped by fields and include */
    @SuppressWarnings("unchecked")
    private List<JSONObject> apply(List<JSONObject> records, JSONObject filter, String model) {
        JSONObject where = filter.getJSONObject("where");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : records) {
            if (where == null || matches(record, where)) {
                found.add(record);
            }
        }
        Object order = filter.get("order");
        if (order != null) {
            Comparator<JSONObject> comparator = (a, b) -> 0;
            for (Object clause : order instanceof List ? (List<Object>) order : Collections.singletonList(order)) {
                String[] keyAndDirection = clause.toString().trim().split("\\s+");
                Comparator<JSONObject> byKey = (a, b) -> compare(a.get(keyAndDirection[0]), b.get(keyAndDirection[0]));
                comparator = comparator.thenComparing(keyAndDirection.length > 1
                        && "DESC".equalsIgnoreCase(keyAndDirection[1]) ? byKey.reversed() : byKey);
            }
            found.sort(comparator);
        }
        int skip = Math.min(number(filter.get("skip"), 0), found.size());
        int end = (int) Math.min((long) skip + number(filter.get("limit"), Integer.MAX_VALUE), found.size());
        List<JSONObject> answer = new ArrayList<>();
        for (JSONObject record : found.subList(skip, end)) {
            answer.add(shape(model, record, filter));
        }
        return answer;
    }

    /** A copy of the record with fields kept or dropped and the included relations embedded. */
    @SuppressWarnings("unchecked")
    private JSONObject shape(String model, JSONObject record, JSONObject filter) {
        JSONObject copy = new JSONObject(true);
        copy.putAll(record);
        JSONObject fields = filter.getJSONObject("fields");
        if (fields != null) {
            boolean keep = fields.containsValue(true);
            for (String key : record.keySet()) {
                if (keep ? !Boolean.TRUE.equals(fields.get(key)) : Boolean.FALSE.equals(fields.get(key))) {
                    copy.remove(key);
                }
            }
        }
        Object include = filter.get("include");
        if (include != null) {
            for (Object name : include instanceof List ? (List<Object>) include : Collections.singletonList(include)) {
                copy.put(name.toString(), related(model, record, name.toString()));
            }
        }
        return copy;
    }

    private static boolean matches(JSONObject record, JSONObject where) {
        for (Map.Entry<String, Object> condition : where.entrySet()) {
            String key = condition.getKey();
            Object value = condition.getValue();
            if ("and".equals(key) || "or".equals(key)) {
                boolean any = false;
                boolean all = true;
                for (Object sub : (List<?>) value) {
                    boolean match = matches(record, (JSONObject) sub);
                    any |= match;
                    all &= match;
                }
                if ("and".equals(key) ? !all : !any) {
                    return false;
                }
            } else if (value instanceof JSONObject) {
                for (Map.Entry<String, Object> op : ((JSONObject) value).entrySet()) {
                    if (!test(record.get(key), op.getKey(), op.getValue())) {
                        return false;
                    }
                }
            } else if (!String.valueOf(value).equals(String.valueOf(record.get(key)))) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(Object actual, String op, Object value) {
        switch (op) {
            case "neq":
                return !String.valueOf(value).equals(String.valueOf(actual));
            case "inq":
                return texts(value).contains(String.valueOf(actual));
            case "nin":
                return !texts(value).contains(String.valueOf(actual));
            case "nlike":
                return actual == null || !like(actual, value);
            default:
                break;
        }
        if (actual == null) {
            return false;
        }
        switch (op) {
            case "gt":
                return compare(actual, value) > 0;
            case "gte":
                return compare(actual, value) >= 0;
            case "lt":
                return compare(actual, value) < 0;
            case "lte":
                return compare(actual, value) <= 0;
            case "like":
                return like(actual, value);
            case "regexp":
                return Pattern.compile(String.valueOf(value)).matcher(String.valueOf(actual)).find();
            case "between":
                JSONObject range = (JSONObject) value;
                return compare(actual, range.get("0")) >= 0 && compare(actual, range.get("1")) <= 0;
            default:
                throw new Fail(400, "INVALID_OPERATOR", "unknown operator " + op);
        }
    }

    private static List<String> texts(Object list) {
        List<String> texts = new ArrayList<>();
        for (Object value : (List<?>) list) {
            texts.add(String.valueOf(value));
        }
        return texts;
    }

    /** SQL's like: % stands for any text, _ for one character. */
    private static boolean like(Object actual, Object pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(pattern).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return String.valueOf(actual).matches(regex.toString());
    }

    /** Numeric when both are numbers, else by text. */
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static int number(Object value, int otherwise) {
        return value == null ? otherwise : Integer.parseInt(value.toString());
    }

    /** Reads a url-encoded form into params, each value as JSON where it parses, else as text. */
    private static void readForm(String form, String charset, JSONObject params)
            throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
            Object parsed = value;
            try {
                parsed = value.isEmpty() ? value : JSON.parse(value);
            } catch (RuntimeException notJson) {
                // plain text
            }
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset), parsed);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static JSONObject count(int count) {
        JSONObject answer = new JSONObject();
        answer.put("count", count);
        return answer;
    }

    private static Fail notFound(String model, String id) {
        return new Fail(404, "MODEL_NOT_FOUND", "no " + model + " with id " + id);
    }

    private static JSONObject error(int status, String code, String message) {
        JSONObject error = new JSONObject(true);
        error.put("statusCode", status);
        error.put("status", status);
        error.put("code", code);
        error.put("message", message);
        JSONObject answer = new JSONObject();
        answer.put("error", error);
        return answer;
    }

    /** An error answer: status, code and message. */
    private static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final int status;
        private final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
