/*
 * Logs a user in from an external token. loginByToken fills in the static service addresses on
 * HttpBootFilter on first use and sends the token to a validation endpoint through
 * HttpBootUtil.checkToken. It then reads the user id from the JSON reply and dispatches a login
 * command to UserSessionService with that id and "dynamic". login ends any current session held by
 * another user or data area, then makes sure an HTTP session exists.
 */
package dravedor.web.service;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.Command;
import dravedor.erp.framework.core.CommandHelper;
import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.services.UserSessionService;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.os.utils.DravedorOSUtils;

import java.net.InetSocketAddress;

import javax.servlet.http.HttpSession;

public class LoginService {
	
	public void loginByToken(String token,String validateTokenUrl){
		// Runs only while busUrl is blank, so these shared static addresses are filled in once for
		// all callers.
		if(StringHelper.isBlank(HttpBootFilter.busUrl)){
			
			InetSocketAddress info=DravedorOSUtils.getOSServiceAddress();
			String host=info.getHostName();
			int port=info.getPort();
			HttpBootFilter.busUrl=new StringBuilder("http://")
					.append(host)
					.append(":")
					.append(port)
					.toString();
			// file and token services share the bus address, with the port's last digit replaced by 2 and 1
			HttpBootFilter.fileUrl=new StringBuilder(HttpBootFilter.busUrl.substring(0, HttpBootFilter.busUrl.length()-1)).append(2).toString();
			HttpBootFilter.tokenUrl=new StringBuilder(HttpBootFilter.busUrl.substring(0, HttpBootFilter.busUrl.length()-1)).append(1).toString();
			
			
		}
		if (StringHelper.isBlank(token)) {
			throw new ERPException("token丢失");
		}
		if (StringHelper.isBlank(validateTokenUrl)) {
			InetSocketAddress info=DravedorOSUtils.getTokenServiceAddress();
			String host=info.getHostName();
			int port=info.getPort();
			
			validateTokenUrl =new StringBuilder("http://")
					.append(host)
					.append(":")
					.append(port)
					.append("/token/getUser").toString();
			HttpBootFilter.url=validateTokenUrl;
			HttpBootFilter.tokenUrl=new StringBuilder("http://")
					.append(host)
					.append(":")
					.append(port).toString();
			if(StringHelper.isBlank(validateTokenUrl)){
				throw new ERPException("获取认证中心url失败,无法校验");
			}
		}
		
		String response = HttpBootUtil.checkToken(validateTokenUrl, token);//校验
		
		if (StringHelper.isBlank(response)) {
			System.out.println("validateTokenUrL" + validateTokenUrl);
			throw new ERPException("验证返回信息为空");
		}

		// The reply must be a JSON object with a boolean "success". Its "result" holds a JSON
		// string whose "UserId" field is read below.
		JSONObject resultJson = (JSONObject) JSONObject.parse(response);
		if (!resultJson.getBooleanValue("success")) {
			System.out.println("validateTokenUrL" + validateTokenUrl);
			throw new ERPException("Token验证失败：" + resultJson.getString("message"));
		}

		String userId = resultJson.getString("result");
		JSONObject userIdobj=JSONObject.parseObject(userId);
		userId=userIdobj.getString("UserId");
		
		// The command is created against this class and then redirected to UserSessionService's
		// login with the arguments userId and "dynamic".
		Command command = CommandHelper.createInstance(this, "login", "void");
		command.className = UserSessionService.class.getName();
		command.appendArg(userId, String.class.getName());
		command.appendArg("dynamic", String.class.getName());
	    ServiceDispatcher.callWithCommand(command);
	}
	public  void login(String userId,String dataArea){
		UserSession userSession = UserSession.current();
		if(userSession == null){
		
		}else {
			// The same user in the same data area keeps the session. A different user or data area
			// is logged out first.
			if (userId.equals(userSession.getUserId())) {
				if(DataAreaHelper.getCurrentDataArea().equals(dataArea)){
					return;
				}
				ObjectContainer.getInstance(UserSessionService.class).logout();
			}else{
				ObjectContainer.getInstance(UserSessionService.class).logout();
			}
		}
		// A new HTTP session is created only when none exists.
		HttpContext current=HttpContext.current();
		HttpSession session=current.getSession();
		if(session==null){
			current.createSession();
		}
	}

}
