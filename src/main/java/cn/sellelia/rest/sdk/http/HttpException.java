/*
 * IOException subtype carrying the HTTP status; the one-argument constructor leaves status at its
 * default of 0.
 */
package cn.sellelia.rest.sdk.http;

import java.io.IOException;

/**
 * http 请求失败，status 为服务器返回的状态码，请求未发出时为 0
 */
public class HttpException extends IOException {

	private static final long serialVersionUID = 1L;

	private int status;

	public HttpException(String message) {
		super(message);
	}

	public HttpException(String message, int status) {
		super(message);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
