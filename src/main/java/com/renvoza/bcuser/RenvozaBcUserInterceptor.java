/*
 * Authenticates each request against a user center using an SSO token and exposes the resulting
 * user and roles to the handling thread. preHandle reuses the RenvozaUserRole cached in the
 * session when the cookie token matches the session token and the URL carries no token. Otherwise
 * it reads the token from the query string (a login callback) or the cookie, fetches user, roles
 * and branches over HTTP and caches them in the session. Users who hold only the admin role go to
 * the user center manage page, users left with no roles get a 403 response, and requests with no
 * usable token are sent to the user center login. postHandle clears the thread-local context that
 * preHandle filled.
 */
package com.renvoza.bcuser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renvoza.bcuser.util.BcUserPropsUtil;
import com.renvoza.bcuser.util.HttpUtil;
import com.renvoza.bcuser.util.WebUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * Descrption:业务系统统一鉴权拦截器
 */
@Component
public class RenvozaBcUserInterceptor implements HandlerInterceptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(RenvozaBcUserInterceptor.class);

    private static final String RENVOZA_USER_ROLE = "renvozaUserRole";
    private static final String SSO_TOKEN_STR = "SSOToken";

    /**
     * Only the cookie name is configurable; the query parameter and the session key always use the
     * literal "SSOToken".
     */
    private String ssoTokenName = BcUserPropsUtil.getProperty("SSOTokenName", SSO_TOKEN_STR);
    private String userCenterUrl = BcUserPropsUtil.getProperty("usercenter.base.url");
    private String obtainUserUrl = BcUserPropsUtil.getProperty("usercenter.obtain.user.url");
    private String systemName = BcUserPropsUtil.getProperty("system.name");
    // 只有管理权限的用户
    private String adminOaIds = BcUserPropsUtil.getProperty("system.admin.oa.id");
    private String baseUrl = BcUserPropsUtil.getProperty("base.url");
    private String page403 = BcUserPropsUtil.getProperty("page.403.path");


    /**
     * 校验登录状态，未登录时通过ssoToken从用户中心获取用户信息，否则跳转用户中心登录
     *
     * @param request
     * @param response
     * @param handler
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // getSession() creates a session when none exists, so unauthenticated requests also get
        // one.
        HttpSession session = request.getSession();
        String cookieSsoToken = WebUtil.getCookie(ssoTokenName, request.getCookies());
        // 一键授权管理界面
        String adminPageUrl = userCenterUrl + "/manage?source=" + systemName;
        // 清一下
        RenvozaUserRoleContext.destory();
        // session有renvozaUserRole且url中不包含ssotoken且cookie与session中一致
        if (session.getAttribute(RENVOZA_USER_ROLE) != null
                && StringUtils.isBlank(request.getParameter(SSO_TOKEN_STR))
                && StringUtils.equals(cookieSsoToken, (String) session.getAttribute(SSO_TOKEN_STR))
                && !StringUtils.contains(request.getQueryString(), SSO_TOKEN_STR)) {
            // 已经登录
            RenvozaUserRole renvozaUserRole = (RenvozaUserRole) session.getAttribute(RENVOZA_USER_ROLE);
            // 只有管理权限用户的先返回
            if (isJustAdminUser(renvozaUserRole)) {
                // isJustAdminUser has already removed any "operator" role from the cached list, so
                // the emptiness check below sees only the remaining roles.
                response.sendRedirect(adminPageUrl);
                return false;
            }
            // 不是只有管理权限但是权限列表为空的返回异常页面
            if (CollectionUtils.isEmpty(renvozaUserRole.getRoles())) {
                return noRolesReturn(request, response);
            } else {
                // 设置上下文
                RenvozaUserRoleContext.register(renvozaUserRole);
                return true;
            }
        } else {
            // Reached on first visit, after a session expires, when the cookie token no longer
            // matches the session token, or when the URL carries a token.
            LOGGER.info("session has no user and do find token step");
            // 获取ssoToken
            String ssoToken;
            // url中有ssotoken则为单点回调，或者地址中有前缀直接进入
            if (StringUtils.contains(request.getQueryString(), SSO_TOKEN_STR)) {
                // getParameter returns the container-decoded value, which is re-encoded here, so
                // the cookie and session hold the URL-encoded form of the token.
                if (request.getParameter(SSO_TOKEN_STR) != null) {
                    // 地址里有地址时，通过parameter获取
                    ssoToken = URLEncoder.encode(request.getParameter(SSO_TOKEN_STR), "UTF-8");
                } else {
                    // 地址没参数时，取=号后截取
                    String jumpString = request.getQueryString();
                    // When the '=' after SSOToken is itself percent-encoded, getParameter finds
                    // nothing, so the whole query string is decoded first, e.g.
                    // "a=1&SSOToken%3Dabc" becomes "a=1&SSOToken=abc".
                    if (!request.getQueryString().contains(SSO_TOKEN_STR + "=")) {
                        jumpString = URLDecoder.decode(request.getQueryString(), "UTF-8");
                    }
                    // Skips the name and one character for '=' and takes the rest of the query
                    // string, e.g. "x=1&SSOToken=abc" gives indexOf 4, plus 8 plus 1 is 13, which
                    // yields "abc".
                    ssoToken = jumpString.substring(jumpString.indexOf(SSO_TOKEN_STR) + SSO_TOKEN_STR.length() + 1);
                }
                // 设置cookie
                response.setHeader("P3P", "CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");
                // Written under the configured cookie name so the next request can take the
                // cookie-based branch.
                response.addCookie(new Cookie(ssoTokenName, ssoToken));
            } else {
                // With no token in the URL, the cookie value is the only candidate; it may be
                // null.
                ssoToken = cookieSsoToken;
            }
            if (StringUtils.isNotBlank(ssoToken)) {
                // 获取用户角色信息
                String result = HttpUtil.doFormGet(obtainUserUrl
                        + "?system=" + systemName
                        + "&" + SSO_TOKEN_STR + "=" + encodeQueryValue(ssoToken), "utf-8");
                RenvozaUser renvozaUser = null;
                List<LdapInfo> roles = new ArrayList<>();
                List<Branch> branches = new ArrayList<>();
                // A null result from the parser (blank response, non-zero code, no user, or a
                // parse error) falls through to the login redirect below.
                if ((renvozaUser = parseUserFromUserCenter(result, roles, branches)) != null) {
                    // The same roles list is shared with this object, so the in-place removal done
                    // by isJustAdminUser also changes the list checked on the next condition.
                    RenvozaUserRole renvozaUserRole = new RenvozaUserRole(renvozaUser, roles, branches);
                    // 只有管理权限的跳转管理界面
                    if (isJustAdminUser(renvozaUserRole)) {
                        response.sendRedirect(adminPageUrl);
                        return false;
                    }
                    // 非管理权限用户有roles为空的也进异常页面
                    if (CollectionUtils.isEmpty(roles)) {
                        return noRolesReturn(request, response);
                    } else {
                        // session中写入用户信息
                        session.setAttribute(RENVOZA_USER_ROLE, renvozaUserRole);
                        // Stored so the next request's cookie value can be compared with it; both
                        // hold the same encoded string.
                        session.setAttribute(SSO_TOKEN_STR, ssoToken);
                        // 设置上下文
                        RenvozaUserRoleContext.register(renvozaUserRole);
                        // 本次请求中url中有ssoToken，则重定向并不再处理
                        if (StringUtils.contains(request.getQueryString(), SSO_TOKEN_STR)) {
                            // Drops the token and everything after it, keeping the earlier
                            // parameters, e.g. "/page?a=1&SSOToken=abc" redirects to "/page?a=1&";
                            // when the token comes first, no "?" is added.
                            int index = request.getQueryString().indexOf(SSO_TOKEN_STR);
                            String toUrl = request.getRequestURL().toString();
                            if (StringUtils.isNotBlank(request.getQueryString().substring(0, index)))
                                toUrl += "?" + request.getQueryString().substring(0, index);
                            LOGGER.info("remove ssotoken in url and redirect");
                            response.sendRedirect(toUrl);
                            return false;
                        } else {
                            // Token came from the cookie, so the request proceeds with the context
                            // already registered.
                            return true;
                        }
                    }
                }
            }
            // 跳转用户中心登录
            String fromUrl = request.getRequestURL().toString();
            // The full original URL, query included, is passed as fromUrl so the user center can
            // send the user back here with a token.
            if (request.getQueryString() != null)
                fromUrl += "?" + request.getQueryString();
            String redirectUrl = userCenterUrl + "?fromUrl=" + URLEncoder.encode(fromUrl, "UTF-8");
            LOGGER.info("redirect to user center url {}", redirectUrl);
            response.sendRedirect(redirectUrl);
            return false;
        }
    }

    /**
     * 将已编码或未编码的参数值统一编码为单个查询参数值
     *
     * @param value
     * @return
     * @throws IOException
     */
    private String encodeQueryValue(String value) throws IOException {
        // Decoding first keeps an already-encoded value from being encoded twice: "a%2Bb" decodes
        // to "a+b" and encodes back to "a%2Bb".
        String decoded;
        try {
            decoded = URLDecoder.decode(value, "UTF-8");
        } catch (IllegalArgumentException e) {
            // A malformed escape such as "50%" makes decode throw, so the raw value is encoded as
            // is, giving "50%25".
            decoded = value;
        }
        return URLEncoder.encode(decoded, "UTF-8");
    }

    /**
     * 异常页面
     *
     * @param request
     * @param response
     * @return
     * @throws IOException
     */
    private boolean noRolesReturn(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Every branch returns false, so the handler never runs for a user without roles.
        LOGGER.info("has no roles and return 403");
        boolean isAjaxReq = false;
        // A request counts as AJAX when it sends the XMLHttpRequest header or asks for JSON in
        // Accept.
        if ("XMLHttpRequest".equals(request.getHeader("x-requested-with")) || StringUtils.contains(request.getHeader("accept"), "application/json"))
            isAjaxReq = true;
        if (isAjaxReq) {
            response.setCharacterEncoding("UTF-8");
            response.getWriter().write("{\"code\":\"403\",\"msg\":\"unauthorized access\"}");
            return false;
        } else if (StringUtils.isBlank(page403)) {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            response.getWriter().write("对不起，您没有权限访问该系统，请向管理员申请");
            return false;
        } else {
            response.sendRedirect(baseUrl +
                    ((StringUtils.endsWith(baseUrl, "/") || StringUtils.startsWith(page403, "/")) ? "" : "/") + page403);
        }
        return false;
    }

    /**
     * 清除用户角色上下文
     *
     * @param request
     * @param response
     * @param handler
     * @param modelAndView
     */
    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
        // Clearing the thread-local stops a pooled thread from carrying this user into another
        // request; preHandle clears it at its start as well.
        RenvozaUserRoleContext.destory();
    }

    /**
     * This implementation is empty.
     *
     * @param request
     * @param response
     * @param handler
     * @param ex
     */
    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {

    }

    /**
     * 判断是否是只有管理权限的用户
     *
     * @param renvozaUserRole
     * @return
     */
    private boolean isJustAdminUser(RenvozaUserRole renvozaUserRole) {
        boolean isjust = false;
        // 设置的管理员列表
        if (StringUtils.isNotBlank(adminOaIds)) {
            // The admin list is a comma-separated property of login ids and is matched exactly
            // against the user's loginid.
            List<String> oaIds = Arrays.asList(StringUtils.split(adminOaIds, ","));
            if (oaIds.contains(renvozaUserRole.getUser().getLoginid()))
                isjust = true;
        }
        // 无其余权限但有管理权限的只有管理权限
        isjust = isjust || CollectionUtils.size(renvozaUserRole.getRoles()) == 1
                && StringUtils.equalsIgnoreCase(renvozaUserRole.getRoles().get(0).getCn(), "operator");
        // 删除管理权限
        if (CollectionUtils.isNotEmpty(renvozaUserRole.getRoles()))
            renvozaUserRole.getRoles().removeIf(ldapInfo -> "operator".equals(ldapInfo.getCn()));
        if (isjust)
            LOGGER.info("user {} is just admin", renvozaUserRole.getUser().getLoginid());
        return isjust;
    }

    /**
     * 解析用户
     *
     * @param result
     * @param roles
     * @param branches
     * @return
     */
    private RenvozaUser parseUserFromUserCenter(String result, List<LdapInfo> roles, List<Branch> branches) {
        // Expects {"code":"0","data":{"user":...,"roles":[...],"branch":[...]}} and fills the
        // caller's lists as a side effect.
        RenvozaUser user = null;
        try {
            if (StringUtils.isBlank(result)) {
                return null;
            }
            JSONObject object = JSONObject.parseObject(result);
            String code = object.getString("code");
            if (!StringUtils.equals("0", code)) {
                return null;
            }
            JSONObject data = object.getJSONObject("data");
            // The user value is read as JSON text and then bound to RenvozaUser.
            String userStr = data.getString("user");
            if (StringUtils.isBlank(userStr)) {
                return null;
            }
            user = JSONObject.parseObject(userStr, RenvozaUser.class);
            JSONArray rolesArray = data.getJSONArray("roles");
            if (rolesArray != null && rolesArray.size() > 0) {
                for (Iterator<Object> it = rolesArray.iterator(); it.hasNext(); ) {
                    JSONObject obj = (JSONObject) it.next();
                    roles.add(new LdapInfo(obj.getString("uid"), obj.getString("ou")
                            , obj.getString("cn"), obj.getString("gidNumber")));
                }
            }
            JSONArray branchesArray = data.getJSONArray("branch");
            if (branchesArray != null && branchesArray.size() > 0) {
                for (Iterator<Object> it = branchesArray.iterator(); it.hasNext(); ) {
                    JSONObject obj = (JSONObject) it.next();
                    branches.add(new Branch(obj.getInteger("id"), obj.getString("gtId"), obj.getString("name")));
                }
            }
        } catch (Exception e) {
            // Any exception, such as missing data or a non-object array element, is logged with
            // the raw response and yields null.
            LOGGER.error("parse user from user center result error of {}", result, e);
            return null;
        }
        return user;
    }

}
