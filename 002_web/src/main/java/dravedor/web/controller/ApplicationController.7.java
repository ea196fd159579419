package dravedor.web.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslator;
import dravedor.erp.gotmodel.gotnode.GOT_MenuItem;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.osclass.LoadClass;
import java.util.List;
import java.util.UUID;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("art/application")
public class ApplicationController {
	private static JSONArray array1 = new JSONArray();
	private static JSONArray array2 = new JSONArray();
	private static JSONArray userarray2 = new JSONArray();

	/**
	 * 载入解决方案权限信息
	 */
	@GetMapping("/apppermitinfo")
	public String apppermitinfo(String appId, String userId, String groupId) {
		JSONObject obj = new JSONObject();
		JSONObject layersobj = new JSONObject();
		appId = appId.replace("_osdev", "");
		String info = ObjectContainer.getInstance(GOTJSONTranslator.class).translatorSolutionMainMenu(appId);
		JSONObject jsonobj = (JSONObject) JSONObject.parse(info);
		JSONArray apparray = new JSONArray();
		JSONArray userarray = new JSONArray();
		JSONArray alonespe = new JSONArray();
		if (StringHelper.isNotBlank(groupId)) {
			apparray = this.findItemsGroupId(groupId, jsonobj, 0, "", "", "", apparray);
			// 配置独立画面（一个根节点）; 60000000根节点id
			JSONObject aloneP = new JSONObject();
			aloneP.put("name", "独立画面");
			aloneP.put("AuthorityNodeType", "0");
			aloneP.put("AuthorityModuleId", "60000000");
			aloneP.put("AuthorityMenuItemId", "0");
			aloneP.put("AuthorityFormItemId", "");
			aloneP.put("pmenupath", "");
			aloneP.put("level", 0);
			aloneP.put("visible", 0);
			aloneP.put("query", 0);
			aloneP.put("export", 0);
			aloneP.put("edit", 0);
			aloneP.put("save", 0);
			aloneP.put("new", 0);
			aloneP.put("delete", 0);
			aloneP.put("attachment", 0);
			array1.add(aloneP);
			apparray.add(aloneP);
			// 独立画面文件夹；根节点下的子节点
			String uuid = UUID.randomUUID().toString();
			JSONObject aloneP2 = new JSONObject();
			aloneP2.put("name", "独立画面");
			aloneP2.put("AuthorityNodeType", "1");
			aloneP2.put("AuthorityModuleId", "60000000");
			aloneP2.put("AuthorityMenuItemId", uuid);
			aloneP2.put("AuthorityMenuItemIdScreen", uuid);
			aloneP2.put("AuthorityFormItemId", uuid);
			aloneP2.put("pmenupath", "独立画面");
			aloneP2.put("level", 1);
			aloneP2.put("visible", 0);
			aloneP2.put("query", 0);
			aloneP2.put("export", 0);
			aloneP2.put("edit", 0);
			aloneP2.put("save", 0);
			aloneP2.put("new", 0);
			aloneP2.put("delete", 0);
			aloneP2.put("attachment", 0);
			aloneP2.put("type", "menuSub");
			aloneP2.put("patentId", "60000000");
			array1.add(aloneP2);
			apparray.add(aloneP2);
			List<String> aloneIds = this.getalone(appId);
			for (String aloneId : aloneIds) {
				GOT_MenuItem menuitem = (GOT_MenuItem) GOTHelper.getEntity(aloneId);
				String hql = "from SysUserGroupAuthority s where s.UserGroupId = ? and s.AuthorityMenuItemId=? and s.AuthorityModuleId = 60000000";
				DravedorRecord GroupAuth = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql,
						new Object[] { groupId, aloneId });
				JSONObject alone = new JSONObject();
				alone.put("name", menuitem.getLabel());
				String id = menuitem.getId();
				alone.put("AuthorityMenuItemIdScreen", id);
				alone.put("AuthorityNodeType", "1");
				alone.put("AuthorityModuleId", "60000000");
				alone.put("AuthorityMenuItemId", aloneId);
				alone.put("AuthorityFormItemId", "");
				alone.put("pmenupath", "独立画面/独立画面");
				alone.put("level", 2);
				alone.put("type", "qname");
				alone.put("visible", 0);
				alone.put("query", 0);
				alone.put("export", 0);
				alone.put("edit", 0);
				alone.put("save", 0);
				alone.put("new", 0);
				alone.put("delete", 0);
				alone.put("attachment", 0);
				if (GroupAuth != null) {
					alone.put("visible", GroupAuth.getFieldValue("AuthorityType_Visible"));
					alone.put("query", GroupAuth.getFieldValue("AuthorityType_Query"));
					alone.put("export", GroupAuth.getFieldValue("AuthorityType_Export"));
					alone.put("edit", GroupAuth.getFieldValue("AuthorityType_Edit"));
					alone.put("save", GroupAuth.getFieldValue("AuthorityType_Save"));
					alone.put("new", GroupAuth.getFieldValue("AuthorityType_New"));
					alone.put("delete", GroupAuth.getFieldValue("AuthorityType_Delete"));
					alone.put("attachment", GroupAuth.getFieldValue("AuthorityType_Attachment"));

				}
				alone.put("patentId", "alone");
				alone.put("refentityId", "");
				hql = "from SysUserGroupAuthority s where s.UserGroupId=? and s.AuthorityNodeType=2 and s.AuthorityMenuItemId =?";
				List<DravedorRecord> ugauths = DAOHelper.getRecordList(LoadClass.SysUserGroupAuthority(), hql,
						new Object[] { groupId, id });
				alone.put("special", ugauths);
				apparray.add(alone);
				array1.add(alone);
			}
			layersobj.put("app", apparray);
			layersobj.put("under", array2);
		} else {
			if (StringHelper.isNotBlank(userId)) {
				userarray = this.findItemsUserId(userId, jsonobj, 0, "", "", "", userarray);
				// 配置独立画面（一个根节点）; 60000000根节点id
				JSONObject aloneP = new JSONObject();
				aloneP.put("name", "独立画面");
				aloneP.put("AuthorityNodeType", "0");
				aloneP.put("AuthorityModuleId", "60000000");
				aloneP.put("AuthorityMenuItemId", "0");
				aloneP.put("AuthorityFormItemId", "");
				aloneP.put("pmenupath", "");
				aloneP.put("level", 0);
				aloneP.put("visible", 0);
				aloneP.put("query", 0);
				aloneP.put("export", 0);
				aloneP.put("edit", 0);
				aloneP.put("save", 0);
				aloneP.put("new", 0);
				aloneP.put("delete", 0);
				aloneP.put("attachment", 0);
				userarray.add(aloneP);
				// 独立画面文件夹；根节点下的子节点
				String uuid = UUID.randomUUID().toString();
				JSONObject aloneP2 = new JSONObject();
				aloneP2.put("name", "独立画面");
				aloneP2.put("AuthorityNodeType", "1");
				aloneP2.put("AuthorityModuleId", "60000000");
				aloneP2.put("AuthorityMenuItemId", uuid);
				aloneP2.put("AuthorityMenuItemIdScreen", uuid);
				aloneP2.put("AuthorityFormItemId", uuid);
				aloneP2.put("pmenupath", "独立画面");
				aloneP2.put("level", 1);
				aloneP2.put("visible", 0);
				aloneP2.put("query", 0);
				aloneP2.put("export", 0);
				aloneP2.put("edit", 0);
				aloneP2.put("save", 0);
				aloneP2.put("new", 0);
				aloneP2.put("delete", 0);
				aloneP2.put("attachment", 0);
				aloneP2.put("type", "menuSub");
				aloneP2.put("patentId", "60000000");
				userarray.add(aloneP2);
				List<String> aloneIds = this.getalone(appId);
				for (String aloneId : aloneIds) {
					GOT_MenuItem menuitem = (GOT_MenuItem) GOTHelper.getEntity(aloneId);
					String hql = "from SysUserAuthority s where s.UserId = ? and s.AuthorityMenuItemId=? and s.AuthorityModuleId = 60000000";
					DravedorRecord GroupAuth = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
							new Object[] { userId, aloneId });
					JSONObject alone = new JSONObject();
					String id = menuitem.getId();
					alone.put("AuthorityMenuItemIdScreen", id);
					alone.put("name", menuitem.getLabel());
					alone.put("AuthorityNodeType", "1");
					alone.put("AuthorityModuleId", "60000000");
					alone.put("AuthorityMenuItemId", aloneId);
					alone.put("AuthorityFormItemId", "");
					alone.put("pmenupath", "独立画面/独立画面");
					alone.put("level", 2);
					alone.put("type", "qname");
					alone.put("visible", 0);
					alone.put("query", 0);
					alone.put("export", 0);
					alone.put("edit", 0);
					alone.put("save", 0);
					alone.put("new", 0);
					alone.put("delete", 0);
					alone.put("attachment", 0);
					if (GroupAuth != null) {
						alone.put("visible", GroupAuth.getFieldValue("AuthorityType_Visible"));
						alone.put("query", GroupAuth.getFieldValue("AuthorityType_Query"));
						alone.put("export", GroupAuth.getFieldValue("AuthorityType_Export"));
						alone.put("edit", GroupAuth.getFieldValue("AuthorityType_Edit"));
						alone.put("save", GroupAuth.getFieldValue("AuthorityType_Save"));
						alone.put("new", GroupAuth.getFieldValue("AuthorityType_New"));
						alone.put("delete", GroupAuth.getFieldValue("AuthorityType_Delete"));
						alone.put("attachment", GroupAuth.getFieldValue("AuthorityType_Attachment"));
					}

					alone.put("patentId", "60000000");// 该节点的父节点id
					alone.put("refentityId", "");
					hql = "from SysUserAuthority s where s.UserId=? and s.AuthorityNodeType=2 and s.AuthorityMenuItemId =?";
					List<DravedorRecord> ugauths = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql,
							new Object[] { userId, id });
					alone.put("special", ugauths);
					userarray.add(alone);
				}
				layersobj.put("app", userarray);
				layersobj.put("under", userarray2);
			}
		}
		obj.put("errcode", 0);
		obj.put("message", "");
		obj.put("content", layersobj);
		return obj.toJSONString();
	}

	/*
	 * 构建权限树并输出第一个节点，返回null
	 */
	public JSONArray permittree(String appId, String userId, String groupId) {
		String info = ObjectContainer.getInstance(GOTJSONTranslator.class).translatorSolutionMainMenu(appId);
		JSONObject jsonobj = (JSONObject) JSONObject.parse(info);
		JSONObject pjson = new JSONObject();// 最外层树的根节点
		sonarray(jsonobj, pjson, null, groupId);
		JSONArray jsonArray = pjson.getJSONArray("children");
		Object object = jsonArray.get(0);
		System.out.println(object);
		return null;
	}

	/**
	 * 递归构建子节点
	 */
	public void sonarray(JSONObject obj, JSONObject pjson, String moudleId, String groupId) {
		JSONArray result = new JSONArray();
		JSONArray jsonArray = obj.getJSONArray("items");
		if (jsonArray != null) {
			for (Object object : jsonArray) {
				String itemModuleId = moudleId;
				JSONObject pjson2 = new JSONObject();
				JSONObject jsonobject = (JSONObject) object;
				pjson2.put("name", jsonobject.getString("name"));
				JSONObject Properties = jsonobject.getJSONObject("Properties");
				JSONObject Label = Properties.getJSONObject("Label");
				String name = Label.getString("V");
				String id = jsonobject.getString("id");
				JSONObject RefObject = Properties.getJSONObject("Source");
				String refentityid = "";
				if (RefObject != null) {
					refentityid = RefObject.getString("refentityid");
				}
				if (StringHelper.isBlank(itemModuleId)) {// 如果模块id为空，代表是根模块，模块id赋值
					itemModuleId = jsonobject.getString("id");
					pjson2.put("AuthorityNodeType", "0");
					pjson2.put("AuthorityModuleId", id);
					pjson2.put("AuthorityMenuItemId", "0");
				} else {// 如果模块id不为空
					pjson2.put("AuthorityNodeType", "1");
					if (jsonobject.get("qname") != null) {
						if (jsonobject.get("qname").equals("MenuItem")) {// MenuItem的权限从SysUserGroupAuthority读取
							pjson2.put("AuthorityMenuItemId", jsonobject.get("idInMenu"));
							pjson2.put("AuthorityModuleId", itemModuleId);
							pjson2.put("AuthorityMenuItemIdScreen", id);
							pjson2.put("type", "qname");
							String hql = "from SysUserGroupAuthority s where s.UserGroupId=? and s.AuthorityNodeType=2 and s.AuthorityMenuItemId =?";
							List<DravedorRecord> ugauths = DAOHelper.getRecordList(LoadClass.SysUserGroupAuthority(), hql,
									new Object[] { groupId, id });
							for (DravedorRecord ugauth : ugauths) {
								pjson2.put("AuthorityNodeType", ugauth.getFieldValue("AuthorityNodeType"));
								pjson2.put("AuthorityModuleId", ugauth.getFieldValue("AuthorityModuleId"));
								pjson2.put("AuthorityMenuItemId", ugauth.getFieldValue("AuthorityMenuItemId"));
								pjson2.put("AuthorityFormItemId", ugauth.getFieldValue("AuthorityFormItemId"));
								// 权限信息赋值
								pjson2.put("new", ugauth.getFieldValue("AuthorityType_New"));
								pjson2.put("visible", ugauth.getFieldValue("AuthorityType_Visible"));
								pjson2.put("edit", ugauth.getFieldValue("AuthorityType_Edit"));
								pjson2.put("query", ugauth.getFieldValue("AuthorityType_Query"));
								pjson2.put("save", ugauth.getFieldValue("AuthorityType_Save"));
								pjson2.put("delete", ugauth.getFieldValue("AuthorityType_Delete"));
								pjson2.put("export", ugauth.getFieldValue("AuthorityType_Export"));
							}
							pjson2.put("special", ugauths);
						}
						if (jsonobject.get("qname").equals("MenuSub")) {
							pjson2.put("AuthorityMenuItemId", id);
							pjson2.put("AuthorityModuleId", itemModuleId);
							pjson2.put("AuthorityMenuItemIdScreen", id);
							pjson2.put("type", "menuSub");
						}
					}
				}
				pjson2.put("name", name);
				pjson2.put("id", id);
				pjson2.put("refentityId", refentityid);
				sonarray(jsonobject, pjson2, itemModuleId, groupId);
				result.add(pjson2);
			}
		}
		pjson.put("children", result);
	}

}
