/*
 * Base for a user's role records in the Base service: the second constructor runs findOne for the
 * record whose userId is the given user's id. It copies that record's fields into this model and
 * turns each HTTP failure into IllegalStateException.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.baas.sdk.KWModel;
import cn.sellelia.rest.sdk.KWQuery;
import cn.sellelia.rest.sdk.http.HttpException;

/**
 * 用户的角色模型（学生、家长、老师），记录的 userId 为用户的 id
 */
public abstract class AbstractUserSubModel<T extends AbstractUserSubModel<T>> extends KWModel<T> {

	public AbstractUserSubModel(String subName) {
		super("Base", subName);
	}

	/**
	 * Loads the user's subName record; a 404 means the user has none.
	 */
	public AbstractUserSubModel(KWUser user, String subName) throws IllegalStateException {
		this(subName);
		KWQuery query = new KWQuery();
		query.whereEqualTo("userId", user.getId());
		try {
			set(findOne(query).getData());
		} catch (HttpException e) {
			if (e.getStatus() == 404) {
				throw new IllegalStateException("user not a " + subName);
			}
			// Any other failure keeps the HttpException as its cause.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
