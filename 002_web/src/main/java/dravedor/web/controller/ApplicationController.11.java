package dravedor.web.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvito.Application;
import com.calvito.core.ApplicationManager;
import com.calvito.core.ApplicationRegistry;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.security.LoginHelper;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslator;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Menu;
import dravedor.erp.gotmodel.gotnode.GOT_MenuItem;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.osclass.LoadClass;
import dravedor.osclass.ResultUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("art/application")
@RestController
public class ApplicationController {


    /**
     * 退出登录
     */
    @GetMapping("/logOut")
    public String logOut(){
        JSONObject result = new JSONObject();
        result.put("errcode", "0");
        LoginHelper.logout();//退出登录
        return result.toJSONString();
    }


    //查询应用的插件
    @PostMapping("/appPlugins")
    public String appPlugins(String appId){
        JSONObject result = new JSONObject();
        ApplicationRegistry applicationRegistry = ObjectContainer.getInstance(ApplicationRegistry.class);
        Application app = applicationRegistry.loadApplication(appId);
        if(app == null){
            result.put("content","");
            result.put("errmessage", "当前应用不存在");
            result.put("errcode", 1);
            return result.toJSONString();
        }
        List<String> plugins = app.getPlugins();
        result.put("content",plugins);
        result.put("errmessage", "");
        result.put("errcode", 0);
        return result.toJSONString();
    }
    
    
    @PostMapping("/checkAppVersion")
    public String checkAppVersion(String appId) {
    	 JSONObject result = new JSONObject();
    	ApplicationRegistry manager2 = ObjectContainer.getInstance(ApplicationRegistry.class);
    	Application art_Application = manager2.loadApplication(appId);
    	String version = art_Application.getVersion();
    	long expirationDate =   art_Application.getLicenseExpireDate().getTime();
    	long startDate = art_Application.getLicenseStartDate().getTime();
    	byte[] data = art_Application.getIconImage();
    	
    	result.put("image", data);
    	result.put("errcode", 0);
    	if(Application.State.Enable ==art_Application.getStatus()){
    		result.put("canUse", true);
		}else{
    		result.put("canUse", false);
		}
    	if(art_Application.isSystemApp()){
    		result.put("canUse", true);
    	}
    	if(art_Application.isRuning()){
    		result.put("appState", Application.State.Enable);
    	}else{
    		result.put("appState", Application.State.Disable);
    	}
    	
    	result.put("appId", appId);
		result.put("version", version);
		result.put("content", "更新成功");
		result.put("image", data);
		result.put("errcode",0);
		result.put("appId", appId);
		result.put("content", "上传成功");
		result.put("version", version);
		result.put("appName", art_Application.getName());
		result.put("appType", art_Application.getType());
		result.put("appCategory", art_Application.getExtendProperty("appCategory"));
		result.put("startDate", startDate);
		result.put("expirationDate", expirationDate);
		result.put("hasExtension", art_Application.hasExtension());
    	return result.toJSONString();
	}
    
    @PostMapping("/appAuth")
    public String appAuth() {
    	JSONArray array = new JSONArray();
		JSONObject result = new JSONObject();
    	List<DravedorRecord> ugauthes = DAOHelper.findList(LoadClass.SysUserGroupAuthority(), null);
    	for (DravedorRecord ugauth : ugauthes) {
    		String  UserGroupId =    (String) ugauth.getFieldValue("UserGroupId");
    		
    		String hql = "from SysUserGroup suga where suga.UserGroupId = ?" ;
    		DravedorRecord group = DAOHelper.getUniqueRecord(LoadClass.SysUserGroup(), hql, new Object[] {UserGroupId});
    		
    		String UserGroupName = "";
    		if(group!= null)
    			UserGroupName = (String) group.getFieldValue("UserGroupName");
    		int AuthorityNodeType =   (Integer)ugauth.getFieldValue("AuthorityNodeType");
    		String AuthorityModuleId =    (String)ugauth.getFieldValue("AuthorityModuleId");
    		String AuthorityMenuItemId =    (String)ugauth.getFieldValue("AuthorityMenuItemId");
    		String AuthorityFormItemId =    (String)ugauth.getFieldValue("AuthorityFormItemId");
    		boolean AuthorityType_Delete =    (Boolean)ugauth.getFieldValue("AuthorityType_Delete");
    		boolean AuthorityType_Edit =    (Boolean)ugauth.getFieldValue("AuthorityType_Edit");
    		boolean AuthorityType_Export =    (Boolean)ugauth.getFieldValue("AuthorityType_Export");
    		boolean AuthorityType_New =    (Boolean)ugauth.getFieldValue("AuthorityType_New");
    		boolean AuthorityType_Query =    (Boolean)ugauth.getFieldValue("AuthorityType_Query");
    		boolean AuthorityType_Save =    (Boolean)ugauth.getFieldValue("AuthorityType_Save");
    		boolean AuthorityType_Visible =    (Boolean)ugauth.getFieldValue("AuthorityType_Visible");
    		
    		
    		JSONObject obj = new JSONObject();
    		obj.put("userGroupId", UserGroupId);
    		obj.put("userGroupName", UserGroupName);
    		obj.put("authorityNodeType", AuthorityNodeType);
    		obj.put("authorityModuleId", AuthorityModuleId);
    		obj.put("authorityMenuItemId", AuthorityMenuItemId);
    		obj.put("authorityFormItemId", AuthorityFormItemId);
    		obj.put("authorityType_Delete", AuthorityType_Delete);
    		obj.put("authorityType_Edit", AuthorityType_Edit);
    		obj.put("authorityType_Export", AuthorityType_Export);
    		obj.put("authorityType_New", AuthorityType_New);
    		obj.put("authorityType_Query", AuthorityType_Query);
    		obj.put("authorityType_Save", AuthorityType_Save);
    		obj.put("authorityType_Visible", AuthorityType_Visible);
    		array.add(obj);
		}
    	result.put("content", array);
		result.put("errcode",0);
		result.put("errmessage", "");
		return result.toJSONString();
	}
    
    
    @PostMapping("/appAuthRelation")
    public String groupRelation() {
    	JSONArray array = new JSONArray();
		JSONObject result = new JSONObject();
		List<DravedorRecord> findList = DAOHelper.findList(LoadClass.SysUserGroupRelation(), null);
		for (DravedorRecord one : findList) {
			String UserGroupId = (String)one.getFieldValue("UserGroupId");
			String UserId = (String)one.getFieldValue("UserId");
			
			JSONObject obj = new JSONObject();
			obj.put("userGroupId", UserGroupId);
			obj.put("userId", UserId);
			
			array.add(obj);
		}
		
		result.put("content", array);
		result.put("errcode",0);
		result.put("errmessage", "");
		
		return result.toJSONString();
    }
    
    
    /**
     * 开发者的应用列表
     */
    @GetMapping("/developerAppInfo")
    public String developerAppInfo(){
        List<String> solutionList = GOTHelper.getSolutionList();
        String successResult = ResultUtil.successResult(solutionList.toString());
        SolutionDefinitionManager solutioninstance = ObjectContainer.getInstance(SolutionDefinitionManager.class);
        List<SolutionDefinition> solutions = solutioninstance.getSolutions();

        SolutionPluginDefinitionManager solutionplugininstance = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
        List<SolutionPluginDefinition> solutionPlugins = solutionplugininstance.getSolutionPlugins();

        JSONObject parseObject = JSONObject.parseObject(successResult);

        parseObject.put("pluginDetail",solutionPlugins);

        JSONArray apparray = new JSONArray();
        for(SolutionDefinition solution: solutions){
           JSONObject json = (JSONObject)JSON.toJSON(solution);
            String solutionId = solution.getSolutionName();
            json.put("canUse", true);
            try{
            	ApplicationRegistry manager2 = ObjectContainer.getInstance(ApplicationRegistry.class);
            	Application art_Application = manager2.loadApplication(solutionId);
            	Date licenseExpireDate = art_Application.getLicenseExpireDate();
            	if(Application.State.Enable == art_Application.getStatus() && art_Application.isRuning()){
            		json.put("canUse", true);
            	}else{
            		json.put("canUse", false);
            	}
            	json.put("expireDate", licenseExpireDate.toString());
            	json.put("isRuning", art_Application.isRuning());
            }catch (Exception e){
                System.out.println("注册表获取应用信息失败");
            }
            apparray.add(json);
        }
       parseObject.put("appDetail",apparray);

        return parseObject.toJSONString();
    }

    /**
     * 应用对应的菜单详情
     */
    @PostMapping("/appMenu")
    public String developerAppMenu(String appId){
    	JSONObject result = new JSONObject();
    	appId = appId.replace("_osdev","");//去掉 _osdev 后缀

    	JSONObject parse = new JSONObject();
    	String info  =  ObjectContainer.getInstance(GOTJSONTranslator.class).translatorSolutionMainMenu(appId);

    	if(StringHelper.isNotBlank(info)){
    		parse =  JSONObject.parseObject(info);
    	}else{
    		String translatorSolutionMainMenu  =  ObjectContainer.getInstance(GOTJSONTranslator.class).translatorSolutionMainMenu(appId);
    		parse =  JSONObject.parseObject(translatorSolutionMainMenu);
    	}
    	result.put("errcode",0);
    	result.put("result",parse.toString());
    	result.put("msg","");
    	result.put("compress",false);
    	result.put("status",0);
    	return result.toString();

    }
     
    
    
    public DravedorRecord findsua(String userId,Integer authorityNodeType,String authorityModuleId,String authorityMenuItemId){
    	String hql ="from SysUserAuthority sua where sua.UserId = ? and  sua.AuthorityNodeType = ?  and sua.AuthorityModuleId = ? and sua.AuthorityMenuItemId = ?";
    	DravedorRecord userauth = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql, new Object[] {userId,authorityNodeType,authorityModuleId,authorityMenuItemId});
		return userauth;
    	
    }
    
    public DravedorRecord findsuga(String usergroupId,Integer authorityNodeType,String authorityModuleId,String authorityMenuItemId){
    	String hql ="from SysUserGroupAuthority sua where sua.UserGroupId = ? and  sua.AuthorityNodeType = ?  and sua.AuthorityModuleId = ? and sua.AuthorityMenuItemId = ?";
    	DravedorRecord userauth = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql, new Object[] {usergroupId,authorityNodeType,authorityModuleId,authorityMenuItemId});
		return userauth;
    	
    }

    
    List<String> getalone(String appId){
    	SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(appId);
        if (solutionDefinition==null){
            return Collections.EMPTY_LIST;
        }
        List<String> standAloneMenuItems = new ArrayList();
        List<GOT_MenuItem> menuItems = ((GOTManager) ObjectContainer.getInstance(GOTManager.class)).getEntitys(GOT_MenuItem.class);
        for (GOT_MenuItem menuItem : menuItems) {
            if ("app".equals(menuItem.getCreatedLayer()) || "ext".equals(menuItem.getCreatedLayer())) {
                String solutionPluginName = menuItem.getId().substring(0, menuItem.getId().lastIndexOf("."));
                if (!solutionDefinition.getSolutionName().equals(solutionPluginName)) {
                    continue;
                }
            } else if ("plg".equals(menuItem.getCreatedLayer())) {
                String solutionPluginName = menuItem.getId().substring(0, menuItem.getId().lastIndexOf("."));
                SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
                if (!solutionPluginDefinition.getSolutionName().equals(solutionDefinition.getSolutionName())) {
                    continue;
                }
            } else {
                String objectsSolutionName = FrameworkEnvironment.getObjectsSolutionName();
                if (!objectsSolutionName.equals(appId)) {
                    continue;
                }
            }
            List<GOT_Menu> menus = ((GOTManager) ObjectContainer.getInstance(GOTManager.class)).getEntitys(GOT_Menu.class);
            boolean contain = false;
            for (GOT_Menu menu : menus) {
                if (!menu.getMenuRefMenuItems(menuItem.getId()).isEmpty()) {
                    contain = true;
                }
            }
            if (!contain) {
                if (!standAloneMenuItems.contains(menuItem.getId())) {
                    standAloneMenuItems.add(menuItem.getId());
                }
            }
        }
        return standAloneMenuItems;
    }
    
    
    /**
     * 获取主菜单到菜单项的树
     * @param doMain 域
     * @return 菜单树
     */
    @PostMapping(value = "/appMenuQueryTree")
    public String appMenuQueryTree(String doMain){
    	JSONArray array = new JSONArray();
    	List<Application> applicationList = ObjectContainer.getInstance(ApplicationManager.class).getApplicationList();
    	JSONArray arrayfinal = new JSONArray();
    	JSONObject rsltobj  = new JSONObject();
    	rsltobj.put("items", arrayfinal);
    	for (Application application : applicationList) {
			try{
							String info  =  ObjectContainer.getInstance(GOTJSONTranslator.class).translatorSolutionMainMenu(application.getId());
    		JSONObject appinfojson  = new JSONObject();
        		JSONObject item =  JSONObject.parseObject(info);
        		
        		findItemsnew(arrayfinal,doMain,item, "", appinfojson);
			}catch (Exception e) {
				System.out.println(e.getMessage()+"-"+application.getId()+"-"+application.getName());
			}
    		
		}
    	JSONObject  result =  new JSONObject();
    	result.put("errcode", 0);
    	result.put("errmsg", "");
    	result.put("content", arrayfinal);
    	return  result.toString();
	}
    
    
    
    public JSONArray findItemsnew(JSONArray arrayfinal,String doMain,JSONObject item,String moudleId,JSONObject appinfojson  ) {
    	JSONArray  array = item.getJSONArray("items");
    
    	if(array==null || array.isEmpty()){
    		return arrayfinal;
    	}
    	for (Object itema : array) {
    		JSONObject jsonob = (JSONObject) itema;
        	String   qname   = jsonob.getString("qname");
        	if(StringHelper.isBlank(qname)){
        		  moudleId =  jsonob.getString("id");
        		  
        		  JSONObject Properties  = (JSONObject) jsonob.get("Properties");
            	  String id = jsonob.getString("id");
            	  JSONObject Label  =  (JSONObject) Properties.get("Label");
            	  String name = Label.getString("V");
            	  appinfojson = new JSONObject();
            	  appinfojson.put("AuthorityNodeType", "0");
        		  appinfojson.put("AuthorityModuleId", id);
        		  appinfojson.put("AuthorityMenuItemId", id);
        		  appinfojson.put("name", name);
        		  JSONArray jsonArray = jsonob.getJSONArray("items");
        		  String hql =  "from SysUserGroupAuthority sua,SysUserGroupRelation sugr where sua.UserGroupId = sugr.UserGroupId and sugr.UserId =? and sua.AuthorityNodeType = ? and sua.AuthorityModuleId = ?";
    			  List<Object> propertiesList = DAOHelper.getPropertiesList(hql, new Object[] {UserSession.current().getUserId(),0,id});
    			  
    			  
    			  if(propertiesList.size() > 0){
    				  
    			  }
        		  if(jsonArray != null){
        		    JSONArray findItemsnew = findItemsnew(arrayfinal,doMain,jsonob, moudleId, appinfojson);
        		    appinfojson.put("items", findItemsnew);
        		  }
            		arrayfinal.add(appinfojson);
        	}else{
        		appinfojson.put("AuthorityNodeType", "1");
        		String id = jsonob.getString("id");
        	    JSONObject Properties  = (JSONObject) jsonob.get("Properties");
        		JSONObject Label  =  (JSONObject) Properties.get("Label");
        		String name = Label.getString("V");
        		if(jsonob.get("qname")!=null){
        			if(jsonob.get("qname").equals("MenuItem")){
        				appinfojson.put("AuthorityMenuItemId", jsonob.get("idInMenu"));
        				appinfojson.put("AuthorityModuleId", moudleId);
        				appinfojson.put("AuthorityMenuItemIdScreen", id);
        				appinfojson.put("type", "qname");
        			}
        			if(jsonob.get("qname").equals("MenuSub")){
        				appinfojson.put("AuthorityMenuItemId", id);
        				appinfojson.put("AuthorityModuleId", moudleId);
        				appinfojson.put("AuthorityMenuItemIdScreen", id);
        				appinfojson.put("type", "menuSub");
        			}
        		}
        		appinfojson.put("name", name);
        		JSONArray jsonArray = jsonob.getJSONArray("items");
        		if(jsonArray != null){
        		 JSONArray findItemsnew = findItemsnew(arrayfinal,doMain,jsonob, moudleId, appinfojson);
        		 appinfojson.put("items", findItemsnew);
        		}
        	}
		}
      
    	return arrayfinal;
    }
    
      /**
       * 当前用户有权限的应用菜单。
       * @param doMain 域
       * @return 菜单列表
       */
      @PostMapping("/appMenuQuery")
      public String appMenuQuery(String doMain){
    	  JSONArray arrayfinal = new JSONArray();
       	String hql = "from SysUserGroupRelation sur where sur.UserGroupId = ? and sur.UserId = ?";
   		DravedorRecord uniqueRecord = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupRelation(), hql, new Object[] {"admin",UserSession.current().getUserId()});
   		List<Application> applicationList = ObjectContainer.getInstance(ApplicationManager.class).getApplicationList();
			
        for (Application application : applicationList) {
        	JSONArray array = new JSONArray();
        	try{
        		if (uniqueRecord == null) {
            		hql = "select su.UserGroupId from SysUserGroup su ,SysUserGroupRelation sur,SysUserGroupAuthority suga  where su.UserGroupId = sur.UserGroupId and su.UserGroupId = suga.UserGroupId and (suga.AuthorityModuleId like ? or suga.AuthorityMenuItemId like ?) and sur.UserId = ?";
            		Object firstResult = DAOHelper.getFirstResult(hql, new Object[]{
            				"%"+application.getId()+"%",
            				"%"+application.getId()+"%",
            				UserSession.current().getUserId()
            		});
            		if (firstResult == null) {
						continue ;
					}
            	}
        		String info  =  ObjectContainer.getInstance(GOTJSONTranslator.class).translatorSolutionMainMenu(application.getId());
    			JSONObject jsonobj = (JSONObject)JSONObject.parse(info);
        		JSONArray findItems = findItems(array,jsonobj,0,"","","",doMain,application.getId());
        	   	arrayfinal.addAll(findItems);
        	}catch (Exception e) {
				System.out.println(application.getId()+"-"+application.getName());
				System.out.println(ExceptionUtils.getStackTrace(e));
			}
		}
			JSONObject  result =  new JSONObject();
			result.put("errcode", 0);
			result.put("errmsg", "");
			result.put("content", arrayfinal);
			return  result.toString();

		}
}
