/*
 * Represents a role of the "Base"/"Role" model. The deprecated getRoles sends a GET with no path
 * or parameters and parses the whole reply into Roles, with this instance as the model passed to
 * the parser.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.baas.sdk.KWModel;
import cn.sellelia.rest.sdk.http.HttpMethod;
import cn.sellelia.baas.sdk.utils.JsonUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;

/**
 * Role Entity
 *
 */
public class Role extends KWModel<Role> {

	public Role() {
		this(null);
	}

	public Role(Map<String, Object> data) {
		super("Base", "Role", data);
	}

	@Override
	public Role newInstance() {
		return new Role();
	}

	@Deprecated
	public  List<Role> getRoles() throws HttpException, IOException {
		String result = sendRequest(HttpMethod.GET, null, null);
		if (logger.isDebugEnabled()) {
			logger.debug("所有的角色信息{}", result.toString());
		}
		return JsonUtil.parseModelList(result,this);
	}
	
}
