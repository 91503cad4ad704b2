package com.renvoza.bcuser;

import com.renvoza.bcuser.util.BcUserPropsUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * 统一用户拦截器配置
 * 可以配置检查的url和忽略的url
 */
@Configuration
public class RenvozaBcUserInterceptorConfig extends WebMvcConfigurerAdapter {

    /**
     * Defaults to every path.
     */
    private String interceptorPattern = BcUserPropsUtil.getProperty("renvoza.user.interceptor.pattern", "/**");
    /**
     * An empty value splits to an empty array, so nothing is excluded; several patterns are
     * separated by ";".
     */
    private String interceptorExcludePattern = BcUserPropsUtil.getProperty("renvoza.user.interceptor.exclude.pattern", "");

    /**
     * Injected rather than constructed so the interceptor's property fields are loaded once as a
     * bean.
     */
    @Autowired
    private RenvozaBcUserInterceptor interceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(interceptor)
                .addPathPatterns(interceptorPattern)
                .excludePathPatterns(StringUtils.split(interceptorExcludePattern, ";"));
    }
}
