/*
 * Sends a form-encoded POST and returns the response body as a UTF-8 string. A fresh client is
 * built and closed on each call, so no connection state is shared between posts.
 */
package com.alvilia.store.util;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ApiConnector {

    /**
     * POST表单，返回响应内容（使用JVM的代理设置）
     */
    public static String post(String url, List<NameValuePair> pairs) throws IOException {
        // createSystem honours JVM properties such as http.proxyHost, which is how the tests send
        // these posts to their local server.
        try (CloseableHttpClient client = HttpClients.createSystem()) {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
            // Any HTTP status returns its body as text; only I/O failures throw. Closing the
            // client releases the connection.
            return EntityUtils.toString(client.execute(post).getEntity(), "UTF-8");
        }
    }
}
