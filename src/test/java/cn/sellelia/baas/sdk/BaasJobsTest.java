/*
 * Tests, run under StubTest, of the service-model SDK: user accounts and tokens, role records,
 * apps and role mappings, plain model CRUD and queries, and schools with grades and classes. They
 * also cover student, parent and teacher links, region trees and packages. Each test creates its
 * own records through save or register and then reads them back through the API under test. The
 * helpers at the end build registered users, one-entry maps and regions, and pull names out of
 * model lists for checks that depend on order.
 */
package cn.sellelia.baas.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.sellelia.baas.sdk.model.Class;
import cn.sellelia.baas.sdk.model.Grade;
import cn.sellelia.baas.sdk.model.KWUser;
import cn.sellelia.baas.sdk.model.Menu;
import cn.sellelia.baas.sdk.model.Parent;
import cn.sellelia.baas.sdk.model.Region;
import cn.sellelia.baas.sdk.model.Role;
import cn.sellelia.baas.sdk.model.School;
import cn.sellelia.baas.sdk.model.Student;
import cn.sellelia.baas.sdk.model.Teacher;
import cn.sellelia.baas.sdk.model.module.Module;
import cn.sellelia.baas.sdk.model.service.Package;
import cn.sellelia.baas.sdk.model.service.Service;
import cn.sellelia.rest.sdk.Configure;
import cn.sellelia.rest.sdk.KWQuery;
import cn.sellelia.rest.sdk.http.HttpException;
import cn.sellelia.stub.StubTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BaasJobsTest extends StubTest {

    @Test
    public void userAccount() throws Exception {
        KWUser user = new KWUser("amy", "old").register();
        String id = user.getId();
        assertNotNull(id);
        // A new KWUser with the same credentials; login must return the same id and put its token
        // into the shared Configure.
        KWUser login = new KWUser("amy", "old").login();
        assertEquals(id, login.getId());
        assertEquals(login.getAccessToken(), Configure.getInstance().getAccessToken());
        login.resetPassword("old", "new");
        // After the reset the old password is refused with 401.
        assertEquals(401, assertThrows(HttpException.class, new KWUser("amy", "old")::login).getStatus());
        // Logs in with the new password and changes it again through upPassword; the next line
        // shows that the newest password works.
        new KWUser("amy", "new").login().upPassword("new", "newer");
        new KWUser("amy", "newer").login();

        // oauthLogin is given only the id, with no username or password.
        KWUser oauth = new KWUser();
        oauth.setId(id);
        oauth.oauthLogin();
        assertEquals(oauth.getAccessToken(), Configure.getInstance().getAccessToken());
        oauth.logout();
        // A second logout with the same token is refused with 401.
        assertEquals(401, assertThrows(HttpException.class, oauth::logout).getStatus());
    }

    @Test
    public void subUsersRegisterAndLoad() throws Exception {
        KWUser user = registered("sam");
        // Each register call returns the user, so one account takes on all three roles in a chain.
        user.registerStudent(map("name", "Sam")).registerParent(map("name", "Pa Sam"))
                .registerTeacher(map("name", "Mr Sam"));
        assertEquals("Sam", user.toStudent().get("name"));
        assertEquals("Pa Sam", user.toParent().get("name"));
        assertEquals("Mr Sam", user.toTeacher().get("name"));
        KWUser nobody = registered("nobody");
        // A user with no role records gets IllegalStateException from each conversion.
        assertThrows(IllegalStateException.class, nobody::toStudent);
        assertThrows(IllegalStateException.class, nobody::toParent);
        assertThrows(IllegalStateException.class, nobody::toTeacher);

        // include("user") pulls the linked user into the answer; getUserFromSubInfo turns it into
        // a KWUser and places the student fields under the key "student".
        Student student = user.toStudent().fetch(KWQuery.getQuery("Student").include("user"));
        KWUser back = KWUser.getUserFromSubInfo(student.getData(), "student");
        assertEquals("sam", back.getUsername());
        assertEquals("Sam", ((Map<?, ?>) back.get("student")).get("name"));
    }

    @Test
    public void appsAndRoles() throws Exception {
        KWUser user = registered("rita");
        // App and RoleMapping records are written with the rest SDK's untyped KWModel, which takes
        // only the model name.
        new cn.sellelia.rest.sdk.KWModel("App").set("userId", user.getId()).set("name", "app-one").save();
        assertTrue(user.getApps().contains("app-one"));
        Role admin = new Role().set("name", "admin");
        admin.save();
        new Role().set("name", "guest").save();
        // Only admin is mapped to the user, so the user's getRoles lists that role alone, while
        // Role.getRoles lists both saved roles.
        new cn.sellelia.rest.sdk.KWModel("RoleMapping").set("principalId", user.getId())
                .set("roleId", admin.getId()).save();
        List<Object> roles = user.getRoles();
        assertEquals(1, roles.size());
        assertEquals("admin", ((Map<?, ?>) roles.get(0)).get("name"));
        assertEquals(Arrays.asList("admin", "guest"), names(new Role().getRoles()));
    }

    @Test
    public void plainModelSavesFetchesAndFinds() throws Exception {
        Menu home = new Menu().set("name", "home").set("sort", 1);
        home.save();
        new Menu().set("name", "about").set("sort", 2).save();
        // fetch(null) sends no filter; the id set by hand is enough to load the record.
        assertEquals("home", new Menu().set("id", home.getId()).fetch(null).get("name"));
        // selectIncludeKeys limits the answer to name (plus id), so sort comes back absent.
        Menu some = new Menu().set("id", home.getId())
                .fetch(KWQuery.getQuery("Menu").selectIncludeKeys(Arrays.asList("name")));
        assertEquals("home", some.get("name"));
        assertNull(some.get("sort"));
        // Sorting on sort in descending order puts about (2) before home (1).
        assertEquals(Arrays.asList("about", "home"),
                names(new Menu().find(KWQuery.getQuery("Menu").orderByDescending("sort"))));
        assertEquals(2, new Menu().findOne(KWQuery.getQuery("Menu").whereEqualTo("name", "about")).get("sort"));
    }

    @Test
    public void school() throws Exception {
        School school = new School().set("name", "一中").set("regionId", "r1").set("address", "路一");
        school.save();
        // updateSchool needs id, name, regionId and address all set; the save left them in place,
        // so only the new name changes.
        school.set("name", "二中").updateSchool();
        assertEquals("二中", new School().set("id", school.getId()).getSchool().get("name"));
        new Grade().set("schoolId", school.getId()).set("name", "g1").save();
        Class c = new Class().set("schoolId", school.getId()).set("name", "c1");
        c.save();
        assertEquals(Arrays.asList("g1"), names(school.getGrades()));
        assertEquals(Arrays.asList("c1"), names(school.getClasses()));
        // The relation returned for class c must mention that class's name.
        assertTrue(school.getSchoolClassRelation(c).contains("c1"));
        // deleteSchool reports how many records went: 1 the first time, then 0 once nothing is
        // left.
        assertEquals(1, school.deleteSchool());
        assertEquals(0, school.deleteSchool());
    }

    @Test
    public void studentClassAndParents() throws Exception {
        Class c = new Class().set("name", "c2");
        c.save();
        // registerStudent takes the student's fields, here the classId that getClazz follows to
        // the class.
        Student student = registered("stu").registerStudent(map("classId", c.getId())).toStudent();
        assertEquals("c2", student.getClazz().get("name"));
        Parent parent = registered("pa").registerParent(map("name", "Pa")).toParent();
        // addStudentParentRelate reads parentId from the student's own fields.
        student.set("parentId", parent.getId()).addStudentParentRelate();
        // The username is matched together with its quotes, as it appears in JSON text.
        assertTrue(student.getParents().contains("\"pa\""));
        // getParentsList and getParentsInfo give the same link as models: the parent record and
        // the parent's user.
        assertEquals(parent.getId(), student.getParentsList().get(0).getId());
        assertEquals("pa", student.getParentsInfo().get(0).getUsername());
    }

    @Test
    public void parentBindsChildren() throws Exception {
        KWUser parentUser = registered("pb").registerParent(map("name", "Pb"));
        KWUser kid = registered("kid").registerStudent(map("name", "Kid"));
        // bindChildren takes the child's KWUser, not its Student record.
        parentUser.toParent().bindChildren(kid);
        Parent parent = parentUser.toParent();
        assertTrue(parent.getChildren().contains("\"kid\""));
        assertTrue(parent.getParentStudentRelation(kid).contains("Kid"));
        // The unbind answer is JSON text with the number of links removed; after it the children
        // list is the empty JSON array.
        assertTrue(parent.unbindChildren(kid).contains("\"count\":1"));
        assertEquals("[]", parent.getChildren());
    }

    @Test
    public void teacherClasses() throws Exception {
        Teacher teacher = registered("tea").registerTeacher(map("name", "T")).toTeacher();
        new Class().set("teacherId", teacher.getId()).set("name", "c3").save();
        // getClasses must find the class saved with this teacher's id.
        assertEquals(Arrays.asList("c3"), names(teacher.getClasses()));
    }

    @Test
    public void regions() throws Exception {
        // A three-level chain linked by parentId, with levelId 1, 2 and 3.
        Region china = region("中国", "86", "1", null);
        Region province = region("江苏", "32", "2", china.getId());
        Region city = region("南京", "3201", "3", province.getId());
        // findCode searches by the code already set on the model.
        assertEquals("江苏", new Region().set("code", "32").findCode().get("name"));
        assertEquals(Arrays.asList("南京"), names(new Region().findName("南京")));
        assertEquals(city.getId(), new Region().findNameAndLevel("南京", "3").get(0).getId());
        // getParents walks upward with the nearest ancestor first: the middle level, then the
        // root.
        assertEquals(Arrays.asList("江苏", "中国"), names(city.getParents()));
        // getChildren gives direct children only, so the city two levels down is absent.
        assertEquals(Arrays.asList("江苏"), names(china.getChildren()));
    }

    @Test
    public void packagesOfModulesAndServices() throws Exception {
        Service service = new Service().set("name", "svc");
        service.save();
        new Package().set("serviceId", service.getId()).set("name", "p1").save();
        // This package belongs to a different service id, so only Module's unfiltered list
        // includes it.
        new Package().set("serviceId", "other").set("name", "p2").save();
        // A null query lists both packages; a query narrows them, and Service's version keeps only
        // its own.
        assertEquals(2, new Module().findPackageList(null).size());
        assertEquals(Arrays.asList("p2"),
                names(new Module().findPackageList(KWQuery.getQuery("Package").whereEqualTo("name", "p2"))));
        assertEquals(Arrays.asList("p1"), names(service.findPackageList(null)));
    }

    /**
     * Every helper-made user has the password pw.
     */
    static KWUser registered(String name) throws Exception {
        return new KWUser(name, "pw").register();
    }

    /**
     * Gives an immutable one-entry map to pass as a role's fields.
     */
    static Map<String, Object> map(String key, Object value) {
        return Collections.singletonMap(key, value);
    }

    /**
     * A null parentId is still put into the map, so the root carries an explicit null.
     */
    private static Region region(String name, String code, String level, String parentId) throws Exception {
        Region region = new Region().set("name", name).set("code", code).set("levelId", level)
                .set("parentId", parentId);
        region.save();
        return region;
    }

    /**
     * Collects the name of each model in list order, so assertions check ordering as well.
     */
    private static List<Object> names(List<? extends KWModel<?>> models) {
        List<Object> names = new ArrayList<Object>();
        for (KWModel<?> model : models) {
            names.add(model.get("name"));
        }
        return names;
    }
}
