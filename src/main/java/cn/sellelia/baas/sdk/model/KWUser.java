/*
 * Represents a user of the "Base"/"User" model, with its fields kept in the inherited data map.
 * login and oauthLogin post the current data and read "userId" and "id" from the JSON reply. They
 * store these as this user's id and access token, and also put the token into the Configure
 * singleton. Registration, getApps and resetPassword check for a non-empty id first, so they need
 * a user that has logged in or been loaded. The to* methods wrap this user in Student, Parent or
 * Teacher sub-models, and getUserFromSubInfo rebuilds a user from a sub-model's map.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.rest.sdk.Configure;
import cn.sellelia.baas.sdk.KWModel;
import cn.sellelia.rest.sdk.KWQuery;
import cn.sellelia.rest.sdk.http.HttpMethod;
import cn.sellelia.baas.sdk.utils.JsonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;

/**
 * User Model
 *
 */
public class KWUser extends KWModel<KWUser> {

    /**
     * Keys under which the user's fields are read and written in the inherited data map.
     */
    private final String USERNAME = "username";
    private final String PASSWORD = "password";
    private final String EMAIL = "email";
    private final String TOKEN = "access_token";

    public KWUser() {
        super("Base", "User");
    }

    public KWUser(String username, String password) {
        this();
        this.setUsername(username);
        this.setPassword(password);
    }

    public KWUser login() throws HttpException, IOException {
    	// The whole data map is posted, so any field set on this user travels with the username
    	// and password.
    	String result = sendRequest(HttpMethod.POST, "login", getData());
		Map<String,Object> map = JsonUtil.parseMap(result);
		// String.valueOf turns a missing "userId" into the four-character id "null" rather than a
		// null id.
		setId(String.valueOf(map.get("userId")));
		String accessToken = (String)map.get("id");
    	this.setAccessToken(accessToken);
        if (logger.isDebugEnabled()) {
            logger.debug("{} login success", this.getUsername());
        }
        Configure.getInstance().setAccessToken(accessToken);
        return this;
    }
    
    public KWUser oauthLogin() throws HttpException, IOException {
    	// Copies the current id into "userId" before posting, so the OAuth request carries the id
    	// the caller already set; the reply is handled as in login.
    	this.set("userId", this.getId());
    	String result = sendRequest(HttpMethod.POST, "oauthLogin", getData());
		Map<String,Object> map = JsonUtil.parseMap(result);
		setId(String.valueOf(map.get("userId")));
		String accessToken = (String)map.get("id");
    	this.setAccessToken(accessToken);
        if (logger.isDebugEnabled()) {
            logger.debug("{} login success", this.getUsername());
        }
        Configure.getInstance().setAccessToken(accessToken);
        return this;
    }
    
    public void logout() throws HttpException, IOException {
    	// Only the token is sent, not the user data; the token stays stored on this object and in
    	// Configure.
    	Map<String,Object> param = new HashMap<String, Object>();
    	param.put("access_token", this.getAccessToken());
    	sendRequest(HttpMethod.POST,"logout", param);
    }

    @Deprecated
    public KWUser register() throws HttpException, IOException {
    	// Drops any id from the data so that save() receives the record without one.
    	getData().remove("id");
    	save();
    	return this;
    }
    
    public KWUser registerStudent(Map<String,Object> map) throws HttpException, IOException{
    	this.registerSubUser("Student", map);
    	return this;
    }
    
    public KWUser registerTeacher(Map<String,Object> map) throws HttpException, IOException{
    	this.registerSubUser("Teacher", map);
    	return this;
    }
    
    public KWUser registerParent(Map<String,Object> map) throws HttpException, IOException{
    	this.registerSubUser("Parent", map);
    	return this;
    }
    
    /**
     * Builds the sub-model that matches subModel, fills it from param, then links it to this user.
     * "userId" is set after param is copied, so it overrides any "userId" in param. For example,
     * param {"userId":"x","grade":2} with this id "u1" saves {"userId":"u1","grade":2}.
     */
    private AbstractUserSubModel<?> registerSubUser(String subModel,Map<String,Object> param) throws IOException, HttpException{
    	String id = this.getId();
    	if (this.getId() == null || "".equals(this.getId())) { throw new IllegalArgumentException("id is null"); }
    	AbstractUserSubModel<?> subUser = null;
    	switch (subModel) {
		case "Parent":
			subUser = new Parent();
			break;
		case "Student":
			subUser = new Student();
			break;
		case "Teacher":
			subUser = new Teacher();
			break;
    	}
    	subUser.set(param);
    	subUser.set("userId",id);
    	subUser.save();
    	return subUser;
    } 

	@Override
	public KWUser newInstance() {
		return new KWUser();
	}
    
    /**
     * Sends only the two passwords in a new map, not the user data; the id must still be non-empty
     * for the call to go ahead.
     */
    public void resetPassword(String oldPassword,String password) throws HttpException, IOException{
    	if (this.getId() == null || "".equals(this.getId())) { throw new IllegalArgumentException("id is null"); }
    	Map<String,Object> dataMap = new HashMap<>();
    	dataMap.put("oldPassword", oldPassword);
    	dataMap.put("password", password);
    	String result = sendRequest(HttpMethod.POST, "reset", dataMap);
    	System.out.println(result);
    }
    
    public Student toStudent() throws IllegalStateException{
    	return new Student(this);
    }
    
    public Parent toParent() throws IllegalStateException{
    	return new Parent(this);
    }
    
    public Teacher toTeacher() throws IllegalStateException{
    	return new Teacher(this);
    }
    
    @SuppressWarnings("unchecked")
	public static KWUser getUserFromSubInfo(Map<String,Object> subMap,String subName){
    	Object userObj = subMap.get("user");
    	if (userObj != null && userObj instanceof Map) {
			Map<String,Object> userMap = (Map<String,Object>) userObj;
			subMap.remove("user");
			userMap.put(subName, subMap);
			KWUser user = new KWUser();
			user.set(userMap);
			return user;
		}
    	return null;
    }
    
    @SuppressWarnings("unchecked")
	public  List<Object> getRoles() throws HttpException, IOException{
    	// Lazy load: when "roles" is not in the data, this user is fetched with a User query that
    	// includes "roles", and the key is read again. It can still be null after the fetch.
    	Object rolesObj = this.get("roles");
    	if (rolesObj == null) {
    		KWQuery query = KWQuery.getQuery("User");
    		query.include("roles");
    		this.fetch(query);
    		rolesObj = this.get("roles");
		}
    	List<Object> roles = (List<Object>) rolesObj;
    	return roles;
    }
    
    @Deprecated
    public  String upPassword(Object oldPassword, Object password) throws HttpException, IOException {
        this.set("oldPassword", oldPassword);
        this.set("password", password);
        String result = sendRequest(HttpMethod.POST, "/reset", this.getData());
        return result;
    }

    public  String getApps() throws HttpException, IOException {
        String id = getId();
        if (this.getId() == null || "".equals(this.getId())) { throw new IllegalArgumentException("id is null"); }
        // GET on "<id>/apps"; the raw response body is returned unparsed.
        String result = sendRequest(HttpMethod.GET, id + "/apps", null);
        return result;
    }

    public  void setAccessToken(String accessToken) {
        // Writes the token both to Configure and to the data map, so later calls that send
        // getData(), such as oauthLogin, include "access_token".
        Configure.getInstance().setAccessToken(accessToken);
        this.set("access_token", accessToken);
    }

    public  String getPassword() {
    	return (String) this.get(PASSWORD);
    }

    public void setPassword(String password) {
        this.set(PASSWORD, password);
    }

    public  String getUsername() {
    	return (String) this.get(USERNAME);
    }

    public void setUsername(String username) {
        this.set(USERNAME, username);
    }

    public String getAccessToken() {
    	return (String) this.get("access_token");
    }
    
    public String getEmail() {
    	return (String) this.get(EMAIL);
        
    }

    public void setEmail(String email) {
        this.set(EMAIL, email);
    }

}
