/*
 * Checks OAuthClientFilter and OperationRecordInterceptor against an in-process HttpServer that
 * plays the authentication service. Proxy system properties route their plain-http calls to it.
 * The server appends path?body for every call it receives to received. The helpers clear that
 * list, run a filter or interceptor on the shared mock request, and the tests assert on pass/block
 * results, response JSON, the session user and the recorded calls.
 */
package com.alvilia.store.filter;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONObject;
import com.alvilia.store.constants.OauthConstants;
import com.alvilia.store.user.BaUser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.servlet.http.Cookie;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

// 本地HttpServer经代理设置充当认证服务
public class SecurityTest {

    /**
     * Static so the server handler, created once per class, can write to it. It outlives each test
     * instance, so the helpers clear it before use.
     */
    private static final List<String> received = new ArrayList<>();

    /**
     * /order/list is not in the default exclusions and falls under the interceptor's /order/
     * entry. Tests switch the URI with setRequestURI.
     */
    private final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/order/list");

    private final MockHttpServletResponse response = new MockHttpServletResponse();

    @BeforeClass
    public static void startPassport() throws Exception {
        // Port 0 picks a free port; binding to loopback keeps the server local.
        HttpServer passport = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        passport.createContext("/", ex -> {
            String body = URLDecoder.decode(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next(), "UTF-8");
            received.add(ex.getRequestURI().getPath() + "?" + body);
            // token=tok-alice is accepted as alice. Any other token=X is refused with responseCode
            // X, so token 1004 yields code 1004. Bodies without a token, such as operation
            // records, get a bare 1000.
            byte[] answer = (body.equals("token=tok-alice") ? "{responseCode:1000,data:{username:'alice'}}"
                    : body.startsWith("token=") ? "{message:'refused',responseCode:" + body.substring(6) + "}" : "{responseCode:1000}").getBytes();
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        passport.start();
        // HttpURLConnection and system-property HTTP clients honour these, so calls to non-local
        // http hosts reach this server.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + passport.getAddress().getPort());
    }

    /**
     * Returns true only if the filter passed the request on, because MockFilterChain keeps the
     * request only once it is invoked. A null excludeUrl leaves the filter on its default list.
     */
    private boolean filter(String excludeUrl, String token) throws Exception {
        received.clear();
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("excludeUrl", excludeUrl);
        OAuthClientFilter filter = new OAuthClientFilter();
        filter.init(config);
        // setCookies replaces the cookies on the shared request. A null token keeps whatever
        // cookie an earlier call in the same test set.
        if (token != null) {
            request.setCookies(new Cookie(OauthConstants.COOKIE_NAME, token));
        }
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        return chain.getRequest() != null;
    }

    @Test
    public void excludedPathsPassWithoutCookie() throws Exception {
        request.setRequestURI("/login");
        // /login passes under the default exclusions.
        assertTrue(filter(null, null));
        // 配置excludeUrl后默认列表不再生效
        assertFalse(filter("/public/.*,/health", null));
        // Matches the /public/.* entry of the custom list.
        request.setRequestURI("/public/a.html");
        assertTrue(filter("/public/.*,/health", null));
    }

    @Test
    public void noTokenIsRefusedWith1004() throws Exception {
        assertFalse(filter(null, null));
        // A refused request gets a JSON body in the response instead of reaching the chain.
        assertEquals(1004, JSONObject.parseObject(response.getContentAsString()).getIntValue("responseCode"));
    }

    @Test
    public void acceptedTokenKeepsUserInSession() throws Exception {
        assertTrue(filter(null, "tok-alice"));
        assertEquals("alice", ((BaUser) request.getSession().getAttribute(OauthConstants.USER_SESSION_KEY)).getUsername());
        // The session user comes from the data object of the answer. Exactly one /checkUser call
        // was made.
        assertEquals("[/checkUser?token=tok-alice]", received.toString());
        // session中已有用户，不再请求认证服务
        assertTrue(filter(null, "tok-bob"));
        assertTrue(received.isEmpty());
    }

    @Test
    public void refusedTokenWritesPassportAnswer() throws Exception {
        // The refusal message from the authentication service is written through to the client.
        assertFalse(filter(null, "1004"));
        assertEquals("refused", JSONObject.parseObject(response.getContentAsString()).getString("message"));
        assertFalse(filter(null, "1003"));
        // An answer of responseCode:null makes filter() throw rather than block.
        assertThrows(Exception.class, () -> filter(null, "null"));
    }

    /**
     * Runs the interceptor with /order/ as its only listed URI entry; the handler argument is
     * null.
     */
    private boolean preHandle() {
        received.clear();
        OperationRecordInterceptor interceptor = new OperationRecordInterceptor();
        interceptor.setNeedURIs(Arrays.asList("/order/"));
        return interceptor.preHandle(request, response, null);
    }

    @Test
    public void listedUriIsRecorded() throws Exception {
        filter(null, "tok-alice");
        request.setParameter("id", "5");
        assertTrue(preHandle());
        // The record posts the parameter map as JSON, the full request URL and the session
        // username.
        assertEquals("[/operation/processOperation?parameter={\"id\":[\"5\"]}&path=http://localhost/order/list&username=alice]",
                received.toString());
    }

    @Test
    public void unlistedUriOrNoUserIsNotRecorded() throws Exception {
        // There is no session user yet, so nothing is posted even though the URI is listed, and
        // preHandle still returns true.
        assertTrue(preHandle());
        assertTrue(received.isEmpty());
        filter(null, "tok-alice");
        // /goods/list is not under the listed /order/ entry.
        request.setRequestURI("/goods/list");
        assertTrue(preHandle());
        assertTrue(received.isEmpty());
    }
}
