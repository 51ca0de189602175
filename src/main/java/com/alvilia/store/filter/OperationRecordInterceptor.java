/*
 * Spring MVC interceptor that reports chosen requests to a remote operation log and never blocks a
 * request. preHandle first lets the logging endpoint's own path pass unreported. For each needURIs
 * entry found in the URI, it posts the parameters as JSON, the full URL and the session user's
 * name, and logs an error if the reply code is not 1000. After an exception it logs and tries the
 * next matching entry; after an attempt without one it stops.
 */
package com.alvilia.store.filter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alvilia.store.constants.OauthConstants;
import com.alvilia.store.user.BaUser;
import com.alvilia.store.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class OperationRecordInterceptor extends HandlerInterceptorAdapter {

    private final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

    private String baseUrl = "http://passport.example";

    private String baOperationUrl = "/operation/processOperation";

    /**
     * Entries are matched as substrings of the URI; with the default empty list nothing is
     * reported.
     */
    private List<String> needURIs = new ArrayList<String>();





    public void setNeedURIs(List<String> needURIs) {
        this.needURIs = needURIs;
    }




    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler){
        String uri = request.getRequestURI();

        // Keeps calls to the logging endpoint itself from being reported in turn.
        if(uri.contains(baOperationUrl)){
            return true;
        }

        for(String needURI : needURIs){
            if(!uri.contains(needURI)){continue;}

            try{
                BaUser baUser = (BaUser) request.getSession().getAttribute(OauthConstants.USER_SESSION_KEY);
                String requestUrl = request.getRequestURL().toString();
                // Parameter values are String arrays, so id=5 becomes {"id":["5"]}.
                String parameter = JSON.toJSONString(request.getParameterMap());

                StringBuilder sb = new StringBuilder();
                sb.append("parameter=").append(parameter);
                sb.append("&path=").append(requestUrl);
                // With no user in the session this throws, and the catch logs it and moves to the
                // next entry.
                sb.append("&username=").append(baUser.getUsername());
                String responseStr = HttpUtil.httpRequest(baseUrl + baOperationUrl, "POST", sb.toString());
                JSONObject obj = JSON.parseObject(responseStr);
                if (obj.getInteger("responseCode")!=1000){
                    LOGGER.error("记录用户操作记录失败");
                }
            } catch (Exception e) {
                LOGGER.error("记录用户操作记录出现异常：{}", ExceptionUtils.getFullStackTrace(e));
                continue;
            }

            break;
        }
        // The result of the report never affects the request.
        return true;
    }

}
