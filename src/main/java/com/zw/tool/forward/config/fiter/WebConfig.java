/*
 * Registers UserTokenFilter as a Spring MVC interceptor on every path except the login,
 * login-title, password and machine-code endpoints, so those four can be called without a token.
 */
package com.zw.tool.forward.config.fiter;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebConfig implements WebMvcConfigurer {
    private final UserTokenFilter userTokenFilter;

    public WebConfig(UserTokenFilter userTokenFilter) {
        this.userTokenFilter = userTokenFilter;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(this.userTokenFilter).excludePathPatterns("/login", "/personalized/login/title", "/user/password", "/license/code").addPathPatterns("/**");
    }
}
