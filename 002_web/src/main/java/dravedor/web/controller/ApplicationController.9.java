package dravedor.web.controller;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.osclass.LoadClass;
import java.util.List;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("art/application")
@RestController
public class ApplicationController {
	
	/**
	 * 从菜单表多层菜单信息，按照组权限查询
	 * 
	 * @param groupId
	 * @param item
	 * @param level
	 * @param moudleId
	 * @param parentId
	 * @param parentmenuname
	 * @param apparray
	 * @return
	 */
	public JSONArray findItemsGroupId2(String groupId,JSONObject item,int level,String moudleId,String parentId,String parentmenuname,JSONArray apparray){
		JSONObject jsonob,Properties,Label,appinfojson,RefObject;
		String id,name,refentityid;
		JSONArray array = item.getJSONArray("items");

		if(array!=null && !array.isEmpty()){
		  for(Object json : array){
			jsonob = (JSONObject) json;
			Properties = (JSONObject) jsonob.get("Properties");
			id = jsonob.getString("id");
			Label = (JSONObject) Properties.get("Label");
			RefObject = Properties.getJSONObject("Source");
			refentityid = "";
			if(RefObject!=null){
				refentityid = RefObject.getString("refentityid");
			}
			name = Label.getString("V");
			appinfojson = new JSONObject();
			if(parentmenuname.startsWith("/")){
				parentmenuname = parentmenuname.substring(1,parentmenuname.length());
			}
			
			appinfojson.put("pmenupath", parentmenuname);
			appinfojson.put("visible", false);
			appinfojson.put("query", false);
			appinfojson.put("export", false);
			appinfojson.put("edit", false);
			appinfojson.put("save", false);
			appinfojson.put("new", false);
			appinfojson.put("delete", false);
			appinfojson.put("attachment", false);
			appinfojson.put("patentId", parentId);			
			appinfojson.put("refentityId", refentityid);	
			
			if(level == 0) {
				moudleId = jsonob.getString("id");
				appinfojson.put("AuthorityNodeType", "0");
				appinfojson.put("AuthorityModuleId", id);
				appinfojson.put("AuthorityMenuItemId", "0");
			}else {				
				appinfojson.put("AuthorityNodeType", "1");
				
				if((jsonob.get("qname"))!=null ){
					if((jsonob.get("qname")).equals("MenuItem")){
						appinfojson.put("AuthorityMenuItemId", jsonob.get("idInMenu"));
						appinfojson.put("AuthorityModuleId", moudleId);	
						appinfojson.put("AuthorityMenuItemIdScreen", id);
						appinfojson.put("type", "qname");
						
						//查询出特殊角色
						String hql = "from SysUserGroupAuthority s where s.UserGroupId=? and s.AuthorityNodeType=2 and s.AuthorityMenuItemId =?";
						List<DravedorRecord> ugauths = DAOHelper.getRecordList(LoadClass.SysUserGroupAuthority(), hql, new Object[] {groupId,id});
						for (DravedorRecord ugauth : ugauths) {
							JSONObject jsobj = new JSONObject();
							jsobj.put("AuthorityNodeType",ugauth.getFieldValue("AuthorityNodeType"));
							jsobj.put("AuthorityModuleId",ugauth.getFieldValue("AuthorityModuleId"));
							jsobj.put("AuthorityMenuItemId",ugauth.getFieldValue("AuthorityMenuItemId"));
							jsobj.put("AuthorityFormItemId",ugauth.getFieldValue("AuthorityFormItemId"));
							jsobj.put("new",ugauth.getFieldValue("AuthorityType_New"));
							jsobj.put("visible",ugauth.getFieldValue("AuthorityType_Visible"));
							jsobj.put("edit",ugauth.getFieldValue("AuthorityType_Edit"));
							jsobj.put("query",ugauth.getFieldValue("AuthorityType_Query"));
							jsobj.put("save",ugauth.getFieldValue("AuthorityType_Save"));
							jsobj.put("delete",ugauth.getFieldValue("AuthorityType_Delete"));
							jsobj.put("export",ugauth.getFieldValue("AuthorityType_Export"));
							
						}	
						appinfojson.put("special", ugauths);
					}
					if((jsonob.get("qname")).equals("MenuSub")){
						appinfojson.put("AuthorityMenuItemId", id);
						appinfojson.put("AuthorityModuleId", moudleId);
						appinfojson.put("AuthorityMenuItemIdScreen", id);
						appinfojson.put("type", "menuSub");
					}
				}
			}
			appinfojson.put("name", name);
			appinfojson.put("level", level);
			apparray.add(appinfojson);
			
			apparray = findItemsGroupId2(groupId,jsonob,level+1,moudleId,id,parentmenuname+"/"+name,apparray);	
		  }
		  return apparray;
		}else{
		  return apparray;
		}
	}
	
	/**
	 * 按照组权限查询 obj/sys/iny/ent 层的多层菜单信息
	 * 
	 * @param groupId
	 * @param item
	 * @param level
	 * @param moudleId
	 * @param parentId
	 * @param parentmenuname
	 * @return
	 */
	public JSONArray findItemsGroupIdunder(String groupId,JSONObject item,int level,String moudleId,String parentId,String parentmenuname){
		JSONObject jsonob,Properties,Label,appinfojson,RefObject;
		String id,name,createdLayer,refentityid;
		JSONArray array = item.getJSONArray("items");
		JSONArray apparray = new JSONArray();
	
		if(array!=null && !array.isEmpty()){
		  for(Object obj : array){
			jsonob = (JSONObject) obj;
			createdLayer = jsonob.getString("createdLayer");
			if(!(createdLayer.equals("obj") || createdLayer.equals("sys") || createdLayer.equals("iny") || createdLayer.equals("ent"))) {
				continue;
			}
			Properties = (JSONObject) jsonob.get("Properties");
			id = jsonob.getString("id");
			Label = (JSONObject) Properties.get("Label");
			RefObject = Properties.getJSONObject("Source");
			refentityid = "";
			if(RefObject!=null){
				refentityid = RefObject.getString("refentityid");
			}
			name = Label.getString("V");
			appinfojson = new JSONObject();
			if(parentmenuname.startsWith("/")){
				parentmenuname = parentmenuname.substring(1,parentmenuname.length());
			}
			
			appinfojson.put("pmenupath", parentmenuname);
			appinfojson.put("visible", false);
			appinfojson.put("query", false);
			appinfojson.put("export", false);
			appinfojson.put("edit", false);
			appinfojson.put("save", false);
			appinfojson.put("new", false);
			appinfojson.put("delete", false);
			appinfojson.put("attachment", false);
			appinfojson.put("patentId", parentId);			
			appinfojson.put("refentityId", refentityid);	
			
			if(level == 0) {
				moudleId = jsonob.getString("id");
				appinfojson.put("AuthorityNodeType", "0");
				appinfojson.put("AuthorityModuleId", id);
				appinfojson.put("AuthorityMenuItemId", "0");
			}else {				
				appinfojson.put("AuthorityNodeType", "1");
				
				if((jsonob.get("qname"))!=null ){
					if((jsonob.get("qname")).equals("MenuItem")){
						appinfojson.put("AuthorityMenuItemId", jsonob.get("idInMenu"));
						appinfojson.put("AuthorityModuleId", moudleId);	
						appinfojson.put("AuthorityMenuItemIdScreen", id);
						appinfojson.put("type", "qname");
						
						//查询出特殊角色
						String hql = "from SysUserGroupAuthority s where s.UserGroupId=? and s.AuthorityNodeType=2 and s.AuthorityMenuItemId =?";
						List<DravedorRecord> ugauths = DAOHelper.getRecordList(LoadClass.SysUserGroupAuthority(), hql, new Object[] {groupId,id});
						for (DravedorRecord ugauth : ugauths) {
							JSONObject jsobj = new JSONObject();
							jsobj.put("AuthorityNodeType",ugauth.getFieldValue("AuthorityNodeType"));
							jsobj.put("AuthorityModuleId",ugauth.getFieldValue("AuthorityModuleId"));
							jsobj.put("AuthorityMenuItemId",ugauth.getFieldValue("AuthorityMenuItemId"));
							jsobj.put("AuthorityFormItemId",ugauth.getFieldValue("AuthorityFormItemId"));
							jsobj.put("new",ugauth.getFieldValue("AuthorityType_New"));
							jsobj.put("visible",ugauth.getFieldValue("AuthorityType_Visible"));
							jsobj.put("edit",ugauth.getFieldValue("AuthorityType_Edit"));
							jsobj.put("query",ugauth.getFieldValue("AuthorityType_Query"));
							jsobj.put("save",ugauth.getFieldValue("AuthorityType_Save"));
							jsobj.put("delete",ugauth.getFieldValue("AuthorityType_Delete"));
							jsobj.put("export",ugauth.getFieldValue("AuthorityType_Export"));
							
						}	
						appinfojson.put("special", ugauths);
					}
					if((jsonob.get("qname")).equals("MenuSub")){
						appinfojson.put("AuthorityMenuItemId", id);
						appinfojson.put("AuthorityModuleId", moudleId);
						appinfojson.put("AuthorityMenuItemIdScreen", id);
						appinfojson.put("type", "menuSub");
					}
				}
			}
			appinfojson.put("name", name);
			appinfojson.put("level", level);
			apparray.add(appinfojson);
			
			JSONArray apparray2 = findItemsGroupIdunder(groupId,jsonob,level+1,moudleId,id,parentmenuname+"/"+name);
			apparray.addAll(apparray2);
		  }		  
		  return apparray;
		}else{
		  return apparray;
		}
	}
	
	/**
	 * 权限为空
	 * 
	 * @param userId
	 * @param item
	 * @return
	 */
	public JSONArray findItemsnull(String userId,JSONObject item,int level,String moudleId,String parentId,String parentmenuname){
		JSONObject jsonob,Properties,Label,appinfojson,RefObject;
		String id,name,createdLayer,refentityid;
		JSONArray array = item.getJSONArray("items");
		DravedorRecord userauth;
		JSONArray apparray = new JSONArray();
	
		if(array!=null && !array.isEmpty()){
		  for(Object obj : array){
			jsonob = (JSONObject) obj;
			createdLayer = jsonob.getString("createdLayer");
			
			if(!createdLayer.equals("app")) { 
				continue;
			}
			Properties = (JSONObject) jsonob.get("Properties");
			id = jsonob.getString("id");
			Label = (JSONObject) Properties.get("Label");
			RefObject = Properties.getJSONObject("Source");
			refentityid = "";
			if(RefObject!=null){
				refentityid = RefObject.getString("refentityid");
			}
			appinfojson = new JSONObject();
			name = Label.getString("V");
			if(parentmenuname.startsWith("/")){
				parentmenuname = parentmenuname.substring(1,parentmenuname.length());
			}
			appinfojson.put("pmenupath", parentmenuname);			
			appinfojson.put("visible", false);
			appinfojson.put("query", false);
			appinfojson.put("export", false);
			appinfojson.put("edit", false);
			appinfojson.put("save", false);
			appinfojson.put("new", false);
			appinfojson.put("delete", false);
			appinfojson.put("attachment", false);
			appinfojson.put("patentId", parentId);			
			appinfojson.put("refentityId", refentityid);	
			
			if(level == 0) {
				moudleId = jsonob.getString("id");
				appinfojson.put("AuthorityNodeType", "0");
				appinfojson.put("AuthorityModuleId", id);
				appinfojson.put("AuthorityMenuItemId", "0");
			}else {				
				appinfojson.put("AuthorityNodeType", "1");
				
				if((jsonob.get("qname"))!=null ){
					if((jsonob.get("qname")).equals("MenuItem")){
						appinfojson.put("AuthorityMenuItemId", jsonob.get("idInMenu"));
						appinfojson.put("AuthorityModuleId", moudleId);	
						appinfojson.put("AuthorityMenuItemIdScreen", id);
					}
					if((jsonob.get("qname")).equals("MenuSub")){
						appinfojson.put("AuthorityMenuItemId", id);
						appinfojson.put("AuthorityModuleId", moudleId);
						appinfojson.put("AuthorityMenuItemIdScreen", id);
						
						//查询权限表 
						userauth = findsua(userId,1,moudleId,id);
						if(userauth != null) {
							appinfojson.put("visible", userauth.getFieldValue("AuthorityType_Visible"));
							appinfojson.put("query", userauth.getFieldValue("AuthorityType_Query"));
							appinfojson.put("export", userauth.getFieldValue("AuthorityType_Export"));
							appinfojson.put("edit", userauth.getFieldValue("AuthorityType_Edit"));
							appinfojson.put("save", userauth.getFieldValue("AuthorityType_Save"));
							appinfojson.put("new", userauth.getFieldValue("AuthorityType_New"));
							appinfojson.put("delete", userauth.getFieldValue("AuthorityType_Delete"));
							appinfojson.put("attachment", userauth.getFieldValue("AuthorityType_Attachment"));
						}				
					}
				}
			}
			appinfojson.put("name", name);
			appinfojson.put("level", level);
			apparray.add(appinfojson);
			
			JSONArray apparray2 = findItemsnull(userId,jsonob,level+1,moudleId,id,parentmenuname+"/"+name);
			apparray.addAll(apparray2);
		  }		  
		  return apparray;
		}else{
		  return apparray;
		}
	}
	
	/**
	 * 删除全部权限配置
	 * 
	 * @param userId
	 * @param groupId
	 * @return
	 */
	@GetMapping(value = "/deletePermission", produces = "application/json;charset=utf-8")
	public String deletePermission(String userId,String groupId) {
		DravedorSession.ttsbegin();
		String hql;
		if(StringHelper.isNotBlank(userId)) {
			hql = "from SysUserAuthority sua where sua.UserId = '" + userId.replace("'", "''") +"'";
			List<DravedorRecord> ugauths2 = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql,true);
			for (DravedorRecord ugauth : ugauths2) {
				ugauth.delete();
			}
		}
		if(StringHelper.isNotBlank(groupId)) {
			hql = "from SysUserGroupAuthority suga where suga.UserGroupId = '" + groupId.replace("'", "''")+"'";
			List<DravedorRecord> ugauths = DAOHelper.findList(LoadClass.SysUserGroupAuthority(), hql, Boolean.valueOf(true));
			for (DravedorRecord ugauth : ugauths) {
				ugauth.delete();
			}		
		}		
			
		DravedorSession.ttscommit();
		
		JSONObject result = new JSONObject();
		result.put("errcode",0);
		result.put("message","删除成功");
		
		return result.toString();
	}
		
}
