// Stands in for the Dravedor ERP platform's request authentication: binds the UserSession of each request.
package dravedor.erp.framework.core;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.security.ExtensionUserSessionProviderHttpImpl;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionProviderManager;

/**
 * The session of a request comes from the first registered provider whose header it carries (a
 * token the provider refuses answers 401), else from the HttpSession attribute named
 * UserSession's class name (the login), else there is none.
 */
class UserSessionFilter extends OncePerRequestFilter {
	private static final Logger log = LoggerFactory.getLogger(UserSessionFilter.class);

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
		UserSession session = null;
		UserSessionProviderManager manager = ObjectContainer.getInstance(UserSessionProviderManager.class);
		if (manager != null) {
			for (ExtensionUserSessionProviderHttpImpl provider : manager.getProviders()) {
				try {
					session = provider.getUserSession(request);
				} catch (RuntimeException e) {
					log.info("request refused: {}", e.getMessage());
					JSONObject error = new JSONObject();
					error.put("errcode", HttpServletResponse.SC_UNAUTHORIZED);
					error.put("errmsg", e.getMessage());
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					response.setContentType("application/json;charset=UTF-8");
					response.getWriter().write(error.toJSONString());
					return;
				}
				if (session != null) {
					break;
				}
			}
		}
		if (session == null) {
			HttpSession httpSession = request.getSession(false);
			if (httpSession != null) {
				session = (UserSession) httpSession.getAttribute(UserSession.class.getName());
			}
		}
		UserSession previous = UserSession.bind(session);
		try {
			chain.doFilter(request, response);
		} finally {
			UserSession.bind(previous);
		}
	}
}
