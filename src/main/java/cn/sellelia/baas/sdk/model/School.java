/*
 * Represents a school of the "Base"/"School" model. Every method first checks that the needed id
 * or fields are non-empty. getGrades and getClasses query Grade and Class records whose "schoolId"
 * equals this id. The deprecated methods update, delete and reload the school through its own
 * path, and getSchoolClassRelation reads the link to one class.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.baas.sdk.KWModel;
import cn.sellelia.rest.sdk.KWQuery;
import cn.sellelia.rest.sdk.http.HttpMethod;
import cn.sellelia.baas.sdk.utils.JsonUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;

/**
 * School Entity
 *
 */
public class School extends KWModel<School> {

	public School() {
		this(null);
	}

	public School(Map<String, Object> data) {
		super("Base", "School", data);
	}

	@Deprecated
	public String updateSchool() throws HttpException, IOException {
		Map<String, Object> map = this.getData(); 
		Object id = map.get("id");
        Object name = map.get("name");
        Object regionId = map.get("regionId");
        Object address = map.get("address");
        // All four fields must be present and non-empty in the data map before the PUT with an
        // empty path; the first one missing raises NullPointerException.
        if (id == null || id.equals("")) throw new NullPointerException("学校Id不能为空");
        if (name == null || name.equals("")) throw new NullPointerException("学校Name不能为空");
        if (regionId == null || regionId.equals("")) throw new NullPointerException("学校region不能为空");
        if (address == null || address.equals("")) throw new NullPointerException("学校address不能为空");
		String result = sendRequest(HttpMethod.PUT, "", this.getData());
		return result;
	}
	
	@Deprecated
	public int deleteSchool() throws HttpException, IOException {
		String id = this.getId();
        if (id == null || id.equals("")) { throw new NullPointerException("学校ID不能为空"); }
		String result = sendRequest(HttpMethod.DELETE, id, null);
		// The deleted count comes from the "count" key of the reply; if it is absent, 0 is
		// returned.
		Integer count = (Integer) JsonUtil.parseMap(result).get("count");
		return count == null ? 0 : count;
	}

	@Deprecated
	public School getSchool() throws HttpException, IOException {
		String id = this.getId();
        if (id == null || id.equals("")) throw new NullPointerException("学校ID不能为空");
        // Reloads this school with no query and returns the result of fetch.
        return this.fetch(null);
	}

	public List<Grade> getGrades() throws HttpException, IOException {
		String id = this.getId();
        if (id == null || id.equals("")) throw new NullPointerException("学校ID不能为空");
        KWQuery query = new KWQuery("Grade");
        query.whereEqualTo("schoolId", this.getId());
        // A fresh Grade exists only to run the query; this school's data is not passed to it.
        List<Grade> gradeList = new Grade().find(query);
        if (logger.isDebugEnabled()) { logger.debug("获取学校下所有的年级{}", gradeList.toString()); }
        return gradeList;
	}

	/**
	 * Class here is the model type in this package, which shadows java.lang.Class. This method
	 * throws IllegalArgumentException for a missing id, where the other methods throw
	 * NullPointerException.
	 */
	public List<Class> getClasses() throws HttpException, IOException {
		String id = this.getId();
        if (id == null || id.equals("")) { throw new IllegalArgumentException("学校ID不能为空"); }
		KWQuery query = new KWQuery("Class");
		query.whereEqualTo("schoolId", this.getId());
        List<Class> classList = new Class().find(query);
        if (logger.isDebugEnabled()) { logger.debug("获取该学校的班级信息{}", classList.toString()); }
        return classList;
	}
	
	/**
	 * Both the school id and the class id must be non-empty; a GET on
	 * "<schoolId>/classes/<classId>" returns the raw response.
	 */
	public String getSchoolClassRelation(Class c) throws IOException{
		String id = this.getId();
        if (id == null || id.equals("")) { throw new NullPointerException("学校ID不能为空"); }
        String classId = c.getId();
        if (classId == null || classId.equals("")) { throw new NullPointerException("班级ID不能为空"); }
        String result = sendRequest(HttpMethod.GET,id + "/classes/" + classId, null);
        return result;
    }

	@Override
	public School newInstance() {
		return new School();
	}

}
