package dravedor.web.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvito.Application;
import com.calvito.core.ApplicationRegistry;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.osclass.LoadClass;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("art/application")
public class ApplicationController {

    // Saves application permission settings for a user group and/or a user: clears the related
    // authority records, rebuilds them from the posted JSON and returns a JSON status result.
    @PostMapping(value = "/saveApppermitinfo", produces = "application/json;charset=utf-8")
    public String saveApppermitinfo(HttpServletRequest httpRequest, HttpServletRequest response,
            @RequestBody String data) {
        JSONObject result = new JSONObject();
        if(data.contains("/")) {
            data = data.replace("\\", "/");//将data里面的\替换为/
        }
        data = StringEscapeUtils.unescapeJava(data);

        JSONObject jsonobject = JSONObject.parseObject(data);
        String groupId = jsonobject.getString("groupId");
        String groupName = jsonobject.getString("groupName");
        // 用户
        String userId = jsonobject.getString("userId");
        JSONArray menu = jsonobject.getJSONArray("menu");
        JSONArray special = jsonobject.getJSONArray("special");
        DravedorSession.ttsbegin();
        @SuppressWarnings("unchecked")
        List<String> appIds = (List<String>) jsonobject.get("appIds");
        // 首先删除权限，然后在save
        if (StringHelper.isNotBlank(groupId)) {// 如果是用户组
            for (String appId : appIds) {
                String apporg = appId;
                appId = appId + ".%";
                String hql = "from SysUserGroupAuthority s where s.UserGroupId = ? and (s.AuthorityModuleId like ? or s.AuthorityMenuItemId like ?) and s.AuthorityNodeType != 2 and s.AuthorityNodeType != 3";
                List<DravedorRecord> records = DAOHelper.getRecordList(LoadClass.SysUserGroupAuthority(), hql,
                        new Object[] {groupId, appId, appId}, true);
                for (DravedorRecord record : records) {
                    record.delete();
                }
                hql = "from SysUserGroupAuthority s where s.UserGroupId = ? and (s.AuthorityModuleId like ? or s.AuthorityMenuItemId like ?) and s.AuthorityNodeType = 2 and s.AuthorityFormItemId = 'FormDataSources'";
                List<DravedorRecord> records2 = DAOHelper.getRecordList(LoadClass.SysUserGroupAuthority(), hql,
                        new Object[] {groupId, appId, appId}, true);
                for (DravedorRecord record : records2) {
                    record.delete();
                }

                List<String> plugins = new ArrayList<>();
                SolutionPluginDefinitionManager solutionplugininstance = (SolutionPluginDefinitionManager) ObjectContainer
                        .getInstance(SolutionPluginDefinitionManager.class);
                List<SolutionPluginDefinition> solutionPlugins = solutionplugininstance.getSolutionPlugins();
                for (SolutionPluginDefinition solutionPlugin : solutionPlugins) {
                    String solutionName = solutionPlugin.getSolutionName();
                    if (solutionName.equals(apporg)) {
                        plugins.add(solutionPlugin.getName());
                    }
                }

                for (String pluginId : plugins) {
                    pluginId = pluginId + ".%";
                    hql = "from SysUserGroupAuthority s where s.UserGroupId = ? and (s.AuthorityModuleId like ? or s.AuthorityMenuItemId like ?) and s.AuthorityNodeType != 2 and s.AuthorityNodeType != 3";
                    List<DravedorRecord> records3 = DAOHelper.getRecordList(LoadClass.SysUserGroupAuthority(), hql,
                            new Object[] {groupId, pluginId, pluginId}, true);
                    for (DravedorRecord record : records3) {
                        record.delete();
                    }
                    hql = "from SysUserGroupAuthority s where s.UserGroupId = ? and (s.AuthorityModuleId like ? or s.AuthorityMenuItemId like ?) and s.AuthorityNodeType = 2 and s.AuthorityFormItemId = 'FormDataSources'";
                    List<DravedorRecord> records4 = DAOHelper.getRecordList(LoadClass.SysUserGroupAuthority(), hql,
                            new Object[] {groupId, pluginId, pluginId}, true);
                    for (DravedorRecord record : records4) {
                        record.delete();
                    }
                }
            }
        }
        if (StringHelper.isNotBlank(userId)) {
            // 如果是用户
            for (String appId : appIds) {
                String apporg = appId;
                appId = appId + ".%";
                String hql = "from SysUserAuthority s where s.UserId = ? and (s.AuthorityModuleId like ? or s.AuthorityMenuItemId like ?) and s.AuthorityNodeType != 2 and s.AuthorityNodeType != 3";
                List<DravedorRecord> records = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql,
                        new Object[] {userId, appId, appId}, true);
                for (DravedorRecord record : records) {
                    record.delete();
                }
                hql = "from SysUserAuthority s where s.UserId = ? and (s.AuthorityModuleId like ? or s.AuthorityMenuItemId like ?) and s.AuthorityNodeType = 2 and s.AuthorityFormItemId = 'FormDataSources'";
                List<DravedorRecord> records2 = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql,
                        new Object[] {userId, appId, appId}, true);
                for (DravedorRecord record : records2) {
                    record.delete();
                }
                ApplicationRegistry manager2 = (ApplicationRegistry) ObjectContainer.getInstance(ApplicationRegistry.class);
                Application loadApplication = manager2.loadApplication(apporg);
                List<String> plugins = loadApplication.getPlugins();
                for (String pluginId : plugins) {
                    pluginId = pluginId + ".%";
                    hql = "from SysUserAuthority s where s.UserId = ? and (s.AuthorityModuleId like ? or s.AuthorityMenuItemId like ?) and s.AuthorityNodeType = 2 and s.AuthorityFormItemId = 'FormDataSources'";
                    List<DravedorRecord> records3 = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql,
                            new Object[] {userId, pluginId, pluginId}, true);
                    for (DravedorRecord record : records3) {
                        record.delete();
                    }
                    hql = "from SysUserAuthority s where s.UserId = ? and (s.AuthorityModuleId like ? or s.AuthorityMenuItemId like ?) and s.AuthorityNodeType = 2 and s.AuthorityFormItemId = 'FormDataSources'";
                    List<DravedorRecord> records4 = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql,
                            new Object[] {userId, pluginId, pluginId}, true);
                    for (DravedorRecord record : records4) {
                        record.delete();
                    }

                }
            }

        }

        if (StringHelper.isNotBlank(groupId)) {// 如果是用户组
            String hql = "from SysUserGroup sug where sug.UserGroupId = ?";
            DravedorRecord group = DAOHelper.getUniqueRecord(LoadClass.SysUserGroup(), hql,
                    new Object[] {groupId}, true);
            if (group == null) {
                DravedorRecord sug = LoadClass.NewInstance(LoadClass.SysUserGroup());
                sug.init();
                sug.setFieldValue("UserGroupId", groupId);
                sug.setFieldValue("UserGroupName", groupName);
                sug.insert();
            }

            for (Object object : special) {
                JSONObject injsonobject = (JSONObject) object;
                String authorityMenuItemId = injsonobject.getString("authorityMenuItemId");
                String AuthorityFormItemId = injsonobject.getString("authorityFromItemId");
                boolean istrue = injsonobject.getBooleanValue("istrue");
                hql = "from SysUserGroupAuthority sa where sa.UserGroupId = ? and  sa.AuthorityMenuItemId = ? and sa.AuthorityNodeType = 2 and sa.AuthorityFormItemId =?";
                DravedorRecord record = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql,
                        new Object[] {groupId, authorityMenuItemId, AuthorityFormItemId}, true);
                if (record == null) {
                    DravedorRecord ugmenu = LoadClass.NewInstance(LoadClass.SysUserGroupAuthority());
                    ugmenu.init();
                    ugmenu.setFieldValue("UserGroupId", groupId);
                    ugmenu.setFieldValue("AuthorityNodeType", 2);
                    ugmenu.setFieldValue("AuthorityModuleId", "0");
                    ugmenu.setFieldValue("AuthorityMenuItemId", authorityMenuItemId);
                    ugmenu.setFieldValue("AuthorityFormItemId", AuthorityFormItemId);
                    ugmenu.setFieldValue("AuthorityType_Edit", istrue);
                    ugmenu.setFieldValue("AuthorityType_Visible", istrue);
                    ugmenu.insert();
                } else {
                    record.setFieldValue("AuthorityType_Edit", istrue);
                    record.setFieldValue("AuthorityType_Visible", istrue);
                    record.update();
                }
            }
            List<String> ids = new ArrayList<>();
            for (Object object : menu) {
                JSONObject injsonobject2 = (JSONObject) object;

                int AuthorityNodeType = injsonobject2.getIntValue("AuthorityNodeType");
                String AuthorityModuleId = injsonobject2.getString("AuthorityModuleId");
                String AuthorityMenuItemId = injsonobject2.getString("AuthorityMenuItemId");
                String AuthorityMenuItemIdScreen = injsonobject2.getString("AuthorityMenuItemIdScreen");

                boolean disabled = injsonobject2.getBooleanValue("disabled");
                String type = injsonobject2.getString("type");
                boolean newpermit = injsonobject2.getBooleanValue("new");
                boolean visible = injsonobject2.getBooleanValue("visible");
                boolean edit = injsonobject2.getBooleanValue("edit");
                boolean query = injsonobject2.getBooleanValue("query");
                boolean save = injsonobject2.getBooleanValue("save");
                boolean delete = injsonobject2.getBooleanValue("delete");
                boolean export = injsonobject2.getBooleanValue("export");
                if (!ids.contains(AuthorityModuleId) && !AuthorityModuleId.endsWith("_alone")) { // _alone结尾的不用给表增加权限
                    if (newpermit || visible || edit || save || delete || export || query) {
                        hql = "from SysUserGroupAuthority s where s.AuthorityModuleId = ? and s.AuthorityNodeType = 0 and s.UserGroupId = ?";
                        DravedorRecord sugauth = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql,
                                new Object[] {AuthorityModuleId, groupId}, true);
                        if (sugauth == null) {
                            DravedorRecord sysUserGroupAuthority = LoadClass.NewInstance(LoadClass.SysUserGroupAuthority());
                            sysUserGroupAuthority.init();
                            sysUserGroupAuthority.setFieldValue("AuthorityNodeType", 0);
                            sysUserGroupAuthority.setFieldValue("AuthorityModuleId", AuthorityModuleId);
                            sysUserGroupAuthority.setFieldValue("UserGroupId", groupId);
                            sysUserGroupAuthority.setFieldValue("AuthorityType_Delete", true);
                            sysUserGroupAuthority.insert();
                        } else {
                            sugauth.setFieldValue("AuthorityType_Delete", true);
                            sugauth.update();
                        }
                        ids.add(AuthorityModuleId);
                    } else {
                        hql = "from SysUserGroupAuthority s where s.AuthorityModuleId = ? and s.AuthorityNodeType = 0 and s.UserGroupId = ?";
                        DravedorRecord sugauth = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql,
                                new Object[] {AuthorityModuleId, groupId}, true);
                        if (sugauth != null) {
                            sugauth.setFieldValue("AuthorityType_Delete", false);
                            sugauth.update();
                        }
                    }
                }
                if (AuthorityModuleId.endsWith("_alone")) {
                    // 如果是以_alone结尾的要换成60000000去重新找
                    AuthorityModuleId = "60000000";
                }

                // 第一个判断数据权限表中是否已存在相同的数据权限数据
                hql = "from SysUserGroupAuthority sa where sa.AuthorityModuleId=? and sa.AuthorityNodeType =? and sa.AuthorityMenuItemId=? and sa.UserGroupId = ?";
                DravedorRecord record = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql,
                        new Object[] {AuthorityModuleId, AuthorityNodeType, AuthorityMenuItemId, groupId}, true);
                hql = "from SysUserGroupAuthority sa where sa.AuthorityMenuItemId = ? and sa.AuthorityNodeType = 2 and sa.UserGroupId = ? and sa.AuthorityFormItemId='FormDataSources'";
                DravedorRecord record2 = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql,
                        new Object[] {AuthorityMenuItemIdScreen, groupId}, true);
                hql = "from SysUserGroupAuthority sa where sa.AuthorityMenuItemId = ? and sa.AuthorityNodeType = 2 and sa.UserGroupId = ? and sa.AuthorityFormItemId='Design'";
                DravedorRecord record3 = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql,
                        new Object[] {AuthorityMenuItemIdScreen, groupId}, true);
                if (record3 == null) {
                    if ("qname".equals(type)) {
                        DravedorRecord ugmenu = LoadClass.NewInstance(LoadClass.SysUserGroupAuthority());
                        ugmenu.init();
                        if (!disabled && !newpermit && !visible && !edit && !save && !delete && !export && !query) {
                            continue;
                        }
                        if (disabled) {
                            ugmenu.setFieldValue("AuthorityType_Query", false);
                            ugmenu.setFieldValue("AuthorityType_Visible", false);
                            ugmenu.setFieldValue("AuthorityType_Export", false);
                            ugmenu.setFieldValue("AuthorityType_Edit", false);
                            ugmenu.setFieldValue("AuthorityType_New", false);
                            ugmenu.setFieldValue("AuthorityType_Delete", false);
                            ugmenu.setFieldValue("AuthorityType_Save", false);
                        } else {
                            if (visible) {
                                ugmenu.setFieldValue("AuthorityType_Query", visible);
                                ugmenu.setFieldValue("AuthorityType_Visible", visible);
                            }
                            if (export) {
                                ugmenu.setFieldValue("AuthorityType_Query", export);
                                ugmenu.setFieldValue("AuthorityType_Visible", export);
                                ugmenu.setFieldValue("AuthorityType_Export", export);
                            }
                            if (edit) {
                                ugmenu.setFieldValue("AuthorityType_Query", edit);
                                ugmenu.setFieldValue("AuthorityType_Visible", edit);
                                ugmenu.setFieldValue("AuthorityType_Edit", edit);
                                ugmenu.setFieldValue("AuthorityType_Save", edit);
                            }
                            if (newpermit) {
                                ugmenu.setFieldValue("AuthorityType_New", newpermit);
                            }
                            if (delete) {
                                ugmenu.setFieldValue("AuthorityType_Delete", delete);
                            }
                        }
                        ugmenu.setFieldValue("UserGroupId", groupId);
                        ugmenu.setFieldValue("AuthorityModuleId", "0");
                        ugmenu.setFieldValue("AuthorityFormItemId", "0");
                        ugmenu.setFieldValue("AuthorityMenuItemId", AuthorityMenuItemIdScreen);
                        ugmenu.setFieldValue("AuthorityNodeType", 2);
                        ugmenu.insert();
                    }
                } else {
                    if ("qname".equals(type)) {
                        if (!disabled) {
                            if (visible) {
                                record3.setFieldValue("AuthorityType_Query", visible);
                                record3.setFieldValue("AuthorityType_Visible", visible);
                            }
                            if (export) {
                                record3.setFieldValue("AuthorityType_Query", export);
                                record3.setFieldValue("AuthorityType_Visible", export);
                                record3.setFieldValue("AuthorityType_Export", export);
                            }
                            if (edit) {
                                record3.setFieldValue("AuthorityType_Query", edit);
                                record3.setFieldValue("AuthorityType_Visible", edit);
                                record3.setFieldValue("AuthorityType_Edit", edit);
                            }
                            if (newpermit) {
                                record3.setFieldValue("AuthorityType_Query", newpermit);
                                record3.setFieldValue("AuthorityType_Visible", newpermit);
                                record3.setFieldValue("AuthorityType_New", newpermit);
                            }
                            if (delete) {
                                record3.setFieldValue("AuthorityType_Query", delete);
                                record3.setFieldValue("AuthorityType_Visible", delete);
                                record3.setFieldValue("AuthorityType_Delete", delete);
                            }
                        } else {
                            record3.setFieldValue("AuthorityType_Edit", false);
                            record3.setFieldValue("AuthorityType_Export", false);
                            record3.setFieldValue("AuthorityType_New", false);
                            record3.setFieldValue("AuthorityType_Query", false);
                            record3.setFieldValue("AuthorityType_Save", false);
                            record3.setFieldValue("AuthorityType_Visible", false);
                            record3.setFieldValue("AuthorityType_Delete", false);
                        }
                        record3.update();
                    }
                }

                if (record2 == null) {
                    if ("qname".equals(type)) {
                        DravedorRecord ugmenu = LoadClass.NewInstance(LoadClass.SysUserGroupAuthority());
                        ugmenu.init();
                        if (!disabled && !newpermit && !visible && !edit && !save && !delete && !export && !query) {
                            continue;
                        }
                        if (disabled) {
                            ugmenu.setFieldValue("AuthorityType_Query", false);
                            ugmenu.setFieldValue("AuthorityType_Visible", false);
                            ugmenu.setFieldValue("AuthorityType_Export", false);
                            ugmenu.setFieldValue("AuthorityType_Edit", false);
                            ugmenu.setFieldValue("AuthorityType_New", false);
                            ugmenu.setFieldValue("AuthorityType_Delete", false);
                            ugmenu.setFieldValue("AuthorityType_Save", false);
                        } else {
                            if (visible) {
                                ugmenu.setFieldValue("AuthorityType_Query", visible);
                                ugmenu.setFieldValue("AuthorityType_Visible", visible);
                            }
                            if (export) {
                                ugmenu.setFieldValue("AuthorityType_Query", export);
                                ugmenu.setFieldValue("AuthorityType_Visible", export);
                                ugmenu.setFieldValue("AuthorityType_Export", export);
                            }
                            if (edit) {
                                ugmenu.setFieldValue("AuthorityType_Query", edit);
                                ugmenu.setFieldValue("AuthorityType_Visible", edit);
                                ugmenu.setFieldValue("AuthorityType_Edit", edit);
                                ugmenu.setFieldValue("AuthorityType_Save", edit);
                            }
                            if (newpermit) {
                                ugmenu.setFieldValue("AuthorityType_Query", newpermit);
                                ugmenu.setFieldValue("AuthorityType_Visible", newpermit);
                                ugmenu.setFieldValue("AuthorityType_New", newpermit);
                                ugmenu.setFieldValue("AuthorityType_Save", newpermit);
                            }
                            if (delete) {
                                ugmenu.setFieldValue("AuthorityType_Query", delete);
                                ugmenu.setFieldValue("AuthorityType_Visible", delete);
                                ugmenu.setFieldValue("AuthorityType_Delete", delete);
                            }
                        }
                        ugmenu.setFieldValue("UserGroupId", groupId);
                        ugmenu.setFieldValue("AuthorityModuleId", "0");
                        ugmenu.setFieldValue("AuthorityFormItemId", "FormDataSources");
                        ugmenu.setFieldValue("AuthorityMenuItemId", AuthorityMenuItemIdScreen);
                        ugmenu.setFieldValue("AuthorityNodeType", 2);
                        ugmenu.insert();
                    }
                } else {
                    if ("qname".equals(type)) {
                        if (!disabled) {
                            if (visible) {
                                record2.setFieldValue("AuthorityType_Query", visible);
                                record2.setFieldValue("AuthorityType_Visible", visible);
                            }
                            if (export) {
                                record2.setFieldValue("AuthorityType_Query", export);
                                record2.setFieldValue("AuthorityType_Visible", export);
                                record2.setFieldValue("AuthorityType_Export", export);
                            }
                            if (edit) {
                                record2.setFieldValue("AuthorityType_Query", edit);
                                record2.setFieldValue("AuthorityType_Visible", edit);
                                record2.setFieldValue("AuthorityType_Save", edit);
                                record2.setFieldValue("AuthorityType_Edit", edit);
                            }
                            if (newpermit) {
                                record2.setFieldValue("AuthorityType_Query", newpermit);
                                record2.setFieldValue("AuthorityType_Visible", newpermit);
                                record2.setFieldValue("AuthorityType_New", newpermit);
                                record2.setFieldValue("AuthorityType_Save", newpermit);
                            }
                            if (delete) {
                                record2.setFieldValue("AuthorityType_Query", delete);
                                record2.setFieldValue("AuthorityType_Visible", delete);
                                record2.setFieldValue("AuthorityType_Delete", delete);
                            }
                        } else {
                            record2.setFieldValue("AuthorityType_Edit", false);
                            record2.setFieldValue("AuthorityType_Export", false);
                            record2.setFieldValue("AuthorityType_New", false);
                            record2.setFieldValue("AuthorityType_Query", false);
                            record2.setFieldValue("AuthorityType_Save", false);
                            record2.setFieldValue("AuthorityType_Visible", false);
                            record2.setFieldValue("AuthorityType_Delete", false);
                        }
                        record2.update();
                    }
                }

                if (record == null) { // 如果数据权限中没有这个数据记录，并且其中勾选有任意一项，则将它更新到数据权限列表中
                    if (disabled || newpermit || visible || edit || save || delete || export || query) {
                        DravedorRecord ugmenu = LoadClass.NewInstance(LoadClass.SysUserGroupAuthority());
                        ugmenu.init();
                        ugmenu.setFieldValue("UserGroupId", groupId);
                        ugmenu.setFieldValue("AuthorityModuleId", AuthorityModuleId);
                        ugmenu.setFieldValue("AuthorityNodeType", 1);
                        ugmenu.setFieldValue("AuthorityMenuItemId", AuthorityMenuItemId);
                        if (disabled) {
                            ugmenu.setFieldValue("AuthorityType_Query", false);
                            ugmenu.setFieldValue("AuthorityType_Delete", false);
                        } else {
                            if (query) {
                                ugmenu.setFieldValue("AuthorityType_Query", query);
                            }
                            if (visible) {
                                ugmenu.setFieldValue("AuthorityType_Query", visible);
                            }
                            if (newpermit) {
                                ugmenu.setFieldValue("AuthorityType_Query", newpermit);
                                ugmenu.setFieldValue("AuthorityType_Delete", newpermit);
                            }
                            if (delete) {
                                ugmenu.setFieldValue("AuthorityType_Query", delete);
                                ugmenu.setFieldValue("AuthorityType_Delete", delete);
                            }
                        }
                        ugmenu.insert();
                    }
                } else { // 如果数据权限列表中有这个数据记录
                    if (disabled || newpermit || visible || edit || save || delete || export || query) {
                        if (disabled) {
                            record.setFieldValue("AuthorityType_Edit", false);
                            record.setFieldValue("AuthorityType_Export", false);
                            record.setFieldValue("AuthorityType_New", false);
                            record.setFieldValue("AuthorityType_Query", false);
                            record.setFieldValue("AuthorityType_Save", false);
                            record.setFieldValue("AuthorityType_Visible", false);
                            record.setFieldValue("AuthorityType_Delete", false);
                        } else {
                            if (query) {
                                record.setFieldValue("AuthorityType_Query", query);
                            }
                            if (visible) {
                                record.setFieldValue("AuthorityType_Query", visible);
                            }
                            if (newpermit) {
                                record.setFieldValue("AuthorityType_Query", newpermit);
                                record.setFieldValue("AuthorityType_Delete", newpermit);
                            }
                            if (delete) {
                                record.setFieldValue("AuthorityType_Query", delete);
                                record.setFieldValue("AuthorityType_Delete", delete);
                            }

                            if (delete) {
                                record.setFieldValue("AuthorityType_Query", delete);
                                record.setFieldValue("AuthorityType_Delete", delete);
                            }
                        }
                        record.update();
                    } else {// 如果要删除这个数据记录
                        record.delete();
                    }
                }
            }

        }
        if (StringHelper.isNotBlank(userId)) {// 如果是用户
            for (Object object : special) {
                JSONObject injsonobject = (JSONObject) object;
                String authorityMenuItemId = injsonobject.getString("authorityMenuItemId");
                String AuthorityFormItemId = injsonobject.getString("authorityFromItemId");
                boolean istrue = injsonobject.getBooleanValue("istrue");
                String hql = "from SysUserAuthority sa where sa.UserId = ? and  sa.AuthorityMenuItemId = ? and sa.AuthorityNodeType = 2 and sa.AuthorityFormItemId =?";
                DravedorRecord record = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
                        new Object[] {userId, authorityMenuItemId, AuthorityFormItemId}, true);
                if (record == null) {
                    DravedorRecord ugmenu = LoadClass.NewInstance(LoadClass.SysUserAuthority());
                    ugmenu.init();
                    ugmenu.setFieldValue("UserId", userId);
                    ugmenu.setFieldValue("AuthorityNodeType", 2);
                    ugmenu.setFieldValue("AuthorityModuleId", "0");
                    ugmenu.setFieldValue("AuthorityMenuItemId", authorityMenuItemId);
                    ugmenu.setFieldValue("AuthorityFormItemId", AuthorityFormItemId);
                    ugmenu.setFieldValue("AuthorityType_Edit", istrue);
                    ugmenu.setFieldValue("AuthorityType_Visible", istrue);
                    ugmenu.insert();
                } else {
                    record.setFieldValue("AuthorityType_Edit", istrue);
                    record.setFieldValue("AuthorityType_Visible", istrue);
                    record.update();
                }
            }
            List<String> ids = new ArrayList<>();
            for (Object object : menu) {
                JSONObject injsonobject2 = (JSONObject) object;

                int AuthorityNodeType = injsonobject2.getIntValue("AuthorityNodeType");
                String AuthorityModuleId = injsonobject2.getString("AuthorityModuleId");
                String AuthorityMenuItemId = injsonobject2.getString("AuthorityMenuItemId");
                String AuthorityMenuItemIdScreen = injsonobject2.getString("AuthorityMenuItemIdScreen");

                boolean disabled = injsonobject2.getBooleanValue("disabled");
                String type = injsonobject2.getString("type");
                boolean newpermit = injsonobject2.getBooleanValue("new");
                boolean visible = injsonobject2.getBooleanValue("visible");
                boolean edit = injsonobject2.getBooleanValue("edit");
                boolean query = injsonobject2.getBooleanValue("query");
                boolean save = injsonobject2.getBooleanValue("save");
                boolean delete = injsonobject2.getBooleanValue("delete");
                boolean export = injsonobject2.getBooleanValue("export");

                if (!ids.contains(AuthorityModuleId) && !AuthorityModuleId.endsWith("_alone")) { // _alone结尾的不用给表增加权限
                    if (newpermit || visible || edit || save || delete || export || query) {
                        String hql = "from SysUserAuthority s where s.AuthorityModuleId = ? and s.AuthorityNodeType = 0 and s.UserId = ?";
                        DravedorRecord sugauth = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
                                new Object[] {AuthorityModuleId, userId}, true);
                        if (sugauth == null) {
                            DravedorRecord sysUserAuthority = LoadClass.NewInstance(LoadClass.SysUserAuthority());
                            sysUserAuthority.init();
                            sysUserAuthority.setFieldValue("AuthorityNodeType", 0);
                            sysUserAuthority.setFieldValue("AuthorityModuleId", AuthorityModuleId);
                            sysUserAuthority.setFieldValue("UserId", userId);
                            sysUserAuthority.setFieldValue("AuthorityType_Delete", true);
                            sysUserAuthority.insert();
                        } else {
                            sugauth.setFieldValue("AuthorityType_Delete", true);
                            sugauth.update();
                        }
                        ids.add(AuthorityModuleId);
                    } else {
                        String hql = "from SysUserAuthority s where s.AuthorityModuleId = ? and s.AuthorityNodeType = 0 and s.UserId = ?";
                        DravedorRecord sugauth = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
                                new Object[] {AuthorityModuleId, userId}, true);
                        if (sugauth != null) {
                            sugauth.setFieldValue("AuthorityType_Delete", false);
                            sugauth.update();
                        }
                    }
                }
                // 判断如果AuthorityModuleId以_alone结尾,则从SysUserAuthority去找,没有找到则要增该
                if (AuthorityModuleId.endsWith("_alone")) {
                    // 如果是以_alone结尾的要换成60000000去重新找
                    AuthorityModuleId = "60000000";

                }

                // 第一个判断数据权限表中是否已存在相同的数据权限数据
                String hql = "from SysUserAuthority sa where sa.AuthorityModuleId=? and sa.AuthorityNodeType =? and sa.AuthorityMenuItemId=? and sa.UserId = ?";
                DravedorRecord record = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
                        new Object[] {AuthorityModuleId, AuthorityNodeType, AuthorityMenuItemId, userId}, true);

                // 然后判断左侧菜单栏中是否存在设置过权限的数据
                hql = "from SysUserAuthority sa where sa.AuthorityMenuItemId = ? and sa.AuthorityNodeType = 2 and sa.UserId = ? and sa.AuthorityFormItemId='FormDataSources'";
                DravedorRecord record2 = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql,
                        new Object[] {AuthorityMenuItemIdScreen, userId}, true);

                hql = "from SysUserAuthority sa where sa.AuthorityMenuItemId = ? and sa.AuthorityNodeType = 2 and sa.UserId = ? and sa.AuthorityFormItemId='0'";
                DravedorRecord record3 = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql,
                        new Object[] {AuthorityMenuItemIdScreen, userId}, true);

                if (record3 == null) { // 如果原菜单列表中没有这个数据记录，并且其中勾选有任意一项，则将它更新到菜单的权限列表中
                    if ("qname".equals(type)) {
                        DravedorRecord ugmenu = LoadClass.NewInstance(LoadClass.SysUserAuthority());
                        ugmenu.init();
                        if (!disabled && !newpermit && !visible && !edit && !save && !delete && !export && !query) {
                            continue;
                        }
                        if (disabled) {
                            ugmenu.setFieldValue("AuthorityType_Query", false);
                            ugmenu.setFieldValue("AuthorityType_Visible", false);
                            ugmenu.setFieldValue("AuthorityType_Export", false);
                            ugmenu.setFieldValue("AuthorityType_Edit", false);
                            ugmenu.setFieldValue("AuthorityType_New", false);
                            ugmenu.setFieldValue("AuthorityType_Delete", false);
                            ugmenu.setFieldValue("AuthorityType_Save", false);
                        } else {
                            if (visible) {
                                ugmenu.setFieldValue("AuthorityType_Query", visible);
                                ugmenu.setFieldValue("AuthorityType_Visible", visible);
                            }
                            if (export) {
                                ugmenu.setFieldValue("AuthorityType_Query", export);
                                ugmenu.setFieldValue("AuthorityType_Visible", export);
                                ugmenu.setFieldValue("AuthorityType_Export", export);
                            }
                            if (edit) {
                                ugmenu.setFieldValue("AuthorityType_Query", edit);
                                ugmenu.setFieldValue("AuthorityType_Visible", edit);
                                ugmenu.setFieldValue("AuthorityType_Save", edit);
                                ugmenu.setFieldValue("AuthorityType_Edit", edit);
                            }
                            if (newpermit) {
                                ugmenu.setFieldValue("AuthorityType_Query", newpermit);
                                ugmenu.setFieldValue("AuthorityType_Visible", newpermit);
                                ugmenu.setFieldValue("AuthorityType_New", newpermit);
                                ugmenu.setFieldValue("AuthorityType_Save", newpermit);
                            }
                            if (delete) {
                                ugmenu.setFieldValue("AuthorityType_Query", delete);
                                ugmenu.setFieldValue("AuthorityType_Visible", delete);
                                ugmenu.setFieldValue("AuthorityType_Delete", delete);
                            }
                        }
                        ugmenu.setFieldValue("UserId", userId);
                        ugmenu.setFieldValue("AuthorityMenuItemId", AuthorityMenuItemIdScreen);
                        ugmenu.setFieldValue("AuthorityModuleId", "0");
                        ugmenu.setFieldValue("AuthorityFormItemId", "0");
                        ugmenu.setFieldValue("AuthorityNodeType", 2);
                        ugmenu.insert();
                    }
                } else {
                    if ("qname".equals(type)) {
                        if (!disabled) {
                            if (visible) {
                                record3.setFieldValue("AuthorityType_Query", visible);
                                record3.setFieldValue("AuthorityType_Visible", visible);
                            }
                            if (export) {
                                record3.setFieldValue("AuthorityType_Query", export);
                                record3.setFieldValue("AuthorityType_Visible", export);
                                record3.setFieldValue("AuthorityType_Export", export);
                            }
                            if (edit) {
                                record3.setFieldValue("AuthorityType_Query", edit);
                                record3.setFieldValue("AuthorityType_Save", edit);
                                record3.setFieldValue("AuthorityType_Edit", edit);
                            }
                            if (newpermit) {
                                record3.setFieldValue("AuthorityType_Query", newpermit);
                                record3.setFieldValue("AuthorityType_Visible", newpermit);
                                record3.setFieldValue("AuthorityType_New", newpermit);
                                record3.setFieldValue("AuthorityType_Save", newpermit);
                            }
                            if (delete) {
                                record3.setFieldValue("AuthorityType_Query", delete);
                                record3.setFieldValue("AuthorityType_Visible", delete);
                                record3.setFieldValue("AuthorityType_Delete", delete);
                            }
                        } else {
                            record3.setFieldValue("AuthorityType_Edit", false);
                            record3.setFieldValue("AuthorityType_Export", false);
                            record3.setFieldValue("AuthorityType_New", false);
                            record3.setFieldValue("AuthorityType_Query", false);
                            record3.setFieldValue("AuthorityType_Save", false);
                            record3.setFieldValue("AuthorityType_Visible", false);
                            record3.setFieldValue("AuthorityType_Delete", false);
                        }
                        record3.update();
                    }
                }

                // 然后判断左侧菜单栏中是否存在设置过权限的数据
                if (record2 == null) { // 如果原菜单列表中没有这个数据记录，并且其中勾选有任意一项，则将它更新到菜单的权限列表中
                    if ("qname".equals(type)) {
                        DravedorRecord ugmenu = LoadClass.NewInstance(LoadClass.SysUserAuthority());
                        ugmenu.init();
                        if (!disabled && !newpermit && !visible && !edit && !save && !delete && !export && !query) {
                            continue;
                        }
                        if (disabled) {
                            ugmenu.setFieldValue("AuthorityType_Query", false);
                            ugmenu.setFieldValue("AuthorityType_Visible", false);
                            ugmenu.setFieldValue("AuthorityType_Export", false);
                            ugmenu.setFieldValue("AuthorityType_Edit", false);
                            ugmenu.setFieldValue("AuthorityType_New", false);
                            ugmenu.setFieldValue("AuthorityType_Delete", false);
                            ugmenu.setFieldValue("AuthorityType_Save", false);
                        } else {
                            if (visible) {
                                ugmenu.setFieldValue("AuthorityType_Query", visible);
                                ugmenu.setFieldValue("AuthorityType_Visible", visible);
                            }
                            if (export) {
                                ugmenu.setFieldValue("AuthorityType_Query", export);
                                ugmenu.setFieldValue("AuthorityType_Visible", export);
                                ugmenu.setFieldValue("AuthorityType_Export", export);
                            }
                            if (edit) {
                                ugmenu.setFieldValue("AuthorityType_Query", edit);
                                ugmenu.setFieldValue("AuthorityType_Visible", edit);
                                ugmenu.setFieldValue("AuthorityType_Save", edit);
                                ugmenu.setFieldValue("AuthorityType_Edit", edit);
                            }
                            if (newpermit) {
                                ugmenu.setFieldValue("AuthorityType_Query", newpermit);
                                ugmenu.setFieldValue("AuthorityType_Visible", newpermit);
                                ugmenu.setFieldValue("AuthorityType_New", newpermit);
                                ugmenu.setFieldValue("AuthorityType_Save", newpermit);
                            }
                            if (delete) {
                                ugmenu.setFieldValue("AuthorityType_Query", delete);
                                ugmenu.setFieldValue("AuthorityType_Visible", delete);
                                ugmenu.setFieldValue("AuthorityType_Delete", delete);
                            }
                        }
                        ugmenu.setFieldValue("UserId", userId);
                        ugmenu.setFieldValue("AuthorityMenuItemId", AuthorityMenuItemIdScreen);
                        ugmenu.setFieldValue("AuthorityModuleId", "0");
                        ugmenu.setFieldValue("AuthorityFormItemId", "FormDataSources");
                        ugmenu.setFieldValue("AuthorityNodeType", 2);
                        ugmenu.insert();
                    }
                } else {
                    if ("qname".equals(type)) {
                        if (!disabled) {
                            if (visible) {
                                record2.setFieldValue("AuthorityType_Query", visible);
                                record2.setFieldValue("AuthorityType_Visible", visible);
                            }
                            if (export) {
                                record2.setFieldValue("AuthorityType_Query", export);
                                record2.setFieldValue("AuthorityType_Visible", export);
                                record2.setFieldValue("AuthorityType_Export", export);
                            }
                            if (edit) {
                                record2.setFieldValue("AuthorityType_Query", edit);
                                record2.setFieldValue("AuthorityType_Save", edit);
                                record2.setFieldValue("AuthorityType_Edit", edit);
                            }
                            if (newpermit) {
                                record2.setFieldValue("AuthorityType_Query", newpermit);
                                record2.setFieldValue("AuthorityType_Visible", newpermit);
                                record2.setFieldValue("AuthorityType_New", newpermit);
                                record2.setFieldValue("AuthorityType_Save", newpermit);
                            }
                            if (delete) {
                                record2.setFieldValue("AuthorityType_Query", delete);
                                record2.setFieldValue("AuthorityType_Visible", delete);
                                record2.setFieldValue("AuthorityType_Delete", delete);
                            }
                        } else {
                            record2.setFieldValue("AuthorityType_Edit", false);
                            record2.setFieldValue("AuthorityType_Export", false);
                            record2.setFieldValue("AuthorityType_New", false);
                            record2.setFieldValue("AuthorityType_Query", false);
                            record2.setFieldValue("AuthorityType_Save", false);
                            record2.setFieldValue("AuthorityType_Visible", false);
                            record2.setFieldValue("AuthorityType_Delete", false);
                        }
                        record2.update();
                    }
                }

                if (record == null) { // 如果数据权限中没有这个数据记录，并且其中勾选有任意一项，则将它更新到数据权限列表中
                    if (disabled || newpermit || visible || edit || save || delete || export || query) {
                        DravedorRecord ugmenu = LoadClass.NewInstance(LoadClass.SysUserAuthority());
                        ugmenu.init();
                        ugmenu.setFieldValue("UserId", userId);
                        ugmenu.setFieldValue("AuthorityNodeType", 1);
                        ugmenu.setFieldValue("AuthorityModuleId", AuthorityModuleId);
                        ugmenu.setFieldValue("AuthorityMenuItemId", AuthorityMenuItemId);
                        if (disabled) {
                            ugmenu.setFieldValue("AuthorityType_Query", false);
                            ugmenu.setFieldValue("AuthorityType_Delete", false);
                        } else {
                            if (query) {
                                ugmenu.setFieldValue("AuthorityType_Query", query);
                            }
                            if (visible) {
                                ugmenu.setFieldValue("AuthorityType_Query", visible);
                            }
                            if (newpermit) {
                                ugmenu.setFieldValue("AuthorityType_Query", newpermit);
                                ugmenu.setFieldValue("AuthorityType_Delete", newpermit);
                            }
                            if (delete) {
                                ugmenu.setFieldValue("AuthorityType_Query", delete);
                                ugmenu.setFieldValue("AuthorityType_Delete", delete);
                            }
                        }
                        ugmenu.insert();
                    }
                } else { // 如果数据权限列表中有这个数据记录
                    if (disabled || newpermit || visible || edit || save || delete || export || query) {
                        if (disabled) {
                            record.setFieldValue("AuthorityType_Edit", false);
                            record.setFieldValue("AuthorityType_Export", false);
                            record.setFieldValue("AuthorityType_New", false);
                            record.setFieldValue("AuthorityType_Query", false);
                            record.setFieldValue("AuthorityType_Save", false);
                            record.setFieldValue("AuthorityType_Visible", false);
                            record.setFieldValue("AuthorityType_Delete", false);
                        } else {
                            if (query) {
                                record.setFieldValue("AuthorityType_Query", query);
                            }
                            if (visible) {
                                record.setFieldValue("AuthorityType_Query", visible);
                            }
                            if (newpermit) {
                                record.setFieldValue("AuthorityType_Query", newpermit);
                                record.setFieldValue("AuthorityType_Delete", newpermit);
                            }
                            if (delete) {
                                record.setFieldValue("AuthorityType_Query", delete);
                                record.setFieldValue("AuthorityType_Delete", delete);
                            }
                        }

                        record.update();
                    } else {// 如果要删除这个数据记录
                        record.delete();
                    }

                }
            }

        }
        DravedorSession.ttscommit();
        result.put("errcode", 0);
        result.put("message", "保存成功");

        return result.toJSONString();

    }
}
