// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.security.ExtensionUserSessionProviderHttpImpl.
package dravedor.erp.framework.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * A session provider that reads one request header: a request carrying it runs as the user that
 * validateToken answers. With cacheToken, a token that validated once is not validated again.
 */
public abstract class ExtensionUserSessionProviderHttpImpl {
	private final String headerName;
	private final boolean cacheToken;
	private final Map<String, String> validated = new ConcurrentHashMap<>();

	public ExtensionUserSessionProviderHttpImpl(String headerName, boolean cacheToken) {
		this.headerName = headerName;
		this.cacheToken = cacheToken;
	}

	/** answers the user id of a valid token, throws for an invalid one */
	protected abstract String validateToken(String token);

	/** null when the request does not carry the header */
	public UserSession getUserSession(HttpServletRequest request) {
		String token = request.getHeader(headerName);
		if (token == null || token.isEmpty()) {
			return null;
		}
		String userId = cacheToken ? validated.get(token) : null;
		if (userId == null) {
			userId = validateToken(token);
			if (userId == null) {
				throw new IllegalStateException("token without user: " + headerName);
			}
			if (cacheToken) {
				validated.put(token, userId);
			}
		}
		return new UserSession(userId);
	}
}
