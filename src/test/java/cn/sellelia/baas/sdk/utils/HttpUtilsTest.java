/*
 * Checks how HttpUtils.buildRequestMethod places parameters and the access token for body methods
 * and query-string methods; the token is set in the shared Configure only for this test.
 */
package cn.sellelia.baas.sdk.utils;

import static org.junit.Assert.assertEquals;

import cn.sellelia.rest.sdk.Configure;
import cn.sellelia.rest.sdk.http.HttpMethod;

import java.util.Collections;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

public class HttpUtilsTest {

    @Test
    public void requestsCarryTheTokenAndTheirParameters() throws Exception {
        Configure.getInstance().setAccessToken("t");
        try {
            HttpEntityEnclosingRequestBase patch = (HttpEntityEnclosingRequestBase) HttpUtils.buildRequestMethod(
                    HttpMethod.PATCH, "http://h/Menus", Collections.<String, Object>singletonMap("name", "a"), null);
            // PATCH puts parameters in a form body with each value JSON-encoded and escaped, so
            // "a" becomes %22a%22; the token is not in the body.
            assertEquals("name=%22a%22", EntityUtils.toString(patch.getEntity()));
            assertEquals("access_token=t", HttpUtils.buildRequestMethod(HttpMethod.GET, "http://h/Menus/1/class",
                    null, null).getURI().getRawQuery());
            // DELETE keeps the existing query and appends the token, then the parameters: a=1,
            // access_token=t, b=2.
            assertEquals("http://h/Menus?a=1&access_token=t&b=2", HttpUtils.buildRequestMethod(HttpMethod.DELETE,
                    "http://h/Menus?a=1", Collections.<String, Object>singletonMap("b", 2), null).getURI().toString());
        } finally {
            Configure.getInstance().setAccessToken(null);
        }
    }
}
