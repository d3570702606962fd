/*
 * Loads a role record for a user. Construction sends a GET to the user's id plus a role path
 * segment under the user's model. It copies the returned JSON fields into this model and turns any
 * error reply into an IllegalStateException. Subclasses only choose the path segment.
 */
package cn.sellelia.rest.sdk.model;

import cn.sellelia.rest.sdk.KWModel;
import cn.sellelia.rest.sdk.http.HttpException;
import cn.sellelia.rest.sdk.http.HttpMethod;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractUserSubModel extends KWModel {
	private static final String MODEL_NOT_FOUND = "MODEL_NOT_FOUND";

	protected static final String STUDENT = "student";

	protected static final String PARENT = "parent";

	protected static final String TEACHER = "teachers";

	private final User user;

	private String subName;

	public AbstractUserSubModel(User user, String subName) throws IllegalStateException {
		super(user.getModelName());
		this.user = user;
		this.subName = subName;

		try {
			// The user must already have an id, so login or register comes first; for example, id
			// 7 with subName student requests 7/student.
			String result = sendRequest(HttpMethod.GET, user.getId() + "/" + subName, null);
			JSONObject json = new JSONObject(result);
			System.out.println(json);
			try {
				// a response carrying an "error" object is treated as a failed request
				JSONObject error = json.getJSONObject("error");
				// The inner catch takes only JSONException, so this HttpException reaches the
				// outer handler with the error object as its message; only a reply without an
				// error object reaches set.
				throw new HttpException(error.toString());
			} catch (JSONException e) {
				set(json.toMap());
			}
		} catch (HttpException e) {
			// The handler reads status and code from the message, so it expects the message to be
			// a JSON error object.
			JSONObject error = new JSONObject(e.getMessage());
			if (error != null) {
				int status = error.getInt("status");
				String code = error.getString("code");
				// A 404 with code MODEL_NOT_FOUND means the user is not a subName; other HTTP
				// failures are thrown with the server's error.
				if (status == 404 && MODEL_NOT_FOUND.equalsIgnoreCase(code)) {
					throw new IllegalStateException("user not a " + subName);
				}
			}
			// Every other failure ends here, including a 404 whose code is not MODEL_NOT_FOUND.
			throw new IllegalStateException(e.getMessage(), e);

		}
	}

	public User getUser() {
		return this.user;
	}

	public String getSubName() {
		return this.subName;
	}

}
