// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.core.HttpContext.
package dravedor.erp.framework.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** The HTTP request the current thread serves (Spring's request context), and its HttpSession. */
public class HttpContext {
	private final HttpServletRequest request;

	private HttpContext(HttpServletRequest request) {
		this.request = request;
	}

	/** null when the thread serves no HTTP request */
	public static HttpContext current() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (!(attributes instanceof ServletRequestAttributes)) {
			return null;
		}
		return new HttpContext(((ServletRequestAttributes) attributes).getRequest());
	}

	/** the request's session, or null when it has none */
	public HttpSession getSession() {
		return request.getSession(false);
	}

	public HttpSession createSession() {
		return request.getSession(true);
	}
}
