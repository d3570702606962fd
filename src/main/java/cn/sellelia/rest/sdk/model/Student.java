/*
 * Fetches a user's student record on construction through the student path segment.
 */
package cn.sellelia.rest.sdk.model;

public class Student extends AbstractUserSubModel {

	public Student(User user) throws IllegalStateException {
		super(user, STUDENT);
	}

}
