/*
 * Fetches a user's teacher record on construction through the teachers path segment.
 */
package cn.sellelia.rest.sdk.model;

public class Teacher extends AbstractUserSubModel {

	public Teacher(User user) throws IllegalStateException {
		super(user, TEACHER);
	}

}
