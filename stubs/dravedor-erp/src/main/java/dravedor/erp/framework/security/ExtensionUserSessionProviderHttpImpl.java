// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.security.ExtensionUserSessionProviderHttpImpl.
package dravedor.erp.framework.security;

import javax.servlet.http.HttpServletRequest;

/**
 * A session provider that reads one request header: a request carrying it runs as the user that
 * validateToken answers. The stand-in does not use the platform's second constructor flag.
 */
public abstract class ExtensionUserSessionProviderHttpImpl {
	private final String headerName;

	public ExtensionUserSessionProviderHttpImpl(String headerName, boolean flag) {
		this.headerName = headerName;
	}

	/** answers the user id of a valid token, throws for an invalid one */
	protected abstract String validateToken(String token);

	/** null when the request does not carry the header */
	public UserSession getUserSession(HttpServletRequest request) {
		String token = request.getHeader(headerName);
		if (token == null || token.isEmpty()) {
			return null;
		}
		String userId = validateToken(token);
		if (userId == null) {
			throw new IllegalStateException("token without user: " + headerName);
		}
		return new UserSession(userId);
	}
}
