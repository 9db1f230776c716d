/*
 * Checks each intercepted request before its handler runs. preHandle throws UnauthorizedException
 * instead of returning false, so a refusal travels as an exception; LoginTest sees it as HTTP 401
 * with code 401.
 */
package com.zw.tool.forward.config.fiter;

import com.zw.tool.forward.cache.UserTokenCache;
import com.zw.tool.forward.exception.UnauthorizedException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Lets a request through only when its header "token" holds a token that /login handed out.
 */
@Component
public class UserTokenFilter implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String token = request.getHeader("token");
        // The blank test comes first, so a missing or whitespace-only header never reaches the
        // cache lookup.
        if (StringUtils.isBlank(token) || !UserTokenCache.containsToken(token)) {
            throw new UnauthorizedException();
        }
        return true;
    }
}
