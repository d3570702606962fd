/*
 * Fetches a user's parent record on construction through the parent path segment.
 */
package cn.sellelia.rest.sdk.model;

public class Parent extends AbstractUserSubModel {

	public Parent(User user) throws IllegalStateException {
		super(user, PARENT);
	}
}
