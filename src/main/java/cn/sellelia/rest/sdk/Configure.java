/*
 * Holds the process-wide server settings in one eagerly created singleton. getRootUrl assembles
 * the URL prefix that model requests build on. setAccessToken keeps the token field and the
 * default header map in step.
 */
package cn.sellelia.rest.sdk;

import cn.sellelia.rest.sdk.http.HeaderKey;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务器配置，两个 SDK 共用一个实例
 */
public class Configure {

	private static final Configure instance = new Configure();

	private String host = "localhost";
	private int port = 3000;
	private boolean ssl = false;
	private String root = "api";
	private String version = "v1";
	/** 连接超时，毫秒 */
	private int timeout = 5000;
	private String accessToken;
	/** 每个请求都会带上的请求头 */
	private Map<String, String> defaultHeaders = new HashMap<String, String>();

	private Configure() {
	}

	public static Configure getInstance() {
		return instance;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * http[s]://{host}:{port}/{root}, the start of every request's URL
	 */
	public String getRootUrl() {
		return (ssl ? "https://" : "http://") + host + ":" + port + "/" + root;
	}

	public String getVersion() {
		return version;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * Returns the live map, not a copy, so edits by callers land in the same map that
	 * setAccessToken writes to.
	 */
	public Map<String, String> getDefaultHeaders() {
		return defaultHeaders;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * The token also goes into the default headers, so every request of both SDKs carries it.
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
		// Null clears the header entry as well as the field.
		if (accessToken == null) {
			defaultHeaders.remove(HeaderKey.AccessToken);
		} else {
			defaultHeaders.put(HeaderKey.AccessToken, accessToken);
		}
	}
}
