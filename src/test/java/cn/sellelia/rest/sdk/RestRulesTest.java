/*
 * Rule tests of the rest SDK: how KWQuery builds its filter map (order, fields, limit, skip,
 * and/or), and how error answers and unreachable servers become HttpException. They also cover how
 * GET carries its parameters and how empty and failed answers are handled. The last of these run
 * against a small local HttpServer that gives every request the same answer.
 */
package cn.sellelia.rest.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.sellelia.rest.sdk.http.HttpException;
import cn.sellelia.rest.sdk.http.HttpMethod;
import cn.sellelia.rest.sdk.model.User;
import cn.sellelia.stub.StubTest;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class RestRulesTest extends StubTest {

    @Test
    public void orderSwitchingDirectionMovesTheKeyLast() {
        // A single order key is stored as a plain string; several become a collection.
        KWQuery query = KWQuery.getQuery("Score").orderByAscending("a");
        assertEquals("a ASC", filter(query).get("order"));
        // [a ASC] plus b gives [a ASC, b ASC]; switching a to DESC moves it last, giving [b ASC, a
        // DESC]; b ASC again keeps its direction, so b stays where it is.
        query.orderByAscending("b").orderByDescending("a").orderByAscending("b");
        assertEquals(Arrays.asList("b ASC", "a DESC"),
                new ArrayList<Object>((Collection<?>) filter(query).get("order")));
    }

    @Test
    public void selectKeysKeepsIdOnlyWhenIncluding() {
        // Including adds id by itself; excluding drops id from the list, so only age maps to
        // false.
        Map<String, Boolean> included = new HashMap<String, Boolean>();
        included.put("name", true);
        included.put("id", true);
        assertEquals(included, filter(KWQuery.getQuery("Score")
                .selectIncludeKeys(Arrays.asList("name"))).get("fields"));
        assertEquals(Collections.singletonMap("age", false), filter(KWQuery.getQuery("Score")
                .selectExcludeKeys(Arrays.asList("id", "age"))).get("fields"));
    }

    @Test
    public void limitAndSkipOutsideTheirBoundsAreIgnored() {
        // Limit 0 and limit 1000 are both ignored, leaving the default 100; skip -1 is ignored,
        // leaving 0; the values are stored as strings.
        Map<String, Object> filter = filter(KWQuery.getQuery("Score").setLimit(0).setLimit(1000).setSkip(-1));
        assertEquals("100", filter.get("limit"));
        assertEquals("0", filter.get("skip"));
        // 999 is accepted as a limit and 0 as a skip.
        filter = filter(KWQuery.getQuery("Score").setLimit(999).setSkip(0));
        assertEquals("999", filter.get("limit"));
    }

    @Test
    public void compositeWhereListsTheSubQueries() {
        KWQuery a = KWQuery.getQuery("Score").whereEqualTo("x", 1);
        KWQuery b = KWQuery.getQuery("Score").whereNotEqualTo("y", 2);
        // Each subquery adds its own where map to the and list in the given order; whereNotEqualTo
        // is written as neq.
        Map<String, Object> where = (Map<String, Object>) filter(KWQuery.and("Score", Arrays.asList(a, b))).get("where");
        assertEquals(Arrays.asList(Collections.singletonMap("x", 1),
                Collections.singletonMap("y", Collections.singletonMap("neq", 2))), where.get("and"));
        // An empty or list leaves out the where key entirely.
        assertFalse(filter(KWQuery.or("Score", new ArrayList<KWQuery>())).containsKey("where"));
    }

    @Test
    public void errorAnswersBecomeHttpExceptions() throws Throwable {
        // The 404 message is the server's JSON error body, with code MODEL_NOT_FOUND.
        HttpException missing = assertThrows(HttpException.class, new KWModel("Nothing", "42")::fetch);
        assertEquals(404, missing.getStatus());
        assertEquals("MODEL_NOT_FOUND", new JSONObject(missing.getMessage()).getString("code"));

        // With nothing listening on the port, the status stays 0.
        atPort(closedPort(), () -> assertEquals(0,
                assertThrows(HttpException.class, new KWModel("Nothing", "42")::fetch).getStatus()));
    }

    @Test
    public void getSendsItsParametersInTheQueryString() {
        // GET puts the filter in the query string as escaped JSON after the other parameters, and
        // builds no request body.
        HttpUriRequest get = new KWModel("Score").buildRequestMethod(HttpMethod.GET, "http://h/Scores",
                Collections.<String, Object>singletonMap("filter", Collections.singletonMap("limit", 1)));
        assertTrue(get.getURI().getRawQuery().endsWith("&filter=%7B%22limit%22%3A1%7D"));
        assertFalse(get instanceof HttpEntityEnclosingRequest);
    }

    @Test
    public void bodilessAndFailedAnswers() throws Throwable {
        // A 204 answer with no body must not make delete fail.
        answering(204, "", new KWModel("Person", "1")::delete);
        User user = new User();
        user.setId("1");
        // A 500 while loading the role record surfaces as IllegalStateException, not
        // HttpException.
        answering(500, "{\"error\":{\"status\":500,\"code\":\"INTERNAL_ERROR\"}}",
                () -> assertThrows(IllegalStateException.class, user::toStudent));
    }

    /** Runs the job against a server that gives every request this answer. */
    private static void answering(int status, String body, ThrowingRunnable job) throws Throwable {
        // Port 0 lets the system choose a free loopback port, which is read back further down.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body; 0 would mean chunked output of
            // unknown length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            atPort(server.getAddress().getPort(), job);
        } finally {
            // stop(0) shuts the server down at once, even when the job has failed.
            server.stop(0);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> filter(KWQuery query) {
        // getFilter keeps the query's filter map under the key "filter".
        return (Map<String, Object>) query.getFilter().get("filter");
    }
}
