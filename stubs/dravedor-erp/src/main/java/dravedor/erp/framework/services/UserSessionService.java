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
	 * LoginService.loginByToken dispatches: a token, after LoginService.login has kept or ended the
	 * session it found) and keeps the user in the HttpSession.
	 */
	public void login(String userId, String dataArea) {
		if (!DataAreaHelper.getCurrentDataArea().equals(dataArea)) {
			throw new ERPException("数据区不存在：" + dataArea);
		}
		UserSession session = new UserSession(userId);
		HttpContext context = HttpContext.current();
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
