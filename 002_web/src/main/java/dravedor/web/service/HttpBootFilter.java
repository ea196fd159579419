/*
 * Filters every request on its token parameter. Without a token the request passes straight on.
 * With one, loginByToken must succeed before the chain runs; otherwise a 401 JSON reply is written
 * and the chain is skipped. Whatever the outcome, the UserSession current on entry is bound again
 * afterwards.
 */
package dravedor.web.service;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.security.UserSession;

/**
 * 单点登录：请求带参数token时，经认证中心校验后以其用户登录（LoginService.loginByToken），会话随后保持该用户；
 * token无效的请求被拒绝（401）。各服务地址在第一次登录时取得并保存于此。
 */
@Component
public class HttpBootFilter implements Filter {

	private static Logger log = Logger.getLogger(HttpBootFilter.class);

	/** 总线服务地址 http://host:port */
	public static String busUrl;
	/** 文件服务地址 */
	public static String fileUrl;
	/** 认证中心地址 http://host:port */
	public static String tokenUrl;
	/** token校验地址 .../token/getUser */
	public static String url;

	private final LoginService loginService = new LoginService();

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		String token = request.getParameter("token");
		// Only a missing parameter skips the check; an empty token still goes to loginByToken.
		if (token == null) {
			chain.doFilter(request, response);
			return;
		}
		UserSession previous = UserSession.current();
		try {
			try {
				loginService.loginByToken(token, url);
			} catch (RuntimeException e) {
				log.info("token登录失败：" + e.getMessage());
				JSONObject error = new JSONObject(true);
				error.put("errcode", HttpServletResponse.SC_UNAUTHORIZED);
				error.put("errmsg", e.getMessage());
				HttpServletResponse httpResponse = (HttpServletResponse) response;
				httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				httpResponse.setContentType("application/json;charset=UTF-8");
				httpResponse.getWriter().write(error.toJSONString());
				return;
			}
			chain.doFilter(request, response);
		} finally {
			// Runs after the chain, after the 401 reply, or after an exception alike.
			UserSession.bind(previous);
		}
	}
}
