/*
 * Base for REST models that send requests for one resource kind through Apache HttpClient and
 * return the reply text. A subclass passes the resource name to the constructor, and buildRestUrl
 * turns that name into the URL. buildRequestMethod and buildRequestEntity place the access token
 * and params in the query or a form body, and sendRequest executes the request, checks the status
 * and builds an HttpException from an error body. asyncRequest runs the same sendRequest through
 * jdeferred and returns a Promise. All instances share one connection pool, request config and
 * Configure, while headers, a custom entity and a response handler belong to each instance.
 */
package cn.sellelia.rest.sdk;

import cn.sellelia.rest.sdk.async.AsyncCallBack;
import cn.sellelia.rest.sdk.http.HttpException;
import cn.sellelia.rest.sdk.http.HttpMethod;
import cn.sellelia.rest.sdk.http.ResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseModel {
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * buildRestUrl uses this name with an 's' appended.
     */
    protected String modelName = "";
    /**
     * Extra headers for this instance only; callers fill the map through getHeaders(), and
     * sendRequest adds these headers before the default ones.
     */
    private Map<String, String> headers = new HashMap<>();
    protected DeferredManager deferredManager = new DefaultDeferredManager();
    protected static Configure configure = Configure.getInstance();
    private static PoolingHttpClientConnectionManager connectionManager = null;
    private static HttpClientBuilder httpBuilder = null;
    private static RequestConfig requestConfig = null;
    private static int MAXCONNECTION = 10;
    private static int DEFAULTMAXCONNECTION = 5;
    /**
     * When set, this entity is the body of every later request from this instance, whatever the
     * params, until it is set back to null.
     */
    private HttpEntity httpEntity = null;
    private ResponseHandler responseHandler = null;

    static {
        // Connect, read and pool-wait timeouts, all in milliseconds. setRequestConfig can replace
        // this shared value.
        requestConfig =
                RequestConfig.custom().setSocketTimeout(5000).setConnectTimeout(5000)
                        .setConnectionRequestTimeout(5000).build();
        HttpHost target = new HttpHost(configure.getHost(), configure.getPort());
        connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(MAXCONNECTION);
        connectionManager.setDefaultMaxPerRoute(DEFAULTMAXCONNECTION);
        // The configured host's route may take 20 connections, but the pool total of 10 still caps
        // it. Every other route gets 5.
        connectionManager.setMaxPerRoute(new HttpRoute(target), 20);
        httpBuilder = HttpClients.custom();
        httpBuilder.setConnectionManager(connectionManager);
    }

    public BaseModel(String modelName) {
        this.modelName = modelName;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The promise is returned at once. The callback runs later on the deferred manager's executor
     * and must resolve or reject the deferred, or the promise never settles. self is this instance
     * cast unchecked to O.
     */
    protected <D, F, P, O extends BaseModel> Promise<D, F, P> asyncWarp(
            final AsyncCallBack<D, F, P, O> callback) {
        final Deferred<D, F, P> deferred = new DeferredObject<D, F, P>();
        Promise<D, F, P> promise = deferred.promise();
        @SuppressWarnings("unchecked")
        final O self = (O) this;
        deferredManager.when(new Runnable() {
            @Override
            public void run() {
                callback.call(deferred, self);
            }
        });
        return promise;
    }

    protected Promise<String, Throwable, Double> asyncRequest(final HttpMethod method,
            final String uri, final Map<String, Object> params) {
        return asyncWarp(new AsyncCallBack<String, Throwable, Double, BaseModel>() {
            @Override
            public void call(Deferred<String, Throwable, Double> deferred, BaseModel self) {
                try {
                    // A null result, from a non-200/201 status with an empty body, resolves the
                    // promise with null rather than rejecting it.
                    String result = self.sendRequest(method, uri, params);
                    deferred.resolve(result);
                } catch (Exception e) {
                    deferred.reject(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A new client is built on each call. All clients share the static connection manager, so the
     * pool limits apply across them.
     */
    protected HttpClient getHttpClient() {
        return httpBuilder.build();
    }

    protected String sendRequest(HttpMethod method, String uri, Map<String, Object> params)
            throws HttpException {

        HttpClient client = getHttpClient();

        HttpUriRequest request = buildRequestMethod(method, buildRestUrl(uri), params);
        if (getHeaders() != null) {
            for (Map.Entry<String, String> header : getHeaders().entrySet()) {
                // addHeader appends, so a name that appears both here and in the default headers
                // is sent twice.
                request.addHeader(header.getKey(), header.getValue());
            }
        }
        for (Map.Entry<String, String> header : configure.getDefaultHeaders().entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        // 发送请求;
        HttpException exception = null;
        try {
            HttpResponse response = client.execute(request);
            // The handler sees the response before its body is read below; a null handler is
            // skipped.
            if (responseHandler != null) {
                responseHandler.hanlde(response);
            }
            HttpEntity entity = response.getEntity();
            // The body is read before the status is checked, so it can be logged and used in the
            // error. A bodiless answer, such as 204, has no entity and gives null.
            String result = entity == null ? null : EntityUtils.toString(entity, "utf-8");
            if (logger.isDebugEnabled()) {
                // the query string carries the access token, so only the path is logged
                logger.debug("http request line:{} {}", request.getMethod(),
                        request.getURI().getPath());
                logger.debug("http response :{}", result);
            }
            int statusCode = response.getStatusLine().getStatusCode();

            // Only 200 and 201 count as success. Any other status, such as 202 or 204, goes to the
            // error path.
            if (statusCode == 200 || statusCode == 201) {// success
                return result;
            }
            // exception
            if (result == null || "".equals(result)) {
                // A failing status with no body returns null instead of throwing, so callers must
                // handle a null result.
                return null;
            }
            JSONObject json;
            try {
                // The whole error object's JSON text becomes the message: status 400 with
                // {"error":{"code":7}} gives an HttpException with message {"code":7} and status
                // 400.
                json = new JSONObject(result);
                JSONObject error = json.getJSONObject("error");
                exception = new HttpException(error.toString(), statusCode);
            } catch (JSONException e) {
                // Non-JSON text, or JSON with no error object, gives the parser's message with the
                // real status.
                exception = new HttpException(e.getMessage(), statusCode);
            }
        } catch (ClientProtocolException e1) {
            // Transport failures build the exception from the message alone, with no status.
            exception = new HttpException(e1.getMessage());
        } catch (IOException e1) {
            exception = new HttpException(e1.getMessage());
        }
        // This line is reached only on an error path, and every error path sets exception.
        logger.error("sendRequest error status:{}, message: {}", exception.getStatus(),
                exception.getMessage());
        throw exception;
    }

    protected String sendRequest(HttpMethod method, Map<String, Object> params)
            throws HttpException {
        // An empty suffix addresses the collection URL itself.
        return sendRequest(method, "", params);
    }


    protected String buildRestUrl(String suffix) {
        StringBuilder urlBuilder = new StringBuilder(configure.getRootUrl());
        urlBuilder.append("/").append(configure.getVersion());
        urlBuilder.append("/").append(modelName).append("s");
        if (StringUtils.isNotBlank(suffix)) {
            urlBuilder.append("/").append(suffix);
        }
        return urlBuilder.toString();
    }


    protected HttpUriRequest buildRequestMethod(HttpMethod method, String url,
            Map<String, Object> map) {
        RequestBuilder reqBuilder = null;
        switch (method) {
            case POST:
                reqBuilder = RequestBuilder.post();
                break;
            case PUT:
                reqBuilder = RequestBuilder.put();
                break;
            case PATCH:
                reqBuilder = RequestBuilder.patch();
                break;
            case DELETE:
                reqBuilder = RequestBuilder.delete();
                break;
            default:
                reqBuilder = RequestBuilder.get();
                break;
        }
        // RequestBuilder puts parameters in the URL query whenever an entity is set, and a GET
        // without an entity also uses the query. Either way, access_token always travels in the
        // query string.
        reqBuilder.addParameter("access_token", configure.getAccessToken());
        // When a custom entity is set, even a GET takes the else branch, sends that entity as its
        // body and ignores map.
        if (method == HttpMethod.GET && httpEntity == null && map != null) {
            // A GET carries its params in the query string: the server reads no GET body.
            for (Map.Entry<String, Object> e : map.entrySet()) {
                Object value = e.getValue();
                reqBuilder.addParameter(e.getKey(),
                        value instanceof String ? (String) value : JSONObject.valueToString(value));
            }
        } else {
            // Every other method, DELETE included, gets a form body, while access_token stays in
            // the query.
            reqBuilder.setEntity(buildRequestEntity(method, map));
        }
        // The shared requestConfig is read at build time, so a later setRequestConfig affects only
        // requests built afterwards.
        return reqBuilder.setUri(url).setConfig(requestConfig).build();
    }

    private HttpEntity buildRequestEntity(HttpMethod method, Map<String, Object> param) {
        // A custom entity replaces param entirely.
        if (httpEntity != null) {
            return httpEntity;
        }
        EntityBuilder entityBuilder = EntityBuilder.create()
                .setContentType(ContentType.APPLICATION_FORM_URLENCODED.withCharset(Consts.UTF_8));
        List<NameValuePair> params = new ArrayList<>();
        if (param == null) {
            // A null map yields an empty form.
            return entityBuilder.setParameters(params).build();
        }
        for (Map.Entry<String, Object> e : param.entrySet()) {
            String name = e.getKey();
            Object value = e.getValue();
            String valueStr = null;
            // Values are encoded as in the GET branch, so {"name":"a","n":5} gives the form
            // name=a&n=5 in UTF-8.
            if (value instanceof String) {
                valueStr = value.toString();
            } else {
                valueStr = JSONObject.valueToString(value);
            }
            params.add(new BasicNameValuePair(name, valueStr));
        }
        entityBuilder.setParameters(params);
        return entityBuilder.build();
    }

    public void setRequestConfig(RequestConfig requestConfig) {
        // This writes the static field, so the new config applies to later requests from every
        // BaseModel instance, not only this one.
        BaseModel.requestConfig = requestConfig;
    }

    public String getModelName() {
        return modelName;
    }

    /**
     * @param responseHandler the responseHandler to set
     */
    public void setResponseHandler(ResponseHandler responseHandler) {
        // The handler stays in place for every later request from this instance; passing null
        // turns it off.
        this.responseHandler = responseHandler;
    }

    public HttpEntity getHttpEntity() {
        return httpEntity;
    }

    public void setHttpEntity(HttpEntity httpEntity) {
        this.httpEntity = httpEntity;
    }
}
