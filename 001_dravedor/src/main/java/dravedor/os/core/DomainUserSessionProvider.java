/*
 * Turns a request's token into a user id by asking an HTTP token service, and adds itself to
 * UserSessionProviderManager when the server-started event arrives. validateToken sends the token
 * as a header, reads the JSON reply, and returns result.UserId. A reply whose success flag is not
 * true raises ERPException, and so does an IOException from the call.
 */
package dravedor.os.core;

import com.alibaba.fastjson.JSONObject;
import com.calvito.util.HttpUtils;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.ServerStartedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.ExtensionUserSessionProviderHttpImpl;
import dravedor.erp.framework.security.UserSessionProviderManager;
import dravedor.os.utils.DravedorOSUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class DomainUserSessionProvider extends ExtensionUserSessionProviderHttpImpl implements ApplicationListener<ServerStartedEvent> {
	public DomainUserSessionProvider() {
		super("token", true);
	}

	protected String validateToken(String token) {
		InetSocketAddress tokenServiceAddress = DravedorOSUtils.getTokenServiceAddress();
		String tokenServiceUrl = String.format("http://%s:%s/token/getUser", tokenServiceAddress.getHostName(), tokenServiceAddress.getPort());
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", token);
		try {
			String responseText = HttpUtils.sendGet(tokenServiceUrl, headers);
			JSONObject response = JSONObject.parseObject(responseText);
			// getBooleanValue reads a missing "success" as false, so a reply without that field is
			// rejected as an invalid token.
			if (!response.getBooleanValue("success")) {
				throw new ERPException(String.format("Token无效或已过期：%s, %s", token, response.getString("message")));
			}
			JSONObject responseBody = response.getJSONObject("result");
			return responseBody.getString("UserId");
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("Token认证错误：%s", token), e);
		}
	}

	@Override
	public void onApplicationEvent(ServerStartedEvent event) {
		UserSessionProviderManager userSessionProviderManager = ObjectContainer.getInstance(UserSessionProviderManager.class);
		// Registration happens only on ServerStartedEvent; until then this class does not add
		// itself to the manager.
		userSessionProviderManager.addExtendsionSessionProvider(this);
	}
}
