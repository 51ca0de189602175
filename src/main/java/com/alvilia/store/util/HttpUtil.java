/*
 * Sends a string body with any method over HttpURLConnection and returns the whole reply as one
 * UTF-8 string.
 */
package com.alvilia.store.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class HttpUtil {

    /**
     * 以指定方法发送请求体，返回响应内容
     */
    public static String httpRequest(String requestUrl, String method, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(requestUrl).openConnection();
        conn.setRequestMethod(method);
        // Needed before getOutputStream. With doOutput set, a GET request is sent as POST by the
        // JDK.
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        try (Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream. An empty reply makes next() throw NoSuchElementException.
            return scanner.useDelimiter("\\A").next();
        }
    }
}
