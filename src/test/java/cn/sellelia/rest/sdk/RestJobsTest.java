/*
 * Tests, run under StubTest, of the rest SDK: user register, login and logout, and role views.
 * They also cover untyped model save, fetch and delete in blocking and async form, query filters
 * and counts, file upload and download, and the App entry point. Async results are unwrapped with
 * await.
 */
package cn.sellelia.rest.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.sellelia.rest.sdk.http.HttpException;
import cn.sellelia.rest.sdk.model.KWFile;
import cn.sellelia.rest.sdk.model.User;
import cn.sellelia.stub.StubTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RestJobsTest extends StubTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void userRegistersLogsInAndOut() throws Exception {
        User user = new User("ann", "secret");
        user.register();
        assertNotNull(user.getId());
        user.login();
        assertNotNull(user.getAccessToken());
        // login copies its token into the shared Configure.
        assertEquals(user.getAccessToken(), Configure.getInstance().getAccessToken());
        user.logout();
        // A second logout is refused with 401, as is a wrong password.
        assertEquals(401, assertThrows(HttpException.class, user::logout).getStatus());
        assertEquals(401, assertThrows(HttpException.class, new User("ann", "wrong")::login).getStatus());
    }

    @Test
    public void userRoleViewsLoadTheRecords() throws Exception {
        User user = new User("bob", "secret").register();
        for (String model : Arrays.asList("Student", "Parent", "Teacher")) {
            // The role records are plain models, linked to the user only by userId.
            new KWModel(model).set("userId", user.getId()).set("kind", model).save();
        }
        assertEquals("Student", user.toStudent().get("kind"));
        assertEquals("Parent", user.toParent().get("kind"));
        assertEquals("Teacher", user.toTeacher().get("kind"));
        User other = new User("carl", "secret").register();
        assertThrows(IllegalStateException.class, other::toStudent);
        assertThrows(IllegalStateException.class, other::toParent);
        assertThrows(IllegalStateException.class, other::toTeacher);
    }

    @Test
    public void modelSavesFetchesAndDeletes() throws Throwable {
        KWModel person = new KWModel("Person").set("name", "张三").set("age", 20);
        person.save();
        // The two-argument constructor takes the id, so fetch loads the saved record.
        KWModel loaded = new KWModel("Person", person.getId());
        loaded.fetch();
        assertEquals("张三", loaded.get("name"));
        loaded.delete();
        // Once the record is deleted, fetching its id gives 404.
        assertEquals(404, assertThrows(HttpException.class, loaded::fetch).getStatus());
        // fetch and delete refuse a missing or blank id with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, new KWModel("Person")::fetch);
        assertThrows(IllegalArgumentException.class, new KWModel("Person", " ")::delete);

        KWModel async = new KWModel("Person").set("name", "李四");
        // asyncSave completes with the same model object, which now holds its id.
        assertSame(async, await(async.asyncSave()));
        KWModel copy = new KWModel("Person", async.getId());
        assertEquals("李四", await(copy.asyncFetch()).get("name"));
        await(copy.asyncDelete());
        // The async path reports the 404 the same way.
        assertTrue(assertThrows(HttpException.class, () -> await(copy.asyncFetch())).getStatus() == 404);
    }

    @Test
    public void queryFindsAndCounts() throws Throwable {
        for (int i = 1; i <= 5; i++) {
            new KWModel("Score").set("name", "n" + i).set("points", i * 10).save();
        }
        // Points above 10 leaves n2 to n5; descending order gives n5, n4, n3, n2; skip 1 and limit
        // 2 leave n4, n3.
        KWQuery query = KWQuery.getQuery("Score").whereGreaterThan("points", 10)
                .orderByDescending("points").setSkip(1).setLimit(2)
                .selectExcludeKeys(Arrays.asList("points"));
        List<KWModel> found = query.find();
        assertEquals(Arrays.asList("n4", "n3"), names(found));
        // selectExcludeKeys removed points from each result.
        assertTrue(!found.get(0).getData().containsKey("points"));
        // count ignores skip and limit: four scores are above 10.
        assertEquals(4, query.count());
        assertEquals(names(found), names(await(query.asyncFind())));
        assertEquals(4, (int) await(query.asyncCount()));

        // or joins the parts: n1 by name, plus n4 and n5 with points 40 to 50 inclusive, sorted by
        // name.
        KWQuery or = KWQuery.or("Score", Arrays.asList(
                KWQuery.getQuery("Score").whereEqualTo("name", "n1"),
                KWQuery.getQuery("Score").whereBetween("points", 40, 50)));
        assertEquals(Arrays.asList("n1", "n4", "n5"),
                names(or.orderByAscending("name").selectIncludeKeys(Arrays.asList("name")).find()));
        // and requires both: every name matches n%, and only points 10 and 20 qualify, so the
        // count is 2.
        KWQuery and = KWQuery.and("Score", Arrays.asList(
                KWQuery.getQuery("Score").whereLike("name", "n%"),
                KWQuery.getQuery("Score").whereLessThanOrEqualTo("points", 20)));
        assertEquals(2, and.count());
    }

    @Test
    public void fileUploadsAndDownloads() throws Throwable {
        // Bytes including zero, 0xff, CR, LF and dashes must come back unchanged after upload and
        // download.
        byte[] bytes = {0, (byte) 0xff, 'a', '\r', '\n', '-', '-'};
        File local = folder.newFile("report.bin");
        Files.write(local.toPath(), bytes);
        KWFile file = new KWFile(local).save();
        // The saved file's id is its local file name.
        assertEquals("report.bin", file.getId());
        assertNotNull(file.getUrl());

        KWFile target = new KWFile(folder.newFile("copy.bin"));
        target.setId(file.getId());
        // download returns a File that holds the fetched bytes.
        assertArrayEquals(bytes, Files.readAllBytes(target.download().toPath()));
        assertEquals("report.bin", await(new KWFile(local).asyncSave()).getId());

        KWFile missing = new KWFile(folder.newFile("none.bin"));
        missing.setId("none.bin");
        // A missing file gives 404 and leaves the local file empty.
        assertEquals(404, assertThrows(HttpException.class, missing::download).getStatus());
        assertEquals(0, missing.getFile().length());
    }

    @Test
    public void appSaysHello() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture what main prints, and restored in finally so later
        // tests print normally.
        System.setOut(new PrintStream(printed));
        try {
            App.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("Hello World!", printed.toString().trim());
    }

    /**
     * Collects names in list order, so the order is asserted too.
     */
    private static List<Object> names(List<KWModel> models) {
        List<Object> names = new ArrayList<Object>();
        for (KWModel model : models) {
            names.add(model.get("name"));
        }
        return names;
    }
}
