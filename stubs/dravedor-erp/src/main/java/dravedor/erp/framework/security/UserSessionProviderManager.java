// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.security.UserSessionProviderManager.
package dravedor.erp.framework.security;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The session providers the host's request filter asks, in the order they were added. */
public class UserSessionProviderManager {
	private final List<ExtensionUserSessionProviderHttpImpl> providers = new CopyOnWriteArrayList<>();

	public void addExtendsionSessionProvider(ExtensionUserSessionProviderHttpImpl provider) {
		providers.add(provider);
	}

	public List<ExtensionUserSessionProviderHttpImpl> getProviders() {
		return providers;
	}
}
