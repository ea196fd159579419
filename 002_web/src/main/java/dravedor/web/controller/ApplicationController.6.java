package dravedor.web.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.osclass.LoadClass;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "art/application")
public class ApplicationController {

	@PostMapping(value = { "/saveAppHightScreenPermitInfo" }, produces = "application/json;charset=utf-8")
	public String saveAppHightScreenPermitInfo(HttpServletRequest httpRequest, HttpServletRequest response, @RequestBody String data) {

		JSONObject result = new JSONObject();

		JSONArray array = JSONArray.parseArray(data);

		DravedorSession.ttsbegin();
		for (Object object : array) {
			JSONObject jsonobj = (JSONObject) object;

			int authorityNodeType = jsonobj.getIntValue("authorityNodeType");
			boolean auth_delete = jsonobj.getBooleanValue("auth_delete");
			boolean auth_edit = jsonobj.getBooleanValue("auth_edit");
			boolean auth_export = jsonobj.getBooleanValue("auth_export");
			boolean auth_new = jsonobj.getBooleanValue("auth_new");
			boolean auth_query = jsonobj.getBooleanValue("auth_query");
			boolean auth_save = jsonobj.getBooleanValue("auth_save");

			boolean auth_visible = jsonobj.getBooleanValue("auth_visible");

			String groupId = jsonobj.getString("groupId");
			String menuItemId = jsonobj.getString("menuItemId");
			String id = jsonobj.getString("id");
			String userId = jsonobj.getString("userId");

			if (StringHelper.isNotBlank(groupId)) {
				String hql = "from SysUserGroupAuthority suga where suga.AuthorityModuleId = 0 and suga.AuthorityMenuItemId = ? and suga.UserGroupId = ? and suga.AuthorityFormItemId = ?";

				DravedorRecord groupauth = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql, new Object[] { menuItemId, groupId, id }, true);

				if (groupauth != null) {

					groupauth.setFieldValue("UserGroupId", groupId);
					groupauth.setFieldValue("AuthorityModuleId", "0");
					groupauth.setFieldValue("AuthorityMenuItemId", menuItemId);
					groupauth.setFieldValue("AuthorityFormItemId", id);
					groupauth.setFieldValue("AuthorityNodeType", authorityNodeType);
					groupauth.setFieldValue("AuthorityType_Delete", auth_delete);
					groupauth.setFieldValue("AuthorityType_Edit", auth_edit);
					groupauth.setFieldValue("AuthorityType_Export", auth_export);
					groupauth.setFieldValue("AuthorityType_New", auth_new);
					groupauth.setFieldValue("AuthorityType_Query", auth_query);
					groupauth.setFieldValue("AuthorityType_Save", auth_save);
					groupauth.setFieldValue("AuthorityType_Visible", auth_visible);

					groupauth.update();

					// an updated group entry skips the user entry of the same item
					continue;

				} else {

					DravedorRecord newauth = LoadClass.NewInstance(LoadClass.SysUserGroupAuthority());

					newauth.init();

					newauth.setFieldValue("UserGroupId", groupId);
					newauth.setFieldValue("AuthorityModuleId", "0");
					newauth.setFieldValue("AuthorityMenuItemId", menuItemId);
					newauth.setFieldValue("AuthorityFormItemId", id);
					newauth.setFieldValue("AuthorityNodeType", authorityNodeType);
					newauth.setFieldValue("AuthorityType_Delete", auth_delete);
					newauth.setFieldValue("AuthorityType_Edit", auth_edit);
					newauth.setFieldValue("AuthorityType_Export", auth_export);
					newauth.setFieldValue("AuthorityType_New", auth_new);
					newauth.setFieldValue("AuthorityType_Query", auth_query);
					newauth.setFieldValue("AuthorityType_Save", auth_save);
					newauth.setFieldValue("AuthorityType_Visible", auth_visible);

					newauth.insert();
				}
			}

			if (StringHelper.isNotBlank(userId)) {
				String hql = "from SysUserAuthority suga where suga.AuthorityModuleId = 0 and suga.AuthorityMenuItemId = ? and suga.UserId = ? and suga.AuthorityFormItemId = ?";

				DravedorRecord groupauth = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql, new Object[] { menuItemId, userId, id }, true);

				if (groupauth != null) {

					groupauth.setFieldValue("UserId", userId);
					groupauth.setFieldValue("AuthorityModuleId", "0");
					groupauth.setFieldValue("AuthorityMenuItemId", menuItemId);
					groupauth.setFieldValue("AuthorityFormItemId", id);
					groupauth.setFieldValue("AuthorityNodeType", authorityNodeType);
					groupauth.setFieldValue("AuthorityType_Delete", auth_delete);
					groupauth.setFieldValue("AuthorityType_Edit", auth_edit);
					groupauth.setFieldValue("AuthorityType_Export", auth_export);
					groupauth.setFieldValue("AuthorityType_New", auth_new);
					groupauth.setFieldValue("AuthorityType_Query", auth_query);
					groupauth.setFieldValue("AuthorityType_Save", auth_save);
					groupauth.setFieldValue("AuthorityType_Visible", auth_visible);

					groupauth.update();

				} else {

					DravedorRecord newauth = LoadClass.NewInstance(LoadClass.SysUserAuthority());

					newauth.init();

					newauth.setFieldValue("UserId", userId);
					newauth.setFieldValue("AuthorityModuleId", "0");
					newauth.setFieldValue("AuthorityMenuItemId", menuItemId);
					newauth.setFieldValue("AuthorityFormItemId", id);
					newauth.setFieldValue("AuthorityNodeType", authorityNodeType);
					newauth.setFieldValue("AuthorityType_Delete", auth_delete);
					newauth.setFieldValue("AuthorityType_Edit", auth_edit);
					newauth.setFieldValue("AuthorityType_Export", auth_export);
					newauth.setFieldValue("AuthorityType_New", auth_new);
					newauth.setFieldValue("AuthorityType_Query", auth_query);
					newauth.setFieldValue("AuthorityType_Save", auth_save);
					newauth.setFieldValue("AuthorityType_Visible", auth_visible);

					newauth.insert();
				}
			}
		}
		DravedorSession.ttscommit();

		result.put("content", "保存成功");
		result.put("errmessage", "");
		result.put("errcode", 0);
		return result.toJSONString();
	}

	@PostMapping(value = { "/saveHightScreenPermitInfo" }, produces = "application/json;charset=utf-8")
	public String saveHightScreenPermitInfo(HttpServletRequest httpRequest, HttpServletRequest response, @RequestBody String data) {

		JSONObject result = new JSONObject();

		JSONObject obj = JSONObject.parseObject(data);
		JSONArray jsonArray = obj.getJSONArray("content");
		String userId = obj.getString("userId");
		String groupId = obj.getString("groupId");
		String menuItemId = obj.getString("menuItemId");

		DravedorSession.ttsbegin();

		if (StringHelper.isNotBlank(groupId)) {

			String hql = "from SysUserGroupAuthority s where (s.AuthorityNodeType = 2 or s.AuthorityNodeType = 3) and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =?  and s.UserGroupId = ?";

			List<DravedorRecord> authrecords = DAOHelper.getRecordList(LoadClass.SysUserGroupAuthority(), hql, new Object[] { menuItemId, groupId }, true);

			for (DravedorRecord authrecord : authrecords) {
				authrecord.delete();
			}

		}
		if (StringHelper.isNotBlank(userId)) {

			String hql = "from SysUserAuthority s where (s.AuthorityNodeType = 2 or s.AuthorityNodeType = 3) and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =?  and s.UserId = ?";

			List<DravedorRecord> usrauthrecords = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql, new Object[] { menuItemId, userId }, true);

			for (DravedorRecord authrecord : usrauthrecords) {
				authrecord.delete();
			}

		}
		for (Object object : jsonArray) {
			JSONObject jsonobj = (JSONObject) object;

			String id = jsonobj.getString("id");
			Boolean auth_new = jsonobj.getBoolean("new");
			Boolean auth_visible = jsonobj.getBoolean("visible");
			Boolean auth_edit = jsonobj.getBoolean("edit");
			Boolean auth_query = jsonobj.getBoolean("query");
			Boolean auth_save = jsonobj.getBoolean("save");
			Boolean auth_delete = jsonobj.getBoolean("delete");
			Boolean auth_export = jsonobj.getBoolean("export");
			Boolean allowattach = jsonobj.getBoolean("allowAttachment");

			Boolean recovery = jsonobj.getBoolean("recovery");

			if (auth_new == null)
				auth_new = false;

			if (auth_visible == null)
				auth_visible = false;

			if (auth_edit == null)
				auth_edit = false;

			if (auth_query == null)
				auth_query = false;

			if (auth_save == null)
				auth_save = false;

			if (auth_delete == null)
				auth_delete = false;

			if (auth_export == null)
				auth_export = false;

			if (groupId != null) {

				String hql = "from SysUserGroupAuthority s where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserGroupId = ?";

				if (allowattach != null) {
					hql = "from SysUserGroupAuthority s where s.AuthorityNodeType = 3 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserGroupId = ?";
				}

				DravedorRecord authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql, new Object[] { menuItemId, id, groupId }, true);

				if (authrecord != null) {

					if (recovery != null) {
						if (recovery) {
							authrecord.delete();
						}
					} else {
						authrecord.setFieldValue("AuthorityType_Delete", auth_delete);
						authrecord.setFieldValue("AuthorityType_Edit", auth_edit);
						authrecord.setFieldValue("AuthorityType_Export", auth_export);
						authrecord.setFieldValue("AuthorityType_New", auth_new);
						authrecord.setFieldValue("AuthorityType_Query", auth_query);
						authrecord.setFieldValue("AuthorityType_Save", auth_save);
						authrecord.setFieldValue("AuthorityType_Visible", auth_visible);

						authrecord.update();
					}

				} else {
					if (recovery == null || !recovery) {
						DravedorRecord newInstance = LoadClass.NewInstance(LoadClass.SysUserGroupAuthority());
						DravedorRecord newauth = newInstance;

						newauth.init();

						newauth.setFieldValue("UserGroupId", groupId);
						newauth.setFieldValue("AuthorityModuleId", "0");
						newauth.setFieldValue("AuthorityMenuItemId", menuItemId);
						newauth.setFieldValue("AuthorityFormItemId", id);
						newauth.setFieldValue("AuthorityNodeType", 2);
						if (allowattach != null && allowattach) {
							newauth.setFieldValue("AuthorityNodeType", 3);
						}
						newauth.setFieldValue("AuthorityType_Delete", auth_delete);
						newauth.setFieldValue("AuthorityType_Edit", auth_edit);
						newauth.setFieldValue("AuthorityType_Export", auth_export);
						newauth.setFieldValue("AuthorityType_New", auth_new);
						newauth.setFieldValue("AuthorityType_Query", auth_query);
						newauth.setFieldValue("AuthorityType_Save", auth_save);
						newauth.setFieldValue("AuthorityType_Visible", auth_visible);

						newauth.insert();
					}

				}
			}

			if (userId != null) {

				String hql = "from SysUserAuthority s where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserId = ?";

				if (allowattach != null) {
					hql = "from SysUserAuthority s where s.AuthorityNodeType = 3 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserId = ?";
				}
				DravedorRecord authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql, new Object[] { menuItemId, id, userId }, true);

				if (authrecord != null) {

					if (recovery != null) {
						if (recovery) {
							authrecord.delete();
						}
					} else {
						authrecord.setFieldValue("AuthorityType_Delete", auth_delete);
						authrecord.setFieldValue("AuthorityType_Edit", auth_edit);
						authrecord.setFieldValue("AuthorityType_Export", auth_export);
						authrecord.setFieldValue("AuthorityType_New", auth_new);
						authrecord.setFieldValue("AuthorityType_Query", auth_query);
						authrecord.setFieldValue("AuthorityType_Save", auth_save);
						authrecord.setFieldValue("AuthorityType_Visible", auth_visible);

						authrecord.update();
					}

				} else {

					if (recovery == null || !recovery) {
						DravedorRecord newauth = LoadClass.NewInstance(LoadClass.SysUserAuthority());

						newauth.setFieldValue("UserId", userId);
						newauth.setFieldValue("AuthorityModuleId", "0");
						newauth.setFieldValue("AuthorityMenuItemId", menuItemId);
						newauth.setFieldValue("AuthorityFormItemId", id);
						newauth.setFieldValue("AuthorityNodeType", 2);
						if (allowattach != null && allowattach) {
							newauth.setFieldValue("AuthorityNodeType", 3);
						}
						newauth.setFieldValue("AuthorityType_Delete", auth_delete);
						newauth.setFieldValue("AuthorityType_Edit", auth_edit);
						newauth.setFieldValue("AuthorityType_Export", auth_export);
						newauth.setFieldValue("AuthorityType_New", auth_new);
						newauth.setFieldValue("AuthorityType_Query", auth_query);
						newauth.setFieldValue("AuthorityType_Save", auth_save);
						newauth.setFieldValue("AuthorityType_Visible", auth_visible);

						newauth.insert();
					}

				}
			}

		}
		DravedorSession.ttscommit();

		result.put("content", "保存成功");
		result.put("errmessage", "");
		result.put("errcode", 0);

		return result.toJSONString();
	}

	public JSONObject childitems(GOT_Form.FormDesign.FormItem formitem) {

		JSONObject obj = new JSONObject();

		if (formitem == null) {
			return obj;
		}

		String name = formitem.getName();
		String id = formitem.getId();
		GOT_Form.FormDesign.FormItem pitem = null;
		try {
			pitem = formitem.getParentFormItem();
		} catch (Exception e) {
		}
		String pid = "";
		if (pitem != null) {
			pid = pitem.getId();
		}

		obj.put("name", name);
		obj.put("id", id);
		obj.put("parentId", pid);

		JSONArray itemarray = new JSONArray();
		List<GOT_Form.FormDesign.FormItem> clditems = formitem.getChildFormItems();

		for (GOT_Form.FormDesign.FormItem clditem : clditems) {

			String itemName = clditem.getId();
			String itemId = clditem.getName();

			JSONObject itemobj = new JSONObject();
			itemobj.put("items", "");

			if (clditem.getChildFormItems().size() > 0) {
				JSONObject cldobj = childitems(clditem);
				itemobj.putAll(cldobj);
			}

			itemobj.put("name", itemName);
			itemobj.put("id", itemId);
			itemobj.put("parentId", pid);
			itemarray.add(itemobj);

		}

		obj.put("items", itemarray);

		return obj;
	}

	public JSONObject childitemsarray(GOT_Form.FormDesign.FormItem formitem) {

		JSONObject obj = new JSONObject();

		if (formitem == null) {
			return obj;
		}

		String name = formitem.getName();
		String id = formitem.getId();
		GOT_Form.FormDesign.FormItem pitem = null;
		try {
			pitem = formitem.getParentFormItem();
		} catch (Exception e) {
		}
		String pid = "";
		if (pitem != null) {
			pid = pitem.getId();
		}

		obj.put("name", name);
		obj.put("id", id);
		obj.put("parentId", pid);

		JSONArray itemarray = new JSONArray();
		List<GOT_Form.FormDesign.FormItem> clditems = formitem.getChildFormItems();

		for (GOT_Form.FormDesign.FormItem clditem : clditems) {

			String itemName = clditem.getId();
			String itemId = clditem.getName();

			JSONObject itemobj = new JSONObject();
			itemobj.put("items", "");

			if (clditem.getChildFormItems().size() > 0) {
				JSONObject cldobj = childitems(clditem);
				itemobj.putAll(cldobj);
			}

			itemobj.put("name", itemName);
			itemobj.put("id", itemId);
			itemobj.put("parentId", pid);
			itemarray.add(itemobj);
		}

		obj.put("items", itemarray);

		return obj;
	}

	@GetMapping("/deleteuserauth")
	public String deleteuserauth(String userId) {
		
			DravedorSession.ttsbegin();
			
			String hql = "from SysUserAuthority sua where sua.UserId = ?";

		   List<DravedorRecord> authList = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql, new Object[] { userId }, true);
		   
		   for(DravedorRecord auth : authList) {
			   
			   auth.delete();
			   
		   }

		   DravedorSession.ttscommit();

			JSONObject result = new JSONObject();
			result.put("content", "删除成功");
			result.put("errcode", 0);
			result.put("errmsg", "删除成功");

			return result.toJSONString();
	}
	
	@GetMapping(value = "/deleteMemberGroup")
	public String deleteMemberGroup(String groupId) {
		DravedorSession.ttsbegin();

		String hql = "from SysUserGroupRelation sugr where sugr.UserGroupId = ?";

		List<DravedorRecord> findList = DAOHelper.getRecordList(LoadClass.SysUserGroupRelation(), hql, new Object[] { groupId }, true);
		
		hql = "from SysUserGroupAuthority suga where suga.UserGroupId = ?";
		
		List<DravedorRecord> findList2 = DAOHelper.getRecordList(LoadClass.SysUserGroupAuthority(), hql, new Object[] { groupId }, true);
		
		for(DravedorRecord one:findList2) {
			
			one.delete();
		}
		
		for(DravedorRecord one:findList) {
			
			one.delete();
		}
		
		
		DravedorSession.ttscommit();
		
		DravedorSession.ttsbegin();
		
		hql = "from SysUserGroup sug where sug.UserGroupId = ?";

	     DravedorRecord group = DAOHelper.getUniqueRecord(LoadClass.SysUserGroup(), hql, new Object[] { groupId }, true);
	     if(group != null)
	    	 group.delete();
	     
	     DravedorSession.ttscommit();	

		JSONObject result = new JSONObject();
		result.put("errcode", 0);
		result.put("errmessage", "删除成功");
		return result.toString();
	}

}
