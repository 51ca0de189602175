/*
 * Servlet filter that lets a request through only if it matches the exclusion pattern, or it
 * carries a token and the session already holds a user, or the remote user check accepts the
 * token. init builds one regular expression from the comma-separated excludeUrl init parameter, or
 * uses a built-in default, and doFilter matches each request URI against it. A missing token gets
 * an error JSON body with code 1004. A token without a session user is posted to the remote check,
 * and on code 1000 the returned user is stored in the session before continuing; any other reply
 * is written back unchanged. urlRegex is set only in init, so init must run before doFilter.
 */
package com.alvilia.store.filter;

import com.alibaba.fastjson.JSONObject;
import com.alvilia.store.constants.OauthConstants;
import com.alvilia.store.user.BaUser;
import com.alvilia.store.util.ApiConnector;
import com.alvilia.store.util.CookieUtil;
import com.alvilia.store.util.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthClientFilter implements Filter {

    private final Logger log = LoggerFactory.getLogger(OAuthClientFilter.class);

    /**
     * Alternatives joined with "|" and matched against the whole URI, so "/login" excludes
     * "/login" but not "/login/x".
     */
    private String urlRegex;


    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        ServletOutputStream out = null;
        try {
            String path = req.getRequestURI();
            if (checkExcludeUrl(path)) {
                chain.doFilter(request, response);
                return;
            }
            // getSession() creates a session when none exists, so the user lookup and the later
            // setAttribute always have one.
            HttpSession session = req.getSession();
            Object user = session.getAttribute(OauthConstants.USER_SESSION_KEY);
            String token = CookieUtil.getTokenFromCookie(req);
            // The token is checked before the session user, so a request with a stored user but no
            // token cookie is still rejected.
            if (StringUtils.isBlank(token)) {
                //无token，拦截
                log.info("token为空!");
                out = response.getOutputStream();
                out.print(JSONObject.toJSONString(Result.error("", 1004)));
                out.close();
            } else if (user != null) {
                // The stored user is trusted without re-checking the token, which skips the remote
                // call on later requests of the same session.
                chain.doFilter(request, response);
            } else {
                log.info("token存在，请求user信息");
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                pairs.add(new BasicNameValuePair("token", token));
                String json = ApiConnector.post(OauthConstants.CHECK_USER_URL_CLIENT, pairs);
                JSONObject result = JSONObject.parseObject(json);
                // 1000 is the success code; anything else, including the remote error body, is
                // passed straight to the client.
                if (result.getInteger("responseCode").equals(1000)) {
                    String userStr = result.getString("data");
                    // The "data" field is itself parsed into BaUser and cached under
                    // USER_SESSION_KEY, which OperationRecordInterceptor reads back.
                    session.setAttribute(OauthConstants.USER_SESSION_KEY, JSONObject.parseObject(userStr, BaUser.class));
                    chain.doFilter(request, response);
                } else {
                    log.info("user信息获取不到");
                    out = response.getOutputStream();
                    out.print(result.toJSONString());
                    out.close();
                }

            }
        } catch (Exception e) {
            // Every failure, including an IOException from the output stream or the chain, reaches
            // the container as a ServletException.
            throw new ServletException(e);
        }finally {
            // out is non-null only in the two rejection branches.
            if(out!=null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private boolean checkExcludeUrl(String path) {
        // The pattern is compiled again on every call, and matches() needs the entire path to fit
        // one alternative.
        Pattern pattern = Pattern.compile(urlRegex);
        Matcher matcher = pattern.matcher(path);
        return matcher.matches();
    }


    /**
     * Example: excludeUrl "/a, ,/b/.*" skips the blank entry and gives "/a|/b/.*" once the
     * trailing "|" is cut off; entries are raw regex, so a literal dot must be written as "\\.".
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        String excludeUrls = filterConfig.getInitParameter("excludeUrl");
        if (StringUtils.isNotBlank(excludeUrls)) {
            String[] strings = excludeUrls.split(",");
            if (strings.length > 0) {
                StringBuffer regexSb = new StringBuffer();
                for (String excludeUrl : strings) {
                    if (StringUtils.isNotBlank(excludeUrl)) {
                        regexSb.append(excludeUrl).append("|");
                    }
                }
                if (regexSb.length() > 0) {
                    regexSb.setLength(regexSb.length() - 1);
                }
                urlRegex = regexSb.toString();
                log.info("排除url:{}", urlRegex);
            }
        }else{
            // Default used when the parameter is absent or blank: login, static js/css, the root,
            // the operation log endpoint, roleExternal paths, index pages and checkUser.
            urlRegex="/login|.*\\.js|.*\\.css|/|/operation/processOperation|/roleExternal/.*|index\\.htm.*|/checkUser";
        }
    }


}
