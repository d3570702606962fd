/*
 * Lists the HTTP verbs passed to sendRequest by the model classes.
 */
package cn.sellelia.rest.sdk.http;

/**
 * Http请求方式
 */
public enum HttpMethod {
	GET,
    POST,
    PUT,
    PATCH,
    DELETE
}
