/*
 * Represents an account in the _User model. Username, password, email and token live in the
 * model's data map, and login and register fill in the id. login also publishes the access token
 * through the Configure singleton. The to* conversions build role records that request their data
 * at once, so they need the id set by login or register.
 */
package cn.sellelia.rest.sdk.model;

import cn.sellelia.rest.sdk.Configure;
import cn.sellelia.rest.sdk.KWModel;
import cn.sellelia.rest.sdk.http.HttpException;
import cn.sellelia.rest.sdk.http.HttpMethod;

import org.json.JSONObject;

public class User extends KWModel {

	private final String USERNAME = "username";
	private final String PASSWORD = "password";
	private final String EMAIL = "email";
	private final String TOKEN = "token";

	public User() {
		super("_User");
	}

	public User(String username, String password) {
		this();
		setUsername(username);
		setPassword(password);
	}

	public User login() throws HttpException {
		// Sends the whole data map, including username and password; the reply's numeric userId
		// becomes the string id, and its id field is the access token.
		String result = sendRequest(HttpMethod.POST, "login", getData());
		try {
			JSONObject json = new JSONObject(result);
			setId(String.valueOf(json.getInt("userId")));
			String accessToken = json.getString("id");
			setAccessToken(accessToken);
			Configure.getInstance().setAccessToken(accessToken);
		} catch (Exception e) {
			// A response without id or token is a failed login.
			e.printStackTrace();
			// A missing key or a non-numeric userId is rethrown as an HttpException, so callers
			// see one failure type.
			throw new HttpException("login response without id or token: " + e.getMessage());
		}

		return this;
	}

	public void logout() throws HttpException {
		sendRequest(HttpMethod.POST, "logout", getData());
	}

	public User register() throws HttpException {
		// Posts the data map to the model's base path with no sub-path; the new record's id comes
		// back as a string under id.
		String result = sendRequest(HttpMethod.POST, getData());
		JSONObject json = new JSONObject(result);

		setId(json.getString("id"));

		return this;
	}

	/**
	 * Each conversion sends a request immediately and throws IllegalStateException when the user
	 * has no record for that role.
	 */
	public Student toStudent() throws IllegalStateException {
		// TODO: 是否需要检查角色？
		return new Student(this);
	}

	public Parent toParent() throws IllegalStateException {
		return new Parent(this);
	}

	public Teacher toTeacher() throws IllegalStateException {
		return new Teacher(this);
	}

	public String getPassword() {
		return (String) get(PASSWORD);
	}

	public void setPassword(String password) {
		set(PASSWORD, password);
	}

	public String getUsername() {
		return (String) get(USERNAME);
	}

	public void setUsername(String username) {
		set(USERNAME, username);
	}

	public void setAccessToken(String accessToken) {
		set(TOKEN, accessToken);
	}

	public String getAccessToken() {
		return (String) get(TOKEN);
	}

	public String getEmail() {
		return (String) get(EMAIL);
	}

	public void setEmail(String email) {
		set(EMAIL, email);
	}

}
