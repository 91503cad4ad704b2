/*
 * Drives the bcuser interceptor through MockMvc. A Spring web context scanning com.renvoza.bcuser
 * serves a small controller, and a JDK HttpServer on localhost:18090 answers the user center's
 * /user lookup. Each test sends requests with or without SSOToken and checks redirects, cookies,
 * session attributes and the body that the controller builds from RenvozaUserRoleContext. The HTTP
 * server is started once before all tests and stopped after them, while MockMvc is rebuilt for
 * each test over the shared context.
 */
package com.renvoza.bcuser;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.renvoza.bcuser.util.BcUserPropsUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;

/**
 * 拦截器测试：web上下文如业务系统一样扫描com.renvoza.bcuser，用户中心为本机的假服务
 */
@SpringJUnitWebConfig(RenvozaBcUserInterceptorTest.App.class)
class RenvozaBcUserInterceptorTest {

	/**
	 * Prefix of the login redirect; the tests append the URL-encoded original request URL after
	 * fromUrl=.
	 */
	private static final String LOGIN_URL = "http://uc.test/usercenter?fromUrl=";
	private static final String MANAGE_URL = "http://uc.test/usercenter/manage?source=test";
	private static HttpServer userCenter;

	@Autowired
	private WebApplicationContext context;
	private MockMvc mvc;

	/**
	 * Minimal MVC setup whose scan of the test's own package brings in the interceptor bean and
	 * the PageController nested here.
	 */
	@Configuration
	@EnableWebMvc
	@ComponentScan("com.renvoza.bcuser")
	static class App {
	}

	@RestController
	static class PageController {
		/**
		 * The first test expects /public/hello to answer without a login and /hello to redirect,
		 * so the two paths show whether the interceptor skipped the request.
		 */
		@GetMapping({"/hello", "/public/hello"})
		public String hello() {
			RenvozaUserRole userRole = RenvozaUserRoleContext.getUserRole();
			// The ternary's else branch is the whole concatenation, so a missing role yields just
			// "anonymous"; lists print in List.toString form, for example "alice [dev] [HQ]".
			return userRole == null ? "anonymous" : userRole.getUser().getLoginid()
					+ " " + userRole.getRoles().stream().map(LdapInfo::getCn).collect(Collectors.toList())
					+ " " + userRole.getBranch().stream().map(Branch::getName).collect(Collectors.toList());
		}
	}

	/**
	 * Builds a success reply with code "0": the user, one role per cn with uid set to the login
	 * id, and a single branch HQ; user("carol") gives an empty roles array.
	 */
	private static String user(String loginid, String... cns) {
		return "{\"code\":\"0\",\"data\":{\"user\":{\"loginid\":\"" + loginid + "\"},\"roles\":["
				+ Stream.of(cns).map(cn -> "{\"uid\":\"" + loginid + "\",\"ou\":\"o\",\"cn\":\"" + cn + "\",\"gidNumber\":\"1\"}")
						.collect(Collectors.joining(","))
				+ "],\"branch\":[{\"id\":1,\"gtId\":\"g1\",\"name\":\"HQ\"}]}}";
	}

	@BeforeAll
	static void startUserCenter() throws Exception {
		// Tokens are the login ids themselves, so SSOToken=alice returns alice's record, while
		// "refused" answers code "1" with status 200.
		Map<String, String> answers = Map.of("alice", user("alice", "dev", "operator"), "bob", user("bob", "operator"),
				"root", user("root", "dev"), "carol", user("carol"), "refused", "{\"code\":\"1\"}");
		userCenter = HttpServer.create(new InetSocketAddress("localhost", 18090), 0);
		// 只应答 system=test&SSOToken=<已知token>，其余返回500
		userCenter.createContext("/user", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			// 21 is the length of "system=test&SSOToken=", so the substring is the token itself;
			// an unknown token or any other query gives null and thus a 500.
			String answer = query.startsWith("system=test&SSOToken=") ? answers.get(query.substring(21)) : null;
			byte[] body = answer == null ? new byte[0] : answer.getBytes(UTF_8);
			// -1 tells HttpServer the 500 reply has no body, so the empty array written next adds
			// nothing.
			exchange.sendResponseHeaders(answer == null ? 500 : 200, answer == null ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		userCenter.start();
	}

	@AfterAll
	static void stopUserCenter() {
		userCenter.stop(0);
	}

	@BeforeEach
	void setUp() {
		// Only MockMvc is rebuilt; the context, interceptor bean and properties are shared by all
		// tests, which is why tests that change them restore them in finally.
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	void registersOnPatternAndSkipsExcludedPaths() throws Exception {
		mvc.perform(get("/public/hello")).andExpect(status().isOk()).andExpect(content().string("anonymous"));
		mvc.perform(get("/hello")).andExpect(status().is3xxRedirection());
		// 未配置排除路径时也能注册
		Properties props = (Properties) ReflectionTestUtils.getField(BcUserPropsUtil.class, "PROPS");
		Object excludePattern = props.remove("renvoza.user.interceptor.exclude.pattern");
		try {
			RenvozaBcUserInterceptorConfig config = new RenvozaBcUserInterceptorConfig();
			// The config is built outside Spring, so its interceptor field is set by hand; the
			// test only requires that registration does not throw.
			ReflectionTestUtils.setField(config, "interceptor", context.getBean(RenvozaBcUserInterceptor.class));
			config.addInterceptors(new InterceptorRegistry());
		} finally {
			props.put("renvoza.user.interceptor.exclude.pattern", excludePattern);
		}
	}

	@Test
	void redirectsToUserCenterLoginWithoutUser() throws Exception {
		// With no token, cookie or session, the request is redirected to login with the full URL,
		// query included, encoded as fromUrl.
		mvc.perform(get("/hello?a=1"))
				.andExpect(redirectedUrl(LOGIN_URL + URLEncoder.encode("http://localhost/hello?a=1", UTF_8)));
	}

	@Test
	void ssoCallbackStoresUserAndCutsToken() throws Exception {
		// The token is cut from the query, leaving a trailing "&", and kept both as an SSOToken
		// cookie and as a session attribute; a P3P header is expected as well.
		mvc.perform(get("/hello?a=1&SSOToken=alice"))
				.andExpect(redirectedUrl("http://localhost/hello?a=1&"))
				.andExpect(cookie().value("SSOToken", "alice"))
				.andExpect(header().exists("P3P"))
				.andExpect(request().sessionAttribute("SSOToken", "alice"));
	}

	@Test
	void refusedOrBlankTokenGoesBackToLogin() throws Exception {
		// A token refused with code 1, one the server answers with 500, and an empty one must each
		// lead back to login without storing renvozaUserRole in the session.
		for (String token : new String[] {"refused", "unknown", ""}) {
			mvc.perform(get("/hello?SSOToken=" + token))
					.andExpect(header().string("Location", startsWith(LOGIN_URL)))
					.andExpect(request().sessionAttributeDoesNotExist("renvozaUserRole"));
		}
	}

	@Test
	void loggedInRequestSeesUserRoleContext() throws Exception {
		// The login response's session and cookies are replayed; alice has the roles dev and
		// operator, yet the page is expected to list only dev.
		MvcResult login = mvc.perform(get("/hello?SSOToken=alice")).andReturn();
		mvc.perform(get("/hello").session((MockHttpSession) login.getRequest().getSession())
				.cookie(login.getResponse().getCookies()))
				.andExpect(content().string("alice [dev] [HQ]"));
		// Outside a request the context must be empty, so the value set for the request does not
		// remain after it.
		assertNull(RenvozaUserRoleContext.getUserRole());
		// 仅有cookie时重新获取用户
		mvc.perform(get("/hello").cookie(new Cookie("SSOToken", "alice")))
				.andExpect(content().string("alice [dev] [HQ]"));
	}

	@Test
	void adminOnlyUsersGoToManagePage() throws Exception {
		// bob holds only operator and root only dev, and both are expected to be sent to the
		// manage page of system test instead of the app.
		mvc.perform(get("/hello?SSOToken=bob")).andExpect(redirectedUrl(MANAGE_URL));
		mvc.perform(get("/hello?SSOToken=root")).andExpect(redirectedUrl(MANAGE_URL));
	}

	@Test
	void userWithoutRolesIsRefused() throws Exception {
		mvc.perform(get("/hello?SSOToken=carol").header("X-Requested-With", "XMLHttpRequest"))
				.andExpect(content().string("{\"code\":\"403\",\"msg\":\"unauthorized access\"}"));
		mvc.perform(get("/hello?SSOToken=carol")).andExpect(content().contentType("text/plain;charset=UTF-8"))
				.andExpect(content().string("对不起，您没有权限访问该系统，请向管理员申请"));
		RenvozaBcUserInterceptor interceptor = context.getBean(RenvozaBcUserInterceptor.class);
		// page403 is changed on the shared interceptor bean and reset to empty in finally, so
		// later requests get the plain-text answer again.
		ReflectionTestUtils.setField(interceptor, "page403", "403.html");
		try {
			mvc.perform(get("/hello?SSOToken=carol")).andExpect(redirectedUrl("http://app.test/403.html"));
		} finally {
			ReflectionTestUtils.setField(interceptor, "page403", "");
		}
	}
}
