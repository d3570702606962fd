/*
 * Static HTTP helpers that send a request through one shared Apache client and turn the reply into
 * text or an HttpException. sendRequest calls sendRequestEntity, which gets the client from
 * getHttpClient, builds the request in buildRequestMethod and executes it. On a 2xx status it
 * returns the raw entity; otherwise it throws an HttpException built from the error body.
 * buildRequestMethod puts params in a form body for POST, PUT and PATCH, and in the query string,
 * together with the access token, for every other method. The timeout, token and default headers
 * come from the shared Configure instance.
 */
package cn.sellelia.baas.sdk.utils;

import cn.sellelia.rest.sdk.Configure;
import cn.sellelia.rest.sdk.http.HttpException;
import cn.sellelia.rest.sdk.http.HttpMethod;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.jdeferred.DeferredManager;
import org.jdeferred.impl.DefaultDeferredManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http请求工具
 */
public class HttpUtils {
    /**
     * A key in params. When its value is an HttpEntity, a POST, PUT or PATCH sends that entity as
     * the body in place of the form built from params. On a GET or DELETE it is encoded like any
     * other param.
     */
    public static final String CUSTOM_ENTITY = "__custom_entity__";
    private static Logger logger = LoggerFactory.getLogger(HttpUtils.class);
    /**
     * This field must be initialised before the static block below, which reads the timeout from
     * it; static initialisers run in the order they appear.
     */
    protected static Configure configure = Configure.getInstance();
    protected DeferredManager deferredManager = new DefaultDeferredManager();

    static {
        // This runs at class load, after the fields above, so the client exists before the first
        // request.
        initHttpClient();
    }

    /**
     * Only the connect timeout is set here; the read timeout stays at the client default. The
     * pooled connection manager lets threads share the client.
     */
    private static void initHttpClient() {
        httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
        // 设置超时时间
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
                configure.getTimeout());
    }

    public static HttpClient getHttpClient() {
        // The client is rebuilt lazily only if it is null, which the static block normally
        // prevents.
        if (httpClient == null) {
            initHttpClient();
        }
        return httpClient;
    }

    /**
     * This field has no initialiser, so the client assigned by the earlier static block survives.
     * An '= null' here would run after that block and clear the client.
     */
    private static HttpClient httpClient;

    /**
     * 发送
     */
    public static String sendRequest(HttpMethod method, String uri, Map<String, Object> params,
            Map<String, String> headers) throws HttpException {
        // sendRequestEntity has already thrown for every non-2xx status, so only success bodies
        // reach this point.
        HttpEntity entity = sendRequestEntity(method, uri, params, headers);
        String result = null;
        if (entity != null) {
            try {
                // Reading the entity to the end also releases its connection back to the pool.
                result = EntityUtils.toString(entity, "utf-8");
                // An empty, missing or literal "null" body becomes "{}", so callers always get
                // JSON text. If reading fails, HttpException is thrown.
                if (result == null || "".equals(result) || "null".equals(result)) {
                    result = "{}";
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new HttpException("读取返回数据出错,信息: " + e.getMessage());
            }
        } else {
            result = "{}";
        }
        return result;
    }

    /**
     * The entity of a 2xx response is returned unread. The caller must consume it, or its pooled
     * connection stays held.
     */
    public static HttpEntity sendRequestEntity(HttpMethod method, String url,
            Map<String, Object> params, Map<String, String> headers) throws HttpException {
        HttpClient client = getHttpClient();
        HttpRequestBase request = buildRequestMethod(method, url, params, headers);
        if (logger.isDebugEnabled()) {
            // the query string carries the access token, so only the path is logged
            logger.debug("request url: {} {}", request.getMethod(), request.getURI().getPath());
        }
        // 发送请求
        HttpResponse response = null;
        try {
            // Only transport failures are caught here. An HTTP error status still returns a
            // response and is handled below.
            response = client.execute(request);
        } catch (IOException e) {
            throw new HttpException("请求发送出错 message: " + e.getMessage());
        }

        int statusCode = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        // 请求成功
        if (statusCode >= 200 && statusCode < 300) {
            // Any 2xx, including a 204 with no entity, counts as success; sendRequest then turns a
            // null entity into "{}".
            return entity;
        }
        // 请求出错
        String result = null;

        try {
            // The error body is read for its message. If the read fails, result holds a
            // description of that failure instead.
            result = EntityUtils.toString(entity, "utf-8");
        } catch (Exception e) {
            result = "读取返回数据出错,信息: " + e.getMessage();
            if (logger.isDebugEnabled()) {
                logger.debug(result);
            }
        }
        HttpException httpException = null;
        logger.debug("错误信息:{}", result);
        // The body is expected to look like {"error":{"message":"not found","statusCode":404}},
        // which gives HttpException("not found", 404), with the status taken from the body.
        // Non-JSON text, or JSON with no error object, throws here; the exception is ignored and
        // httpException stays null.
        try {
            JSONObject error = JsonUtil.parse(result).getJSONObject("error");
            httpException =
                    new HttpException(error.getString("message"), error.getIntValue("statusCode"));
        } catch (Exception e) {
        }
        // The fallback uses the raw body text and the real response status, so an HTML page
        // returned with 502 gives HttpException(page text, 502).
        if (httpException == null) {
            httpException = new HttpException(result, statusCode);
        }
        throw httpException;
    }



    /**
     * Builds an unsent Apache request. Any method other than POST, PUT, PATCH or DELETE becomes a
     * GET.
     */
    protected static HttpRequestBase buildRequestMethod(HttpMethod method, String url,
            Map<String, Object> params, Map<String, String> headers) {
        HttpRequestBase request;
        switch (method) {
            case POST:
                request = new HttpPost(url);
                break;
            case PUT:
                request = new HttpPut(url);
                break;
            case PATCH:
                request = new HttpPatch(url);
                break;
            case DELETE:
                request = new HttpDelete(url);
                break;
            default:
                request = new HttpGet(url);
                break;
        }

        // 设置请求头
        if (headers != null) {
            // The default headers below are set afterwards with setHeader, so a default header
            // replaces a caller header of the same name.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
        }
        for (Map.Entry<String, String> header : configure.getDefaultHeaders().entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
        // A null map counts as empty: a body method then sends an empty form, and a GET adds only
        // the token.
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        // Body methods put their params into the entity, and no access_token is added on this
        // branch.
        if ("POST".equals(method.name()) || "PUT".equals(method.name())
                || "PATCH".equals(method.name())) {
            HttpEntity entity = null;
            Object httpEntityObj = params.get(CUSTOM_ENTITY);
            if (httpEntityObj != null && httpEntityObj instanceof HttpEntity) {
                entity = (HttpEntity) httpEntityObj;
            }
            if (entity == null) {
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                for (Map.Entry<String, Object> e : params.entrySet()) {
                    String name = e.getKey();
                    Object value = e.getValue();
                    // Each value is JSON-encoded, so strings keep their quotes: {"name":"a","n":5}
                    // gives the fields name="a" and n=5 before URL encoding.
                    paramList.add(new BasicNameValuePair(name, JsonUtil.toJsonString(value)));
                }
                try {
                    entity = new UrlEncodedFormEntity(paramList, "UTF-8");
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
        } else {
            // GET, DELETE and the default case append the token and params to the URL query.
            String accessToken = configure.getAccessToken();
            // The raw query is already encoded, so it is kept as is and not encoded a second time.
            String queryString = request.getURI().getRawQuery();
            if (queryString != null && (!"null".equals(queryString) || !"".equals(queryString))) {
                queryString += "&";
            } else {
                queryString = "";
            }
            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
            // A null or empty token is left out, so the query then starts with the params.
            if (accessToken != null && !"".equals(accessToken)) {
                paramList.add(new BasicNameValuePair("access_token", accessToken));
            }
            for (Map.Entry<String, Object> e : params.entrySet()) {
                String name = e.getKey();
                Object value = e.getValue();
                paramList.add(new BasicNameValuePair(name, JsonUtil.toJsonString(value)));
            }
            // The URI is rebuilt when there is a token or params; a query of the url is kept.
            // Example: url ".../x" with no query, token "t" and params {"id":5} gives
            // ".../x?access_token=t&id=5".
            if (!paramList.isEmpty()) {
                try {
                    // UrlEncodedFormEntity renders the pairs as name=value joined by '&' and
                    // percent-encoded in UTF-8, and that text is used here as the query string.
                    queryString += EntityUtils.toString(new UrlEncodedFormEntity(paramList, "UTF-8"));
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // The base is the url cut at its first '?'. The old query is already at the front
                // of queryString, so it is not doubled.
                request.setURI(
                        URI.create(StringUtils.substringBefore(url, "?") + "?" + queryString));
            }
        }
        return request;
    }
}
