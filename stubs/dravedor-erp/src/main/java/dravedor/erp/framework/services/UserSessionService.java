// Stands in for the Dravedor ERP platform's service dravedor.erp.framework.services.UserSessionService.
package dravedor.erp.framework.services;

import javax.servlet.http.HttpSession;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSession;

/**
 * Signs users in and out of the current HTTP session. A signed-in session keeps its UserSession in
 * the HttpSession attribute named UserSession's class name, which the host's request filter binds
 * to each later request of that session.
 */
public class UserSessionService {

	/**
	 * Signs in a user whose identity the caller has checked (LoginHelper: password; the Command that
	 * LoginService.loginByToken dispatches: a token). The session of the same user (bound to the
	 * thread, else kept in the HttpSession) is kept; another user's session is ended first.
	 */
	public void login(String userId, String dataArea) {
		if (!DataAreaHelper.getCurrentDataArea().equals(dataArea)) {
			throw new ERPException("数据区不存在：" + dataArea);
		}
		HttpContext context = HttpContext.current();
		UserSession current = UserSession.current();
		if (current == null && context != null && context.getSession() != null) {
			current = (UserSession) context.getSession().getAttribute(UserSession.class.getName());
		}
		if (current != null && !current.getUserId().equals(userId)) {
			logout();
			current = null;
		}
		UserSession session = current != null ? current : new UserSession(userId);
		if (context != null) {
			context.createSession().setAttribute(UserSession.class.getName(), session);
		}
		UserSession.bind(session);
	}

	/** ends the HTTP session (when there is one) and unbinds the user from the thread */
	public void logout() {
		HttpContext context = HttpContext.current();
		HttpSession session = context == null ? null : context.getSession();
		if (session != null) {
			session.invalidate();
		}
		UserSession.bind(null);
	}
}
