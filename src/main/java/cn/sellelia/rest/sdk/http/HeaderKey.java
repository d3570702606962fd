/*
 * Holds string constants for HTTP header names and one query parameter name; the private
 * constructor stops instantiation.
 */
package cn.sellelia.rest.sdk.http;

public class HeaderKey {

	private HeaderKey() {
	}

	/** 应用id键值对  */
	public static final String AppID = "KW-App-Id";
	
	/** 应用密码键值对 */
	public static final String AppKey = "KW-App-Key";
	
	/** 客户端类型 */
	public static final String ClientType = "KW-Client-Type";
	
	/** 查询中的token键值，方便调试使用 */
	public static final String QueryToken = "access_token";
	
	public static final String AccessToken = "kw-session-token";
}
