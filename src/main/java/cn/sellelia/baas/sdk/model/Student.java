/*
 * Represents the student role of a user, built through AbstractUserSubModel. Each request method
 * throws when this student's id is null or empty, then calls a sub-path of that id. Class and
 * parent lookups parse the reply into Class or Parent models. The deprecated methods return the
 * raw reply or unwrap each parent's "user" map into a KWUser. addStudentParentRelate links this
 * student to the "parentId" held in its own data.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.rest.sdk.KWQuery;
import cn.sellelia.rest.sdk.http.HttpMethod;
import cn.sellelia.baas.sdk.utils.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;

/**
 * Student Entity
 *
 */
public class Student extends AbstractUserSubModel<Student> {

	public Student(KWUser user) throws IllegalStateException {
		super(user, "Student");
	}
	
	public Student() {
		super("Student");
	}

	public  Class getClazz() throws HttpException, IOException {
		String id = this.getId();
        if (id == null || id.equals("")) { throw new NullPointerException("学生ID不能为空"); }
        String ret = sendRequest(HttpMethod.GET, id + "/class", null);
        if (logger.isDebugEnabled()) { logger.debug("ret: {}", ret); }
        // The reply is parsed into a new Class instance and that instance is returned.
        return JsonUtil.parseModel(ret, new Class());
	}
	
	@Deprecated
	public  String getParents() throws HttpException, IOException {
		String id = this.getId();
        if (id == null || id.equals("")) { throw new NullPointerException("学生ID不能为空"); }
        String result = sendRequest(HttpMethod.GET, id + "/parents", KWQuery.getQuery("Parent").include("user").getFilter());
        if (logger.isDebugEnabled()) { logger.debug("getParents :{}", result); }
        return result;
	}
	
	public List<Parent> getParentsList() throws HttpException, IOException {
		String id = this.getId();
        if (id == null || id.equals("")) { throw new NullPointerException("学生ID不能为空"); }
        // Same request as the deprecated getParents, but the reply is parsed into Parent models
        // instead of returned as text.
        String result = sendRequest(HttpMethod.GET, id + "/parents", KWQuery.getQuery("Parent").include("user").getFilter());
        if (logger.isDebugEnabled()) { logger.debug("getParentList: {}", result); }
        return JsonUtil.parseModelList(result, new Parent());
	}

	@SuppressWarnings("unchecked")
	@Deprecated
	public List<KWUser> getParentsInfo() throws HttpException, IOException {
		String id = this.getId();
        if (id == null || id.equals("")) { throw new NullPointerException("学生ID不能为空"); }
        List<KWUser> parentList = new ArrayList<KWUser>();
        String result = sendRequest(HttpMethod.GET, id + "/parents", KWQuery.getQuery("Parent").include("user").getFilter());
        List<Parent> list = JsonUtil.parseModelList(result, new Parent());
        for (Parent parent : list) {
        	KWUser user = new KWUser();
			// Each parent's "user" entry is cast without a check and copied into a new KWUser. A
			// parent without "user" passes null to set.
			parentList.add(user.set((Map<String,Object>)parent.get("user")));
		}
        return parentList;
	}
	
	public  String addStudentParentRelate() throws HttpException, IOException {
		String id = this.getId();
        // Concatenating with "" turns a missing parentId into the text "null", which the check
        // below rejects; for example, no "parentId" in the data gives "null" and an
        // IllegalArgumentException.
        String parentId = this.get("parentId")+"";
        Map<String, Object> paramsMap = new HashMap<>();
        if (id == null || id.equals("")) { throw new IllegalArgumentException("学生ID不能为空"); }
        if (parentId.equals("null") || parentId.equals("")) { throw new IllegalArgumentException("家长ID不能为空"); }
        // relation defaults to the Integer 1 when absent or the text "null". Otherwise its
        // toString() is sent, so the value can be either a number or a string.
        paramsMap.put("relation", this.get("relation") == null || "null".equals(this.get("relation")) ? 1: this.get("relation").toString());
        paramsMap.put("childId", id);
        paramsMap.put("parentId", parentId);
        // The PUT repeats both ids in the path and in the body.
        String result = sendRequest(HttpMethod.PUT, id + "/parents/rel/" + parentId, paramsMap);
        return result;
	}

	@Override
	public Student newInstance() {
		return new Student();
	}

}
