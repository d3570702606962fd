/*
 * Declares one method, hanlde, that turns an Apache HttpClient HttpResponse into an Object.
 */
package cn.sellelia.rest.sdk.http;

import org.apache.http.HttpResponse;

/**
 * http 返回处理类，可以将返回对象解析
 */
public interface ResponseHandler {
	public Object hanlde(HttpResponse response);
}
