package dravedor.web.controller;
import com.alibaba.fastjson.JSONObject;
import com.calvito.Application;
import com.calvito.core.ApplicationManager;
import com.calvito.core.ApplicationRegistry;
import com.calvito.tools.util.ZipUtils;
import com.calvito.util.HttpUtils;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.ReflectUtils;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.osclass.LoadClass;
import dravedor.osclass.ProjectConstants;
import dravedor.osclass.ResultUtil;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import javax.websocket.DeploymentException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RequestMapping("art/application")
@RestController
public class ApplicationController {

    @PostMapping("/upgradeNew")
    public String upgradenew(String appId, String uuid,
                             MultipartFile file) throws IOException {
        if (StringHelper.isBlank(appId)) {
            return ResultUtil.errorResult("应用编号不能为空");
        }
        if (file == null) {
            return ResultUtil.errorResult("应用文件不能为空");
        }
        JSONObject result = new JSONObject();
        String domainupdpath = ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir()
                .getAbsolutePath()
                + "/resource/dynamic" + "/doMainupd";
        File domainupdf = new File(domainupdpath);
        if (!domainupdf.exists()) {
            domainupdf.mkdirs();
        }
        uuid = UUID.randomUUID().toString();
        File tmp = new File(domainupdf.getAbsolutePath() + "/" + uuid);
        tmp.mkdirs();
        File transferto = new File(
                domainupdpath + "/" + uuid + "/" + uploadFileName(file));
        try {
            file.transferTo(transferto);
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
        }
        // 解压文件
        try {
            ZipUtils.unZipFiles(transferto, tmp);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // update
        File app = null;
        Collection<File> plugin = new ArrayList<File>();
        File ext = null;
        for (File one : tmp.listFiles()) {
            String name = one.getName();
            if (name.equals("app")) {
                File[] appfiles = one.listFiles();
                for (File appfile : appfiles) {
                    app = appfile;
                }

            } else if (name.equals("ext")) {
                File[] appfiles = one.listFiles();
                for (File appfile : appfiles) {
                    ext = appfile;
                }
            } else if (name.equals("plugin")) {
                File[] appfiles = one.listFiles();
                for (File appfile : appfiles) {
                    plugin.add(appfile);
                }
            }
        }
        ApplicationManager manager = ObjectContainer.getInstance(ApplicationManager.class);
        int errorcode = 0;
        String errmsg = "";
        try {
            manager.updateApplication(appId, app, plugin, ext);
        } catch (Exception e) {
            System.out.println(ExceptionUtils.getStackTrace(e));
            Throwable cause2 = ExceptionUtils.getCause(e);
            Throwable cause3 = ExceptionUtils.getCause(cause2);
            boolean instance = DeploymentException.class.isInstance(cause3);
            if (instance) {
                errorcode = 2;
                errmsg = "应用包含websocket更新后需要重启";
                FileUtils.deleteDirectory(tmp);
                System.out.println(cause2.getMessage());
            } else {
                errorcode = 1;
                FileUtils.deleteDirectory(tmp);
                Throwable cause = e.getCause();
                if (cause == null) {
                    errmsg = e.getMessage();
                    System.out.println(ExceptionUtils.getStackTrace(e));
                } else {
                    errmsg = e.getCause().getMessage();
                    System.out.println(ExceptionUtils.getStackTrace(e.getCause()));
                }
            }
        } catch (Throwable e) {
            errorcode = 1;
            System.out.println(ExceptionUtils.getStackTrace(e));
            FileUtils.deleteDirectory(tmp);
            Throwable cause = e.getCause();
            if (cause == null) {
                errmsg = e.getMessage();
                System.out.println(ExceptionUtils.getStackTrace(e));
            } else {
                errmsg = e.getCause().getMessage();
                System.out.println(ExceptionUtils.getStackTrace(e.getCause()));
            }
        }
        ApplicationRegistry manager2 = ObjectContainer
                .getInstance(ApplicationRegistry.class);
        Application art_Application = manager2.loadApplication(appId);
        String version = art_Application.getVersion();
        long expirationDate = art_Application.getLicenseExpireDate().getTime();
        long startDate = art_Application.getLicenseStartDate().getTime();
        byte[] data = art_Application.getIconImage();
        result.put("image", data);
        result.put("errcode", errorcode);

        if (Application.State.Enable == art_Application.getStatus()) {
            result.put("canUse", true);
        } else {
            result.put("canUse", false);
        }
        if (art_Application.isSystemApp()) {
            result.put("canUse", true);

        }
        if (art_Application.isRuning()) {
            result.put("appState", Application.State.Enable);
        } else {
            result.put("appState", Application.State.Disable);
        }
        result.put("appId", appId);
        result.put("version", version);
        result.put("content", "更新成功");

        result.put("image", data);
        result.put("appId", appId);
        result.put("content", "上传成功");
        result.put("version", version);
        result.put("appName", art_Application.getName());
        result.put("appType", art_Application.getType());
        result.put("appCategory", art_Application.getExtendProperty("appCategory"));
        result.put("startDate", startDate);
        result.put("expirationDate", expirationDate);
        result.put("hasExtension", art_Application.hasExtension());
        result.put("content", "更新成功");
        result.put("errmsg", errmsg);
        System.out.println("应用过期时间:" + art_Application.getLicenseExpireDate().toString());
        System.out.println("应用Status:" + art_Application.getStatus());
        System.out.println("应用isRunning:" + art_Application.isRuning());
        try {
            FileUtils.deleteDirectory(tmp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toJSONString();
    }


    @PostMapping("/upgradeExts")
    public String upgradeExts(String appId, String uuid,
                              MultipartFile file) throws IOException {
        JSONObject result = new JSONObject();
        String domainupdpath = ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir()
                .getAbsolutePath()
                + "/resource/dynamic" + "/doMainupd";
        File domainupdf = new File(domainupdpath);
        if (!domainupdf.exists()) {
            domainupdf.mkdirs();
        }
        uuid = UUID.randomUUID().toString();
        File tmp = new File(domainupdf.getAbsolutePath() + "/" + uuid);
        tmp.mkdirs();
        File transferto = new File(
                domainupdpath + "/" + uuid + "/" + uploadFileName(file));
        try {
            file.transferTo(transferto);
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
        }

        // update
        ApplicationManager manager = ObjectContainer
                .getInstance(ApplicationManager.class);
        try {
            manager.updateApplication(appId, null, null, transferto);
        } catch (Exception e) {
            System.out.println(ExceptionUtils.getStackTrace(e));
            Throwable cause2 = ExceptionUtils.getCause(e);
            boolean instance = DeploymentException.class.isInstance(cause2);
            if (instance) {
                FileUtils.deleteDirectory(tmp);
                System.out.println(cause2.getMessage());
            } else {
                FileUtils.deleteDirectory(tmp);
                Throwable cause = e.getCause();
                if (cause == null) {
                    throw new ERPException(e.getMessage());
                } else {
                    throw new ERPException(e.getCause());
                }
            }
        } catch (Throwable e) {
            System.out.println(ExceptionUtils.getStackTrace(e));
            FileUtils.deleteDirectory(tmp);
            Throwable cause = e.getCause();
            if (cause == null) {
                throw new ERPException(e.getMessage());
            } else {
                throw new ERPException(e.getCause());
            }
        }
        try {
            FileUtils.forceDeleteOnExit(transferto);
        } catch (Exception e) {
            e.printStackTrace();
        }
        result.put("errcode", 0);
        result.put("content", "更新成功");
        return result.toJSONString();
    }

    public JSONObject getextversion(File file) throws IOException {
        JSONObject extobj = new JSONObject();
        String newpath = FrameworkEnvironment.getTmpDir() + "/" + UUID.randomUUID().toString();
        File newfile = new File(newpath);
        if (!newfile.exists()) {
            newfile.mkdirs();
        }
        // 解压拓展文件
        ZipUtil.unZipFiles(file.getAbsolutePath(), newpath);

        File model = new File(newpath + "/model");
        File xml = new File(newpath + "/model/Extension.xml");
        if (!xml.exists()) {
            File[] gotfiles = model.listFiles();
            for (File gotfile : gotfiles) {
                if (gotfile.getName().endsWith(".got")) {
                    String uid = UUID.randomUUID().toString();
                    // 解压拓展文件
                    ZipUtil.unZipFiles(gotfile.getAbsolutePath(), model.getAbsolutePath() + "/" + uid);

                    xml = new File(model.getAbsolutePath() + "/" + uid + "/Extension.xml");
                }
            }
        }
        SAXReader reader = new SAXReader();
        Document document = null;
        try {
            document = reader.read(xml);
        } catch (DocumentException e) {
            System.out.println(ExceptionUtils.getStackTrace(e));
        }
        Element root = document.getRootElement();
        Element E_Name = (Element) root.selectSingleNode("solutionName");
        Element E_Version = (Element) root.selectSingleNode("version");
        String version = "";
        if (E_Version != null) {
            version = E_Version.getTextTrim();
        }
        String solutionid = E_Name.getTextTrim();
        extobj.put("id", solutionid);
        extobj.put("version", version);
        FileUtils.deleteDirectory(new File(newpath));
        return extobj;
    }

    /**
     * 新增权限组
     */
    @PostMapping("/addpermission")
    public String addpermission(String appId, String userGroupName, String userGroupId) {
        if ("".equals(appId)) {
            return ResultUtil.errorResult("应用编号不能为空");
        }

        DravedorSession.ttsbegin();
        String hql = "select * from SysUserGroup s where s.UserGroupId = ?";
        Class<? extends DravedorRecord> layerClassById = ObjectContainer.getInstance(LayerClassLocator.class)
                .getLayerClassById("30000003");
        DravedorRecord uniqueRecord = DAOHelper.getUniqueRecord(layerClassById, hql, new Object[]{userGroupId});

        if (uniqueRecord == null) {
            DravedorRecord group = (DravedorRecord) ReflectUtils.invokeMethod(layerClassById, "newInstance", null,
                    null, null);
            group.init();
            group.setFieldValue("UserGroupId", userGroupId);
            group.setFieldValue("UserGroupName", userGroupName);
            group.insert();
        } else {
            uniqueRecord = DAOHelper.findByRecId(layerClassById, uniqueRecord.getRecId(), true);
            uniqueRecord.setFieldValue("UserGroupName", userGroupName);
            uniqueRecord.update();
        }


        DravedorSession.ttscommit();
        return ResultUtil.successResult();
    }

    /**
     * 修改权限组
     */
    @PostMapping("/updatepermission")
    public String updatepermission(String appId, String userGroupId, String userGroupName) {
        if ("".equals(appId)) {
            return ResultUtil.errorResult("应用编号不能为空");
        }
        DravedorSession.ttsbegin();
        String hql = "select * from SysUserGroup s where s.UserGroupId = ?";

        Class<? extends DravedorRecord> layerClassById = ObjectContainer.getInstance(LayerClassLocator.class)
                .getLayerClassById("30000003");
        DravedorRecord group = DAOHelper.getUniqueRecord(layerClassById, hql, new Object[]{userGroupId});
        if (group == null) {
            group = (DravedorRecord) ReflectUtils.invokeMethod(layerClassById, "newInstance", null, null, null);
            group.init();
            group.setFieldValue("UserGroupId", userGroupId);
            group.setFieldValue("UserGroupName", userGroupName);
            group.insert();
        } else {
            group = DAOHelper.findByRecId(layerClassById, group.getRecId(),
                    true);
            group.setFieldValue("UserGroupName", userGroupName);
            group.update();
        }


        DravedorSession.ttscommit();
        return ResultUtil.successResult();
    }

    /**
     * 增加人员
     */
    @PostMapping("/addrange")
    public String addrange(String userGroupId, String[] employeeIds) {
        if (employeeIds != null) {
            DravedorSession.ttsbegin();
            for (String employeeId : employeeIds) {
                DravedorSession.ttsbegin();
                String hql = "from SysUserGroupRelation sgr where sgr.UserGroupId=? and sgr.UserId=?";
                Class<? extends DravedorRecord> sysUserGroupRelation = LoadClass.SysUserGroupRelation();
                DravedorRecord groupRelation = DAOHelper.getUniqueRecord(sysUserGroupRelation, hql,
                        new Object[]{userGroupId, employeeId});
                if (groupRelation == null) {
                    groupRelation = LoadClass.NewInstance(sysUserGroupRelation);
                    groupRelation.init();
                    groupRelation.setFieldValue("UserGroup", userGroupId);
                    groupRelation.setFieldValue("UserId", employeeId);
                    groupRelation.insert();
                }
            }
            DravedorSession.ttscommit();
        }

        return ResultUtil.successResult();
    }

    /**
     * 删除人员
     */
    @PostMapping("/deleterange")
    public String deleterange(String userGroupId, String[] employeeIds) {
        if (employeeIds != null) {
            DravedorSession.ttsbegin();
            for (String employeeId : employeeIds) {
                String hql = "from SysUserGroupRelation sgr where sgr.UserGroupId=? and sgr.UserId=?";
                DravedorRecord groupRelation = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupRelation(), hql,
                        new Object[]{userGroupId, employeeId});
                if (groupRelation != null) {
                    groupRelation = DAOHelper.findByRecId(LoadClass.SysUserGroupRelation(),
                            groupRelation.getRecId(), true);
                    groupRelation.delete();
                }

            }
            DravedorSession.ttscommit();
        }
        return ResultUtil.successResult();
    }

    /**
     * 应用激活操作
     *
     * @param appId 应用编号
     * @param code  激活码
     */
    @RequestMapping("/activationCode")
    public String activationCode(String appId, String code) {
        if (code == null || "".equals(code)) {
            return ResultUtil.errorResult("请输入正确的激活码");
        }
        ApplicationManager manager = ObjectContainer.getInstance(ApplicationManager.class);
        manager.changeLicenseKey(appId, code);
        ApplicationRegistry manager2 = ObjectContainer
                .getInstance(ApplicationRegistry.class);
        Application art_Application = manager2.loadApplication(appId);
        JSONObject obj = new JSONObject();
        obj.put("errcode", 0);
        obj.put("outdate", art_Application.getLicenseExpireDate().getTime());
        obj.put("message", "激活成功");
        return obj.toJSONString();
    }

    @GetMapping("/appStoreClass")
    public String appStoreClass() {
        String result = "";
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json;charset=utf-8");
            String url = ProjectConstants.getAppStore() + "/web/app/class";
            result = HttpUtils.sendGet(url, headers);

        } catch (IOException e) {
            throw new ERPException("获取应用分类异常！" , e);
        }
        return result;
    }

    @RequestMapping("/installExt")
    public String installExt(String appId, MultipartFile file) throws IOException {
        if (file == null) {
            return ResultUtil.errorResult("上传失败");
        }
        String originalFilename = uploadFileName(file);
        long time = System.currentTimeMillis();
        String path = FrameworkEnvironment.getTmpDir() + "/" + time + "/" + originalFilename;
        File dir = new File(path);
        File dir2 = new File(FrameworkEnvironment.getTmpDir() + "/" + time + "/");
        if (!dir2.exists()) {
            dir2.mkdirs();
        }
        file.transferTo(dir);
        File appFile = new File(path);
        ApplicationManager manager = ObjectContainer
                .getInstance(ApplicationManager.class);
        try {
            manager.installApplicationExtension(appId, appFile);
        } catch (Exception e) {
            System.out.println(ExceptionUtils.getStackTrace(e));
            JSONObject result = new JSONObject();
            result.put("errmsg", ExceptionUtils.getCause(e));
            result.put("errcode", 1);
            return result.toJSONString();
        }
        try {
            FileUtils.deleteDirectory(dir2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ResultUtil.successResult();
    }

    /**
     * 卸载扩展方法
     */
    @PostMapping("/uninstallExt")
    public String uninstallExt(String appId) {
        ApplicationManager manager = ObjectContainer
                .getInstance(ApplicationManager.class);
        manager.uninstallApplicationExtension(appId);
        return ResultUtil.successResult();
    }

    private static String uploadFileName(MultipartFile file) {
        String name = file.getOriginalFilename();
        if (name == null) {
            return null;
        }
        int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        name = name.substring(idx + 1);
        if (".".equals(name) || "..".equals(name)) {
            return "";
        }
        return name;
    }

}
