/*
 * Edge-case tests of the service-model SDK. They cover how error answers and unreachable servers
 * surface as HttpException, and concurrent finds from a thread pool. They also cover JsonUtil
 * skipping list entries that are not objects, the exceptions thrown when a required id or field is
 * missing, and how Student's parent relation value is sent.
 */
package cn.sellelia.baas.sdk;

import static cn.sellelia.baas.sdk.BaasJobsTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.sellelia.baas.sdk.model.KWUser;
import cn.sellelia.baas.sdk.model.Menu;
import cn.sellelia.baas.sdk.model.School;
import cn.sellelia.baas.sdk.model.Student;
import cn.sellelia.baas.sdk.utils.JsonUtil;
import cn.sellelia.rest.sdk.KWQuery;
import cn.sellelia.rest.sdk.http.HttpException;
import cn.sellelia.stub.StubTest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class BaasRulesTest extends StubTest {

    @Test
    public void errorAnswersBecomeHttpExceptions() throws Throwable {
        // findOne with no match comes back as 404 with a message that begins with the model name.
        HttpException missing = assertThrows(HttpException.class,
                () -> new Menu().findOne(KWQuery.getQuery("Menu").whereEqualTo("name", "none")));
        assertEquals(404, missing.getStatus());
        assertTrue(missing.getMessage().startsWith("no Menu"));

        // Against closedPort() the request gets no answer: the status stays 0 and the message
        // carries the SDK's prefix for a failed send.
        atPort(closedPort(), () -> {
            HttpException refused = assertThrows(HttpException.class, new Menu().set("id", "1")::save);
            assertEquals(0, refused.getStatus());
            assertTrue(refused.getMessage().startsWith("请求发送出错"));
        });
    }

    @Test
    public void requestsRunSideBySide() throws Exception {
        new Menu().set("name", "m").save();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<List<Menu>>> found = new ArrayList<Future<List<Menu>>>();
        // 40 finds on 8 threads share the static Configure and HttpUtils; each one must still
        // return the saved menu.
        for (int i = 0; i < 40; i++) {
            found.add(pool.submit(() -> new Menu().find(KWQuery.getQuery("Menu"))));
        }
        for (Future<List<Menu>> menus : found) {
            assertFalse(menus.get().isEmpty());
        }
        pool.shutdown();
    }

    @Test
    public void parseModelListPassesOverNonObjects() {
        // Of five entries only the object becomes a Menu; the number, string, null and nested
        // array are skipped.
        List<Menu> menus = JsonUtil.parseModelList("[{\"name\":\"a\"}, 1, \"b\", null, [2]]", new Menu());
        assertEquals(1, menus.size());
        assertEquals("a", menus.get(0).get("name"));
    }

    @Test
    public void idIsRequired() {
        // Never registered, so this user has no id.
        KWUser user = new KWUser("x", "y");
        assertThrows(IllegalArgumentException.class, () -> user.registerStudent(map("a", 1)));
        assertThrows(IllegalArgumentException.class, () -> user.resetPassword("a", "b"));
        assertThrows(IllegalArgumentException.class, user::getApps);
        assertThrows(IllegalArgumentException.class, new School()::getClasses);
        // These calls signal the missing id with NullPointerException rather than
        // IllegalArgumentException.
        assertThrows(NullPointerException.class, new School()::deleteSchool);
        assertThrows(NullPointerException.class, new Student()::getClazz);
    }

    @Test
    public void updateSchoolNeedsEachField() {
        // Each field is paired with the message updateSchool throws while that field is missing or
        // empty; the fields are checked in this order, so the loop fills them one at a time.
        String[][] fields = {{"id", "学校Id不能为空"}, {"name", "学校Name不能为空"},
            {"regionId", "学校region不能为空"}, {"address", "学校address不能为空"}};
        School school = new School();
        for (String[] field : fields) {
            assertEquals(field[1], assertThrows(NullPointerException.class, school::updateSchool).getMessage());
            // An empty string counts as missing too.
            school.set(field[0], "");
            assertEquals(field[1], assertThrows(NullPointerException.class, school::updateSchool).getMessage());
            // A non-empty value moves the check on to the next field.
            school.set(field[0], "v");
        }
    }

    @Test
    public void studentParentRelationDefaultsToOne() throws Exception {
        // Saved without parentId, so the first relate call is refused.
        Student student = new Student().set("name", "s");
        student.save();
        assertThrows(IllegalArgumentException.class, student::addStudentParentRelate);
        student.set("parentId", "7");
        // With no relation field, the number 1 is sent.
        assertTrue(student.addStudentParentRelate().contains("\"relation\":1"));
        student.set("relation", 2);
        // A relation that has been set is sent as a string, so 2 arrives quoted.
        assertTrue(student.addStudentParentRelate().contains("\"relation\":\"2\""));
    }
}
