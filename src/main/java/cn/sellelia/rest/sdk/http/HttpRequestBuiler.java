/*
 * Declares a public class in the http package with no members.
 */
package cn.sellelia.rest.sdk.http;

public class HttpRequestBuiler {
}
