package dravedor.web.controller;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvito.Application;
import com.calvito.core.ApplicationRegistry;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_MenuItem;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.osclass.LoadClass;
import dravedor.osclass.ResultUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("art/application")
public class ApplicationController {
	/**
	 * 已安装的应用
	 * 
	 * @return
	 */
	@GetMapping("/installedapp")
	public String installedapp() {
		JSONArray installedarray = new JSONArray();
		ApplicationRegistry art_ApplicationRegistryManager = (ApplicationRegistry) ObjectContainer.getInstance(ApplicationRegistry.class);
		if (art_ApplicationRegistryManager == null) {
			JSONObject installedobj = new JSONObject();
			installedobj.put("version", "V1.0");
			installedobj.put("id", "000020");
			installedarray.add(installedobj);
			return installedarray.toString();
		}

		List<Application> art_Applications = art_ApplicationRegistryManager.loadApplications();
		for (Application art_Application : art_Applications) {
			JSONObject installedobj = new JSONObject();
			installedobj.put("version", art_Application.getVersion());
			installedobj.put("id", art_Application.getId());
			installedarray.add(installedobj);
		}
		return installedarray.toString();
	}

	public static String readValue(String key) {
		File file = new File(".", "/conf/enviroment.cfg");
		Properties props = new Properties();
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(file.getAbsolutePath()));
			props.load(in);
			String value = props.getProperty(key);
			return value;
		}

		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 查询出来所有文件及文件夹
	 * 
	 * @return
	 */
	public JSONArray filename(String path) {
		JSONArray array = new JSONArray();
		File dirFile = new File(path);
		if (dirFile.exists()) {
			File[] files = dirFile.listFiles();
			if (files != null) {
				for (File fileChildDir : files) {
					String name = fileChildDir.getName();
					JSONObject obj = new JSONObject();
					obj.put("imgurl", name + "");
					array.add(obj);
				}
				return array;
			}
		} else {
			System.out.println("你想查找的文件不存在");
		}
		return array;
	}

	/**
	 * 按照修改时间
	 * 
	 * @return
	 */
	public JSONArray orderByDate(String filePath) {
		// 取得文件夹
		File file = new File(filePath);
		File[] files = file.listFiles();
		// 对文件进行排序
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				long diff = f1.lastModified() - f2.lastModified();
				if (diff > 0) {
					return 1;
				} else if (diff == 0) {
					return 0;
				} else {
					return -1;
				}
			}

			@Override
			public boolean equals(Object obj) {

				return true;
			}
		});
		JSONArray array = new JSONArray();
		int i = 0;
		for (File file2 : files) {

			if (i != 9) {
				i = i + 1;
				JSONObject obj = new JSONObject();
				obj.put("imgurl", file2.getName() + "");
				array.add(obj);
			} else {
				break;
			}
		}
		return array;

	}

	@GetMapping("/sys_myuselist")
	public String sys_myuselist() {
		String result = ResultUtil.successResult();
		return result;
	}

	@GetMapping("/createMemberGroup")
	public String createMemberGroup(String groupId, String groupName) {
		DravedorSession.ttsbegin();
		String hql = "from SysUserGroup s where s.UserGroupId = ?";
		DravedorRecord GroupAuth = DAOHelper.getUniqueRecord(LoadClass.SysUserGroup(), hql, new Object[]{groupId});
		if (GroupAuth == null) {
			Class<? extends DravedorRecord> sysUserGroup = LoadClass.SysUserGroup();
			DravedorRecord sysusergroup = LoadClass.NewInstance(sysUserGroup);
			sysusergroup.init();
			sysusergroup.setFieldValue("UserGroupId", groupId);
			sysusergroup.setFieldValue("UserGroupName", groupName);
			sysusergroup.insert();
		}
		DravedorSession.ttscommit();
		JSONObject result = new JSONObject();
		result.put("errcode", 0);
		result.put("message", "新增成功");
		return result.toJSONString();
	}

	/**
	 * 查询客户端权限信息
	 * 
	 * @param menuitemId
	 * @return
	 */
	@GetMapping("/appScreenPermitInfo")
	public String appScreenPermitInfo(String menuitemId) {
		JSONObject obj = createFormTree(menuitemId);
		return obj.toJSONString();
	}

	/**
	 * 其他应用界面采用的权限
	 * 
	 * @param menuitemId
	 * @return
	 */
	@GetMapping("/HightPermitInfo")
	public String HightPermitInfo(String menuitemId, String userId, String groupId) {
		JSONObject obj = HightScreen(menuitemId, userId, groupId);
		return obj.toJSONString();
	}
	@GetMapping("/HightPermitInfou")
	public String HightPermitInfou(String menuitemId, String userId) {
		JSONObject obj = HightScreenu(menuitemId,userId);
		return obj.toJSONString();
	}

	/**
	 * 修改成员组
	 * 
	 * @param groupId,name
	 * @return
	 */
	@GetMapping("/updateMemberGroup")
	public String updateMemberGroup(String groupId, String name) {
		DravedorSession.ttsbegin();
		Class<? extends DravedorRecord> sysUserGroup = LoadClass.SysUserGroup();
		String hql = "from SysUserGroup su where su.UserGroupId = ?";
		DravedorRecord userGroup = DAOHelper.getUniqueRecord(sysUserGroup, hql, new Object[]{groupId},true);
		if (userGroup != null) {
			userGroup.setFieldValue("UserGroupName", name);
			userGroup.update();
		}
		DravedorSession.ttscommit();
		JSONObject result = new JSONObject();
		result.put("errcode", 0);
		result.put("message", "修改成功");
		return result.toJSONString();
	}

	/**
	 * 成员组新增成员
	 * 
	 * @param groupId,userIds
	 * @return
	 */
	@GetMapping("/groupAddMember")
	public String groupAddMember(String groupId, String userIds) {
		DravedorSession.ttsbegin();
		Class<? extends DravedorRecord> sysUserGroupRelation = LoadClass.SysUserGroupRelation();
		String hql = "from SysUserGroupRelation sur where sur.UserGroupId ='" + String.valueOf(groupId).replace("'", "''") + "'";
		List<? extends DravedorRecord> relations = DAOHelper.getRecordList(sysUserGroupRelation, hql,true);
		for (DravedorRecord relation : relations) {
			relation.delete();
		}
		if (StringHelper.isNotBlank(userIds)) {
			String[] ids = userIds.split(",");
			for (String id : ids) {
				DravedorRecord sug = LoadClass.NewInstance(sysUserGroupRelation);
				sug.init();
				sug.setFieldValue("UserGroupId", groupId);
				sug.setFieldValue("UserId", id);
				sug.insert();
			}
		}
		DravedorSession.ttscommit();
		JSONObject result = new JSONObject();
		result.put("errcode", 0);
		result.put("message", "新增成功");
		return result.toJSONString();
	}

	/**
	 * 成员组删除成员
	 * 
	 * @param groupId,userIds
	 * @return
	 */
	@GetMapping("/groupDeleteMember")
	public String groupDeleteMember(String groupId, String userIds) {
		String[] ids = userIds.split(",");
		DravedorSession.ttsbegin();
		for (String id : ids) {
			String hql = "from SysUserGroupRelation s where s.UserId=? and s.UserGroupId = ?";
			DravedorRecord sysUserGroupRelation = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupRelation(), hql,
					new Object[]{id, groupId},true);
			if (sysUserGroupRelation != null) {
				sysUserGroupRelation.delete();
			}
		}
		DravedorSession.ttscommit();
		JSONObject result = new JSONObject();
		result.put("errcode", 0);
		result.put("message", "删除成功");
		return result.toJSONString();
	}

	/**
	 * 用户移出成员组
	 * 
	 * @param groupId,userId
	 * @return
	 */
	@GetMapping("/MemberDeleteGroup")
	public String MemberDeleteGroup(String groupId, String userId) {
		DravedorSession.ttsbegin();
		String hql = "from SysUserGroupRelation s where s.UserId=? and s.UserGroupId = ?";
		DravedorRecord sysUserGroupRelation = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupRelation(), hql,
				new Object[]{userId, groupId},true);
		if (sysUserGroupRelation != null) {
			sysUserGroupRelation.delete();
		}
		DravedorSession.ttscommit();
		JSONObject result = new JSONObject();
		result.put("errcode", 0);
		result.put("message", "删除成功");
		return result.toJSONString();

	}

	/**
	 * 成员添加到成员组
	 * 
	 * @param groupId
	 * @param userId
	 * @return
	 */
	@GetMapping("/memberToGroup")
	public String memberToGroup(String groupId, String userId) {
		DravedorSession.ttsbegin();
		String hql = "from SysUserGroupRelation s where s.UserId=? and s.UserGroupId = ?";
		DravedorRecord sysUserGroupRelation = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql,
				new Object[]{userId, groupId});
		if (sysUserGroupRelation == null) {
			DravedorRecord sug = LoadClass.NewInstance(LoadClass.SysUserGroupAuthority());
			sug.init();
			sug.setFieldValue("UserGroupId", groupId);
			sug.setFieldValue("UserId", userId);
			sug.insert();
		}
		DravedorSession.ttscommit();
		JSONObject result = new JSONObject();
		result.put("errcode", 0);
		result.put("message", "新增成功");
		return result.toJSONString();
	}

	/**
	 * 成员组复制权限
	 * 
	 * @param fromGroupId
	 * @param toGroupId
	 * @return
	 */
	@GetMapping("/copyGroupAuth")
	public String copyGroupAuth(String fromGroupId, String toGroupId, String toGroupName) {
		DravedorSession.ttsbegin();
		String hql = "from SysUserGroup sug where sug.UserGroupId = '" + String.valueOf(toGroupId).replace("'", "''") + "'";
		DravedorRecord touserGroup = DAOHelper.getUniqueRecord(LoadClass.SysUserGroup(), hql);
		if (touserGroup == null) {
			DravedorRecord newgroup = LoadClass.NewInstance(LoadClass.SysUserGroup());
			newgroup.init();
			newgroup.setFieldValue("UserGroupId", toGroupId);
			if (StringHelper.isNotBlank(toGroupName)) {
				newgroup.setFieldValue("UserGroupName", toGroupName);
			}
			newgroup.insert();
		}

		hql = "from SysUserGroupAuthority suga where suga.UserGroupId='" + String.valueOf(fromGroupId).replace("'", "''") + "'";
		List<DravedorRecord> fromauths = DAOHelper.getRecordList(LoadClass.SysUserGroupAuthority(), hql);
		hql = "from SysUserGroupAuthority suga where suga.UserGroupId='" + String.valueOf(toGroupId).replace("'", "''") + "'";
		List<DravedorRecord> toauths = DAOHelper.getRecordList(LoadClass.SysUserGroupAuthority(), hql,true);
		for (DravedorRecord toauth : toauths) {
			toauth.delete();
		}
		for (DravedorRecord fromauth : fromauths) {
			fromauth.setFieldValue("UserGroupId", toGroupId);
			fromauth.insert();
		}
		DravedorSession.ttscommit();
		JSONObject result = new JSONObject();
		result.put("errcode", 0);
		result.put("message", "复制成功");
		return result.toJSONString();
	}

	/**
	 * 用户复制到用户(简单)
	 * 
	 * @param fromUserId
	 * @param toUserId
	 * @return
	 */
	@GetMapping("/copyUserAuth")
	public String copyUserAuth(String fromUserId, String toUserId) {
		DravedorSession.ttsbegin();
		String hql = "from SysUserAuthority sua where sua.UserId ='" + String.valueOf(fromUserId).replace("'", "''") + "'";
		List<DravedorRecord> fromauths = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql);
		hql = "from SysUserAuthority sua where sua.UserId ='" + String.valueOf(toUserId).replace("'", "''") + "'";
		List<DravedorRecord> toauths = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql,true);
		for (DravedorRecord toauth : toauths) {
			toauth.delete();
		}
		for (DravedorRecord fromauth : fromauths) {
			fromauth.setFieldValue("UserId", toUserId);
			fromauth.insert();
		}
		hql = "from SysUserGroupRelation sug where sug.UserId ='" + String.valueOf(toUserId).replace("'", "''") + "'";
		List<DravedorRecord> togroupauths = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql,true);
		for (DravedorRecord togroupauth : togroupauths) {
			togroupauth.delete();
		}
		hql = "from SysUserGroupRelation sug where sug.UserId ='" + String.valueOf(fromUserId).replace("'", "''") + "'";
		List<DravedorRecord> fromgroupauths = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql);
		for (DravedorRecord fromgroupauth : fromgroupauths) {
			fromgroupauth.setFieldValue("UserId", toUserId);
			fromgroupauth.insert();
		}
		
		DravedorSession.ttscommit();
		JSONObject result = new JSONObject();
		result.put("errcode", 0);
		result.put("message", "复制成功");
		return result.toJSONString();
	}
	/**
	 * 清空用户权限
	 * 
	 * @param userId
	 * @return
	 */
	@GetMapping("/emptyUserAuth")
	public String emptyUserAuth(String userId) {
		DravedorSession.ttsbegin();
		String hql = "from SysUserAuthority sua where sua.UserId='"+String.valueOf(userId).replace("'", "''")+"'";
		List<DravedorRecord> fromauths = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql,true);
		for (DravedorRecord fromauth : fromauths) {
			fromauth.delete();
		}
		DravedorSession.ttscommit();
		JSONObject result = new JSONObject();
		result.put("errcode", 0);
		result.put("message", "清空成功");
		return result.toJSONString();
	}

	/**
	 * 清空成员组权限
	 * 
	 * @param groupId
	 * @return
	 */
	@GetMapping("/emptyGroupAuth")
	public String emptyGroupAuth(String groupId) {
		DravedorSession.ttsbegin();
		String hql = "from SysUserGroupAuthority suga where suga.UserGroupId='"+String.valueOf(groupId).replace("'", "''")+"'";
		List<DravedorRecord> fromauths = DAOHelper.findList(LoadClass.SysUserAuthority(), hql,true);
		for (DravedorRecord fromauth : fromauths) {
			fromauth.delete();
		}
		DravedorSession.ttscommit();
		JSONObject result = new JSONObject();
		result.put("errcode", 0);
		result.put("message", "清空成功");
		return result.toJSONString();
	}

	public JSONObject createFormTree(String menuitemId) {
		JSONObject obj = new JSONObject();
		Collection<GOT_Entity> menuitemElement = GOTHelper.getEntitys(EntityType.MenuItem);
		for (Object object : menuitemElement) {
			GOT_MenuItem menuitem = (GOT_MenuItem) object;
			String id = menuitem.getId();
			menuitem.getCreatedLayer();
			if(!id.equals(menuitemId)) {
				continue;
			}else {
				GOT_Form refform = menuitem.getRefForm();
				JSONArray fdsarray = new JSONArray();
				GOT_Form.FormDesign formdesign = refform.getFormDesign();
				java.util.List<GOT_Form.FormDesign.FormItem> formitems = formdesign.getFormItems();
				for (GOT_Form.FormDesign.FormItem formitem : formitems) {
					JSONObject formitemobj = new JSONObject();
					formitemobj.put("id", formitem.getId());
					formitemobj.put("name", formitem.getName());
					formitemobj.put("label", formitem.getName());
					try {
						Map<String, Object> map = formitem.getPropertyMap();
						Object label = map.get("Label");
						if(label!=null) {
							formitemobj.put("label", label);
						}
					} catch (Exception e) {
						
					}
					String pId = "";
					try {
						pId = formitem.getParentFormItem().getId();
					} catch (Exception e) {
						
					}
					formitemobj.put("pId", pId);
					fdsarray.add(formitemobj);
				}
				obj.put("design",fdsarray);
			}
			
		}
		return obj;
	}

}
