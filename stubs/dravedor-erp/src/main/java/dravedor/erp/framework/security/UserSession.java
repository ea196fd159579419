// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.security.UserSession.
package dravedor.erp.framework.security;

/** The user the current thread works for (bound per request by the host's filter, or by ServiceDispatcher). */
public class UserSession {
	private static final ThreadLocal<UserSession> CURRENT = new ThreadLocal<>();
	private final String userId;

	public UserSession(String userId) {
		this.userId = userId;
	}

	/** null when no user is bound to this thread */
	public static UserSession current() {
		return CURRENT.get();
	}

	/** binds the session (null unbinds) and returns the one bound before */
	public static UserSession bind(UserSession session) {
		UserSession previous = CURRENT.get();
		if (session == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(session);
		}
		return previous;
	}

	public String getUserId() {
		return userId;
	}

	@Override
	public String toString() {
		return "UserSession [userId=" + userId + "]";
	}
}
