/*
 * Represents the parent role of a user, built through AbstractUserSubModel either from a KWUser or
 * empty. Each method requires this parent's id, throws NullPointerException when it is null or
 * empty, and calls a path under "<id>/children". Bind, unbind and relation lookups take the
 * student as a KWUser and turn it into a Student with toStudent to get the student id. Each method
 * returns the raw response body.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.rest.sdk.KWQuery;
import cn.sellelia.rest.sdk.http.HttpMethod;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Parent Entity
 *
 */
public class Parent extends AbstractUserSubModel<Parent>{

	public Parent(KWUser user) throws IllegalStateException {
		super(user, "Parent");
	}
	
	public Parent() {
		super("Parent");
	}
	
	public String getChildren() throws HttpException, IOException{
		String id = this.getId();
        if (id == null || id.equals("")) { throw new NullPointerException("家长ID不能为空"); }
        // The filter of a Student query with include("user") is sent as the request parameters.
        String result = sendRequest(HttpMethod.GET, id + "/children", KWQuery.getQuery("Student").include("user").getFilter());
        return result;
    }
	
	public String bindChildren(KWUser studentUser) throws HttpException, IOException{
		String id = this.getId();
        if (id == null || id.equals("")) { throw new NullPointerException("家长ID不能为空"); }
        Student student = studentUser.toStudent();
        String studentId = student.getId();
        // The id was already read into a local, so the URL still has it. Removing "id" and
        // "family" changes this object's own data, not a copy, so both stay gone after the call.
        this.getData().remove("id");
        this.getData().remove("family");
        String result = sendRequest(HttpMethod.PUT, id + "/children/rel/" + studentId, this.getData());
        return result;
    }
	
	public String unbindChildren(KWUser studentUser)throws HttpException, IOException{
		String id = this.getId();
        if (id == null || id.equals("")) { throw new NullPointerException("家长ID不能为空"); }
        Student student = studentUser.toStudent();
        String studentId = student.getId();
        // Unlike bindChildren, the full data map, id included, is sent with the DELETE.
        String result = sendRequest(HttpMethod.DELETE, id + "/children/rel/" + studentId, this.getData());
        return result;
    }
	
	public String getParentStudentRelation(KWUser studentUser) throws IOException{
		String id = this.getId();
        if (id == null || id.equals("")) { throw new NullPointerException("班级ID不能为空"); }
        Student student = studentUser.toStudent();
        String result = sendRequest(HttpMethod.GET, id + "/children/" + student.getId(), null);
        return result;
    }

	@Override
	public Parent newInstance() {
		return new Parent();
	}

}
