/*
 * Represents the teacher role of a user, built through AbstractUserSubModel from a KWUser or
 * empty. getClasses requires the teacher id and throws NullPointerException when it is null or
 * empty. It fetches "<id>/classes" and parses the reply into Class models, with a new Class as the
 * parser's model.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.rest.sdk.http.HttpMethod;
import cn.sellelia.baas.sdk.utils.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;

/**
 * Teacher Entity
 *
 */
public class Teacher extends AbstractUserSubModel<Teacher>{

	public Teacher(KWUser user) throws IllegalStateException {
		super(user, "Teacher");
	}
	
	public Teacher() {
		super("Teacher");
	}

	public  List<Class> getClasses() throws HttpException, IOException {
		String id = this.getId();
        if (id == null || id.equals("")) { throw new NullPointerException("老师ID不能为空"); }
        List<Class> classList = new ArrayList<Class>();
        String result = sendRequest(HttpMethod.GET, id + "/classes", null);
        // The parsed list is copied into a fresh ArrayList before it is returned.
        classList.addAll(JsonUtil.parseModelList(result, new Class()));
        if (logger.isDebugEnabled()) { logger.debug("class list{}", classList.toString()); }
        return classList;
	}

	@Override
	public Teacher newInstance() {
		return new Teacher();
	}

}
