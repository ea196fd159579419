package dravedor.web.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calvito.Application;
import com.calvito.core.ApplicationManager;
import com.calvito.core.ApplicationRegistry;
import com.calvito.core.BusinessModelManager;
import com.calvito.tools.util.ZipUtils;
import com.calvito.util.HttpUtils;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.LoginHelper;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.spring.Authorize;
import dravedor.erp.framework.spring.AuthorizePolicy;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.framework.util.ReflectUtils;
import dravedor.erp.framework.web.JSONUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslator;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Menu;
import dravedor.erp.gotmodel.gotnode.GOT_MenuItem;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.services.UniversalViewService;
import dravedor.erp.gotmodel.sqlquery.QueryTable;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.os.exception.DatabaseSchemaException;
import dravedor.osclass.ART_ComponentClass;
import dravedor.osclass.LoadClass;
import dravedor.osclass.ProjectConstants;
import dravedor.osclass.ResultUtil;
import dravedor.osclass.queryTable.QueryTableHandleDataBase;
import dravedor.osclass.queryTable.SQLQueryBuilder;
import dravedor.osclass.queryTable.SQLQueryObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.imageio.stream.FileImageInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.websocket.DeploymentException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.xml.sax.SAXException;

@RequestMapping("art/application")
@RestController
public class ApplicationController {

	private static JSONArray userarray1=new JSONArray();
	private static JSONArray userarray2=new JSONArray();
	
	private static Logger log=Logger.getLogger(ApplicationController.class);
	
	
	/**
	 * @description 获取各基础包版本号
	 */
	@RequestMapping("/baseVersions")
	@Authorize(policy=AuthorizePolicy.Anonymous)
	public String baseVersions() {
		JSONObject obj =new JSONObject();
		File dravedorDir=FrameworkEnvironment.getDravedorDir();
		String clientpath=dravedorDir.getAbsolutePath()+"/Project/Client/DravedorERP/version.txt";
		FileInputStream fileInput=null;
		BufferedReader reader=null;
		try {
			fileInput = new FileInputStream(clientpath);
			reader = new BufferedReader(new InputStreamReader(fileInput));
			String clientinfo;
			while ((clientinfo = reader.readLine()) != null) {
				if (clientinfo.startsWith("version=")){
					String version = clientinfo.substring(8,clientinfo.length());
					obj.put("clientVersion", version);
					break;
				}
			}
			reader.close();// 关闭输入流
			fileInput.close();
		} catch (IOException e) {
			System.out.println(e);
		} finally {
			IOUtils.closeQuietly(reader, fileInput);
		}
					
		String frameworkVersion=FrameworkVersion.getInstance().getVersion();//基础框架
		obj.put("frameworkVersion", frameworkVersion);
		
		LayerDefinationManager layerDefinationManager=ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination syslayer=layerDefinationManager.getLayer("sys");
		String sysversion=syslayer.getLayerVersion();
		obj.put("sysVersion", sysversion);//系统管理层版本号
		obj.put("sysNamespace", syslayer.getLayerNamespace());
		obj.put("sysName", syslayer.getLayerName());		
 		
		LayerDefination objlayer=layerDefinationManager.getLayer("obj");
		String objversion=objlayer.getLayerVersion();//对象定义层
		obj.put("objVersion", objversion);
		obj.put("objNamespace", objlayer.getLayerNamespace());
		obj.put("objName", objlayer.getLayerName());
		
		LayerDefination inylayer=layerDefinationManager.getLayer("iny");
		String inyversion=inylayer.getLayerVersion();//创新层
		obj.put("inyVersion", inyversion);
		obj.put("inyNamespace", inylayer.getLayerNamespace());
		obj.put("inyName", inylayer.getLayerName());
		
		LayerDefination entlayer=layerDefinationManager.getLayer("ent");
		String entversion=entlayer.getLayerVersion();//企业集团层
		obj.put("entVersion", entversion);
		obj.put("entNamespace", entlayer.getLayerNamespace());
		obj.put("entName", entlayer.getLayerName());
		
		JSONObject result = new JSONObject();
		result.put("errcode", 0);
		result.put("errmsg", "");
		result.put("content", obj);
		return result.toJSONString();
	}
	
	/**
	 * @description 软件包上传&安装
	 */
	@RequestMapping("/install")
	public String install(MultipartFile file,String code) throws IOException {
		if (file == null) {
			JSONObject result = new JSONObject();
			result.put("errcode",1);
			result.put("content","上传失败");
			return result.toJSONString();
		}
		//获取文件名
		String originalFilename = FilenameUtils.getName(file.getOriginalFilename());
		//创建保存临时文件夹
		String time = System.currentTimeMillis() + "-" + UUID.randomUUID();
		String path = FrameworkEnvironment.getTmpDir()+ "/" + time + "/"+originalFilename;
		File dir = new File(path);
		File tmpDir = new File(FrameworkEnvironment.getTmpDir()+ "/" + time + "/");
		if (!isDirectChild(tmpDir, dir)) {
			JSONObject result = new JSONObject();
			result.put("errcode",1);
			result.put("content","上传失败");
			return result.toJSONString();
		}
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}
		file.transferTo(dir);
		//文件已保存在临时目录，调用安装软件包方法
		File appFile = new File(path);
		try {
			ApplicationManager manager=ObjectContainer.getInstance(ApplicationManager.class);
			String appId = manager.installApplication(appFile, code);
			ART_ComponentClass.addimg(appId);// 企业应用小图标上传

			JSONObject result = new JSONObject();
			ApplicationRegistry registry=ObjectContainer.getInstance(ApplicationRegistry.class);
			Application art_Application = registry.loadApplication(appId);
			byte [] data= art_Application.getIconImage();
			String version = art_Application.getVersion();
			long expirationDate = art_Application.getLicenseExpireDate().getTime();
			long startDate = art_Application.getLicenseStartDate().getTime();
			
			 result.put("image", data);
			result.put("errcode", 0);
			result.put("appId", appId);
			result.put("content", "上传成功");
			result.put("version", version);
			if (Application.State.Enable == art_Application.getStatus()) {
				result.put("canUse", true);
			} else {
				result.put("canUse", false);
			}
			 if(art_Application.isSystemApp()) {
				result.put("canUse", true);
			 }
			 if(art_Application.isRuning()) {
				 result.put("appState", Application.State.Enable);
			 }else {
				 result.put("appState", Application.State.Disable);
			 }
			result.put("appName", art_Application.getName());
			result.put("appType", art_Application.getType());
			result.put("appCategory", art_Application.getExtendProperty("appCategory"));
			result.put("startDate", startDate);
			result.put("expirationDate", expirationDate);
			result.put("hasExtension", art_Application.hasExtension());
			
			//删除临时文件夹
			try {
				FileUtils.deleteDirectory(tmpDir);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result.toString();
		} catch (Exception e) {

			System.out.println(ExceptionUtils.getStackTrace(e));
			FileUtils.deleteQuietly(tmpDir);
			Throwable cause=e.getCause();
			if(cause==null) {
				throw new ERPException(e.getMessage());
			}else {
				throw new ERPException(e.getCause());
			}
		}
	}
	
	private static boolean isDirectChild(File parent, File child) throws IOException {
		File childParent = child.getCanonicalFile().getParentFile();
		return childParent != null && childParent.equals(parent.getCanonicalFile());
	}
	
	public String getExceptionStack(Throwable e,HashSet<String> set,int num) {
		StackTraceElement[] stackTraceElements=e.getStackTrace();
		String prefix="";
		if(num==0) {
			 prefix="Exception in thread \""+Thread.currentThread().getName()+"\" ";
		}else {
			 prefix="Caused by: ";
		}
		String result=prefix+e.toString()+"\n";
		int lastIndex=stackTraceElements.length-1;
		for(int i=0;i<=lastIndex;i++) {
			String err=stackTraceElements[i].getClassName()+"."+stackTraceElements[i].getMethodName()+"("+stackTraceElements[i].getFileName()+"."+stackTraceElements[i].getLineNumber()+")";
			if(!set.contains(err)) {
				set.add(err);
				result=result+"\tat "+err+"\n";
			}
		}
		Throwable t=e.getCause();
		String cause="";
		if(t!=null) {
			num+=1;
			cause=getExceptionStack(t,set,num);
		}
		result=result+cause;
		return result;
	}
	
	public byte[] image2byte(String path) {
		byte[] data = null;
		FileImageInputStream input = null;
		try {
			input = new FileImageInputStream(new File(path));
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int numBytesRead = 0;
			while ((numBytesRead = input.read(buf)) != -1) {
				output.write(buf, 0, numBytesRead);
			}
			data = output.toByteArray();
			output.close();
			input.close();
			return data;
		} catch (FileNotFoundException ex1) {
			ex1.printStackTrace();
		} catch (IOException ex1) {
			ex1.printStackTrace();
		}
		return data;
	}
	
	/**
	 * @description 软件包卸载
	 */
	@PostMapping("/uninstall")
	public String uninstall(String appId) {
		ApplicationManager manager=ObjectContainer.getInstance(ApplicationManager.class);
		manager.uninstallApplication(appId);
		
		JSONObject result = new JSONObject();
		result.put("errcode", 0);
		result.put("content", "卸载成功");
		result.put("errmsg", "");
		return result.toJSONString();
	}
	
	
	
	@PostMapping("/enable")
	public String enable(String appId) {
		if("".equals(appId)) {
			JSONObject result = new JSONObject();
			result.put("errcode", 1);
			result.put("content","应用编号不能为空");
			result.put("errmsg", "");
			return result.toJSONString();
		}
		ApplicationManager manager=ObjectContainer.getInstance(ApplicationManager.class);
		try {
			manager.enableApplication(appId);
		} catch (Exception e) {
			e.printStackTrace();
			return ResultUtil.errorResult(e.getMessage()+":"+e.getCause());
		}
		return ResultUtil.successResult();
	}
	
	@PostMapping("/disenable")
	public String disenable(String appId) {
		if("".equals(appId)) {
			return ResultUtil.errorResult("应用编号不能为空");
		}
		ApplicationManager manager=ObjectContainer.getInstance(ApplicationManager.class);
		manager.disableApplication(appId);
		return ResultUtil.successResult();
	}
	
	
	
	/**
	 * @description 插件安装&上传
	 */
	@PostMapping("/installPlugin")
	public String installPlugin(String appId,MultipartFile file) throws IOException {
		if (file == null) {
			return ResultUtil.errorResult("上传失败");
		}
		//获取文件名
		String originalFilename = FilenameUtils.getName(file.getOriginalFilename());
		//创建保存临时文件夹
		String time = System.currentTimeMillis() + "-" + UUID.randomUUID();
		String path = FrameworkEnvironment.getTmpDir()+ "/" + time + "/"+originalFilename;

		File dir = new File(path);
		File tmpDir = new File(FrameworkEnvironment.getTmpDir()+ "/" + time + "/");
		if (!isDirectChild(tmpDir, dir)) {
			return ResultUtil.errorResult("上传失败");
		}
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}
		file.transferTo(dir);
		//文件已保存在临时目录，调用安装插件方法
		File appFile = new File(path);
		try {
			ApplicationManager manager=ObjectContainer.getInstance(ApplicationManager.class);
			manager.installApplicationPlugin(appId,appFile);
			ART_ComponentClass.addimg(appId);//企业应用小图标上传

			JSONObject result = new JSONObject();
			String pathfile = ObjectContainer.getInstance(DravedorEnvironment.class)
					.getContainerDir().getAbsolutePath() + "/resource/dynamic"
					+ "/application/img/" + appId + ".png";
				byte [] data= image2byte(pathfile);
			ApplicationRegistry registry=ObjectContainer.getInstance(ApplicationRegistry.class);
			Application art_Application = registry.loadApplication(appId);
			String version = art_Application.getVersion();
			Date expirationDate = new Date(art_Application.getLicenseExpireDate().getTime());
			Date startDate = new Date(art_Application.getLicenseStartDate().getTime());
			
			 result.put("image", data);
			result.put("errcode", 0);
			result.put("appId", appId);
			result.put("content", "上传成功");
			result.put("version", version);
			if (Application.State.Enable == art_Application.getStatus()) {
				result.put("canUse", true);
			} else {
				result.put("canUse", false);
			}
			 if(art_Application.isSystemApp()) {
				result.put("canUse", true);
			 }
			 if(art_Application.isRuning()) {
				 result.put("appState", Application.State.Enable);
			 }else {
				 result.put("appState", Application.State.Disable);
			 }
			result.put("appName", art_Application.getName());
			result.put("appType", art_Application.getType());
			result.put("appCategory", art_Application.getExtendProperty("appCategory"));
			result.put("startDate", startDate);
			result.put("expirationDate", expirationDate);
			result.put("hasExtension", art_Application.hasExtension());
			
			//删除临时文件夹
			try {
				FileUtils.deleteDirectory(appFile.getParentFile());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result.toString();
		} catch (Exception e) {

			System.out.println(ExceptionUtils.getStackTrace(e));
			FileUtils.deleteQuietly(tmpDir);
			throw new ERPException(e.getMessage());
		}
	}
	
	@PostMapping("/uninstallPlugin")
	public String uninstallPlugin(String appId,String pluginId) throws IOException {
		pluginId = pluginId.replace("\"", "");
		String [] pluginIds=pluginId.split(",");
		ApplicationManager manager=ObjectContainer.getInstance(ApplicationManager.class);
		for(String id:pluginIds) {
			manager.uninstallApplicationPlugin(appId, id);
		}
		return ResultUtil.successResult();
	}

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
            FileUtils.deleteQuietly(tmp);
            return ResultUtil.errorResult(e.getMessage());
        }
        // 解压文件
        try {
            ZipUtils.unZipFiles(transferto, tmp);
        } catch (IOException e) {
            e.printStackTrace();
            FileUtils.deleteQuietly(tmp);
            return ResultUtil.errorResult(e.getMessage());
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
        Class<? extends DravedorRecord> userGroupClass = ObjectContainer.getInstance(LayerClassLocator.class)
                .getLayerClassById("30000003");
        DravedorRecord uniqueRecord = DAOHelper.getUniqueRecord(userGroupClass, hql, new Object[]{userGroupId});

        if (uniqueRecord == null) {
            DravedorRecord group = (DravedorRecord) ReflectUtils.invokeMethod(userGroupClass, "newInstance", null,
                    null, null);
            group.init();
            group.setFieldValue("UserGroupId", userGroupId);
            group.setFieldValue("UserGroupName", userGroupName);
            group.insert();
        } else {
            uniqueRecord = DAOHelper.findByRecId(userGroupClass, uniqueRecord.getRecId(), true);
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

        Class<? extends DravedorRecord> userGroupClass = ObjectContainer.getInstance(LayerClassLocator.class)
                .getLayerClassById("30000003");
        DravedorRecord group = DAOHelper.getUniqueRecord(userGroupClass, hql, new Object[]{userGroupId});
        if (group == null) {
            group = (DravedorRecord) ReflectUtils.invokeMethod(userGroupClass, "newInstance", null, null, null);
            group.init();
            group.setFieldValue("UserGroupId", userGroupId);
            group.setFieldValue("UserGroupName", userGroupName);
            group.insert();
        } else {
            group = DAOHelper.findByRecId(userGroupClass, group.getRecId(),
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
                    groupRelation.setFieldValue("UserGroupId", userGroupId);
                    groupRelation.setFieldValue("UserId", employeeId);
                    groupRelation.insert();
                }
                DravedorSession.ttscommit();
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
        File tmpDir = new File(FrameworkEnvironment.getTmpDir() + "/" + time + "/");
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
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
            FileUtils.deleteDirectory(tmpDir);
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

	/**
	 * 已安装的应用
	 * 
	 * @return
	 */
	@GetMapping("/installedapp")
	public String installedapp() {
		JSONArray installedarray = new JSONArray();
		ApplicationRegistry registry = ObjectContainer.getInstance(ApplicationRegistry.class);
		if (registry == null) {
			JSONObject installedobj = new JSONObject();
			installedobj.put("version", "V1.0");
			installedobj.put("id", "000020");
			installedarray.add(installedobj);
			return installedarray.toString();
		}

		List<Application> art_Applications = registry.loadApplications();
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
		try (InputStream in = new BufferedInputStream(new FileInputStream(file.getAbsolutePath()))) {
			props.load(in);
			return props.getProperty(key);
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
		return ResultUtil.successResult();
	}

	@GetMapping("/createMemberGroup")
	public String createMemberGroup(String groupId, String groupName) {
		DravedorSession.ttsbegin();
		String hql = "from SysUserGroup s where s.UserGroupId = ?";
		DravedorRecord existingGroup = DAOHelper.getUniqueRecord(LoadClass.SysUserGroup(), hql, new Object[]{groupId});
		if (existingGroup == null) {
			Class<? extends DravedorRecord> sysUserGroup = LoadClass.SysUserGroup();
			DravedorRecord newGroup = LoadClass.NewInstance(sysUserGroup);
			newGroup.init();
			newGroup.setFieldValue("UserGroupId", groupId);
			newGroup.setFieldValue("UserGroupName", groupName);
			newGroup.insert();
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
		DravedorRecord sysUserGroupRelation = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupRelation(), hql,
				new Object[]{userId, groupId});
		if (sysUserGroupRelation == null) {
			DravedorRecord sug = LoadClass.NewInstance(LoadClass.SysUserGroupRelation());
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
		List<DravedorRecord> toGroupRelations = DAOHelper.getRecordList(LoadClass.SysUserGroupRelation(), hql,true);
		for (DravedorRecord toGroupRelation : toGroupRelations) {
			toGroupRelation.delete();
		}
		hql = "from SysUserGroupRelation sug where sug.UserId ='" + String.valueOf(fromUserId).replace("'", "''") + "'";
		List<DravedorRecord> fromGroupRelations = DAOHelper.getRecordList(LoadClass.SysUserGroupRelation(), hql);
		for (DravedorRecord fromGroupRelation : fromGroupRelations) {
			fromGroupRelation.setFieldValue("UserId", toUserId);
			fromGroupRelation.insert();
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
		List<DravedorRecord> auths = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql,true);
		for (DravedorRecord auth : auths) {
			auth.delete();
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
		List<DravedorRecord> auths = DAOHelper.findList(LoadClass.SysUserGroupAuthority(), hql,true);
		for (DravedorRecord auth : auths) {
			auth.delete();
		}
		DravedorSession.ttscommit();
		JSONObject result = new JSONObject();
		result.put("errcode", 0);
		result.put("message", "清空成功");
		return result.toJSONString();
	}

	public JSONObject createFormTree(String menuitemId) {
		JSONObject obj = new JSONObject();
		Collection<GOT_Entity> menuItems = GOTHelper.getEntitys(EntityType.MenuItem);
		for (Object object : menuItems) {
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

	/**
	 * Builds the authority and data-source tree for a menu item, collecting form data
	 * sources, their fields and form design items into a single JSON result.
	 */
	public JSONObject HightScreen(String menuitemId,String userId,String groupId) {
		JSONArray recordarray = new JSONArray();
		JSONObject obj = new JSONObject();
		// Every menu item is scanned and the id is compared exactly. Only the first-found match
		// matters in practice, but a duplicate id would overwrite design, datasources and data
		// with the later item's results.
		Collection<GOT_Entity> menuItems = GOTHelper.getEntitys(EntityType.MenuItem);
		for (Object object : menuItems) {
			GOT_MenuItem menuitem = (GOT_MenuItem) object;
			String id = menuitem.getId();
			// getId() is called on each menu item before comparing, so a menu item with a null id
			// throws. A menuitemId that matches nothing returns an empty object.
			if(id.equals(menuitemId)) {
				JSONArray fdsarray = new JSONArray();
				JSONArray dsarray = new JSONArray();
				JSONObject datasources = new JSONObject();
				// The fixed id "FormDataSources" is both the parent id of every data source node
				// and the form item id used in authority lookups for this root.
				datasources.put("id", "FormDataSources");
				datasources.put("type", "DataSources");
				datasources.put("name", "DataSources");
				datasources.put("label", "DataSources");
				datasources.put("pId", "root");
				// Default flags are all off, with attachment as 0. Actual permissions come only
				// from the records in "data", which the client has to match to nodes by
				// authorityFormItemId.
				datasources.put("attachment", 0);
				datasources.put("delete", false);
				datasources.put("edit", false);
				datasources.put("export", false);
				datasources.put("new", false);
				datasources.put("query", false);
				datasources.put("save", false);
				datasources.put("visible", false);
				datasources.put("allowAttachment", false);
				// Group authority is queried only when groupId is non-blank. Both group and user
				// records may be collected, and "data" keeps them side by side without merging.
				if(StringHelper.isNotBlank(groupId)) {
					 String hql = "from SysUserGroupAuthority s "
								+ "where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserGroupId = ?";
						// getUniqueRecord expects at most one matching row. A null result only
						// means no record is added, and the tree node keeps its default flags.
						DravedorRecord authrecordgroup = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql,
								new Object[] { menuitemId, "FormDataSources",groupId });
						if (authrecordgroup != null) {
							JSONObject record = new JSONObject();
							record.put("authorityNodeType", 2);
							record.put("authorityModuleId", 0);
							record.put("authorityMenuItemId", menuitemId);
							record.put("authorityFormItemId", "FormDataSources");
							record.put("attachment", authrecordgroup.getFieldValue("AuthorityType_Attachment"));
							record.put("delete", authrecordgroup.getFieldValue("AuthorityType_Delete"));
							record.put("edit", authrecordgroup.getFieldValue("AuthorityType_Edit"));
							record.put("export", authrecordgroup.getFieldValue("AuthorityType_Export"));
							record.put("new", authrecordgroup.getFieldValue("AuthorityType_New"));
							record.put("query", authrecordgroup.getFieldValue("AuthorityType_Query"));
							record.put("save", authrecordgroup.getFieldValue("AuthorityType_Save"));
							record.put("visible", authrecordgroup.getFieldValue("AuthorityType_Visible"));
							recordarray.add(record);
						}
				} 
				if(StringHelper.isNotBlank(userId)) {
					String hql = "from SysUserAuthority s "
							+ "where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserId = ?";
					DravedorRecord authrecordusr = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
							new Object[] { menuitemId, "FormDataSources", userId });
					if (authrecordusr != null) {
						JSONObject record = new JSONObject();
						record.put("authorityNodeType", 2);
						record.put("authorityModuleId", 0);
						record.put("authorityMenuItemId", menuitemId);
						record.put("authorityFormItemId", "FormDataSources");
						record.put("attachment", authrecordusr.getFieldValue("AuthorityType_Attachment"));
						record.put("delete", authrecordusr.getFieldValue("AuthorityType_Delete"));
						record.put("edit", authrecordusr.getFieldValue("AuthorityType_Edit"));
						record.put("export", authrecordusr.getFieldValue("AuthorityType_Export"));
						record.put("new", authrecordusr.getFieldValue("AuthorityType_New"));
						record.put("query", authrecordusr.getFieldValue("AuthorityType_Query"));
						record.put("save", authrecordusr.getFieldValue("AuthorityType_Save"));
						record.put("visible", authrecordusr.getFieldValue("AuthorityType_Visible"));
						recordarray.add(record);
					}
				}
				dsarray.add(datasources);
				GOT_Form refform = menuitem.getRefForm();
				// The form must exist. A menu item without a referenced form throws here, because
				// getRefForm() is used without a check.
				String entityXml = refform.getEntityXml();
				List<GOT_Form.FormDataSource> formDataSources = refform.getFormDataSources();
				for (GOT_Form.FormDataSource formDataSource : formDataSources) {
					JSONObject formDataSourceobj = new JSONObject();
			        try {
			            // The whole entity XML is reparsed for every data source and again for
			            // every field further down. Any loop over a large form multiplies this
			            // parse cost.
			            Document document = DocumentHelper.parseText(entityXml);
			            Element rootElement = document.getRootElement();
			            Element FormDataSources=(Element)rootElement.selectSingleNode("FormDataSources");
			            // Set before the XML loop so the flag is present whenever the XML was read.
			            // The attachment queries below read a missing key as false.
			            formDataSourceobj.put("allowAttachment", false);
			            List<Element> FormDataSourceList = (List) FormDataSources.selectNodes("FormDataSource");
			            for (Element FormDataSource1 : FormDataSourceList) {
			            	String dsid =FormDataSource1.attributeValue("id");
			    	        // Only the XML node whose id attribute matches the model data source
			    	        // is read. If no node matches, the object keeps just its defaults and
			    	        // no GOT_ properties.
			    	        if(formDataSource.getId().equals(dsid)) {
			    	        	// The selectSingleNode results are cast and dereferenced without
			    	        	// null checks. A FormDataSource lacking Properties, or a Property
			    	        	// lacking Name or Value, throws a NullPointerException. That
			    	        	// exception is not a DocumentException, so it leaves the method.
			    	        	Element Properties =(Element)FormDataSource1.selectSingleNode("Properties");
					            List<Element> PropertyList =(List) Properties.selectNodes("Property");
					            for (Element Property : PropertyList) {
					            	Element E_Name =(Element)Property.selectSingleNode("Name");
					            	String Name =E_Name.getTextTrim();
					            	// Only the literal "true" sets the flag, compared
					            	// case-sensitively. "TRUE", "1" or an empty value leave
					            	// allowAttachment false.
					            	if("AllowAttachment".equals(Name)) {
					    				Element E_Value =(Element) Property.selectSingleNode("Value");
					    				String Value =E_Value.getTextTrim();
					    				if("true".equals(Value)) {
					    					formDataSourceobj.put("allowAttachment", true);
					    				}
					            	}
					            	if("AllowChangeQuery".equals(Name)) {
					            		Element E_Value =(Element) Property.selectSingleNode("Value");
					    				String Value =E_Value.getTextTrim();
					    				// The other properties are copied as raw trimmed strings,
					    				// not booleans. A client sees "true" or "false" text, or
					    				// whatever the XML holds.
					    				formDataSourceobj.put("GOT_AllowChangeQuery", Value);
					            	}
					            	if("AllowExport".equals(Name)) {
					            		Element E_Value =(Element) Property.selectSingleNode("Value");
					    				String Value =E_Value.getTextTrim();
					    				formDataSourceobj.put("GOT_AllowExport", Value);
					            	}
					            	if("AllowEdit".equals(Name)) {
					            		Element E_Value =(Element) Property.selectSingleNode("Value");
					    				String Value =E_Value.getTextTrim();
					    				formDataSourceobj.put("GOT_AllowEdit", Value);
					            	}
					            	if("AllowSave".equals(Name)) {
					            		Element E_Value =(Element) Property.selectSingleNode("Value");
					    				String Value =E_Value.getTextTrim();
					    				formDataSourceobj.put("GOT_AllowSave", Value);
					            	}
					            	if("AllowAdd".equals(Name)) {
					            		Element E_Value =(Element) Property.selectSingleNode("Value");
					    				String Value =E_Value.getTextTrim();
					    				formDataSourceobj.put("GOT_AllowAdd", Value);
					            	}
					            	if("AllowDelete".equals(Name)) {
					            		Element E_Value =(Element) Property.selectSingleNode("Value");
					    				String Value =E_Value.getTextTrim();
					    				formDataSourceobj.put("GOT_AllowDelete", Value);
					            	}
					            	if("JoinType".equals(Name)) {
					            		Element E_Value =(Element) Property.selectSingleNode("Value");
					    				String Value =E_Value.getTextTrim();
					    				formDataSourceobj.put("GOT_JoinType", Value);
					            	}
					            }
			    	        }
			            }
			        } catch (DocumentException e1) {
			            e1.printStackTrace();
			        }
					formDataSourceobj.put("id", formDataSource.getId());
					formDataSourceobj.put("name", formDataSource.getName());
					formDataSourceobj.put("label", formDataSource.getName());
					formDataSourceobj.put("type", "Datasource");
					formDataSourceobj.put("pId", "FormDataSources");
					formDataSourceobj.put("attachment", 0);
					formDataSourceobj.put("delete", false);
					formDataSourceobj.put("edit", false);
					formDataSourceobj.put("export", false);
					formDataSourceobj.put("new", false);
					formDataSourceobj.put("query", false);
					formDataSourceobj.put("save", false);
					formDataSourceobj.put("visible", false);
					// Data source nodes are marked as node type 3 in the tree. The authority
					// records collected for them may still carry type 2 or type 3.
					formDataSourceobj.put("authorityNodeType", 3);
					if(StringHelper.isNotBlank(groupId)) {
						String hql = "from SysUserGroupAuthority s "
								+ "where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserGroupId = ?";
						DravedorRecord authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql,
								new Object[] { menuitemId, formDataSource.getId(),groupId });
						if (authrecord != null) {
							JSONObject record = new JSONObject();
							record.put("authorityNodeType", 2);
							record.put("authorityModuleId", 0);
							record.put("authorityMenuItemId", menuitemId);
							record.put("authorityFormItemId", formDataSource.getId());
							record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
							record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
							record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
							record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
							record.put("new", authrecord.getFieldValue("AuthorityType_New"));
							record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
							record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
							record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
							recordarray.add(record);
						}
						// Attachment authority uses node type 3 and is looked up only for data
						// sources whose XML marks AllowAttachment true. Type 2 rows are always
						// queried.
						boolean allowAttachment=formDataSourceobj.getBooleanValue("allowAttachment");
						// A missing key, as when the XML failed to parse, reads as false.
						if(allowAttachment) {
							hql = "from SysUserGroupAuthority s "
									+ "where s.AuthorityNodeType = 3 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserGroupId = ?";
							authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql,
									new Object[] { menuitemId, formDataSource.getId(),groupId });
							if (authrecord != null) {
								JSONObject record = new JSONObject();
								record.put("authorityNodeType", 3);
								record.put("authorityModuleId", 0);
								record.put("authorityMenuItemId", menuitemId);
								record.put("authorityFormItemId", formDataSource.getId());
								record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
								record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
								record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
								record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
								record.put("new", authrecord.getFieldValue("AuthorityType_New"));
								record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
								record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
								record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
								recordarray.add(record);
							}
						}
					}
					if(StringHelper.isNotBlank(userId)) {
						String hql = "from SysUserAuthority s "
								+ "where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserId = ?";
						DravedorRecord authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
								new Object[] { menuitemId, formDataSource.getId(),userId });
						if (authrecord != null) {
							JSONObject record = new JSONObject();
							record.put("authorityNodeType", 2);
							record.put("authorityModuleId", 0);
							record.put("authorityMenuItemId", menuitemId);
							record.put("authorityFormItemId", formDataSource.getId());
							record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
							record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
							record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
							record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
							record.put("new", authrecord.getFieldValue("AuthorityType_New"));
							record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
							record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
							record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
							recordarray.add(record);
						}
						boolean allowAttachment=formDataSourceobj.getBooleanValue("allowAttachment");
						if(allowAttachment) {
							hql = "from SysUserAuthority s "
									+ "where s.AuthorityNodeType = 3 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserId = ?";
							authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
									new Object[] { menuitemId, formDataSource.getId(),userId });
							if (authrecord != null) {
								JSONObject record = new JSONObject();
								record.put("authorityNodeType", 3);
								record.put("authorityModuleId", 0);
								record.put("authorityMenuItemId", menuitemId);
								record.put("authorityFormItemId", formDataSource.getId());
								record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
								record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
								record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
								record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
								record.put("new", authrecord.getFieldValue("AuthorityType_New"));
								record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
								record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
								record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
								recordarray.add(record);
							}
						}
					}
					// A failing table lookup is printed and ignored. The data source then keeps
					// its own name as the label.
					try {
						GOT_Table refTable = formDataSource.getRefTable();
						if(refTable!=null) {
							formDataSourceobj.put("label", refTable.getLabel());
						}
					} catch (Exception e) {
						System.out.print(e.getMessage());
					}
					dsarray.add(formDataSourceobj);
					List<GOT_Form.FormDataSource.FormDataSourceField> dataSourceFields = formDataSource.getDataSourceFields();
					for (GOT_Form.FormDataSource.FormDataSourceField dataSourceField : dataSourceFields) {
						JSONObject dataSourceFieldobj = new JSONObject();
						dataSourceFieldobj.put("type", "Field");
						dataSourceFieldobj.put("id", dataSourceField.getId());
						dataSourceFieldobj.put("name", dataSourceField.getName());
						dataSourceFieldobj.put("label", dataSourceField.getLabel());
						dataSourceFieldobj.put("pId", formDataSource.getId());
						try {
							GOT_Table refTable = formDataSource.getRefTable();
							if(refTable!=null) {
								// This writes the table label onto the data source object again,
								// not onto the field. The field keeps the label from getLabel().
								formDataSourceobj.put("label", refTable.getLabel());
							}
						} catch (Exception e) {
							System.out.print(e.getMessage());
						}
						dataSourceFieldobj.put("attachment", 0);
						dataSourceFieldobj.put("delete", false);
						dataSourceFieldobj.put("edit", false);
						dataSourceFieldobj.put("export", false);
						dataSourceFieldobj.put("new", false);
						dataSourceFieldobj.put("query", false);
						dataSourceFieldobj.put("save", false);
						dataSourceFieldobj.put("visible", false);
						try {
						Document document = DocumentHelper.parseText(entityXml);
						Element rootElement = document.getRootElement();
						 Element FormDataSources=(Element)rootElement.selectSingleNode("FormDataSources");
						 List<Element> FormDataSourceList = (List) FormDataSources.selectNodes("FormDataSource");
						 for (Element FormDataSource1 : FormDataSourceList) {
			            	String dsid =FormDataSource1.attributeValue("id");
			    	        if(formDataSource.getId().equals(dsid)) {
			    	        	    Element FormDataSourceFields= (Element)FormDataSource1.selectSingleNode("FormDataSourceFields");
			    	        	    List<Element> FieldList = (List) FormDataSourceFields.selectNodes("FormDataSourceField");
			    	        	    for (Element Field : FieldList) {
			    	        	    		if(!dataSourceField.getId().equals(Field.attributeValue("id"))) {
			    	        	    			continue;
			    	        	    		}
			    	        	    		Element fieldProperties=(Element)Field.selectSingleNode("Properties");
			    	        	    		List<Element> fieldPropertyList = (List) fieldProperties.selectNodes("Property");
					    	        	    for (Element fieldProperty : fieldPropertyList) {
					    	        	    	Element E_Name =(Element)fieldProperty.selectSingleNode("Name");
							            	String Name =E_Name.getTextTrim();
							    			if("AllowEdit".equals(Name)) {
							    				Element E_Value =(Element) fieldProperty.selectSingleNode("Value");
							    				String Value =E_Value.getTextTrim();
							    				dataSourceFieldobj.put("GOT_AllowEdit", Value);
							    			}
							    			if("Visible".equals(Name)) {
							    				Element E_Value =(Element) fieldProperty.selectSingleNode("Value");
							    				String Value =E_Value.getTextTrim();
							    				dataSourceFieldobj.put("GOT_Visible", Value);
							    			}
					    	        	    } 
			    	        	    	}
			    	        	}
			    	     }
						}catch (Exception e) {
							System.out.println(e);
						}
						if(StringHelper.isNotBlank(groupId)) {
							String hql = "from SysUserGroupAuthority s "
									+ "where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserGroupId = ?";
							DravedorRecord authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql,
									new Object[] { menuitemId, dataSourceField.getId(),groupId });
							if (authrecord != null) {
								JSONObject record = new JSONObject();
								record.put("authorityNodeType", 2);
								record.put("authorityModuleId", 0);
								record.put("authorityMenuItemId", menuitemId);
								record.put("authorityFormItemId", dataSourceField.getId());
								record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
								record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
								record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
								record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
								record.put("new", authrecord.getFieldValue("AuthorityType_New"));
								record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
								record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
								record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
								recordarray.add(record);
							}
							// Field nodes reach dsarray only inside the groupId and userId
							// branches. With both ids blank the tree lists each data source but
							// none of its fields, and with both given each field node is added
							// once per branch.
							dsarray.add(dataSourceFieldobj);
						}
						if(StringHelper.isNotBlank(userId)) {
							String hql = "from SysUserAuthority s "
									+ "where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserId = ?";
							DravedorRecord authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
									new Object[] { menuitemId, dataSourceField.getId(),userId });
							if (authrecord != null) {
								JSONObject record = new JSONObject();
								record.put("authorityNodeType", 2);
								record.put("authorityModuleId", 0);
								record.put("authorityMenuItemId", menuitemId);
								record.put("authorityFormItemId", dataSourceField.getId());
								record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
								record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
								record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
								record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
								record.put("new", authrecord.getFieldValue("AuthorityType_New"));
								record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
								record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
								record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
								recordarray.add(record);
							}
							dsarray.add(dataSourceFieldobj);
						}
					}
				}
				GOT_Form.FormDesign formdesign = refform.getFormDesign();
				JSONObject formdesignobj = new JSONObject();
				// The design root takes the fixed id "0" so that top-level form items can point at
				// it as their parent.
				formdesignobj.put("id", "0");
				formdesignobj.put("type", "Design");
				formdesignobj.put("name", formdesign.getName());
				formdesignobj.put("label", formdesign.getName());
				formdesignobj.put("pId", "root");
				formdesignobj.put("attachment", 0);
				formdesignobj.put("delete", false);
				formdesignobj.put("edit", false);
				formdesignobj.put("export", false);
				formdesignobj.put("new", false);
				formdesignobj.put("query", false);
				formdesignobj.put("save", false);
				formdesignobj.put("visible", false);
				if(StringHelper.isNotBlank(groupId)) {
					String hql = "from SysUserGroupAuthority s "
							+ "where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserGroupId = ?";
					DravedorRecord authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql,
							new Object[] { menuitemId, formdesign.getId(),groupId });
					if (authrecord != null) {
						JSONObject record = new JSONObject();
						record.put("authorityNodeType", 2);
						record.put("authorityModuleId", 0);
						record.put("authorityMenuItemId", menuitemId);
						record.put("authorityFormItemId", formdesign.getId());
						record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
						record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
						record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
						record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
						record.put("new", authrecord.getFieldValue("AuthorityType_New"));
						record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
						record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
						record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
						recordarray.add(record);
					}
					// The design root reaches fdsarray only when an id is present, in the same way
					// as field nodes. With neither groupId nor userId the design tree holds only
					// form items that were added by a branch, which means none.
					fdsarray.add(formdesignobj);
				}
				if(StringHelper.isNotBlank(userId)) {
					String hql = "from SysUserAuthority s "
							+ "where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserId = ?";
					DravedorRecord authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
							new Object[] { menuitemId, formdesign.getId(),userId });
					if (authrecord != null) {
						JSONObject record = new JSONObject();
						record.put("authorityNodeType", 2);
						record.put("authorityModuleId", 0);
						record.put("authorityMenuItemId", menuitemId);
						record.put("authorityFormItemId", formdesign.getId());
						record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
						record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
						record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
						record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
						record.put("new", authrecord.getFieldValue("AuthorityType_New"));
						record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
						record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
						record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
						recordarray.add(record);
					}
					fdsarray.add(formdesignobj);
				}
				List<GOT_Form.FormDesign.FormItem> formitems = formdesign.getFormItems();
				for (GOT_Form.FormDesign.FormItem formitem : formitems) {		
					Map<String, Object> propertyMap = formitem.getPropertyMap();
					JSONObject formitemobj = new JSONObject();
					formitemobj.put("id", formitem.getId());
					formitemobj.put("name", formitem.getName());
					formitemobj.put("label", formitem.getName());
					formitemobj.put("type", "Design");
					// These are the values straight from the property map and may be null.
					// fastjson then stores a null entry for the key.
					formitemobj.put("GOT_AllowEdit", propertyMap.get("AllowEdit"));
					formitemobj.put("GOT_Visible", propertyMap.get("Visible"));
					try {
						Map<String, Object> map =formitem.getPropertyMap();
						Object label = map.get("Label");
						// A null or empty Label keeps the item name as the label. Any other value,
						// even a non-string, replaces it.
						if (null!=label&&!"".equals(label)) {
							formitemobj.put("label",label);
						}
					} catch (Exception e) {
						System.out.print(e.getMessage());
					}
					// Form items without a parent, or whose parent lookup throws, hang under pId
					// "0". That is the id given to the design root above.
					String pId = "0";
					try {
						pId = formitem.getParentFormItem().getId();
					}catch(Exception e) {
						System.out.println(e.getMessage());
					}
					formitemobj.put("pId", pId);
					formitemobj.put("attachment", 0);
					formitemobj.put("delete", false);
					formitemobj.put("edit", false);
					formitemobj.put("export", false);
					formitemobj.put("new", false);
					formitemobj.put("query", false);
					formitemobj.put("save", false);
					formitemobj.put("visible", false);
					if(StringHelper.isNotBlank(groupId)) {
					String hql = "from SysUserGroupAuthority s "
								+ "where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserGroupId = ?";
						DravedorRecord authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql,
								new Object[] { menuitemId, formitem.getId(),groupId });
						if (authrecord != null) {
							JSONObject record = new JSONObject();
							record.put("authorityNodeType", 2);
							record.put("authorityModuleId", 0);
							record.put("authorityMenuItemId", menuitemId);
							record.put("authorityFormItemId", formitem.getId());
							record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
							record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
							record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
							record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
							record.put("new", authrecord.getFieldValue("AuthorityType_New"));
							record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
							record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
							record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
							recordarray.add(record);
						}
						// Form items are added to fdsarray once per non-blank id, so with both
						// groupId and userId the same object appears twice in "design".
						fdsarray.add(formitemobj);
					}
					if(StringHelper.isNotBlank(userId)) {
						String hql = "from SysUserAuthority s "
								+ "where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserId = ?";
						DravedorRecord authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
								new Object[] { menuitemId, formitem.getId(),userId });
						if (authrecord != null) {
							JSONObject record = new JSONObject();
							record.put("authorityNodeType", 2);
							record.put("authorityModuleId", 0);
							record.put("authorityMenuItemId", menuitemId);
							record.put("authorityFormItemId", formitem.getId());
							record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
							record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
							record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
							record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
							record.put("new", authrecord.getFieldValue("AuthorityType_New"));
							record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
							record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
							record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
							recordarray.add(record);
						}
						fdsarray.add(formitemobj);
					}
				}
				// The keys are written only for a matching menu item. Callers must handle a
				// missing "design", "datasources" or "data".
				obj.put("design", fdsarray);
				obj.put("datasources", dsarray);
				obj.put("data", recordarray);
				
			}
		}
		return obj;
	}

	/**
	 * Builds the authority tree for a menu item: data sources, form design and
	 * form items, with the permissions of the given user or of its user groups.
	 */
	public JSONObject HightScreenu(String menuitemId, String userId) {
		// Collects every permission row sent back under "data". The tree nodes themselves go into
		// dsarray (data sources and fields) and fdsarray (design and form items).
		JSONArray recordarray = new JSONArray();
		JSONObject obj = new JSONObject();
		// Every menu item is scanned, not just the first match. If several menu items share the
		// id, each match rebuilds the arrays and rewrites the three keys of obj, so the last match
		// wins. If nothing matches, an empty object is returned.
		Collection<GOT_Entity> menuItems = GOTHelper.getEntitys(EntityType.MenuItem);
		for (Object object : menuItems) {
			GOT_MenuItem menuitem = (GOT_MenuItem) object;
			String id = menuitem.getId();
			// Ids are compared exactly, case included. A menu item with a null id would throw
			// here.
			if (!id.equals(menuitemId)) {
				continue;
			}
			JSONArray fdsarray = new JSONArray();
			JSONArray dsarray = new JSONArray();
			JSONObject datasources = new JSONObject();
			// Fixed root of the data-source branch. Its id "FormDataSources" is also the
			// authorityFormItemId used for its permission rows, and the pId of every data-source
			// node below.
			datasources.put("id", "FormDataSources");
			datasources.put("type", "DataSources");
			datasources.put("name", "DataSources");
			datasources.put("label", "DataSources");
			datasources.put("pId", "root");
			datasources.put("attachment", 0);
			// Tree nodes carry "" for each permission flag. The client reads real values from the
			// matching entries in "data", keyed by menu item and form item id.
			datasources.put("delete", "");
			datasources.put("edit", "");
			datasources.put("export", "");
			datasources.put("new", "");
			datasources.put("query", "");
			datasources.put("save", "");
			datasources.put("visible", "");
			datasources.put("allowAttachment", "");

			// Quotes are doubled so a quote inside userId stays inside the string literal.
			// String.valueOf turns a null userId into the text "null" instead of throwing.
			String hql = "from SysUserAuthority sua where sua.UserId ='" + String.valueOf(userId).replace("'", "''") + "'";
			// This result decides the mode for the whole method. If the user has any
			// SysUserAuthority row at all, only the user's own rows are read. If not, the rows of
			// all the user's groups are merged. Later checks on isEmpty reuse this one result.
			List<DravedorRecord> sysUserAuthorities = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql);
			DravedorRecord authrecord;
			// Group mode: one merged record is built per form item, even when the user has no
			// group or no group has a row. In that case every flag stays "".
			if (sysUserAuthorities.isEmpty()) {
				hql = "from SysUserGroupRelation sugr where sugr.UserId='" + String.valueOf(userId).replace("'", "''") + "'";
				List<DravedorRecord> userRelations = DAOHelper.getRecordList(LoadClass.SysUserGroupRelation(), hql);
				// Starting values matter for the merge below. "" means no group has spoken yet, so
				// a false may fill it in but can never overwrite a true.
				JSONObject record = new JSONObject();
				record.put("authorityNodeType", 2);
				record.put("authorityModuleId", 0);
				record.put("authorityMenuItemId", menuitemId);
				record.put("authorityFormItemId", "FormDataSources");
				record.put("attachment", 0);
				record.put("delete", "");
				record.put("edit", "");
				record.put("export", "");
				record.put("new", "");
				record.put("query", "");
				record.put("save", "");
				record.put("visible", "");

				// Group rows are merged so that true wins over false, whatever the order. Example:
				// group A has delete = false and group B has delete = true; the result is true in
				// either order. With only false rows the result is false. With no rows it stays
				// "".
				for (DravedorRecord userRelation : userRelations) {
					hql = "from SysUserGroupAuthority s where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserGroupId = ?";
					// getUniqueRecord expects at most one row per node type, module, menu item,
					// form item and group. Unlike the string-built queries, these values are bound
					// as parameters.
					DravedorRecord authrecordgroup = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql,
							new Object[] { menuitemId, "FormDataSources", userRelation.getFieldValue("UserGroupId") });
					if (authrecordgroup != null) {
						// The cast needs a non-null Boolean. A null column value throws
						// NullPointerException and aborts the whole request.
						if ((boolean) authrecordgroup.getFieldValue("AuthorityType_Delete") == false) {
							// The check for "" uses reference equality. It matches the "" literal
							// put in above, because equal string literals are the same interned
							// object.
							if (record.get("delete") == null || record.get("delete") == "") {
								record.put("delete", authrecordgroup.getFieldValue("AuthorityType_Delete"));
							}
						} else {
							record.put("delete", authrecordgroup.getFieldValue("AuthorityType_Delete"));
						}
						if ((boolean) authrecordgroup.getFieldValue("AuthorityType_Edit") == false) {
							if (record.get("edit") == null || record.get("edit") == "") {
								record.put("edit", authrecordgroup.getFieldValue("AuthorityType_Edit"));
							}
						} else {
							record.put("edit", authrecordgroup.getFieldValue("AuthorityType_Edit"));
						}
						if ((boolean) authrecordgroup.getFieldValue("AuthorityType_Export") == false) {
							if (record.get("export") == null || record.get("export") == "") {
								record.put("export", authrecordgroup.getFieldValue("AuthorityType_Export"));
							}
						} else {
							record.put("export", authrecordgroup.getFieldValue("AuthorityType_Export"));
						}
						if ((boolean) authrecordgroup.getFieldValue("AuthorityType_New") == false) {
							if (record.get("new") == null || record.get("new") == "") {
								record.put("new", authrecordgroup.getFieldValue("AuthorityType_New"));
							}
						} else {
							record.put("new", authrecordgroup.getFieldValue("AuthorityType_New"));
						}
						if ((boolean) authrecordgroup.getFieldValue("AuthorityType_Query") == false) {
							if (record.get("query") == null || record.get("query") == "") {
								record.put("query", authrecordgroup.getFieldValue("AuthorityType_Query"));
							}
						} else {
							record.put("query", authrecordgroup.getFieldValue("AuthorityType_Query"));
						}
						if ((boolean) authrecordgroup.getFieldValue("AuthorityType_Save") == false) {
							if (record.get("save") == null || record.get("save") == "") {
								record.put("save", authrecordgroup.getFieldValue("AuthorityType_Save"));
							}
						} else {
							record.put("save", authrecordgroup.getFieldValue("AuthorityType_Save"));
						}
						if ((boolean) authrecordgroup.getFieldValue("AuthorityType_Visible") == false) {
							if (record.get("visible") == null || record.get("visible") == "") {
								record.put("visible", authrecordgroup.getFieldValue("AuthorityType_Visible"));
							}
						} else {
							record.put("visible", authrecordgroup.getFieldValue("AuthorityType_Visible"));
						}
					}
				}
				// Added even when no group row was found, so the client always gets an entry for
				// the data-source root in group mode.
				recordarray.add(record);
			} else {
				// User mode: the user's own row is taken as it is, with no merge. If the user has
				// rows elsewhere but none for this node, no entry is added.
				hql = "from SysUserAuthority s where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserId = ?";
				DravedorRecord authrecordusr = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
						new Object[] { menuitemId, "FormDataSources", userId });
				if (authrecordusr != null) {
					JSONObject record = new JSONObject();
					record.put("authorityNodeType", 2);
					record.put("authorityModuleId", 0);
					record.put("authorityMenuItemId", menuitemId);
					record.put("authorityFormItemId", "FormDataSources");
					record.put("attachment", 0);
					record.put("delete", "");
					record.put("edit", "");
					record.put("export", "");
					record.put("new", "");
					record.put("query", "");
					record.put("save", "");
					record.put("visible", "");
					// The user has only one row here, so the record starts at "" and each flag
					// ends up equal to the column value.
					if ((boolean) authrecordusr.getFieldValue("AuthorityType_Delete") == false) {
						if (record.get("delete") == null || record.get("delete") == "") {
							record.put("delete", authrecordusr.getFieldValue("AuthorityType_Delete"));
						}
					} else {
						record.put("delete", authrecordusr.getFieldValue("AuthorityType_Delete"));
					}
					if ((boolean) authrecordusr.getFieldValue("AuthorityType_Edit") == false) {
						if (record.get("edit") == null || record.get("edit") == "") {
							record.put("edit", authrecordusr.getFieldValue("AuthorityType_Edit"));
						}
					} else {
						record.put("edit", authrecordusr.getFieldValue("AuthorityType_Edit"));
					}
					if ((boolean) authrecordusr.getFieldValue("AuthorityType_Export") == false) {
						if (record.get("export") == null || record.get("export") == "") {
							record.put("export", authrecordusr.getFieldValue("AuthorityType_Export"));
						}
					} else {
						record.put("export", authrecordusr.getFieldValue("AuthorityType_Export"));
					}
					if ((boolean) authrecordusr.getFieldValue("AuthorityType_New") == false) {
						if (record.get("new") == null || record.get("new") == "") {
							record.put("new", authrecordusr.getFieldValue("AuthorityType_New"));
						}
					} else {
						record.put("new", authrecordusr.getFieldValue("AuthorityType_New"));
					}
					if ((boolean) authrecordusr.getFieldValue("AuthorityType_Query") == false) {
						if (record.get("query") == null || record.get("query") == "") {
							record.put("query", authrecordusr.getFieldValue("AuthorityType_Query"));
						}
					} else {
						record.put("query", authrecordusr.getFieldValue("AuthorityType_Query"));
					}
					if ((boolean) authrecordusr.getFieldValue("AuthorityType_Save") == false) {
						if (record.get("save") == null || record.get("save") == "") {
							record.put("save", authrecordusr.getFieldValue("AuthorityType_Save"));
						}
					} else {
						record.put("save", authrecordusr.getFieldValue("AuthorityType_Save"));
					}
					if ((boolean) authrecordusr.getFieldValue("AuthorityType_Visible") == false) {
						if (record.get("visible") == null || record.get("visible") == "") {
							record.put("visible", authrecordusr.getFieldValue("AuthorityType_Visible"));
						}
					} else {
						record.put("visible", authrecordusr.getFieldValue("AuthorityType_Visible"));
					}
					record.put("attachment", authrecordusr.getFieldValue("AuthorityType_Attachment"));
					recordarray.add(record);
				}
			}

			dsarray.add(datasources);
			GOT_Form refform = menuitem.getRefForm();
			// The form's raw XML is parsed again for each data source, and again for each field
			// below, to read properties that the model objects do not expose.
			String entityXml = refform.getEntityXml();
			List<GOT_Form.FormDataSource> formDataSources = refform.getFormDataSources();
			// For each data source the order is: node properties from the XML, permission rows,
			// the label from the table, then the node, then its fields. Fields refer back to the
			// data source id as their pId.
			for (GOT_Form.FormDataSource formDataSource : formDataSources) {
				JSONObject formDataSourceobj = new JSONObject();
				try {
					Document document = DocumentHelper.parseText(entityXml);
					Element rootElement = document.getRootElement();
					// Expected shape: FormDataSources/FormDataSource[@id]/Properties/Property with
					// Name and Value children. A missing element throws NullPointerException,
					// which the DocumentException catch below does not handle.
					Element FormDataSources = (Element) rootElement.selectSingleNode("FormDataSources");
					// 附件属性，最终结果为true时表示可以上传附件
					formDataSourceobj.put("allowAttachment", false);
					List<Element> FormDataSourceList = (List) FormDataSources.selectNodes("FormDataSource");
					for (Element FormDataSource : FormDataSourceList) {
						String dsid = FormDataSource.attributeValue("id");
						if (formDataSource.getId().equals(dsid)) {
							Element Properties = (Element) FormDataSource.selectSingleNode("Properties");
							List<Element> PropertyList = (List) Properties.selectNodes("Property");
							for (Element Property : PropertyList) {
								Element E_Name = (Element) Property.selectSingleNode("Name");
								String Name = E_Name.getTextTrim();
								// Only the exact text "true" turns attachments on. Any other
								// value, such as "True" or "1", leaves the flag false.
								if ("AllowAttachment".equals(Name)) {
									Element E_Value = (Element) Property.selectSingleNode("Value");
									String Value = E_Value.getTextTrim();
									if ("true".equals(Value)) {
										formDataSourceobj.put("allowAttachment", true);
									}
								}
								if ("AllowChangeQuery".equals(Name)) {
									Element E_Value = (Element) Property.selectSingleNode("Value");
									String Value = E_Value.getTextTrim();
									// The other design properties are passed on as raw trimmed
									// strings under a GOT_ prefix, so the client can tell them
									// apart from the permission flags.
									formDataSourceobj.put("GOT_AllowChangeQuery", Value);
								}
								if ("AllowExport".equals(Name)) {
									Element E_Value = (Element) Property.selectSingleNode("Value");
									String Value = E_Value.getTextTrim();
									formDataSourceobj.put("GOT_AllowExport", Value);
								}
								if ("AllowEdit".equals(Name)) {
									Element E_Value = (Element) Property.selectSingleNode("Value");
									String Value = E_Value.getTextTrim();
									formDataSourceobj.put("GOT_AllowEdit", Value);
								}
								if ("AllowSave".equals(Name)) {
									Element E_Value = (Element) Property.selectSingleNode("Value");
									String Value = E_Value.getTextTrim();
									formDataSourceobj.put("GOT_AllowSave", Value);
								}
								if ("AllowAdd".equals(Name)) {
									Element E_Value = (Element) Property.selectSingleNode("Value");
									String Value = E_Value.getTextTrim();
									formDataSourceobj.put("GOT_AllowAdd", Value);
								}
								if ("AllowDelete".equals(Name)) {
									Element E_Value = (Element) Property.selectSingleNode("Value");
									String Value = E_Value.getTextTrim();
									formDataSourceobj.put("GOT_AllowDelete", Value);
								}
								if ("JoinType".equals(Name)) {
									Element E_Value = (Element) Property.selectSingleNode("Value");
									String Value = E_Value.getTextTrim();
									formDataSourceobj.put("GOT_JoinType", Value);
								}
							}
						}
					}
				} catch (DocumentException e1) {
					// A parse failure is only printed. The data-source node is still built,
					// without its GOT_ properties and with allowAttachment false.
					e1.printStackTrace();
				}
				// These keys are written after the XML step. The label set here is replaced later
				// by the table's label when there is one.
				formDataSourceobj.put("id", formDataSource.getId());
				formDataSourceobj.put("name", formDataSource.getName());
				formDataSourceobj.put("label", formDataSource.getName());
				formDataSourceobj.put("type", "Datasource");
				formDataSourceobj.put("pId", "FormDataSources");
				formDataSourceobj.put("attachment", 0);
				formDataSourceobj.put("delete", "");
				formDataSourceobj.put("edit", "");
				formDataSourceobj.put("export", "");
				formDataSourceobj.put("new", "");
				formDataSourceobj.put("query", "");
				formDataSourceobj.put("save", "");
				formDataSourceobj.put("visible", "");
				// Node type 3 marks the attachment level of a data source. Type 2 is used for
				// ordinary form items.
				formDataSourceobj.put("authorityNodeType", 3);
				// Group mode for a data source gives two records: the type 2 permissions and the
				// type 3 attachment permissions. Both are added even when empty.
				if (sysUserAuthorities.isEmpty()) {
					JSONObject record = new JSONObject();
					record.put("authorityNodeType", 2);
					record.put("authorityModuleId", 0);
					record.put("authorityMenuItemId", menuitemId);
					record.put("authorityFormItemId", formDataSource.getId());

					JSONObject record2 = new JSONObject();
					record2.put("authorityNodeType", 3);
					record2.put("authorityModuleId", 0);
					record2.put("authorityMenuItemId", menuitemId);
					record2.put("authorityFormItemId", formDataSource.getId());
					record2.put("attachment", 0);
					record2.put("delete", "");
					record2.put("edit", "");
					record2.put("export", "");
					record2.put("new", "");
					record2.put("query", "");
					record2.put("save", "");
					record2.put("visible", "");

					hql = "from SysUserGroupRelation sugr where sugr.UserId='" + String.valueOf(userId).replace("'", "''") + "'";
					List<DravedorRecord> userRelations = DAOHelper.getRecordList(LoadClass.SysUserGroupRelation(), hql);
					for (DravedorRecord userRelation : userRelations) {
						hql = "from SysUserGroupAuthority s where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserGroupId = ?";
						authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql, new Object[] {
								menuitemId, formDataSource.getId(), userRelation.getFieldValue("UserGroupId") });
						if (authrecord != null) {
							// Attachment is merged as a maximum across groups. Example: groups
							// with 1 and 3 give 3. The column must be a Long, because other number
							// types fail the cast. The comparison only runs when the key is
							// already present.
							if ((record.getLong("attachment") != null && record.getLong("attachment") < (Long)
							authrecord.getFieldValue("AuthorityType_Attachment"))) {
								record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
							}
							if ((boolean) authrecord.getFieldValue("AuthorityType_Delete") == false) {
								if (record.get("delete") == null || record.get("delete") == "") {
									record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
								}
							} else {
								record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
							}
							if ((boolean) authrecord.getFieldValue("AuthorityType_Edit") == false) {
								if (record.get("edit") == null || record.get("edit") == "") {
									record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
								}
							} else {
								record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
							}
							if ((boolean) authrecord.getFieldValue("AuthorityType_Export") == false) {
								if (record.get("export") == null || record.get("export") == "") {
									record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
								}
							} else {
								record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
							}
							if ((boolean) authrecord.getFieldValue("AuthorityType_New") == false) {
								if (record.get("new") == null || record.get("new") == "") {
									record.put("new", authrecord.getFieldValue("AuthorityType_New"));
								}
							} else {
								record.put("new", authrecord.getFieldValue("AuthorityType_New"));
							}
							if ((boolean) authrecord.getFieldValue("AuthorityType_Query") == false) {
								if (record.get("query") == null || record.get("query") == "") {
									record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
								}
							} else {
								record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
							}
							if ((boolean) authrecord.getFieldValue("AuthorityType_Save") == false) {
								if (record.get("save") == null || record.get("save") == "") {
									record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
								}
							} else {
								record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
							}
							if ((boolean) authrecord.getFieldValue("AuthorityType_Visible") == false) {
								if (record.get("visible") == null || record.get("visible") == "") {
									record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
								}
							} else {
								record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
							}
						}
						// The type 3 lookup runs only when the data source allows attachments.
						// Otherwise record2 keeps its default values.
						boolean allowAttachment = formDataSourceobj.getBooleanValue("allowAttachment");
						if (allowAttachment) {
							hql = "from SysUserGroupAuthority s where s.AuthorityNodeType = 3 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserGroupId = ?";
							authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql, new Object[] {
									menuitemId, formDataSource.getId(), userRelation.getFieldValue("UserGroupId") });
							if (authrecord != null) {
								// record2 starts with attachment 0, so this keeps the largest
								// group value. Example: 0 then 2 then 1 gives 2.
								if ((record2.getLong("attachment") != null && record2.getLong("attachment") < (Long)
								authrecord.getFieldValue("AuthorityType_Attachment"))) {
									record2.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
								}
								if ((boolean) authrecord.getFieldValue("AuthorityType_Delete") == false) {
									if (record2.get("delete") == null || record2.get("delete") == "") {
										record2.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
									}
								} else {
									record2.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
								}
								if ((boolean) authrecord.getFieldValue("AuthorityType_Edit") == false) {
									if (record2.get("edit") == null || record2.get("edit") == "") {
										record2.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
									}
								} else {
									record2.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
								}
								if ((boolean) authrecord.getFieldValue("AuthorityType_Export") == false) {
									if (record2.get("export") == null || record2.get("export") == "") {
										record2.put("export", authrecord.getFieldValue("AuthorityType_Export"));
									}
								} else {
									record2.put("export", authrecord.getFieldValue("AuthorityType_Export"));
								}
								if ((boolean) authrecord.getFieldValue("AuthorityType_New") == false) {
									if (record2.get("new") == null || record2.get("new") == "") {
										record2.put("new", authrecord.getFieldValue("AuthorityType_New"));
									}
								} else {
									record2.put("new", authrecord.getFieldValue("AuthorityType_New"));
								}
								if ((boolean) authrecord.getFieldValue("AuthorityType_Query") == false) {
									if (record2.get("query") == null || record2.get("query") == "") {
										record2.put("query", authrecord.getFieldValue("AuthorityType_Query"));
									}
								} else {
									record2.put("query", authrecord.getFieldValue("AuthorityType_Query"));
								}
								if ((boolean) authrecord.getFieldValue("AuthorityType_Save") == false) {
									if (record2.get("save") == null || record2.get("save") == "") {
										record2.put("save", authrecord.getFieldValue("AuthorityType_Save"));
									}
								} else {
									record2.put("save", authrecord.getFieldValue("AuthorityType_Save"));
								}
								if ((boolean) authrecord.getFieldValue("AuthorityType_Visible") == false) {
									if (record2.get("visible") == null || record2.get("visible") == "") {
										record2.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
									}
								} else {
									record2.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
								}
							}
						}
					}
					// Both records are added after all groups have been merged, so every group has
					// contributed before the client sees them.
					recordarray.add(record);
					recordarray.add(record2);
				} else {
					// User mode copies the columns directly. A missing row adds nothing, so the
					// client has no entry for this data source.
					hql = "from SysUserAuthority s where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserId = ?";
					authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
							new Object[] { menuitemId, formDataSource.getId(), userId });
					if (authrecord != null) {
						JSONObject record = new JSONObject();
						record.put("authorityNodeType", 2);
						record.put("authorityModuleId", 0);
						record.put("authorityMenuItemId", menuitemId);
						record.put("authorityFormItemId", formDataSource.getId());

						record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
						record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
						record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
						record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
						record.put("new", authrecord.getFieldValue("AuthorityType_New"));
						record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
						record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
						record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));

						recordarray.add(record);
					}
					boolean allowAttachment = formDataSourceobj.getBooleanValue("allowAttachment");
					// The type 3 row is looked up only when the XML allows attachments, matching
					// the group branch.
					if (allowAttachment) {
						hql = "from SysUserAuthority s where s.AuthorityNodeType = 3 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserId = ?";
						authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
								new Object[] { menuitemId, formDataSource.getId(), userId });
						if (authrecord != null) {
							JSONObject record = new JSONObject();
							record.put("authorityNodeType", 3);
							record.put("authorityModuleId", 0);
							record.put("authorityMenuItemId", menuitemId);
							record.put("authorityFormItemId", formDataSource.getId());

							record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
							record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
							record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
							record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
							record.put("new", authrecord.getFieldValue("AuthorityType_New"));
							record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
							record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
							record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));

							recordarray.add(record);
						}
					}

				}
				// This block runs in both modes whenever userId is not blank. In user mode it
				// queries the same rows again and adds them once more.
				if (StringHelper.isNotBlank(userId)) {
					hql = "from SysUserAuthority s where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserId = ?";
					authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
							new Object[] { menuitemId, formDataSource.getId(), userId });
					if (authrecord != null) {
						JSONObject record = new JSONObject();
						record.put("authorityNodeType", 2);
						record.put("authorityModuleId", 0);
						record.put("authorityMenuItemId", menuitemId);
						record.put("authorityFormItemId", formDataSource.getId());

						record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
						record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
						record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
						record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
						record.put("new", authrecord.getFieldValue("AuthorityType_New"));
						record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
						record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
						record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
						recordarray.add(record);
					}
					boolean allowAttachment = formDataSourceobj.getBooleanValue("allowAttachment");
					if (allowAttachment) {
						hql = "from SysUserAuthority s where s.AuthorityNodeType = 3 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserId = ?";
						authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
								new Object[] { menuitemId, formDataSource.getId(), userId });
						if (authrecord != null) {
							JSONObject record = new JSONObject();
							record.put("authorityNodeType", 3);
							record.put("authorityModuleId", 0);
							record.put("authorityMenuItemId", menuitemId);
							record.put("authorityFormItemId", formDataSource.getId());

							record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
							record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
							record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
							record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
							record.put("new", authrecord.getFieldValue("AuthorityType_New"));
							record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
							record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
							record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
							recordarray.add(record);
						}
					}
				}
				try {
					// The table label is preferred over the data-source name. Any failure to
					// resolve the table is printed and the name is kept.
					GOT_Table refTable = formDataSource.getRefTable();
					if (refTable != null) {
						formDataSourceobj.put("label", refTable.getLabel());
					}
				} catch (Exception e) {
					System.out.print(e.getMessage());
				}
				dsarray.add(formDataSourceobj);
				// Field nodes use the data-source id as pId, which places them under their data
				// source in the tree.
				List<GOT_Form.FormDataSource.FormDataSourceField> dataSourceFields = formDataSource.getDataSourceFields();
				for (GOT_Form.FormDataSource.FormDataSourceField dataSourceField : dataSourceFields) {
					JSONObject dataSourceFieldobj = new JSONObject();
					dataSourceFieldobj.put("type", "Field");
					dataSourceFieldobj.put("id", dataSourceField.getId());
					dataSourceFieldobj.put("name", dataSourceField.getName());
					dataSourceFieldobj.put("label", dataSourceField.getLabel());
					dataSourceFieldobj.put("pId", formDataSource.getId());
					dataSourceFieldobj.put("attachment", 0);
					dataSourceFieldobj.put("delete", "");
					dataSourceFieldobj.put("edit", "");
					dataSourceFieldobj.put("export", "");
					dataSourceFieldobj.put("new", "");
					dataSourceFieldobj.put("query", "");
					dataSourceFieldobj.put("save", "");
					dataSourceFieldobj.put("visible", "");
					try {
						Document document = DocumentHelper.parseText(entityXml);
						Element rootElement = document.getRootElement();
						Element FormDataSources = (Element) rootElement.selectSingleNode("FormDataSources");
						List<Element> FormDataSourceList = (List) FormDataSources.selectNodes("FormDataSource");
						for (Element FormDataSource : FormDataSourceList) {
							String dsid = FormDataSource.attributeValue("id");
							if (formDataSource.getId().equals(dsid)) {
								Element FormDataSourceFields = (Element) FormDataSource
										.selectSingleNode("FormDataSourceFields");
								List<Element> FieldList = (List) FormDataSourceFields.selectNodes("FormDataSourceField");
								for (Element Field : FieldList) {
									if (!dataSourceField.getId().equals(Field.attributeValue("id"))) {
										continue;
									}
									Element fieldProperties = (Element) Field.selectSingleNode("Properties");
									List<Element> fieldPropertyList = (List) fieldProperties.selectNodes("Property");
									for (Element fieldProperty : fieldPropertyList) {
										Element E_Name = (Element) fieldProperty.selectSingleNode("Name");
										String Name = E_Name.getTextTrim();
										if ("AllowEdit".equals(Name)) {
											Element E_Value = (Element) fieldProperty.selectSingleNode("Value");
											String Value = E_Value.getTextTrim();
											dataSourceFieldobj.put("GOT_AllowEdit", Value);
										}
										if ("Visible".equals(Name)) {
											Element E_Value = (Element) fieldProperty.selectSingleNode("Value");
											String Value = E_Value.getTextTrim();
											dataSourceFieldobj.put("GOT_Visible", Value);
										}
									}
								}
							}
						}
					} catch (Exception e) {
						// Any failure while reading the XML is printed, and the field keeps its
						// default values.
						System.out.println(e);
					}
					// Field rows follow the same mode as the rest of the method: the user's own
					// rows if any exist, else the merged group rows.
					if (!sysUserAuthorities.isEmpty()) {
						hql = "from SysUserAuthority s where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserId = ?";
						authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
								new Object[] { menuitemId, dataSourceField.getId(), userId });
						if (authrecord != null) {
							JSONObject record = new JSONObject();
							record.put("authorityNodeType", 2);
							record.put("authorityModuleId", 0);
							record.put("authorityMenuItemId", menuitemId);
							// Rows are keyed by the field id alone, so a field id must be unique
							// among form items of the menu item to get its own permissions.
							record.put("authorityFormItemId", dataSourceField.getId());

							record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
							record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
							record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
							record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
							record.put("new", authrecord.getFieldValue("AuthorityType_New"));
							record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
							record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
							record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));

							recordarray.add(record);
						}
						// The field node is added in both modes, whether or not a permission row
						// exists.
						dsarray.add(dataSourceFieldobj);
					} else {
						hql = "from SysUserGroupRelation sugr where sugr.UserId = '" + String.valueOf(userId).replace("'", "''") + "'";
						List<DravedorRecord> userRelations = DAOHelper.getRecordList(LoadClass.SysUserGroupRelation(),
								hql);
						// This record has no attachment or flag keys at first. getLong returns
						// null, so attachment is never merged here, and flags are filled in from
						// the first group that has a row.
						JSONObject record = new JSONObject();
						record.put("authorityNodeType", 2);
						record.put("authorityModuleId", 0);
						record.put("authorityMenuItemId", menuitemId);
						record.put("authorityFormItemId", dataSourceField.getId());

						for (DravedorRecord userRelation : userRelations) {
							hql = "from SysUserGroupAuthority s where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserGroupId = ?";
							authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql,
									new Object[] { menuitemId, dataSourceField.getId(),
											userRelation.getFieldValue("UserGroupId") });
							if (authrecord != null) {

								// getLong returns null for an absent key, so the comparison is
								// skipped unless attachment was set earlier.
								if ((record.getLong("attachment") != null && record.getLong("attachment") < (Long)
								authrecord.getFieldValue("AuthorityType_Attachment"))) {
									record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
								}
								if ((boolean) authrecord.getFieldValue("AuthorityType_Delete") == false) {
									if (record.get("delete") == null || record.get("delete") == "") {
										record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
									}
								} else {
									record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
								}
								if ((boolean) authrecord.getFieldValue("AuthorityType_Edit") == false) {
									if (record.get("edit") == null || record.get("edit") == "") {
										record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
									}
								} else {
									record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
								}
								if ((boolean) authrecord.getFieldValue("AuthorityType_Export") == false) {
									if (record.get("export") == null || record.get("export") == "") {
										record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
									}
								} else {
									record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
								}
								if ((boolean) authrecord.getFieldValue("AuthorityType_New") == false) {
									if (record.get("new") == null || record.get("new") == "") {
										record.put("new", authrecord.getFieldValue("AuthorityType_New"));
									}
								} else {
									record.put("new", authrecord.getFieldValue("AuthorityType_New"));
								}
								if ((boolean) authrecord.getFieldValue("AuthorityType_Query") == false) {
									if (record.get("query") == null || record.get("query") == "") {
										record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
									}
								} else {
									record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
								}
								if ((boolean) authrecord.getFieldValue("AuthorityType_Save") == false) {
									if (record.get("save") == null || record.get("save") == "") {
										record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
									}
								} else {
									record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
								}
								if ((boolean) authrecord.getFieldValue("AuthorityType_Visible") == false) {
									if (record.get("visible") == null || record.get("visible") == "") {
										record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
									}
								} else {
									record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
								}
							}
						}
						dsarray.add(dataSourceFieldobj);
						recordarray.add(record);
					}
				}

			}

			// The design root has id "". Its permission rows use formdesign.getId(), which may
			// differ from that id.
			GOT_Form.FormDesign formdesign = refform.getFormDesign();
			JSONObject formdesignobj = new JSONObject();
			formdesignobj.put("id", "");
			formdesignobj.put("type", "Design");
			formdesignobj.put("name", formdesign.getName());
			formdesignobj.put("label", formdesign.getName());
			formdesignobj.put("pId", "root");
			formdesignobj.put("attachment", 0);
			formdesignobj.put("delete", "");
			formdesignobj.put("edit", "");
			formdesignobj.put("export", "");
			formdesignobj.put("new", "");
			formdesignobj.put("query", "");
			formdesignobj.put("save", "");
			formdesignobj.put("visible", "");
			// Same mode rule as above. In group mode the record starts without attachment or flag
			// keys.
			if (sysUserAuthorities.isEmpty()) {
				hql = "from SysUserGroupRelation sugr where sugr.UserId = '" + String.valueOf(userId).replace("'", "''") + "'";
				List<DravedorRecord> userRelations = DAOHelper.getRecordList(LoadClass.SysUserGroupRelation(), hql);
				JSONObject record = new JSONObject();
				record.put("authorityNodeType", 2);
				record.put("authorityModuleId", 0);
				record.put("authorityMenuItemId", menuitemId);
				record.put("authorityFormItemId", formdesign.getId());

				for (DravedorRecord userRelation : userRelations) {
					hql = "from SysUserGroupAuthority s where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserGroupId = ?";
					authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql,
							new Object[] { menuitemId, formdesign.getId(), userRelation.getFieldValue("UserGroupId") });
					if (authrecord != null) {
						if (record.getLong("attachment") != null && record.getLong("attachment") < (Long) authrecord
								.getFieldValue("AuthorityType_Attachment")) {
							record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
						}
						if ((boolean) authrecord.getFieldValue("AuthorityType_Delete") == false) {
							if (record.get("delete") == null || record.get("delete") == "") {
								record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
							}
						} else {
							record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
						}
						if ((boolean) authrecord.getFieldValue("AuthorityType_Edit") == false) {
							if (record.get("edit") == null || record.get("edit") == "") {
								record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
							}
						} else {
							record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
						}
						if ((boolean) authrecord.getFieldValue("AuthorityType_Export") == false) {
							if (record.get("export") == null || record.get("export") == "") {
								record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
							}
						} else {
							record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
						}
						if ((boolean) authrecord.getFieldValue("AuthorityType_New") == false) {
							if (record.get("new") == null || record.get("new") == "") {
								record.put("new", authrecord.getFieldValue("AuthorityType_New"));
							}
						} else {
							record.put("new", authrecord.getFieldValue("AuthorityType_New"));
						}
						if ((boolean) authrecord.getFieldValue("AuthorityType_Query") == false) {
							if (record.get("query") == null || record.get("query") == "") {
								record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
							}
						} else {
							record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
						}
						if ((boolean) authrecord.getFieldValue("AuthorityType_Save") == false) {
							if (record.get("save") == null || record.get("save") == "") {
								record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
							}
						} else {
							record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
						}
						if ((boolean) authrecord.getFieldValue("AuthorityType_Visible") == false) {
							if (record.get("visible") == null || record.get("visible") == "") {
								record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
							}
						} else {
							record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
						}
					}
				}
				// Added even when no group had a row for the design.
				recordarray.add(record);
				fdsarray.add(formdesignobj);
			} else {
				hql = "from SysUserAuthority s where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserId = ?";
				authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
						new Object[] { menuitemId, formdesign.getId(), userId });
				if (authrecord != null) {
					JSONObject record = new JSONObject();
					record.put("authorityNodeType", 2);
					record.put("authorityModuleId", 0);
					record.put("authorityMenuItemId", menuitemId);
					record.put("authorityFormItemId", formdesign.getId());
					record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
					record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
					record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
					record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
					record.put("new", authrecord.getFieldValue("AuthorityType_New"));
					record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
					record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
					record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
					recordarray.add(record);
				}
				fdsarray.add(formdesignobj);
			}
			// Form items are placed under their parent item's id. Top-level items get pId "",
			// because getParentFormItem fails there and the error is only printed.
			List<GOT_Form.FormDesign.FormItem> formitems = formdesign.getFormItems();
			for (GOT_Form.FormDesign.FormItem formitem : formitems) {
				Map<String, Object> propertyMap = formitem.getPropertyMap();
				JSONObject formitemobj = new JSONObject();
				formitemobj.put("id", formitem.getId());
				formitemobj.put("name", formitem.getName());
				formitemobj.put("label", formitem.getName());
				formitemobj.put("type", "Design");
				// These raw property values, possibly null, are sent to the client under a GOT_
				// prefix.
				formitemobj.put("GOT_AllowEdit", propertyMap.get("AllowEdit"));
				formitemobj.put("GOT_Visible", propertyMap.get("Visible"));

				try {
					Map<String, Object> map = formitem.getPropertyMap();
					Object label = map.get("Label");
					// The check for "" is by reference. Only a Label that is non-null and not the
					// same "" object replaces the name.
					if (label != null && label != "") {
						formitemobj.put("label", label);
					}
				} catch (Exception e) {
					System.out.print(e.getMessage());
				}

				String pId = "";
				try {
					// A missing parent throws, and this is caught. pId then stays "" instead of
					// failing the item.
					pId = formitem.getParentFormItem().getId();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
				formitemobj.put("pId", pId);
				formitemobj.put("attachment", 0);
				formitemobj.put("delete", "");
				formitemobj.put("edit", "");
				formitemobj.put("export", "");
				formitemobj.put("new", "");
				formitemobj.put("query", "");
				formitemobj.put("save", "");
				formitemobj.put("visible", "");
				// In user mode the node is always added, and the record only when the user has a
				// row for this item.
				if (!sysUserAuthorities.isEmpty()) {
					hql = "from SysUserAuthority s where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserId = ?";
					authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
							new Object[] { menuitemId, formitem.getId(), userId });
					if (authrecord != null) {
						JSONObject record = new JSONObject();
						record.put("authorityNodeType", 2);
						record.put("authorityModuleId", 0);
						record.put("authorityMenuItemId", menuitemId);
						record.put("authorityFormItemId", formitem.getId());

						record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
						record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
						record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
						record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
						record.put("new", authrecord.getFieldValue("AuthorityType_New"));
						record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
						record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
						record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
						recordarray.add(record);
					}
					fdsarray.add(formitemobj);
				} else {
					// The group query runs again for each form item. Its result could be the same
					// every time, because userId does not change.
					hql = "from SysUserGroupRelation sugr where sugr.UserId = '" + String.valueOf(userId).replace("'", "''") + "'";
					List<DravedorRecord> userRelations = DAOHelper.getRecordList(LoadClass.SysUserGroupRelation(), hql);
					JSONObject record = new JSONObject();
					record.put("authorityNodeType", 2);
					record.put("authorityModuleId", 0);
					record.put("authorityMenuItemId", menuitemId);
					record.put("authorityFormItemId", formitem.getId());

					for (DravedorRecord userRelation : userRelations) {
						hql = "from SysUserGroupAuthority s where s.AuthorityNodeType = 2 and s.AuthorityModuleId = 0 and s.AuthorityMenuItemId =? and s.AuthorityFormItemId = ? and s.UserGroupId = ?";
						authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql, new Object[] {
								menuitemId, formitem.getId(), userRelation.getFieldValue("UserGroupId") });
						if (authrecord != null) {
							// This record starts without attachment, so getLong returns null and
							// the comparison is skipped.
							if (record.getLong("attachment") != null
									&& record.getLong("attachment") < (Long) authrecord
											.getFieldValue("AuthorityType_Attachment")) {
								record.put("attachment", authrecord.getFieldValue("AuthorityType_Attachment"));
							}
							if ((boolean) authrecord.getFieldValue("AuthorityType_Delete") == false) {
								if (record.get("delete") == null || record.get("delete") == "") {
									record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
								}
							} else {
								record.put("delete", authrecord.getFieldValue("AuthorityType_Delete"));
							}
							if ((boolean) authrecord.getFieldValue("AuthorityType_Edit") == false) {
								if (record.get("edit") == null || record.get("edit") == "") {
									record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
								}
							} else {
								record.put("edit", authrecord.getFieldValue("AuthorityType_Edit"));
							}
							if ((boolean) authrecord.getFieldValue("AuthorityType_Export") == false) {
								if (record.get("export") == null || record.get("export") == "") {
									record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
								}
							} else {
								record.put("export", authrecord.getFieldValue("AuthorityType_Export"));
							}
							if ((boolean) authrecord.getFieldValue("AuthorityType_New") == false) {
								if (record.get("new") == null || record.get("new") == "") {
									record.put("new", authrecord.getFieldValue("AuthorityType_New"));
								}
							} else {
								record.put("new", authrecord.getFieldValue("AuthorityType_New"));
							}
							if ((boolean) authrecord.getFieldValue("AuthorityType_Query") == false) {
								if (record.get("query") == null || record.get("query") == "") {
									record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
								}
							} else {
								record.put("query", authrecord.getFieldValue("AuthorityType_Query"));
							}
							if ((boolean) authrecord.getFieldValue("AuthorityType_Save") == false) {
								if (record.get("save") == null || record.get("save") == "") {
									record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
								}
							} else {
								record.put("save", authrecord.getFieldValue("AuthorityType_Save"));
							}
							if ((boolean) authrecord.getFieldValue("AuthorityType_Visible") == false) {
								if (record.get("visible") == null || record.get("visible") == "") {
									record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
								}
							} else {
								record.put("visible", authrecord.getFieldValue("AuthorityType_Visible"));
							}
						}
					}
					// One merged record is added per form item, even when no group has a row.
					recordarray.add(record);
					fdsarray.add(formitemobj);
				}
			}
			// The three arrays are written only after the matching menu item is fully processed.
			// Output keys: design (design and items), datasources (data-source tree), data
			// (permission rows).
			obj.put("design", fdsarray);
			obj.put("datasources", dsarray);
			obj.put("data", recordarray);
		}
		return obj;
	}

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

				DravedorRecord groupauth = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql, new Object[] { menuItemId, groupId, id }, true);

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

				DravedorRecord userauth = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql, new Object[] { menuItemId, userId, id }, true);

				if (userauth != null) {

					userauth.setFieldValue("UserId", userId);
					userauth.setFieldValue("AuthorityModuleId", "0");
					userauth.setFieldValue("AuthorityMenuItemId", menuItemId);
					userauth.setFieldValue("AuthorityFormItemId", id);
					userauth.setFieldValue("AuthorityNodeType", authorityNodeType);
					userauth.setFieldValue("AuthorityType_Delete", auth_delete);
					userauth.setFieldValue("AuthorityType_Edit", auth_edit);
					userauth.setFieldValue("AuthorityType_Export", auth_export);
					userauth.setFieldValue("AuthorityType_New", auth_new);
					userauth.setFieldValue("AuthorityType_Query", auth_query);
					userauth.setFieldValue("AuthorityType_Save", auth_save);
					userauth.setFieldValue("AuthorityType_Visible", auth_visible);

					userauth.update();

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
						DravedorRecord newauth = LoadClass.NewInstance(LoadClass.SysUserGroupAuthority());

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

						newauth.init();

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

			String itemName = clditem.getName();
			String itemId = clditem.getId();

			JSONObject itemobj = new JSONObject();
			itemobj.put("items", "");

			if (clditem.getChildFormItems().size() > 0) {
				JSONObject cldobj = childitems(clditem);
				itemobj.putAll(cldobj);
			}

			itemobj.put("name", itemName);
			itemobj.put("id", itemId);
			itemobj.put("parentId", id);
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

			String itemName = clditem.getName();
			String itemId = clditem.getId();

			JSONObject itemobj = new JSONObject();
			itemobj.put("items", "");

			if (clditem.getChildFormItems().size() > 0) {
				JSONObject cldobj = childitems(clditem);
				itemobj.putAll(cldobj);
			}

			itemobj.put("name", itemName);
			itemobj.put("id", itemId);
			itemobj.put("parentId", id);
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

		List<DravedorRecord> groupRelations = DAOHelper.getRecordList(LoadClass.SysUserGroupRelation(), hql, new Object[] { groupId }, true);
		
		hql = "from SysUserGroupAuthority suga where suga.UserGroupId = ?";
		
		List<DravedorRecord> groupAuthorities = DAOHelper.getRecordList(LoadClass.SysUserGroupAuthority(), hql, new Object[] { groupId }, true);
		
		for(DravedorRecord one:groupAuthorities) {
			
			one.delete();
		}
		
		for(DravedorRecord one:groupRelations) {
			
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
		JSONArray alonearray = new JSONArray();
		JSONArray underarray = new JSONArray();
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
			alonearray.add(aloneP);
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
			alonearray.add(aloneP2);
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
				alonearray.add(alone);
			}
			layersobj.put("app", apparray);
			layersobj.put("under", underarray);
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
					DravedorRecord userAuth = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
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
					if (userAuth != null) {
						alone.put("visible", userAuth.getFieldValue("AuthorityType_Visible"));
						alone.put("query", userAuth.getFieldValue("AuthorityType_Query"));
						alone.put("export", userAuth.getFieldValue("AuthorityType_Export"));
						alone.put("edit", userAuth.getFieldValue("AuthorityType_Edit"));
						alone.put("save", userAuth.getFieldValue("AuthorityType_Save"));
						alone.put("new", userAuth.getFieldValue("AuthorityType_New"));
						alone.put("delete", userAuth.getFieldValue("AuthorityType_Delete"));
						alone.put("attachment", userAuth.getFieldValue("AuthorityType_Attachment"));
					}

					alone.put("patentId", "60000000");// 该节点的父节点id
					alone.put("refentityId", "");
					hql = "from SysUserAuthority s where s.UserId=? and s.AuthorityNodeType=2 and s.AuthorityMenuItemId =?";
					List<DravedorRecord> userauths = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql,
							new Object[] { userId, id });
					alone.put("special", userauths);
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
	public void sonarray(JSONObject obj, JSONObject pjson, String moduleId, String groupId) {
		JSONArray result = new JSONArray();
		JSONArray jsonArray = obj.getJSONArray("items");
		if (jsonArray != null) {
			for (Object object : jsonArray) {
				String itemModuleId = moduleId;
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

	/**
	 * Walks a menu tree starting at item. Each node becomes one flat JSON entry appended to
	 * apparray, and each level below goes through findItemsUserId2. apparray must not be null.
	 */
	public JSONArray findItemsUserId(String userId, JSONObject item, int level, String moduleId, String parentId,
			String parentmenuname,JSONArray apparray) {
		// Both static arrays are replaced on every top-level call. They are shared by every
		// request this controller serves.
		userarray1 = new JSONArray();
		userarray2 = new JSONArray();

		JSONArray final1 = new JSONArray();
		JSONArray final2 = new JSONArray();
		// An absent or empty "items" array adds nothing, and apparray is returned as it was passed
		// in.
		JSONArray items = item.getJSONArray("items");
		if (items != null) {
			if (!items.isEmpty()) {
				for (Object child : items) {
					JSONObject jsonob = (JSONObject) child;
					JSONObject Properties = (JSONObject) jsonob.get("Properties");
					String id = jsonob.getString("id");
					// Each item must have Properties and Properties.Label, or this throws a
					// NullPointerException. Source is optional, and without it refentityId stays
					// "".
					JSONObject Label = (JSONObject) Properties.get("Label");
					JSONObject RefObject = Properties.getJSONObject("Source");
					String refentityid = "";
					if (RefObject != null) {
						refentityid = RefObject.getString("refentityid");
					}
					JSONObject appinfojson = new JSONObject();

					String name = Label.getString("V");

					// 替换父节点的请求如：/DataList/DataDetailView

					if (parentmenuname.startsWith("/")) {
						parentmenuname = parentmenuname.substring(1, parentmenuname.length());
					}
					appinfojson.put("pmenupath", parentmenuname);

					// Every flag starts as false. This only builds the menu tree, and any granted
					// rights travel separately in "special".
					appinfojson.put("visible", false);
					appinfojson.put("query", false);
					appinfojson.put("export", false);
					appinfojson.put("edit", false);
					appinfojson.put("save", false);
					appinfojson.put("new", false);
					appinfojson.put("delete", false);
					appinfojson.put("attachment", false);
					// The key is spelled "patentId", and readers of this JSON must use that exact
					// name.
					appinfojson.put("patentId", parentId);
					appinfojson.put("refentityId", refentityid);

					if (level == 0) {
						// moduleId is replaced by each top-level item's id and passed down by
						// value, so every descendant is tagged with the module it sits under.
						// Callers at level 0 can pass any moduleId, since it is overwritten before
						// it is used.
						moduleId = jsonob.getString("id");
						appinfojson.put("AuthorityNodeType", "0");
						appinfojson.put("AuthorityModuleId", id);
						appinfojson.put("AuthorityMenuItemId", "0");
						appinfojson.put("type", "");
					} else {
						appinfojson.put("AuthorityNodeType", "1");
						// Nodes below level 0 are always type "1". Only MenuItem and MenuSub nodes
						// receive module and menu item ids.
						if (jsonob.get("qname") != null) {
							if (jsonob.get("qname").equals("MenuItem")) {
								// A MenuItem uses its idInMenu as the menu item id, but the lookup
								// below matches on the node id. That same id is also stored as
								// AuthorityMenuItemIdScreen.
								appinfojson.put("AuthorityMenuItemId", jsonob.get("idInMenu"));
								appinfojson.put("AuthorityModuleId", moduleId);
								appinfojson.put("AuthorityMenuItemIdScreen", id);
								appinfojson.put("type", "qname");
								
								// Type-2 rows for this user and this menu item id are fetched and
								// stored as "special", one flag entry per row.
								String hql = "from SysUserAuthority s where s.UserId=?"
										+ " and s.AuthorityNodeType=2 and s.AuthorityMenuItemId =?";
								List<DravedorRecord> userauths = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql,
										new Object[] { userId, id });
								JSONArray special = new JSONArray();
								for (DravedorRecord userauth : userauths) {
									JSONObject jsobj = new JSONObject();
									jsobj.put("AuthorityNodeType",userauth.getFieldValue("AuthorityNodeType"));
									jsobj.put("AuthorityModuleId",userauth.getFieldValue("AuthorityModuleId"));
									jsobj.put("AuthorityMenuItemId",userauth.getFieldValue("AuthorityMenuItemId"));
									jsobj.put("AuthorityFormItemId",userauth.getFieldValue("AuthorityFormItemId"));
									
									jsobj.put("new",userauth.getFieldValue("AuthorityType_New"));
									jsobj.put("visible", userauth.getFieldValue("AuthorityType_Visible"));
									jsobj.put("edit", userauth.getFieldValue("AuthorityType_Edit"));
									jsobj.put("query", userauth.getFieldValue("AuthorityType_Query"));
									jsobj.put("save", userauth.getFieldValue("AuthorityType_Save"));
									jsobj.put("delete", userauth.getFieldValue("AuthorityType_Delete"));
									jsobj.put("export", userauth.getFieldValue("AuthorityType_Export"));
									special.add(jsobj);
								}
								appinfojson.put("special", special);

							}
							// This check is separate from the MenuItem one, not an else branch. A
							// qname that is neither leaves AuthorityMenuItemId and type unset on a
							// node below level 0.
							if (jsonob.get("qname").equals("MenuSub")) {
								appinfojson.put("AuthorityMenuItemId", id);
								appinfojson.put("AuthorityModuleId", moduleId);
								appinfojson.put("AuthorityMenuItemIdScreen", id);
								appinfojson.put("type", "menuSub");
							}
						}
					}

					appinfojson.put("name", name);
					appinfojson.put("level", level);
					userarray1.add(appinfojson);
					apparray.add(appinfojson);
					// The returned array is reassigned rather than relied on by reference, so the
					// recursive call can return the same array or another one and entries from
					// deeper levels still end up after this node, giving a depth-first pre-order
					// list.
					apparray = findItemsUserId2(userId, jsonob, level + 1, moduleId, id, parentmenuname + "/" + name,apparray);
				}
			}
		}
		
		JSONObject obj = new JSONObject();
		obj.put("app", final1);
		obj.put("under", final2);
		
		return apparray;

	}
	/**
	 * Recursive walker for level 1 and deeper. Its body mirrors findItemsUserId but does not reset
	 * the static arrays, so a nested call never clears entries added earlier in the same walk.
	 */
	public JSONArray findItemsUserId2(String userId, JSONObject item, int level, String moduleId, String parentId,
			String parentmenuname,JSONArray apparray) {
		
		JSONArray items = item.getJSONArray("items");
		if (items != null) {
			if (!items.isEmpty()) {
				for (Object child : items) {
					JSONObject jsonob = (JSONObject) child;
					JSONObject Properties = (JSONObject) jsonob.get("Properties");
					String id = jsonob.getString("id");
					JSONObject Label = (JSONObject) Properties.get("Label");
					JSONObject RefObject = Properties.getJSONObject("Source");
					String refentityid = "";
					if (RefObject != null) {
						refentityid = RefObject.getString("refentityid");
					}
					JSONObject appinfojson = new JSONObject();

					String name = Label.getString("V");

					// 替换父节点的请求如：/DataList/DataDetailView

					if (parentmenuname.startsWith("/")) {
						parentmenuname = parentmenuname.substring(1, parentmenuname.length());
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

					if (level == 0) {
						moduleId = jsonob.getString("id");
						appinfojson.put("AuthorityNodeType", "0");
						appinfojson.put("AuthorityModuleId", id);
						appinfojson.put("AuthorityMenuItemId", "0");
						appinfojson.put("type", "");
					} else {
						appinfojson.put("AuthorityNodeType", "1");
						if (jsonob.get("qname") != null) {
							if (jsonob.get("qname").equals("MenuItem")) {
								appinfojson.put("AuthorityMenuItemId", jsonob.get("idInMenu"));
								appinfojson.put("AuthorityModuleId", moduleId);
								appinfojson.put("AuthorityMenuItemIdScreen", id);
								appinfojson.put("type", "qname");
								
								String hql = "from SysUserAuthority s where s.UserId=?"
										+ " and s.AuthorityNodeType=2 and s.AuthorityMenuItemId =?";
								List<DravedorRecord> userauths = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql,
										new Object[] { userId, id });
								JSONArray special = new JSONArray();
								for (DravedorRecord userauth : userauths) {
									JSONObject jsobj = new JSONObject();
									jsobj.put("AuthorityNodeType",userauth.getFieldValue("AuthorityNodeType"));
									jsobj.put("AuthorityModuleId",userauth.getFieldValue("AuthorityModuleId"));
									jsobj.put("AuthorityMenuItemId",userauth.getFieldValue("AuthorityMenuItemId"));
									jsobj.put("AuthorityFormItemId",userauth.getFieldValue("AuthorityFormItemId"));
									
									jsobj.put("new",userauth.getFieldValue("AuthorityType_New"));
									jsobj.put("visible", userauth.getFieldValue("AuthorityType_Visible"));
									jsobj.put("edit", userauth.getFieldValue("AuthorityType_Edit"));
									jsobj.put("query", userauth.getFieldValue("AuthorityType_Query"));
									jsobj.put("save", userauth.getFieldValue("AuthorityType_Save"));
									jsobj.put("delete", userauth.getFieldValue("AuthorityType_Delete"));
									jsobj.put("export", userauth.getFieldValue("AuthorityType_Export"));
									special.add(jsobj);
								}
								appinfojson.put("special", special);

							}
							if (jsonob.get("qname").equals("MenuSub")) {
								appinfojson.put("AuthorityMenuItemId", id);
								appinfojson.put("AuthorityModuleId", moduleId);
								appinfojson.put("AuthorityMenuItemIdScreen", id);
								appinfojson.put("type", "menuSub");
							}
						}
					}

					appinfojson.put("name", name);
					appinfojson.put("level", level);
					// Nodes are appended to the shared static array as well as to the result.
					userarray1.add(appinfojson);
					apparray.add(appinfojson);
					apparray = findItemsUserId2(userId, jsonob, level + 1, moduleId, id, parentmenuname + "/" + name,apparray);
				}
			}
		}
		
		
		return apparray;

	}
	
	
	/**
	 * Same walk as findItemsUserId, but it keeps only items from the allowed layers and builds a
	 * new array instead of filling one passed in.
	 */
	public JSONArray findItemsUserIdunder(String userId, JSONObject item, int level, String moduleId, String parentId,
			String parentmenuname) {
		JSONArray array=new JSONArray();
		JSONArray items = item.getJSONArray("items");
		if (items != null) {
			if (!items.isEmpty()) {
				for (Object child : items) {
					JSONObject jsonob = (JSONObject) child;
					String createdLayer = jsonob.getString("createdLayer");
					// only items created in these layers are listed
					if(createdLayer.equals("obj")||createdLayer.equals("sys")||createdLayer.equals("iny")||createdLayer.equals("ent")){
					
					JSONObject Properties = (JSONObject) jsonob.get("Properties");
					String id = jsonob.getString("id");
					JSONObject Label = (JSONObject) Properties.get("Label");
					JSONObject RefObject = Properties.getJSONObject("Source");
					String refentityid = "";
					if (RefObject != null) {
						refentityid = RefObject.getString("refentityid");
					}
					JSONObject appinfojson = new JSONObject();

					String name = Label.getString("V");

					// 替换父节点的请求如：/DataList/DataDetailView

					if (parentmenuname.startsWith("/")) {
						parentmenuname = parentmenuname.substring(1, parentmenuname.length());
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

					if (level == 0) {
						moduleId = jsonob.getString("id");
						appinfojson.put("AuthorityNodeType", "0");
						appinfojson.put("AuthorityModuleId", id);
						appinfojson.put("AuthorityMenuItemId", "0");
						appinfojson.put("type", "");
					} else {
						appinfojson.put("AuthorityNodeType", "1");
						if (jsonob.get("qname") != null) {
							if (jsonob.get("qname").equals("MenuItem")) {
								appinfojson.put("AuthorityMenuItemId", jsonob.get("idInMenu"));
								appinfojson.put("AuthorityModuleId", moduleId);
								appinfojson.put("AuthorityMenuItemIdScreen", id);
								appinfojson.put("type", "qname");
								
								String hql = "from SysUserAuthority s where s.UserId=?"
										+ " and s.AuthorityNodeType=2 and s.AuthorityMenuItemId =?";
								List<DravedorRecord> userauths = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql,
										new Object[] { userId, id });
								JSONArray special = new JSONArray();
								for (DravedorRecord userauth : userauths) {
									JSONObject jsobj = new JSONObject();
									jsobj.put("AuthorityNodeType",userauth.getFieldValue("AuthorityNodeType"));
									jsobj.put("AuthorityModuleId",userauth.getFieldValue("AuthorityModuleId"));
									jsobj.put("AuthorityMenuItemId",userauth.getFieldValue("AuthorityMenuItemId"));
									jsobj.put("AuthorityFormItemId",userauth.getFieldValue("AuthorityFormItemId"));
									
									jsobj.put("new",userauth.getFieldValue("AuthorityType_New"));
									jsobj.put("visible", userauth.getFieldValue("AuthorityType_Visible"));
									jsobj.put("edit", userauth.getFieldValue("AuthorityType_Edit"));
									jsobj.put("query", userauth.getFieldValue("AuthorityType_Query"));
									jsobj.put("save", userauth.getFieldValue("AuthorityType_Save"));
									jsobj.put("delete", userauth.getFieldValue("AuthorityType_Delete"));
									jsobj.put("export", userauth.getFieldValue("AuthorityType_Export"));
									special.add(jsobj);
								}
								appinfojson.put("special", special);

							}
							if (jsonob.get("qname").equals("MenuSub")) {
								appinfojson.put("AuthorityMenuItemId", id);
								appinfojson.put("AuthorityModuleId", moduleId);
								appinfojson.put("AuthorityMenuItemIdScreen", id);
								appinfojson.put("type", "menuSub");
							}
						}
					}

					appinfojson.put("name", name);
					appinfojson.put("level", level);
					array.add(appinfojson);
					// Children are gathered into a fresh array and appended right after their
					// parent, so the result is a depth-first pre-order list: a node is followed by
					// all its descendants before its next sibling.
					array.addAll(findItemsUserIdunder(userId, jsonob, level + 1, moduleId, id, parentmenuname + "/" + name));
				}
				}
			}
		}
		
		return array;

	}
	

	/**
	 * Group version of the walk. Rights come from SysUserGroupAuthority keyed by groupId, and
	 * level 0 nodes get no "type" key.
	 */
	public JSONArray findItemsGroupId(String groupId, JSONObject item, int level, String moduleId, String parentId,
			String parentmenuname,JSONArray apparray) {
		JSONArray items = item.getJSONArray("items");
		if (items != null) {
			if (!items.isEmpty()) {
				for (Object child : items) {
					JSONObject jsonob = (JSONObject) child;
					JSONObject Properties = (JSONObject) jsonob.get("Properties");
					String id = jsonob.getString("id");
					JSONObject Label = (JSONObject) Properties.get("Label");

					JSONObject RefObject = Properties.getJSONObject("Source");
					String refentityid = "";
					if (RefObject != null) {
						refentityid = RefObject.getString("refentityid");
					}
					String name = Label.getString("V");

					JSONObject appinfojson = new JSONObject();

					if (parentmenuname.startsWith("/")) {
						parentmenuname = parentmenuname.substring(1, parentmenuname.length());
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

					if (level == 0) {
						moduleId = jsonob.getString("id");
						appinfojson.put("AuthorityNodeType", "0");
						appinfojson.put("AuthorityModuleId", id);
						appinfojson.put("AuthorityMenuItemId", "0");
					} else {
						appinfojson.put("AuthorityNodeType", "1");
						if (jsonob.get("qname") != null) {
							if (jsonob.get("qname").equals("MenuItem")) {
								appinfojson.put("AuthorityMenuItemId", jsonob.get("idInMenu"));
								appinfojson.put("AuthorityModuleId", moduleId);
								appinfojson.put("AuthorityMenuItemIdScreen", id);
								appinfojson.put("type", "qname");
								
								// The filter is on UserGroupId instead of UserId, with the same
								// node type 2 and the same menu item match.
								String hql = "from SysUserGroupAuthority s where s.UserGroupId=?"
										+ " and s.AuthorityNodeType=2 and s.AuthorityMenuItemId =?";
								List<DravedorRecord> ugauths = DAOHelper.getRecordList(LoadClass.SysUserGroupAuthority(),
										hql, new Object[] { groupId, id });
								JSONArray special = new JSONArray();
								for (DravedorRecord ugauth : ugauths) {
									JSONObject jsobj = new JSONObject();
									jsobj.put("AuthorityNodeType",ugauth.getFieldValue("AuthorityNodeType"));
									jsobj.put("AuthorityModuleId",ugauth.getFieldValue("AuthorityModuleId"));
									jsobj.put("AuthorityMenuItemId",ugauth.getFieldValue("AuthorityMenuItemId"));
									jsobj.put("AuthorityFormItemId",ugauth.getFieldValue("AuthorityFormItemId"));
									
									jsobj.put("new",ugauth.getFieldValue("AuthorityType_New"));
									jsobj.put("visible", ugauth.getFieldValue("AuthorityType_Visible"));
									jsobj.put("edit", ugauth.getFieldValue("AuthorityType_Edit"));
									jsobj.put("query", ugauth.getFieldValue("AuthorityType_Query"));
									jsobj.put("save", ugauth.getFieldValue("AuthorityType_Save"));
									jsobj.put("delete", ugauth.getFieldValue("AuthorityType_Delete"));
									jsobj.put("export", ugauth.getFieldValue("AuthorityType_Export"));
									special.add(jsobj);
								}
								appinfojson.put("special", special);

							}
							if (jsonob.get("qname").equals("MenuSub")) {
								appinfojson.put("AuthorityMenuItemId", id);
								appinfojson.put("AuthorityModuleId", moduleId);
								appinfojson.put("AuthorityMenuItemIdScreen", id);
								appinfojson.put("type", "menuSub");
							}
						}
					}
					appinfojson.put("name", name);
					appinfojson.put("level", level);
					
					apparray.add(appinfojson);
					// Deeper levels are handled by findItemsGroupId2, and its result replaces
					// apparray.
					apparray = findItemsGroupId2(groupId, jsonob, level + 1, moduleId, id, parentmenuname + "/" + name,apparray);
				}
				// Both return paths give back apparray, whether or not any items were found.
				return apparray;
			}
		}
			
			
		return apparray;

	}

	/**
	 * 从菜单表多层菜单信息，按照组权限查询
	 * 
	 * @param groupId
	 * @param item
	 * @param level
	 * @param moduleId
	 * @param parentId
	 * @param parentmenuname
	 * @param apparray
	 * @return
	 */
	public JSONArray findItemsGroupId2(String groupId,JSONObject item,int level,String moduleId,String parentId,String parentmenuname,JSONArray apparray){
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
				moduleId = jsonob.getString("id");
				appinfojson.put("AuthorityNodeType", "0");
				appinfojson.put("AuthorityModuleId", id);
				appinfojson.put("AuthorityMenuItemId", "0");
			}else {				
				appinfojson.put("AuthorityNodeType", "1");
				
				if((jsonob.get("qname"))!=null ){
					if((jsonob.get("qname")).equals("MenuItem")){
						appinfojson.put("AuthorityMenuItemId", jsonob.get("idInMenu"));
						appinfojson.put("AuthorityModuleId", moduleId);	
						appinfojson.put("AuthorityMenuItemIdScreen", id);
						appinfojson.put("type", "qname");
						
						//查询出特殊角色
						String hql = "from SysUserGroupAuthority s where s.UserGroupId=? and s.AuthorityNodeType=2 and s.AuthorityMenuItemId =?";
						List<DravedorRecord> ugauths = DAOHelper.getRecordList(LoadClass.SysUserGroupAuthority(), hql, new Object[] {groupId,id});
						JSONArray special = new JSONArray();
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
							special.add(jsobj);
							
						}	
						appinfojson.put("special", special);
					}
					if((jsonob.get("qname")).equals("MenuSub")){
						appinfojson.put("AuthorityMenuItemId", id);
						appinfojson.put("AuthorityModuleId", moduleId);
						appinfojson.put("AuthorityMenuItemIdScreen", id);
						appinfojson.put("type", "menuSub");
					}
				}
			}
			appinfojson.put("name", name);
			appinfojson.put("level", level);
			apparray.add(appinfojson);
			
			apparray = findItemsGroupId2(groupId,jsonob,level+1,moduleId,id,parentmenuname+"/"+name,apparray);	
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
	 * @param moduleId
	 * @param parentId
	 * @param parentmenuname
	 * @return
	 */
	public JSONArray findItemsGroupIdunder(String groupId,JSONObject item,int level,String moduleId,String parentId,String parentmenuname){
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
				moduleId = jsonob.getString("id");
				appinfojson.put("AuthorityNodeType", "0");
				appinfojson.put("AuthorityModuleId", id);
				appinfojson.put("AuthorityMenuItemId", "0");
			}else {				
				appinfojson.put("AuthorityNodeType", "1");
				
				if((jsonob.get("qname"))!=null ){
					if((jsonob.get("qname")).equals("MenuItem")){
						appinfojson.put("AuthorityMenuItemId", jsonob.get("idInMenu"));
						appinfojson.put("AuthorityModuleId", moduleId);	
						appinfojson.put("AuthorityMenuItemIdScreen", id);
						appinfojson.put("type", "qname");
						
						//查询出特殊角色
						String hql = "from SysUserGroupAuthority s where s.UserGroupId=? and s.AuthorityNodeType=2 and s.AuthorityMenuItemId =?";
						List<DravedorRecord> ugauths = DAOHelper.getRecordList(LoadClass.SysUserGroupAuthority(), hql, new Object[] {groupId,id});
						JSONArray special = new JSONArray();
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
							special.add(jsobj);
							
						}	
						appinfojson.put("special", special);
					}
					if((jsonob.get("qname")).equals("MenuSub")){
						appinfojson.put("AuthorityMenuItemId", id);
						appinfojson.put("AuthorityModuleId", moduleId);
						appinfojson.put("AuthorityMenuItemIdScreen", id);
						appinfojson.put("type", "menuSub");
					}
				}
			}
			appinfojson.put("name", name);
			appinfojson.put("level", level);
			apparray.add(appinfojson);
			
			apparray.addAll(findItemsGroupIdunder(groupId,jsonob,level+1,moduleId,id,parentmenuname+"/"+name));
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
	public JSONArray findItemsnull(String userId,JSONObject item,int level,String moduleId,String parentId,String parentmenuname){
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
				moduleId = jsonob.getString("id");
				appinfojson.put("AuthorityNodeType", "0");
				appinfojson.put("AuthorityModuleId", id);
				appinfojson.put("AuthorityMenuItemId", "0");
			}else {				
				appinfojson.put("AuthorityNodeType", "1");
				
				if((jsonob.get("qname"))!=null ){
					if((jsonob.get("qname")).equals("MenuItem")){
						appinfojson.put("AuthorityMenuItemId", jsonob.get("idInMenu"));
						appinfojson.put("AuthorityModuleId", moduleId);	
						appinfojson.put("AuthorityMenuItemIdScreen", id);
					}
					if((jsonob.get("qname")).equals("MenuSub")){
						appinfojson.put("AuthorityMenuItemId", id);
						appinfojson.put("AuthorityModuleId", moduleId);
						appinfojson.put("AuthorityMenuItemIdScreen", id);
						
						//查询权限表 
						userauth = findsua(userId,1,moduleId,id);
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
			
			apparray.addAll(findItemsnull(userId,jsonob,level+1,moduleId,id,parentmenuname+"/"+name));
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
			List<DravedorRecord> userauths = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql,true);
			for (DravedorRecord userauth : userauths) {
				userauth.delete();
			}
		}
		if(StringHelper.isNotBlank(groupId)) {
			hql = "from SysUserGroupAuthority suga where suga.UserGroupId = '" + groupId.replace("'", "''")+"'";
			List<DravedorRecord> ugauths = DAOHelper.findList(LoadClass.SysUserGroupAuthority(), hql, true);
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
                SolutionPluginDefinitionManager solutionplugininstance = ObjectContainer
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
                ApplicationRegistry registry = ObjectContainer.getInstance(ApplicationRegistry.class);
                Application application = registry.loadApplication(apporg);
                List<String> plugins = application.getPlugins();
                for (String pluginId : plugins) {
                    pluginId = pluginId + ".%";
                    hql = "from SysUserAuthority s where s.UserId = ? and (s.AuthorityModuleId like ? or s.AuthorityMenuItemId like ?) and s.AuthorityNodeType != 2 and s.AuthorityNodeType != 3";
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
                hql = "from SysUserGroupAuthority sa where sa.AuthorityMenuItemId = ? and sa.AuthorityNodeType = 2 and sa.UserGroupId = ? and sa.AuthorityFormItemId='0'";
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
                    DravedorRecord usermenu = LoadClass.NewInstance(LoadClass.SysUserAuthority());
                    usermenu.init();
                    usermenu.setFieldValue("UserId", userId);
                    usermenu.setFieldValue("AuthorityNodeType", 2);
                    usermenu.setFieldValue("AuthorityModuleId", "0");
                    usermenu.setFieldValue("AuthorityMenuItemId", authorityMenuItemId);
                    usermenu.setFieldValue("AuthorityFormItemId", AuthorityFormItemId);
                    usermenu.setFieldValue("AuthorityType_Edit", istrue);
                    usermenu.setFieldValue("AuthorityType_Visible", istrue);
                    usermenu.insert();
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
                        DravedorRecord suauth = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
                                new Object[] {AuthorityModuleId, userId}, true);
                        if (suauth == null) {
                            DravedorRecord sysUserAuthority = LoadClass.NewInstance(LoadClass.SysUserAuthority());
                            sysUserAuthority.init();
                            sysUserAuthority.setFieldValue("AuthorityNodeType", 0);
                            sysUserAuthority.setFieldValue("AuthorityModuleId", AuthorityModuleId);
                            sysUserAuthority.setFieldValue("UserId", userId);
                            sysUserAuthority.setFieldValue("AuthorityType_Delete", true);
                            sysUserAuthority.insert();
                        } else {
                            suauth.setFieldValue("AuthorityType_Delete", true);
                            suauth.update();
                        }
                        ids.add(AuthorityModuleId);
                    } else {
                        String hql = "from SysUserAuthority s where s.AuthorityModuleId = ? and s.AuthorityNodeType = 0 and s.UserId = ?";
                        DravedorRecord suauth = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
                                new Object[] {AuthorityModuleId, userId}, true);
                        if (suauth != null) {
                            suauth.setFieldValue("AuthorityType_Delete", false);
                            suauth.update();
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
                DravedorRecord record2 = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
                        new Object[] {AuthorityMenuItemIdScreen, userId}, true);

                hql = "from SysUserAuthority sa where sa.AuthorityMenuItemId = ? and sa.AuthorityNodeType = 2 and sa.UserId = ? and sa.AuthorityFormItemId='0'";
                DravedorRecord record3 = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
                        new Object[] {AuthorityMenuItemIdScreen, userId}, true);

                if (record3 == null) { // 如果原菜单列表中没有这个数据记录，并且其中勾选有任意一项，则将它更新到菜单的权限列表中
                    if ("qname".equals(type)) {
                        DravedorRecord usermenu = LoadClass.NewInstance(LoadClass.SysUserAuthority());
                        usermenu.init();
                        if (!disabled && !newpermit && !visible && !edit && !save && !delete && !export && !query) {
                            continue;
                        }
                        if (disabled) {
                            usermenu.setFieldValue("AuthorityType_Query", false);
                            usermenu.setFieldValue("AuthorityType_Visible", false);
                            usermenu.setFieldValue("AuthorityType_Export", false);
                            usermenu.setFieldValue("AuthorityType_Edit", false);
                            usermenu.setFieldValue("AuthorityType_New", false);
                            usermenu.setFieldValue("AuthorityType_Delete", false);
                            usermenu.setFieldValue("AuthorityType_Save", false);
                        } else {
                            if (visible) {
                                usermenu.setFieldValue("AuthorityType_Query", visible);
                                usermenu.setFieldValue("AuthorityType_Visible", visible);
                            }
                            if (export) {
                                usermenu.setFieldValue("AuthorityType_Query", export);
                                usermenu.setFieldValue("AuthorityType_Visible", export);
                                usermenu.setFieldValue("AuthorityType_Export", export);
                            }
                            if (edit) {
                                usermenu.setFieldValue("AuthorityType_Query", edit);
                                usermenu.setFieldValue("AuthorityType_Visible", edit);
                                usermenu.setFieldValue("AuthorityType_Save", edit);
                                usermenu.setFieldValue("AuthorityType_Edit", edit);
                            }
                            if (newpermit) {
                                usermenu.setFieldValue("AuthorityType_Query", newpermit);
                                usermenu.setFieldValue("AuthorityType_Visible", newpermit);
                                usermenu.setFieldValue("AuthorityType_New", newpermit);
                                usermenu.setFieldValue("AuthorityType_Save", newpermit);
                            }
                            if (delete) {
                                usermenu.setFieldValue("AuthorityType_Query", delete);
                                usermenu.setFieldValue("AuthorityType_Visible", delete);
                                usermenu.setFieldValue("AuthorityType_Delete", delete);
                            }
                        }
                        usermenu.setFieldValue("UserId", userId);
                        usermenu.setFieldValue("AuthorityMenuItemId", AuthorityMenuItemIdScreen);
                        usermenu.setFieldValue("AuthorityModuleId", "0");
                        usermenu.setFieldValue("AuthorityFormItemId", "0");
                        usermenu.setFieldValue("AuthorityNodeType", 2);
                        usermenu.insert();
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
                        DravedorRecord usermenu = LoadClass.NewInstance(LoadClass.SysUserAuthority());
                        usermenu.init();
                        if (!disabled && !newpermit && !visible && !edit && !save && !delete && !export && !query) {
                            continue;
                        }
                        if (disabled) {
                            usermenu.setFieldValue("AuthorityType_Query", false);
                            usermenu.setFieldValue("AuthorityType_Visible", false);
                            usermenu.setFieldValue("AuthorityType_Export", false);
                            usermenu.setFieldValue("AuthorityType_Edit", false);
                            usermenu.setFieldValue("AuthorityType_New", false);
                            usermenu.setFieldValue("AuthorityType_Delete", false);
                            usermenu.setFieldValue("AuthorityType_Save", false);
                        } else {
                            if (visible) {
                                usermenu.setFieldValue("AuthorityType_Query", visible);
                                usermenu.setFieldValue("AuthorityType_Visible", visible);
                            }
                            if (export) {
                                usermenu.setFieldValue("AuthorityType_Query", export);
                                usermenu.setFieldValue("AuthorityType_Visible", export);
                                usermenu.setFieldValue("AuthorityType_Export", export);
                            }
                            if (edit) {
                                usermenu.setFieldValue("AuthorityType_Query", edit);
                                usermenu.setFieldValue("AuthorityType_Visible", edit);
                                usermenu.setFieldValue("AuthorityType_Save", edit);
                                usermenu.setFieldValue("AuthorityType_Edit", edit);
                            }
                            if (newpermit) {
                                usermenu.setFieldValue("AuthorityType_Query", newpermit);
                                usermenu.setFieldValue("AuthorityType_Visible", newpermit);
                                usermenu.setFieldValue("AuthorityType_New", newpermit);
                                usermenu.setFieldValue("AuthorityType_Save", newpermit);
                            }
                            if (delete) {
                                usermenu.setFieldValue("AuthorityType_Query", delete);
                                usermenu.setFieldValue("AuthorityType_Visible", delete);
                                usermenu.setFieldValue("AuthorityType_Delete", delete);
                            }
                        }
                        usermenu.setFieldValue("UserId", userId);
                        usermenu.setFieldValue("AuthorityMenuItemId", AuthorityMenuItemIdScreen);
                        usermenu.setFieldValue("AuthorityModuleId", "0");
                        usermenu.setFieldValue("AuthorityFormItemId", "FormDataSources");
                        usermenu.setFieldValue("AuthorityNodeType", 2);
                        usermenu.insert();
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
                        DravedorRecord usermenu = LoadClass.NewInstance(LoadClass.SysUserAuthority());
                        usermenu.init();
                        usermenu.setFieldValue("UserId", userId);
                        usermenu.setFieldValue("AuthorityNodeType", 1);
                        usermenu.setFieldValue("AuthorityModuleId", AuthorityModuleId);
                        usermenu.setFieldValue("AuthorityMenuItemId", AuthorityMenuItemId);
                        if (disabled) {
                            usermenu.setFieldValue("AuthorityType_Query", false);
                            usermenu.setFieldValue("AuthorityType_Delete", false);
                        } else {
                            if (query) {
                                usermenu.setFieldValue("AuthorityType_Query", query);
                            }
                            if (visible) {
                                usermenu.setFieldValue("AuthorityType_Query", visible);
                            }
                            if (newpermit) {
                                usermenu.setFieldValue("AuthorityType_Query", newpermit);
                                usermenu.setFieldValue("AuthorityType_Delete", newpermit);
                            }
                            if (delete) {
                                usermenu.setFieldValue("AuthorityType_Query", delete);
                                usermenu.setFieldValue("AuthorityType_Delete", delete);
                            }
                        }
                        usermenu.insert();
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
    	if (art_Application == null) {
    		return ResultUtil.errorResult("应用不存在：" + appId);
    	}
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
    	List<DravedorRecord> ugauths = DAOHelper.findList(LoadClass.SysUserGroupAuthority(), null);
    	for (DravedorRecord ugauth : ugauths) {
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
		List<DravedorRecord> relations = DAOHelper.findList(LoadClass.SysUserGroupRelation(), null);
		for (DravedorRecord relation : relations) {
			String UserGroupId = (String)relation.getFieldValue("UserGroupId");
			String UserId = (String)relation.getFieldValue("UserId");
			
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
            	java.util.Date licenseExpireDate = art_Application.getLicenseExpireDate();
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
    		if(StringHelper.isNotBlank(translatorSolutionMainMenu)){
    			parse =  JSONObject.parseObject(translatorSolutionMainMenu);
    		}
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
		return DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql, new Object[] {userId,authorityNodeType,authorityModuleId,authorityMenuItemId});
    	
    }
    
    public DravedorRecord findsuga(String usergroupId,Integer authorityNodeType,String authorityModuleId,String authorityMenuItemId){
    	String hql ="from SysUserGroupAuthority sua where sua.UserGroupId = ? and  sua.AuthorityNodeType = ?  and sua.AuthorityModuleId = ? and sua.AuthorityMenuItemId = ?";
		return DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql, new Object[] {usergroupId,authorityNodeType,authorityModuleId,authorityMenuItemId});
    	
    }

    
    List<String> getalone(String appId){
    	SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(appId);
        if (solutionDefinition==null){
            return Collections.EMPTY_LIST;
        }
        List<String> standAloneMenuItems = new ArrayList();
        List<GOT_MenuItem> menuItems = ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_MenuItem.class);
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
            List<GOT_Menu> menus = ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Menu.class);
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
    
    
    
    public JSONArray findItemsnew(JSONArray arrayfinal,String doMain,JSONObject item,String moduleId,JSONObject appinfojson  ) {
    	JSONArray  array = item.getJSONArray("items");
    
    	if(array==null || array.isEmpty()){
    		return arrayfinal;
    	}
    	for (Object child : array) {
    		JSONObject jsonob = (JSONObject) child;
        	String   qname   = jsonob.getString("qname");
        	if(StringHelper.isBlank(qname)){
        		  moduleId =  jsonob.getString("id");
        		  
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
        		    appinfojson.put("items", findItemsnew(new JSONArray(),doMain,jsonob, moduleId, appinfojson));
        		  }
            		arrayfinal.add(appinfojson);
        	}else{
        		appinfojson = new JSONObject();
        		appinfojson.put("AuthorityNodeType", "1");
        		String id = jsonob.getString("id");
        	    JSONObject Properties  = (JSONObject) jsonob.get("Properties");
        		JSONObject Label  =  (JSONObject) Properties.get("Label");
        		String name = Label.getString("V");
        		if(jsonob.get("qname")!=null){
        			if(jsonob.get("qname").equals("MenuItem")){
        				appinfojson.put("AuthorityMenuItemId", jsonob.get("idInMenu"));
        				appinfojson.put("AuthorityModuleId", moduleId);
        				appinfojson.put("AuthorityMenuItemIdScreen", id);
        				appinfojson.put("type", "qname");
        			}
        			if(jsonob.get("qname").equals("MenuSub")){
        				appinfojson.put("AuthorityMenuItemId", id);
        				appinfojson.put("AuthorityModuleId", moduleId);
        				appinfojson.put("AuthorityMenuItemIdScreen", id);
        				appinfojson.put("type", "menuSub");
        			}
        		}
        		appinfojson.put("name", name);
        		JSONArray jsonArray = jsonob.getJSONArray("items");
        		if(jsonArray != null){
        		 appinfojson.put("items", findItemsnew(new JSONArray(),doMain,jsonob, moduleId, appinfojson));
        		}
        		arrayfinal.add(appinfojson);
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
        	   	arrayfinal.addAll(findItems(array,jsonobj,0,"","","",doMain,application.getId()));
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

	//菜单列表
	public JSONArray findItems(JSONArray array, JSONObject item,
			int level, String moduleId,String parentId,String parentmenuname, String doMain,String appId) {
			JSONArray items = item.getJSONArray("items");
			if(items == null || items.isEmpty()) return array;
			for (Object child : items) {
				JSONObject jsonob = (JSONObject) child;
				JSONObject Properties  = (JSONObject) jsonob.get("Properties");
				String id = jsonob.getString("id");
				JSONObject Label = (JSONObject) Properties.get("Label");
				JSONObject RefObject = Properties.getJSONObject("Source");
				String refentityid = "";
				if(RefObject!= null) refentityid = RefObject.getString("refentityid");
				String name = Label.getString("V");
				JSONObject  appinfojson = new JSONObject();
				if(parentmenuname.startsWith("/")) parentmenuname = parentmenuname.substring(1,parentmenuname.length());
				appinfojson.put("pmenupath",parentmenuname);
				appinfojson.put("parentId",parentId);
				appinfojson.put("refentityId",refentityid);
				appinfojson.put("doMain",doMain);
				appinfojson.put("appId",appId);
				appinfojson.put("icon", "/osweb/appIcons/img/"+appId+".png");
				if (level == 0) {
					moduleId = jsonob.getString("id");
					appinfojson.put("AuthorityNodeType", "0");
					appinfojson.put("AuthorityModuleId", id);
					appinfojson.put("AuthorityMenuItemId", id);
					appinfojson.put("name", name);
					appinfojson.put("level", level);
					appinfojson.put("type", "menu");		
					/*判断是否拥有相关权限*/
					String hql ="from SysUserGroupAuthority sua,SysUserGroupRelation sugr where sua.UserGroupId = sugr.UserGroupId and sugr.UserId =? and sua.AuthorityNodeType = ? and sua.AuthorityModuleId = ?";
					List<Object[]> propertiesList = DAOHelper.getRecordsList(hql, new Object[] {
							UserSession.current().getUserId(),
							0, id });
					//判断用户是否有相关权限
					hql ="from SysUserAuthority sua where  sua.UserId =? and sua.AuthorityNodeType = ? and sua.AuthorityModuleId = ?";
					List<Object[]> propertiesList2 = DAOHelper.getRecordsList(hql, new Object[] {
							UserSession.current().getUserId(),
							0, id });
					if(propertiesList.size()>0||propertiesList2.size()>0||"admin".equals(UserSession.current().getUserId())){
						array.add(appinfojson);
					}
				} else {
					appinfojson.put("AuthorityNodeType", "1");
					if(jsonob.get("qname") != null){
						if(jsonob.get("qname").equals("MenuItem")){
							appinfojson.put("AuthorityMenuItemId", jsonob.get("idInMenu"));
							appinfojson.put("AuthorityModuleId", moduleId);
							appinfojson.put("AuthorityMenuItemIdScreen", id);
							appinfojson.put("type", "qname");
						}
						if(jsonob.get("qname").equals("MenuSub")){
							appinfojson.put("AuthorityMenuItemId",id);
							appinfojson.put("AuthorityModuleId", moduleId);
							appinfojson.put("AuthorityMenuItemIdScreen", id);
							appinfojson.put("type", "menuSub");
						}
					}
					appinfojson.put("name", name);		
					/*判断用户所属用户组是否拥有相关权限*/
					String hql ="from SysUserGroupAuthority sua,SysUserGroupRelation sugr where sua.UserGroupId = sugr.UserGroupId and sugr.UserId =? and sua.AuthorityNodeType = ? and sua.AuthorityModuleId = ? and sua.AuthorityMenuItemId = ?";
					String userId = UserSession.current().getUserId();
					List<Object[]> propertiesList = DAOHelper.getRecordsList(hql, new Object[] {userId,
						appinfojson.getIntValue("AuthorityNodeType"), appinfojson.getString("AuthorityModuleId"),appinfojson.getString("AuthorityMenuItemId") });
					//判断用户是否有相关权限
					hql ="from SysUserAuthority sua where  sua.UserId =? and sua.AuthorityNodeType = ? and sua.AuthorityModuleId = ? and sua.AuthorityMenuItemId = ?";
					List<Object[]> propertiesList2 = DAOHelper.getRecordsList(hql, new Object[] {
							userId,
							appinfojson.getIntValue("AuthorityNodeType"),
							appinfojson.getString("AuthorityModuleId")
							,appinfojson.getString("AuthorityMenuItemId") });
					 /*判断当前登录用户账号是否是admin用户组**/
					hql ="from SysUserGroupRelation sur where sur.UserGroupId = ? and sur.UserId = ?";
					DravedorRecord uniqueRecord = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupRelation(), hql, new Object[] {"admin", UserSession.current().getUserId()});
					if((propertiesList.size()>0||propertiesList2.size()>0 || "admin".equals(userId) ||uniqueRecord!=null) && jsonob.get("qname") != null )
						array.add(appinfojson);
				}
				String pid = moduleId+id+doMain;
				if(StringHelper.isNotBlank(jsonob.getString("idInMenu"))){
					appinfojson.put("id", moduleId+id+doMain+jsonob.get("idInMenu"));
					pid = pid+jsonob.get("idInMenu");
				}else{
					appinfojson.put("id", moduleId+id+doMain);
				}
				array = findItems(array ,jsonob, level + 1, moduleId, pid,parentmenuname+"/"+name,doMain,appId);
			}
		return array;
	}
	
	/*模拟普通用户登录登录到Gongqi（用于dubug）*/
	@PostMapping("/dbgLogin")
	public String dbgLogin(String userId,String password) {
		return LoginHelper.login(userId, password, null, "dynamic").toString();
	}
	
	//查询所有菜单节点颗粒度控制节点
		@GetMapping("/aloneMenu")
		public String  aloneMenu(String appId){
			JSONArray array = new JSONArray();
			List<String> aloneMenu =getalone(appId);
			for(String key : aloneMenu){
				GOT_MenuItem menuitem = (GOT_MenuItem) GOTHelper.getEntity(key);
				JSONObject alone = new JSONObject();
				alone.put("name", menuitem.getLabel());
				String id = menuitem.getId();
				alone.put("AuthorityMenuItemIdScreen", id);
				alone.put("AuthorityNodeType", "1");
				alone.put("AuthorityModuleId", "60000000");
				alone.put("AuthorityMenuItemId", key);
				alone.put("AuthorityFormItemId", "");
				array.add(alone);
			}
			return array.toString();
		}
		
	@GetMapping("/outputPermit")
	public static String outputPermit(String groupId,boolean backupsql,boolean busmap) throws DocumentException, ClassNotFoundException, SQLException{
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("GOT-Configuration");
		Element forms = root.addElement("Forms");
		Element menus = root.addElement("Menus");
		/*查找权限表中有权限的menuItem*/
		String hql = "select distinct(s.AuthorityMenuItemId) from SysUserGroupAuthority s where s.UserGroupId = ? and s.AuthorityNodeType = 2";
		List<Object> MenuItems = DAOHelper.getPropertiesList(hql, new Object[] { groupId});
		for(Object one :MenuItems){
			String menuItemId = (String)one;
			Collection<GOT_Entity> MenuElements = GOTHelper.getEntitys(EntityType.MenuItem);
				for(Object entity :MenuElements){
					GOT_MenuItem menuElement = (GOT_MenuItem) entity;
					String id = menuElement.getId();
					if(id.equals(menuItemId)){
						GOT_Form refForm = menuElement.getRefForm();
						String refFormId = refForm.getId();
						Element form = forms.addElement("Form");
						form.addAttribute("id", refFormId);
						Element Form_FormDataSources = form.addElement("FormDataSources");
						String entityXml = refForm.getEntityXml();
						Document formXml = DocumentHelper.parseText(entityXml);
						Element FormDataSources=(Element)formXml.getRootElement().selectSingleNode("FormDataSources");
						List<Element> FormDataSource = (List) FormDataSources.selectNodes("FormDataSource");
						for (Element selectNode : FormDataSource) {
							String datasourceid = selectNode.attributeValue("id");
							hql = "from SysUserGroupAuthority s where s.AuthorityNodeType = ? and s.AuthorityMenuItemId = ? and s.AuthorityFormItemId = ? and s.UserGroupId = ?";
							DravedorRecord auth = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql, new Object[] {2,menuItemId, datasourceid, groupId}); 
							if(auth != null){
								Element Form_FormDataSource = Form_FormDataSources.addElement("FormDataSource");
								Form_FormDataSource.addAttribute("id", datasourceid);
								Element Properties = Form_FormDataSource.addElement("Properties");
								/*AllowChangeQuery*/
								addProperty("AllowChangeQuery",(boolean) auth.getFieldValue("AuthorityType_Query"),Properties);						
								/*AllowExport*/
								addProperty("AllowExport",(boolean) auth.getFieldValue("AuthorityType_Export"), Properties);
								/*AllowEdit*/
								addProperty("AllowEdit",(boolean) auth.getFieldValue("AuthorityType_Edit"),Properties);
								/*AllowSave*/
								addProperty("AllowSave",(boolean) auth.getFieldValue("AuthorityType_Save"), Properties);
								/*AllowAdd*/
								addProperty("AllowAdd",(boolean) auth.getFieldValue("AuthorityType_New"), Properties);
								/*AllowDelete*/
								addProperty("AllowDelete",(boolean) auth.getFieldValue("AuthorityType_Delete"), Properties);
								Element FormDataSourceFields = (Element) selectNode.selectSingleNode("FormDataSourceFields");
								List<Element> FormDataSourceField = (List) FormDataSourceFields.selectNodes("FormDataSourceField");
								Element Form_FormDataSourceFields = Form_FormDataSource.addElement("FormDataSourceFields");
								for (Element oneFormDataSourceField: FormDataSourceField) {
									String fieldid = oneFormDataSourceField.attributeValue("id");
										hql = "from SysUserGroupAuthority s where s.AuthorityNodeType = ? and s.AuthorityMenuItemId = ? and s.AuthorityFormItemId =? and s.UserGroupId = ?";
										auth = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql, new Object[] {2,menuItemId, fieldid, groupId});
										if(auth != null){
											Element Form_FormDataSourceField = Form_FormDataSourceFields.addElement("FormDataSourceField");
											Form_FormDataSourceField.addAttribute("id", fieldid);
											Element Field_Properties = Form_FormDataSourceField.addElement("Properties");
											Element Property = Field_Properties.addElement("Property");
											Element Field_Name = Property.addElement("Name");
											Field_Name.setText("Visible");
											Element Field_Value = Property.addElement("Value");
											boolean authorityType_Visible = (boolean) auth.getFieldValue("AuthorityType_Visible");
											if(authorityType_Visible) 
											{Field_Value.setText("true");}
											else 
											{Field_Value.setText("false");}
										}	
									}	
								}
							}
						Element FormDesign=(Element)formXml.getRootElement().selectSingleNode("FormDesign");
						List<Element> FormItem = (List) FormDesign.selectNodes("FormItem");
						Element Form_FormDesign = form.addElement("FormDesign");
						addformitem(Form_FormDesign,FormItem,menuItemId,groupId);
						}
					}
				}	
		/*查找权限表中有权限的menu*/
		hql = "select distinct(s.AuthorityModuleId) from SysUserGroupAuthority s where s.UserGroupId = ? and s.AuthorityNodeType = 1";
		List<Object> Menus = DAOHelper.getPropertiesList(hql, new Object[] { groupId});
		for(Object one :Menus)
		{
			String menuId = (String)one;
			if("60000000".equals(menuId)) continue;
			hql = "from SysUserGroupAuthority s where s.UserGroupId = ? and s.AuthorityNodeType = ? and s.AuthorityModuleId = ?";
			DravedorRecord MenuAuth = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql, new Object[] { groupId,0,menuId});
			Element Menu = menus.addElement("Menu");
			Menu.addAttribute("id", menuId);
			Element Properties = Menu.addElement("Properties");
			Element Property = Properties.addElement("Property");
			Element Name = Property.addElement("Name");
			Name.setText("Visible");
			Element Value =Property.addElement("Value");
			if(MenuAuth==null){
				Value.setText("false");
			}else {
				if((boolean) MenuAuth.getFieldValue("AuthorityType_Query")||(boolean) MenuAuth.getFieldValue("AuthorityType_Delete")){
					Value.setText("true");
				}else{
					Value.setText("false");
				}
			}
			hql = "from SysUserGroupAuthority s where s.UserGroupId = ?  and s.AuthorityNodeType = 1 and s.AuthorityModuleId = ?";
			Collection<GOT_Entity> MenuElements = GOTHelper.getEntitys(EntityType.Menu);
			for(Object  entity : MenuElements){
				GOT_Menu menu = (GOT_Menu) entity;
				String id = menu.getId();
				if(id.equals(menuId)){
					String entityXml = menu.getEntityXml();
					Document menuxml = DocumentHelper.parseText(entityXml);
					List elements = menuxml.getRootElement().elements();
					for(Object  node : elements){
						Element child = (Element) node;
						addnode(Menu,child,groupId,menuId);
					}
				}
			}
		}
		if(backupsql){
			try {
				File sqlfile=new File(FrameworkEnvironment.getDravedorDir()+"/UpdateProject/doMainInfo.sql");
				if(sqlfile.exists()){
					sqlfile.delete();
				}
				File dataArea=new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir().getAbsolutePath()+"/WEB-INF","config/dataArea/dataArea.dynamic.xml");
				Document dataAreaDocument=FileIOXML.loadDocument(dataArea.getAbsolutePath());
				Element areaElement=dataAreaDocument.getRootElement();
				Element urlElement=(Element)areaElement.selectSingleNode("./hibernate-configuration/session-factory/property[@name='hibernate.connection.url']");
				Element usernameElement=(Element)areaElement.selectSingleNode("./hibernate-configuration/session-factory/property[@name='hibernate.connection.username']");
				Element passwordElement=(Element)areaElement.selectSingleNode("./hibernate-configuration/session-factory/property[@name='hibernate.connection.password']");
				String jdbcurl = urlElement.getTextTrim();
				jdbcurl = jdbcurl.replace("jdbc:mysql://", "");
				String[] split= jdbcurl.split(":");
				String ip = split[0];
				String portandname=split[1];
				String[] split2= portandname.split("/");
				String dbname=split2[1];
				String port=split2[0];
				String username=usernameElement.getTextTrim();
				String password=passwordElement.getTextTrim();
				String pdir=FrameworkEnvironment.getDravedorDir()+"/UpdateProject/";
				File pfile=new File(pdir);
				if(!pfile.exists()){
					pfile.mkdirs();
				}
				ProcessBuilder builder = new ProcessBuilder("cmd", "/c", "mysqldump", "-h"+ ip, "-P"+ port, "-u"+ username, "--insert-ignore", dbname, "-t")
						.directory(new File(FrameworkEnvironment.getDravedorDir()+"/MySQL/bin")).redirectOutput(sqlfile).redirectError(ProcessBuilder.Redirect.INHERIT);
				builder.environment().put("MYSQL_PWD", password);
				Process process = builder.start();
				process.waitFor();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return doc.asXML();
	}
	
	public static void addnode(Element root, Element element, String groupId, String moduleId) {
		if(element.getName().equals("MenuRefMenuItem")){
			String id = element.attributeValue("id");
			String hql = "from SysUserGroupAuthority s where s.AuthorityModuleId = ? and s.UserGroupId = ? and s.AuthorityNodeType = 1 and s.AuthorityMenuItemId = ?";
			DravedorRecord groupAuth = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql, new Object[] { moduleId,groupId,id});
			if(groupAuth != null){
				Element MenuRefMenuItem = root.addElement("MenuRefMenuItem");
				MenuRefMenuItem.addAttribute("id", element.attributeValue("id"));
				Element Properties = MenuRefMenuItem.addElement("Properties");
				Element Property = Properties.addElement("Property");
				Element Name = Property.addElement("Name");
				Name.setText("Visible");
				Element Value =Property.addElement("Value");
				if( (boolean) groupAuth.getFieldValue("AuthorityType_Delete")||(boolean) groupAuth.getFieldValue("AuthorityType_Query")){
					Value.setText("true");
				}else{
					Value.setText("false");
				}
			}				
		}else if(element.getName().equals("MenuSub")){
			String id = element.attributeValue("id");
			String hql = "from SysUserGroupAuthority s where s.AuthorityModuleId = ? and s.UserGroupId = ? and s.AuthorityNodeType = 1 and s.AuthorityMenuItemId = ?";
			DravedorRecord groupAuth = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql, new Object[] { moduleId,groupId,id});
			if(groupAuth != null){
				Element menuSub = root.addElement("MenuSub");
				menuSub.addAttribute("id", element.attributeValue("id"));
				Element Properties = menuSub.addElement("Properties");
				Element Property = Properties.addElement("Property");
				Element Name = Property.addElement("Name");
				Name.setText("Visible");
				Element Value =Property.addElement("Value");
				if((boolean) groupAuth.getFieldValue("AuthorityType_Delete")||(boolean) groupAuth.getFieldValue("AuthorityType_Query")){
					Value.setText("true");
				}else{
					Value.setText("false");
				}
			}
			List<Element> MenuSubEs = element.elements();
			for(Element MenuSubE:MenuSubEs){
				addnode(root,MenuSubE,groupId,moduleId);
			}
			return;
		}
}
	
	public static void addProperty(String Name,boolean permit,Element Properties){
		Element Property = Properties.addElement("Property");
		Element  E_Name = Property.addElement("Name");
		E_Name.setText(Name);
		Element Value =Property.addElement("Value");
		if(permit) {Value.setText("true");
		}else{
			Value.setText("false");
		}
	}

	/**
	 * 表单设计权限处理
	 */
	public static void addformitem(Element Form_FormDesign, List<Element> FormItem, String menuItemId,String groupId){
		Element E_FormItem;
		Element Properties;
		for(Element E_Item:FormItem){
			String itemId=E_Item.attributeValue("id");
			String hql ="from SysUserGroupAuthority s where s.AuthorityNodeType = ? and s.AuthorityMenuItemId = ? and s.AuthorityFormItemId = ? and s.UserGroupId=?";
			DravedorRecord auth=DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(),hql,new Object[]{2,menuItemId,itemId,groupId});
			//判断权限是否存在
			if(auth!=null){
				E_FormItem=Form_FormDesign.addElement("FormItem") ;
				E_FormItem.addAttribute("id",itemId);
				//Properties
				Properties=E_FormItem.addElement("Properties");

				addProperty("AllowEdit",(Boolean)auth.getFieldValue("AuthorityType_Edit"),Properties);
				addProperty("Visible",(Boolean)auth.getFieldValue("AuthorityType_Visible"),Properties);
			}
			List<Element> selectNodes = (List) E_Item.selectNodes("FormItem");
			if (selectNodes.size() > 0){
				addformitem(Form_FormDesign,selectNodes,menuItemId,groupId);
			}
		}
	}
	
	/**
	 * 放置配置文件
	 */
	@PostMapping("/addConfigFile")
	public static String addConfigFile(String content) throws DocumentException{
		String xml = org.apache.commons.lang.StringEscapeUtils.unescapeJava(content);
		JSONObject result = new JSONObject();
		// parse without resolving external entities or DTDs
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		Document doc = reader.read(new StringReader(xml));
		doc.asXML();
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("utf-8");
		format.setSuppressDeclaration(true);
		format.setIndent(true);
		format.setIndent("   ");
		format.setNewlines(true);
		try {
			FileOutputStream os = new FileOutputStream(new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir().getAbsolutePath()+"/WEB-INF" + "/GOTConfiguration.xml"));
			XMLWriter xwriter = new XMLWriter(os, format);
			xwriter.write(doc);
			xwriter.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return ResultUtil.errorResult(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return ResultUtil.errorResult(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			return ResultUtil.errorResult(e.getMessage());
		}
		result.put("errcode", 0);
		result.put("conten", "放置成功");
		return result.toJSONString();
	} 
	
	/**
	 * 解析sql文件
	 */
	@PostMapping("/excutesql")
	public static String excutesql(MultipartFile file) throws DocumentException{
		try {
			File sqlDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir().getAbsolutePath()+"/resource/dynamic/solutionsql");
			if(!sqlDir.exists()){
				sqlDir.mkdirs();
			}
			// keep the stored name free of path and shell characters
			String fileName = String.valueOf(file.getOriginalFilename()).replaceAll("[^\\w.\\-\\u4e00-\\u9fa5]", "_");
			File sqlfile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir().getAbsolutePath()+"/resource/dynamic/solutionsql/"+fileName);
			file.transferTo(sqlfile);
			// the password of the data area's connection reaches mysql through its environment
			Document dataArea = FileIOXML.loadDocument(new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir().getAbsolutePath()+"/WEB-INF/config/dataArea/dataArea.dynamic.xml").getAbsolutePath());
			Element passwordElement = (Element) dataArea.getRootElement().selectSingleNode("./hibernate-configuration/session-factory/property[@name='hibernate.connection.password']");
			ProcessBuilder builder = new ProcessBuilder("cmd", "/c", "mysql", "-uroot", "-Dgongqi").directory(new File(FrameworkEnvironment.getDravedorDir()+"/MySQL/bin"))
					.redirectInput(sqlfile).redirectErrorStream(true);
			builder.environment().put("MYSQL_PWD", passwordElement.getTextTrim());
			Process process = builder.start();
			String output = IOUtils.toString(process.getInputStream(), Charset.defaultCharset());
			if (process.waitFor() != 0) {
				return ResultUtil.errorResult(output);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return ResultUtil.errorResult(e.getMessage());
		} catch (InterruptedException e) {
			e.printStackTrace();
			return ResultUtil.errorResult(e.getMessage());
		}
		return ResultUtil.successResult();
	} 
	
	/**
	 * 根据条件删除相关权限记录
	 * @param data 包含清除权限相关参数信息
	 */
	@PostMapping("/deletepermissioninfo")
	public static String deletepermissioninfo(@RequestBody String data){
		JSONObject obj = JSONObject.parseObject(data);
		String groupId = obj.getString("groupId");
		String userId = obj.getString("userId");
		String baseappId = FrameworkEnvironment.getObjectsSolutionName();
		List<String> appIds = (List<String>) obj.get("appIds");
		if(StringHelper.isNotBlank(groupId)){
			DravedorSession.ttsbegin();
			for(String appId : appIds){
				if(appId.equals(baseappId)){
					String hql = "from SysUserGroupAuthority s where s.UserGroupId = ? and (s.AuthorityModuleId not like ? and s.AuthorityMenuItemId not like ?)";
					List<DravedorRecord> records = DAOHelper.getRecordList(LoadClass.SysUserGroupAuthority(),hql,new Object[]{groupId, "%" + "." + "%", "%" + "." + "%"},true);
					for (DravedorRecord record : records) {
						record.delete();
					}
				}else{
					appId = appId+".%";
					String hql = "from SysUserGroupAuthority s where s.UserGroupId = ? and (s.AuthorityModuleId like ? or s.AuthorityMenuItemId like ?)";
					List<DravedorRecord> records = DAOHelper.getRecordList(LoadClass.SysUserGroupAuthority(),hql,new Object[]{groupId, appId,appId},true);
					for (DravedorRecord record : records) {
						record.delete();
					}
				}
			}			
			DravedorSession.ttscommit();
		}
		if(StringHelper.isNotBlank(userId)){
			DravedorSession.ttsbegin();
			for(String appId : appIds){
				if(appId.equals(baseappId)){
					String hql = "from SysUserAuthority s where s.UserId = ? and (s.AuthorityModuleId not like ? and s.AuthorityMenuItemId not like ?)";
					List<DravedorRecord> records = DAOHelper.getRecordList(LoadClass.SysUserAuthority(),hql,new Object[]{userId, "%" + "." + "%", "%" + "." + "%"},true);
					for (DravedorRecord record : records) {
						record.delete();
					}
				}else{
					appId = appId+".%";
					String hql = "from SysUserAuthority s where s.UserId = ? and (s.AuthorityModuleId like ? or s.AuthorityMenuItemId like ?)";
					List<DravedorRecord> records = DAOHelper.getRecordList(LoadClass.SysUserAuthority(),hql,new Object[]{userId, appId,appId},true);
					for (DravedorRecord record : records) {
						record.delete();
					}
				}
			}			
			DravedorSession.ttscommit();
		}
		return ResultUtil.successResult();
	}

	/**
	 * 上传更新包
	 */
	@PostMapping("/updDoMain")
	public static String updDoMain(String uuid,MultipartFile file){
		JSONObject result = new JSONObject();
		String domainupdpath = ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir().getAbsolutePath()+"/resource/dynamic/doMainupd";
		File domainupdf = new File(domainupdpath);
		if(!domainupdf.exists()){
			domainupdf.mkdirs();
		}
		uuid = UUID.randomUUID().toString();
		File tmp = new File(domainupdf.getAbsolutePath()+"/"+uuid);
		tmp.mkdirs();
		File transferto = new File(tmp, FilenameUtils.getName(String.valueOf(file.getOriginalFilename())));
		try {
			File canonicalTmp = tmp.getCanonicalFile();
			File canonicalTarget = transferto.getCanonicalFile();
			if (!canonicalTmp.equals(canonicalTarget.getParentFile())) {
				throw new IOException("Invalid file name: " + file.getOriginalFilename());
			}
			file.transferTo(transferto);
		} catch (IllegalStateException | IOException e) {
			e.printStackTrace();
			FileUtils.deleteQuietly(tmp);
			return ResultUtil.errorResult(e.getMessage());
		}
		try {
			ZipUtils.unZipFiles(transferto, tmp);
		} catch (IOException e) {
			e.printStackTrace();
			FileUtils.deleteQuietly(tmp);
			return ResultUtil.errorResult(e.getMessage());
		}
		File[] listFiles = tmp.listFiles();
		File lyrs=null;
		Collection<File> app = new ArrayList<File>();
		Collection<File> plugin = new ArrayList<File>();
		Collection<File> ext = new ArrayList<File>();
		for (File one : listFiles) {
			String name = one.getName();
			if(name.equals("app")){
				for(File appfile:one.listFiles()){
					app.add(appfile);
				}
			}else if(name.equals("ext")){
				for(File appfile:one.listFiles()){
					ext.add(appfile);
				}
			}else if(name.equals("lyrs")){
				if(one.listFiles().length>0){
					lyrs=one.listFiles()[0];
				}
			}else if(name.equals("plugin")){
				for(File appfile:one.listFiles()){
					plugin.add(appfile);
				}
			}
		}
		BusinessModelManager businessModelManager = ObjectContainer.getInstance(BusinessModelManager.class);
		try {
			businessModelManager.updateModel(lyrs, app,plugin,ext);
		} catch (DatabaseSchemaException e) {
			Map<String, List<String>> schemaError = e.getSchemaError();
			String jsonString = JSON.toJSONString(schemaError);
			result.put("errcode", 1);
			JSONObject obj = new JSONObject();
			obj.put("exception", "更新失败");
			obj.put("cause", jsonString);
			result.put("errmsg", obj);
			log.info(ExceptionUtils.getStackTrace(e));
			try {
				FileUtils.deleteDirectory(tmp);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return result.toJSONString();
		}
		
		try {
			FileUtils.deleteDirectory(tmp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		result.put("errcode", 0);
		result.put("content", "更新成功");
		return result.toJSONString();
	} 

	@GetMapping("/loadSetting")
	public String loadUserDataSetSetting(String userId){
		Map<String, List<DravedorRecord>> dataSetSettings = new HashMap<String, List<DravedorRecord>>();
		Set<String> dataSetSettingIds = new HashSet<String>();
		String hql = "from SysDataSetSettingUser sdu where sdu.UserId = ?";
		List<DravedorRecord> userSettings = DAOHelper.getRecordList(LoadClass.SysDataSetSettingUser(), hql, new Object[]{userId});
		userSettings.forEach(settingUser -> {
			String fhql = "from SysDataSetSetting sds where sds.SysDataSetSettingId = ?";
			DravedorRecord dataSetSetting = DAOHelper.getUniqueRecord(LoadClass.SysDataSetSetting(), fhql, new Object[]{settingUser.getFieldValue("SysDataSetSettingId")});
			if(dataSetSetting != null){
				if(StringHelper.isBlank((String) dataSetSetting.getFieldValue("SolutionId"))){
					for(String key : dataSetSettings.keySet()){
						dataSetSettings.get(key).add(dataSetSetting);
					}
					if(dataSetSettings.get("notApp") != null){
						if (!dataSetSettings.get("notApp").contains(dataSetSetting)) {
							dataSetSettings.get("notApp").add(dataSetSetting);
						}
					}else{
						List<DravedorRecord> ss = new ArrayList<DravedorRecord>();
						ss.add(dataSetSetting);
						dataSetSettings.put("notApp", ss);
					}
				}else{
					if(dataSetSettings.get(dataSetSetting.getFieldValue("SolutionId"))!=null){
						dataSetSettings.get(dataSetSetting.getFieldValue("SolutionId")).add(dataSetSetting);
					}else{
						List<DravedorRecord> ss = new ArrayList<DravedorRecord>();
						ss.add(dataSetSetting);
						dataSetSettings.put((String) dataSetSetting.getFieldValue("SolutionId"), ss);
					}
				}
			}
		});
		
		hql = "select t.UserGroupId from SysUserGroupRelation t where t.UserId=?";
		Object[] paramValues={userId};
		List<String> listUserGroupId = DAOHelper.getPropertiesList(hql, paramValues);
		for (String userGroup : listUserGroupId) {
			hql = "from SysDataSetSettingUser sdu where sdu.UserGroupId = ?";
			List<DravedorRecord> groupSettings = DAOHelper.getRecordList(LoadClass.SysDataSetSettingUser(), hql, new Object[]{userGroup});
			groupSettings.forEach(settingUser -> {
				String fhql = "from SysDataSetSetting sds where sds.SysDataSetSettingId = ?";
				DravedorRecord dataSetSetting = DAOHelper.getUniqueRecord(LoadClass.SysDataSetSetting(), fhql, new Object[]{settingUser.getFieldValue("SysDataSetSettingId")});
				if(dataSetSetting != null){
					if(StringHelper.isBlank((String) dataSetSetting.getFieldValue("SolutionId"))){
						for(String key : dataSetSettings.keySet()){
							dataSetSettings.get(key).add(dataSetSetting);
						}
						if(dataSetSettings.get("notApp") != null){
							if (!dataSetSettings.get("notApp").contains(dataSetSetting)) {
								dataSetSettings.get("notApp").add(dataSetSetting);
							}
						}else{
							List<DravedorRecord> ss = new ArrayList<DravedorRecord>();
							ss.add(dataSetSetting);
							dataSetSettings.put("notApp", ss);
						}
					}else{
						if(dataSetSettings.get(dataSetSetting.getFieldValue("SolutionId"))==null){
							List<DravedorRecord> ss = new ArrayList<DravedorRecord>();
							ss.add(dataSetSetting);
							dataSetSettings.put((String) dataSetSetting.getFieldValue("SolutionId"), ss);
						}else if (!dataSetSettings.get(dataSetSetting.getFieldValue("SolutionId")).contains(dataSetSetting)) {
							dataSetSettings.get(dataSetSetting.getFieldValue("SolutionId")).add(dataSetSetting);
						}
					}
				}
			});
		}
		
		hql = "from SysDataSetSettingUser sds where sds.IsAllUser = ?";
		List<DravedorRecord> allUserSettings = DAOHelper.getRecordList(LoadClass.SysDataSetSettingUser(), hql, new Object[]{true});
		allUserSettings.forEach(settingUser -> {
			String fhql = "from SysDataSetSetting sds where sds.SysDataSetSettingId = ?";
			DravedorRecord dataSetSetting = DAOHelper.getUniqueRecord(LoadClass.SysDataSetSetting(), fhql, new Object[]{settingUser.getFieldValue("SysDataSetSettingId")});
			if(dataSetSetting != null){
					if(StringHelper.isBlank((String) dataSetSetting.getFieldValue("SolutionId"))){
						for(String key : dataSetSettings.keySet()){
							dataSetSettings.get(key).add(dataSetSetting);
						}
						if(dataSetSettings.get("notApp") != null){
							if (!dataSetSettings.get("notApp").contains(dataSetSetting)) {
								dataSetSettings.get("notApp").add(dataSetSetting);
							}
						}else{
							List<DravedorRecord> ss = new ArrayList<DravedorRecord>();
							ss.add(dataSetSetting);
							dataSetSettings.put("notApp", ss);
						}
					}else{
						if(dataSetSettings.get(dataSetSetting.getFieldValue("SolutionId"))==null){
							List<DravedorRecord> ss = new ArrayList<DravedorRecord>();
							ss.add(dataSetSetting);
							dataSetSettings.put((String) dataSetSetting.getFieldValue("SolutionId"), ss);
						}else if (!dataSetSettings.get(dataSetSetting.getFieldValue("SolutionId")).contains(dataSetSetting)) {
							dataSetSettings.get(dataSetSetting.getFieldValue("SolutionId")).add(dataSetSetting);
						}
					}
			}
		});
		
		for(String id : dataSetSettingIds){
			hql = "from SysDataSetSetting sds where sds.SysDataSetSettingId = ?";
			DravedorRecord dataSetSetting = DAOHelper.getUniqueRecord(LoadClass.SysDataSetSetting(), hql, new Object[]{id});
			if(StringHelper.isBlank((String) dataSetSetting.getFieldValue("SolutionId"))){
				for(String key : dataSetSettings.keySet()){
					dataSetSettings.get(key).add(dataSetSetting);
				}
				if(dataSetSettings.get("notApp") != null){
					dataSetSettings.get("notApp").add(dataSetSetting);
				}else{
					List<DravedorRecord> ss = new ArrayList<DravedorRecord>();
					ss.add(dataSetSetting);
					dataSetSettings.put("notApp", ss);
				}
			}else{
				if(dataSetSettings.get(dataSetSetting.getFieldValue("SolutionId"))!=null){
					dataSetSettings.get(dataSetSetting.getFieldValue("SolutionId")).add(dataSetSetting);
				}else{
					List<DravedorRecord> ss = new ArrayList<DravedorRecord>();
					ss.add(dataSetSetting);
					dataSetSettings.put((String) dataSetSetting.getFieldValue("SolutionId"), ss);
				}
			}
		}
		
		return JSONUtils.toJSONString(dataSetSettings);
		
	}
	
	/**
	 * 获取数据集配置表
	 */
	@GetMapping("/loadSettingNew")
	public String loadDataSetSetting2(){
		JSONArray array = new JSONArray();
		List<DravedorRecord> dataSetViews = DAOHelper.findList(LoadClass.DataSetView(), null);
		for(DravedorRecord one : dataSetViews){
			JSONObject obj = new JSONObject();
			obj.put("dataSetId", one.getFieldValue("DataSetName"));
			array.add(obj);
		}
		JSONObject result = new JSONObject();
		result.put("errcode",0 );
		result.put("errmsg", "");
		result.put("content", array);
		return result.toJSONString();
	}
	
	@GetMapping("/loadSettingOne/{datasetId}")
	public String loadSettingOne(@PathVariable String datasetId){
		JSONObject obj = new JSONObject();
		try {
			String hql = "from dravedor_tool_datasetDesign_DataSetView t where t.DataSetName=? ";
			Object[] paramValues={datasetId};
			DravedorRecord dataSetView = DAOHelper.getUniqueRecord(LoadClass.DataSetView(), hql, paramValues);
			obj.put("dataSetId", dataSetView.getFieldValue("DataSetName"));
			obj.put("content", new String(ZipUtil.decompress(((String) dataSetView.getFieldValue("Content")).getBytes("ISO-8859-1")), "UTF-8"));
		}catch(Exception e) {
			System.out.println(e.getMessage());
		}
		JSONObject result = new JSONObject();
		result.put("errcode",0 );
		result.put("errmsg", "");
		result.put("content", obj);
		return result.toJSONString();
	}

	/**
	 * 根据dataSet名称查询信息
	 */
	@GetMapping(value = "/dataSetInfo")
	public String dataSetInfo(String datasetId) {
		String hql = "from dravedor_tool_datasetDesign_DataSetView t where t.DataSetName=? ";
		Object[] paramValues = { datasetId };
		DravedorRecord dataSetView = DAOHelper.getUniqueRecord(LoadClass.DataSetView(), hql, paramValues);
		if (dataSetView == null) {
			JSONObject result = new JSONObject();
			result.put("errcode", 1);
			result.put("errmsg", new StringBuilder("编号为").append(datasetId).append("的数据集不存在").toString());
			return result.toJSONString();
		}

		String content = "";
		try {
			content = new String(
					ZipUtil.decompress(((String) dataSetView.getFieldValue("Content")).getBytes("ISO-8859-1")), "UTF-8");

			JSONObject obj = JSON.parseObject(content);
			JSONObject dataColumn = obj.getJSONObject("dataColumn");
			JSONArray arrayCopy = new JSONArray();
			if (dataColumn.getJSONArray("columnsArray") != null
					&& dataColumn.getJSONArray("columnsArray").size() > 0) {
				for (int i = 0; i < dataColumn.getJSONArray("columnsArray").size(); i++) {
					JSONObject o = dataColumn.getJSONArray("columnsArray").getJSONObject(i);
					if (!o.getString("classAlias").equals("DefaultColumnItem")) {
						arrayCopy.add(o);
					}
				}
				dataColumn.put("columnsArray", arrayCopy);
			}

			content = JSONObject.toJSONString(obj, SerializerFeature.WriteMapNullValue,
					SerializerFeature.WriteDateUseDateFormat);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			JSONObject result = new JSONObject();
			result.put("errcode", 1);
			result.put("errmsg", "解析数据集内容失败");
			return result.toJSONString();
		}

		JSONObject result = new JSONObject();

		result.put("errcode", 0);
		result.put("errmsg", "");
		result.put("content", content);
		return result.toString();
	}

	/**
	 * 执行数据集
	 */
	@PostMapping(value = "/excuteDataSet")
	public String excuteDataSet(@RequestBody String info) {
		JSONObject obj = JSONObject.parseObject(info);
		String queryTable = obj.getString("queryTable");
		String startIndex = obj.getString("startIndex");
		String pageSize = obj.getString("pageSize");
		int index = 0;
		int size = 60000;
		if (!StringHelper.isBlank(startIndex)) {
			index = Integer.valueOf(startIndex);
		}
		if (!StringHelper.isBlank(pageSize)) {
			size = Integer.valueOf(pageSize);
		}

		QueryTable qt = JSONUtils.parseObject(info, QueryTable.class);
		UniversalViewService queryService = ObjectContainer.getInstance(UniversalViewService.class);
		List<Map<String, Object>> executeQuery = queryService.executeQuery(qt, index, size);

		JSONObject result = new JSONObject();
		result.put("errcode", 0);
		result.put("errmsg", "");
		result.put("content", executeQuery.toString());

		return result.toString();
	}

	private int convertType2Enum(String type) {
		if ("Design".equals(type)) {
			return 0;
		} else if ("Query".equals(type)) {
			return 1;
		} else if ("Export".equals(type)) {
			return 2;
		} else if ("Analysis".equals(type)) {
			return 3;
		} else if ("DataSet".equals(type)) {
			return 4;
		} else {
			throw new ERPException(ERPExceptionType.WARN, new StringBuilder("用户自定义类型未定义：").append(type).toString());
		}
	}

	/**
	 *
	 * QueryTable透视查询
	 *
	 */
	@SuppressWarnings("unchecked")
	@PostMapping(value = "/excuteQueryPivot/{doMain}")
	public String excuteQueryTest(@PathVariable(value = "doMain") String doMain, @RequestBody String queryTable) {
		JSONObject obj = JSON.parseObject(queryTable);
		queryTable = obj.getString("queryTable");
		Integer stat = obj.getInteger("stat");
		Integer size = obj.getInteger("size");
		JSONObject opts = obj.getJSONObject("opts");
		JSONArray indexs = opts.getJSONArray("indexs");
		Set<String> set = new HashSet<String>();
		for (Object object : indexs) {
			JSONObject value = (JSONObject) object;
			String fieldName = value.get("id").toString().substring(value.get("id").toString().lastIndexOf(".") + 1);
			String lowerFieldName = new StringBuilder(fieldName.substring(0, 1).toLowerCase()).append(fieldName.substring(1)).toString();
			set.add(lowerFieldName);
		}
		dravedor.osclass.queryTable.QueryTable javaObject = JSONUtils.parseObject(queryTable,
				dravedor.osclass.queryTable.QueryTable.class);
		QueryTableHandleDataBase base = new QueryTableHandleDataBase();
		// 得到各个queryTable，为一个map
		@SuppressWarnings("rawtypes")
		Map<String, List<dravedor.osclass.queryTable.QueryTable>> pivotQueryTable = base.pivotQueryTable(javaObject,
				opts);
		JSONObject resultObj = new JSONObject();
		for (String key : pivotQueryTable.keySet()) {
			if (key.equals("rowKeys")) {
				@SuppressWarnings("rawtypes")
				List<dravedor.osclass.queryTable.QueryTable> list = pivotQueryTable.get(key);
				JSONArray array = new JSONArray();
				for (dravedor.osclass.queryTable.QueryTable queryTable2 : list) {
					SQLQueryObject sqlobj = SQLQueryBuilder.createSQLQueryObject(queryTable2, doMain);
					List<Map<String, Object>> sqlQueryToListAliasMap = DAOHelper.sqlQueryToListAliasMap(
							sqlobj.getQueryStatement(), sqlobj.getQueryParams(), stat, size);
					for (Map<String, Object> queryMap : sqlQueryToListAliasMap) {
						JSONObject as = new JSONObject(new LinkedHashMap<String, Object>());
						// 获取select 后的全部字段
						String queryStatement = sqlobj.getQueryStatement();
						// 先按照FROM分割
						String[] split = queryStatement.split("FROM");
						// 再按照SELECT分割
						String[] split2 = split[0].split("SELECT");
						// 按照 ， 分割
						String[] split3 = split2[1].split(",");
						// 查询的字段名
						List<String> keyorder = new ArrayList<>();
						// 对字段进行截取
						for (String string : split3) {
							// 最后截取的字段名，形式为AS ZJGS
							if (string.lastIndexOf(" AS ") != -1) {
								// 很重要的字段保存
								String[] split4 = string.split(" AS ");
								// split4[1].trim() 很重要的字段
								keyorder.add(split4[1].trim());
							}
						}
						// 对字段的 AS 后面的字段进行保存
						for (String k : keyorder) {
							as.put(k, String.valueOf(queryMap.get(k)));
						}
						array.add(as);
					}
					resultObj.put("rowKeys", array);
				}
			} else if (key.equals("rowTotals")) {
				// 文本为rowTotals时
				@SuppressWarnings("rawtypes")
				List<dravedor.osclass.queryTable.QueryTable> list = pivotQueryTable.get(key);
				JSONObject totals = new JSONObject(new LinkedHashMap<String, Object>());
				for (dravedor.osclass.queryTable.QueryTable queryTable2 : list) {
					SQLQueryObject sqlobj = SQLQueryBuilder.createSQLQueryObject(queryTable2, doMain);
					List<Map<String, Object>> sqlQueryToListAliasMap = DAOHelper.sqlQueryToListAliasMap(
							sqlobj.getQueryStatement(), sqlobj.getQueryParams(), stat, size);
					for (Map<String, Object> queryMap : sqlQueryToListAliasMap) {
						JSONObject o = new JSONObject(new LinkedHashMap<String, Object>());
						// 获取select 后的全部字段
						String queryStatement = sqlobj.getQueryStatement();
						// 先按照FROM分割
						String[] split = queryStatement.split("FROM");
						// 再按照SELECT分割
						String[] split2 = split[0].split("SELECT");
						// 按照 ， 分割
						String[] split3 = split2[1].split(",");
						// 查询的字段名
						List<String> keyorder = new ArrayList<>();
						// 对字段进行截取
						for (String string : split3) {
							// 最后截取的字段名，形式为AS ZJGS
							if (string.lastIndexOf(" AS ") != -1) {
								// 很重要的字段保存
								String[] split4 = string.split(" AS ");
								// split4[1].trim() 很重要的字段
								keyorder.add(split4[1].trim());
							}
						}
						// 很重要的字段
						String keys = "";
						for (String k : keyorder) {
							if (set.contains(k)) {
								if (StringHelper.isBlank(keys)) {
									keys = String.valueOf(queryMap.get(k));
								} else {
									keys = new StringBuilder(keys)
											.append(" ")
											.append(String.valueOf(queryMap.get(k)))
											.toString();
								}
								continue;
							}
							o.put(k, queryMap.get(k));
						}
						JSONArray as = new JSONArray();
						for (String string : o.keySet()) {
							if (!set.contains(string)) {
								JSONObject c = new JSONObject();
								c.put("value", o.get(string));
								as.add(c);
							}
						}
						totals.put(keys, as);
					}
				}
				resultObj.put("rowTotals", totals);
			}
		}
		String jsonString = JSONObject.toJSONString(resultObj, SerializerFeature.WriteMapNullValue,
				SerializerFeature.WriteDateUseDateFormat);
		return ResultUtil.successResult(jsonString);
	}

	@GetMapping(value = "/getJDBCcontent")
	public String getJDBCcontent() {
		JSONObject obj = new JSONObject();
		DravedorEnvironment dravedorEnvironment = ObjectContainer
				.getInstance(DravedorEnvironment.class);
		String webinfo = new StringBuilder(dravedorEnvironment.getContainerDir()
				.getAbsolutePath()).append("/WEB-INF").toString();
		File dataArea = new File(webinfo,
				"config/dataArea/dataArea.dynamic.xml");
		Document document = FileIOXML.loadDocument(dataArea
				.getAbsolutePath());
		Element areaElement = document.getRootElement();
		Element urlElement = (Element) areaElement
				.selectSingleNode("./hibernate-configuration/session-factory/property[@name='hibernate.connection.url']");
		Element usernameElement = (Element) areaElement
				.selectSingleNode("./hibernate-configuration/session-factory/property[@name='hibernate.connection.username']");
		Element passwordElement = (Element) areaElement
				.selectSingleNode("./hibernate-configuration/session-factory/property[@name='hibernate.connection.password']");
		Element driver_class = (Element) areaElement
				.selectSingleNode("./hibernate-configuration/session-factory/property[@name='hibernate.connection.driver_class']");

		String jdbcurl = urlElement.getTextTrim();
		String username = usernameElement.getTextTrim();
		String password = passwordElement.getTextTrim();
		obj.put("jdbcurl", jdbcurl);
		obj.put("username", username);
		obj.put("password", StringHelper.isBlank(password) ? password : "******");
		obj.put("driver_class", driver_class.getTextTrim());
		return obj.toJSONString();
	}

	@GetMapping(value = "/readBack")
    @Authorize(policy = AuthorizePolicy.Anonymous)
	public String readBack(String messageId) {
		DravedorSession.ttsbegin();
		String hql = "from SysMessageRead smr where smr.SysMessageId = ?";
		DravedorRecord message = DAOHelper.getUniqueRecord(LoadClass.SysMessage(), hql, new Object[] { messageId }, true);
		if (message != null) {
			message.setFieldValue("Readed", true);
			message.update();
		}
		DravedorSession.ttscommit();

		return ResultUtil.successResult("操作成功");
	}

	public JSONObject getappversion(File file) {
		if (!file.exists()) {
			return null;
		}
		JSONObject result = new JSONObject();
		SAXReader reader = new SAXReader();
		Document document = null;
		String temp = FrameworkEnvironment.getDravedorDir() + "/Temp";
		File tmp = new File(temp);
		if (!tmp.exists()) {
			tmp.mkdirs();
		}
		File unziptmp = new File(new StringBuilder(tmp.getAbsolutePath()).append("/").append(UUID.randomUUID()).toString());

		try {
			ZipUtil.unZipFiles(file.getAbsolutePath(), unziptmp.getAbsolutePath());
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		try {
			String f = new StringBuilder(unziptmp.getAbsolutePath()).append("/model/Application.xml").toString();
			File xml = new File(f);
			if (!xml.exists()) {
				File model = new File(new StringBuilder(unziptmp.getAbsolutePath()).append("/model").toString());
				for (File one : model.listFiles()) {
					if (one.getName().endsWith(".got")) {
						ZipUtil.unZipFiles(one.getAbsolutePath(), new StringBuilder(unziptmp.getAbsolutePath()).append("/model").toString());
					}
				}
			}

			document = reader.read(xml);
			Element root = document.getRootElement();
			Element E_Version = (Element) root.selectSingleNode("version");
			Element E_Name = (Element) root.selectSingleNode("name");
			Element E_Id = (Element) root.selectSingleNode("id");
			String version = E_Version.getTextTrim();
			String name = E_Name.getTextTrim();
			String id = E_Id.getTextTrim();

			result.put("name", name);
			result.put("version", version);
			result.put("id", id);
		} catch (DocumentException e) {
			try {
				FileUtils.deleteDirectory(unziptmp);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			String stackTrace = ExceptionUtils.getStackTrace(e);
			System.out.println(stackTrace);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			FileUtils.deleteDirectory(unziptmp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public JSONObject getplgversion(File file) {
		if (!file.exists()) {
			return null;
		}
		JSONObject result = new JSONObject();
		SAXReader reader = new SAXReader();
		Document document = null;
		String temp = FrameworkEnvironment.getDravedorDir() + "/Temp";
		File tmp = new File(temp);
		if (!tmp.exists()) {
			tmp.mkdirs();
		}
		File unziptmp = new File(new StringBuilder(tmp.getAbsolutePath()).append("/").append(UUID.randomUUID()).toString());

		try {
			ZipUtil.unZipFiles(file.getAbsolutePath(), unziptmp.getAbsolutePath());
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		try {
			String f = new StringBuilder(unziptmp.getAbsolutePath()).append("/model/ApplicationPlugin.xml").toString();
			File xml = new File(f);
			if (!xml.exists()) {
				File model = new File(new StringBuilder(unziptmp.getAbsolutePath()).append("/model").toString());
				for (File one : model.listFiles()) {
					if (one.getName().endsWith(".got")) {
						ZipUtil.unZipFiles(one.getAbsolutePath(), new StringBuilder(unziptmp.getAbsolutePath()).append("/model").toString());
					}
				}
			}

			document = reader.read(xml);
			Element root = document.getRootElement();
			Element E_Version = (Element) root.selectSingleNode("version");
			Element E_Name = (Element) root.selectSingleNode("name");
			Element E_SolutionName = (Element) root.selectSingleNode("solutionName");
			Element E_Id = (Element) root.selectSingleNode("id");
			String version = E_Version.getTextTrim();
			String name = E_Name.getTextTrim();
			String id = E_Id.getTextTrim();
			String solutionName = E_SolutionName.getTextTrim();

			result.put("name", name);
			result.put("version", version);
			result.put("id", id);
			result.put("appId", solutionName);
		} catch (DocumentException e) {
			try {
				FileUtils.deleteDirectory(unziptmp);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			String stackTrace = ExceptionUtils.getStackTrace(e);
			System.out.println(stackTrace);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			FileUtils.deleteDirectory(unziptmp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 同步数据表
	 */
	@PostMapping(value = "/synchronizeDatabase")
	public String synchronizeDatabase() {
		BusinessModelManager businessModelManager = ObjectContainer.getInstance(BusinessModelManager.class);
		businessModelManager.syncDatabaseSchema();

		return ResultUtil.successResult("同步成功");
	}

	@PostMapping(value = "/synchronizeDatabaseCheck")
	public String synchronizeDatabaseCheck() {
		BusinessModelManager businessModelManager = ObjectContainer.getInstance(BusinessModelManager.class);
		Map<String, List<String>> checkDatabaseSchema = businessModelManager.checkDatabaseSchema();
		String jsonString = JSONObject.toJSONString(checkDatabaseSchema);

		System.out.println(jsonString);


		return ResultUtil.successResult(jsonString);
	}

	@GetMapping("/menuPermitInfo")
	public String menuPermitInfo(String appId) {
		String info = ObjectContainer.getInstance(GOTJSONTranslator.class).translatorSolutionMainMenu(appId);
		JSONObject jsonobj = (JSONObject) JSONObject.parse(info);
		JSONArray items = jsonobj.getJSONArray("items");
		JSONObject newJson = new JSONObject();
		JSONArray newItemArray = new JSONArray();
		newJson.put("items", newItemArray);
		//循环处理items数据
		parseItems(items,newItemArray,0,"");
		JSONArray array=new JSONArray();
		List<String> aloneIds=getalone(appId);
		for (String aloneId : aloneIds) {
			GOT_MenuItem menuitem = (GOT_MenuItem) GOTHelper.getEntity(aloneId);
			JSONObject alone=new JSONObject();
			alone.put("label", menuitem.getLabel());
			alone.put("name", menuitem.getLabel());
			String id=menuitem.getId();
			alone.put("AuthorityMenuItemIdScreen", id);
			alone.put("AuthorityNodeType", "1");
			alone.put("AuthorityModuleId", "60000000");
			alone.put("AuthorityMenuItemId", aloneId);
			alone.put("AuthorityFormItemId", "");
			alone.put("qname", "MenuItem");
			array.add(alone);
		}
		JSONObject aloneP=new JSONObject();
		aloneP.put("name", "独立画面");
		aloneP.put("AuthorityNodeType", "0");
		aloneP.put("AuthorityModuleId", "60000000");
		aloneP.put("AuthorityMenuItemId", "0");
		aloneP.put("AuthorityFormItemId", "");
		aloneP.put("items", array);
		newItemArray.add(aloneP);
		return ResultUtil.successResult(newJson.toJSONString());
	}

	@SuppressWarnings("unchecked")
	@PostMapping("/menuPermitInfos")
	public String menuPermitInfos(@RequestBody String data) {
		JSONArray dataArray = JSONArray.parseArray(data); 
		JSONArray resultarray =new JSONArray();
		for(Object one:dataArray) {
			JSONObject objone = (JSONObject)one;
			String appId = objone.getString("appId"); 
			String info = ObjectContainer.getInstance(GOTJSONTranslator.class).translatorSolutionMainMenu(appId);	
			JSONObject jsonobj = (JSONObject) JSONObject.parse(info);
			JSONArray items = jsonobj.getJSONArray("items");
			JSONObject newJson = new JSONObject();
			JSONArray newItemArray = new JSONArray();
			newJson.put("items", newItemArray);
			newJson.put("appId", appId);
			newJson.put("appName", objone.getString("appName"));
			//循环处理items数据
			parseItems(items,newItemArray,0,"");
			JSONArray array=new JSONArray();
			List<String> aloneIds=getalone(appId);
			for (String aloneId : aloneIds) {
				GOT_MenuItem menuitem = (GOT_MenuItem) GOTHelper.getEntity(aloneId);
				JSONObject alone=new JSONObject();
				alone.put("label", menuitem.getLabel());
				alone.put("name", menuitem.getLabel());
				String id=menuitem.getId();
				alone.put("AuthorityMenuItemIdScreen", id);
				alone.put("AuthorityNodeType", "1");
				alone.put("AuthorityModuleId", "60000000");
				alone.put("AuthorityMenuItemId", aloneId);
				alone.put("AuthorityFormItemId", "");
				alone.put("qname", "MenuItem");
				array.add(alone);
			}
			JSONObject aloneP=new JSONObject();
			aloneP.put("name", "独立画面");
			aloneP.put("AuthorityNodeType", "0");
			aloneP.put("AuthorityModuleId", "60000000");
			aloneP.put("AuthorityMenuItemId", "0");
			aloneP.put("AuthorityFormItemId", "");
			aloneP.put("items", array);
			if(array.size()>0) {
				newItemArray.add(aloneP);
			}
			resultarray.add(newJson);
		}
		return ResultUtil.successResult(resultarray.toJSONString());
	}
	
	@SuppressWarnings("unchecked")
	public static void parseItems(JSONArray items, JSONArray newItemArray,int level,String AuthorityModuleId) {
	    for (int i = 0; i < items.size(); i++) {
	        JSONObject item = items.getJSONObject(i);
	        String qname = item.getString("qname");
	        String name = item.getString("name");
	        String id = item.getString("id");
	        String idInMenu = item.getString("idInMenu");
	        JSONObject Properties = item.getJSONObject("Properties");
	        JSONObject label = Properties.getJSONObject("Label");
	        String labelv = label.getString("V");
	        if(level==0) {
	        	AuthorityModuleId=id;
	        }
	        JSONObject newItem = new JSONObject();
	        newItem.put("qname", qname);
	        newItem.put("name", name);
	        newItem.put("id", id);
	        newItem.put("idInMenu", idInMenu);
	        newItem.put("label", labelv);
	        newItem.put("AuthorityNodeType", level);
	        newItem.put("AuthorityModuleId", AuthorityModuleId);
	        newItem.put("AuthorityMenuItemId", idInMenu);
	        if(StringHelper.isBlank(idInMenu)) {
	        	newItem.put("AuthorityMenuItemId", id);
	        }
	        if (item.containsKey("items")) {
	            JSONArray subItems = item.getJSONArray("items");
	            JSONArray newSubItemArray = new JSONArray();
	            newItem.put("items", newSubItemArray);
	            parseItems(subItems, newSubItemArray,1,AuthorityModuleId);
	        }
	        newItemArray.add(newItem);
	    }
	}
	
	@PostMapping("/savePersonalPermit")
	public String savePersonalPermit(@RequestBody String data) { 
		JSONObject obj= JSONObject.parseObject(data);
		Integer AuthorityNodeType=obj.getInteger("AuthorityNodeType");
		String AuthorityModuleId=obj.getString("AuthorityModuleId");
		String AuthorityMenuItemId=obj.getString("AuthorityMenuItemId");
		String AuthorityMenuItemIdScreen=obj.getString("id");
		obj.getString("appId");
		obj.getString("domain");
		JSONArray userarray=obj.getJSONArray("users");
		DravedorSession.ttsbegin();	
		for(Object one:userarray) {
			JSONObject userobj=(JSONObject)one;
			Boolean auth_visible =userobj.getBoolean("auth_visible");
			Boolean auth_export =userobj.getBoolean("auth_export");
			Boolean auth_delete =userobj.getBoolean("auth_delete");
			Boolean auth_new =userobj.getBoolean("auth_new");
			Boolean auth_edit =userobj.getBoolean("auth_edit");
			Boolean disabled =userobj.getBooleanValue("disabled");
			userobj.getString("qname");
			String userId=userobj.getString("userId");
			//系统菜单
			if(auth_visible ||auth_export||auth_delete||auth_new||auth_edit) {
				String hql="from SysUserAuthority s where s.AuthorityModuleId = ? and s.AuthorityNodeType = 0 and s.UserId = ?";
				DravedorRecord suauth = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql, new Object[] {AuthorityModuleId,userId},true);
				if(suauth==null) { 
					DravedorRecord sysUserAuthority = LoadClass.NewInstance(LoadClass.SysUserAuthority());
					sysUserAuthority.init(); 
					sysUserAuthority.setFieldValue("AuthorityNodeType", 0);
					sysUserAuthority.setFieldValue("AuthorityModuleId", AuthorityModuleId);
					sysUserAuthority.setFieldValue("UserId", userId);
					sysUserAuthority.setFieldValue("AuthorityType_Delete", true);
					sysUserAuthority.insert(); 
				}else {
					suauth.setFieldValue("AuthorityType_Delete", true);
					suauth.update();
				}
				
			}
			//菜单
			String hql="from SysUserAuthority sa where sa.AuthorityModuleId=? and sa.AuthorityNodeType =? and sa.AuthorityMenuItemId=? and sa.UserId = ?";
			DravedorRecord record = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql, new Object[] {
					AuthorityModuleId,AuthorityNodeType,AuthorityMenuItemId,userId
			},true);
			hql="from SysUserAuthority sa where sa.AuthorityMenuItemId = ? and sa.AuthorityNodeType = 2 and sa.UserId = ? and sa.AuthorityFormItemId=?";
			DravedorRecord record2 = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql, new Object[] {
					AuthorityMenuItemIdScreen,userId,"FormDataSources"
			},true);
			if(record==null) {
				if(disabled || auth_visible ||auth_export||auth_delete||auth_new||auth_edit) {
					DravedorRecord usermenu = LoadClass.NewInstance(LoadClass.SysUserAuthority()); 
					usermenu.init(); 
					usermenu.setFieldValue("UserId", userId);
					usermenu.setFieldValue("AuthorityNodeType", 1);
					usermenu.setFieldValue("AuthorityModuleId", AuthorityModuleId);
					usermenu.setFieldValue("AuthorityMenuItemId", AuthorityMenuItemId);
					if(auth_visible) {
						usermenu.setFieldValue("AuthorityType_Query", auth_visible);
						usermenu.setFieldValue("AuthorityType_Visible", auth_visible);
					} 
					if(auth_new) {
						usermenu.setFieldValue("AuthorityType_Query", auth_new);
						usermenu.setFieldValue("AuthorityType_Visible", auth_new);
						usermenu.setFieldValue("AuthorityType_Delete", auth_new);
					} 
					if(auth_delete) {
						usermenu.setFieldValue("AuthorityType_Query", auth_delete);
						usermenu.setFieldValue("AuthorityType_Visible", auth_delete);
						usermenu.setFieldValue("AuthorityType_Delete", auth_delete);
					}  	
					usermenu.insert();
				}	
				 
			}else {
				if(disabled || auth_visible ||auth_export||auth_delete||auth_new||auth_edit) {
					record.setFieldValue("AuthorityType_Edit", false);
					record.setFieldValue("AuthorityType_Export", false);
					record.setFieldValue("AuthorityType_New", false);
					record.setFieldValue("AuthorityType_Query", false);
					record.setFieldValue("AuthorityType_Visible", false);
					record.setFieldValue("AuthorityType_Delete", false);
					if(auth_visible) {
						record.setFieldValue("AuthorityType_Query", auth_visible);
						record.setFieldValue("AuthorityType_Visible", auth_visible);
					}  
					if(auth_new) {
						record.setFieldValue("AuthorityType_Query", auth_new);
						record.setFieldValue("AuthorityType_Visible", auth_new);
						record.setFieldValue("AuthorityType_Delete", auth_new);
					}  	
					if(auth_delete) {
						record.setFieldValue("AuthorityType_Query", auth_delete);
						record.setFieldValue("AuthorityType_Visible", auth_delete);
						record.setFieldValue("AuthorityType_Delete", auth_delete);
					}  
					record.update();
				}else {
					record.delete();
				} 
			}
			//画面
			if(record2==null) {
				if(disabled || auth_visible ||auth_export||auth_delete||auth_new||auth_edit) {
					DravedorRecord usermenu = LoadClass.NewInstance(LoadClass.SysUserAuthority()); 
					usermenu.init(); 
					if(auth_visible) {
						usermenu.setFieldValue("AuthorityType_Query", auth_visible);
						usermenu.setFieldValue("AuthorityType_Visible", auth_visible);
					} 
					if(auth_export) {
						usermenu.setFieldValue("AuthorityType_Query", auth_export);
						usermenu.setFieldValue("AuthorityType_Visible", auth_export);
						usermenu.setFieldValue("AuthorityType_Export", auth_export);
					}  	
					if(auth_edit) {
						usermenu.setFieldValue("AuthorityType_Query", auth_edit);
						usermenu.setFieldValue("AuthorityType_Visible", auth_edit);
						usermenu.setFieldValue("AuthorityType_Save", auth_edit);
						usermenu.setFieldValue("AuthorityType_Edit", auth_edit);
					} 
					if(auth_new) {
						usermenu.setFieldValue("AuthorityType_Query", auth_new);
						usermenu.setFieldValue("AuthorityType_Visible", auth_new);
						usermenu.setFieldValue("AuthorityType_New", auth_new);
						usermenu.setFieldValue("AuthorityType_Save", auth_new);
					} 	
					if(auth_delete) {
						usermenu.setFieldValue("AuthorityType_Query", auth_delete);
						usermenu.setFieldValue("AuthorityType_Visible", auth_delete);
						usermenu.setFieldValue("AuthorityType_Export", auth_delete);
						usermenu.setFieldValue("AuthorityType_Edit", auth_delete);
						usermenu.setFieldValue("AuthorityType_New", auth_delete);
						usermenu.setFieldValue("AuthorityType_Delete", auth_delete); 
						usermenu.setFieldValue("AuthorityType_Save", auth_delete);
					}  
					usermenu.setFieldValue("UserId", userId);
					usermenu.setFieldValue("AuthorityMenuItemId", AuthorityMenuItemIdScreen);
					usermenu.setFieldValue("AuthorityModuleId", "0");
					usermenu.setFieldValue("AuthorityFormItemId", "FormDataSources");
					usermenu.setFieldValue("AuthorityNodeType", 2);
					usermenu.insert();
				}	
				 
			}else {
				if(disabled || auth_visible ||auth_export||auth_delete||auth_new||auth_edit) {
					record2.setFieldValue("AuthorityType_Edit", false);
					record2.setFieldValue("AuthorityType_Export", false);
					record2.setFieldValue("AuthorityType_New", false);
					record2.setFieldValue("AuthorityType_Query", false);
					record2.setFieldValue("AuthorityType_Save", false);
					record2.setFieldValue("AuthorityType_Visible", false);
					record2.setFieldValue("AuthorityType_Delete", false);
					
					if(auth_visible) {
						record2.setFieldValue("AuthorityType_Query", auth_visible);
						record2.setFieldValue("AuthorityType_Visible", auth_visible);
					}  
					if(auth_export) {
						record2.setFieldValue("AuthorityType_Query", auth_export);
						record2.setFieldValue("AuthorityType_Export", auth_export);
					}  	
					if(auth_edit) {
						record2.setFieldValue("AuthorityType_Query", auth_edit);
						record2.setFieldValue("AuthorityType_Visible", auth_edit);
						record2.setFieldValue("AuthorityType_Save", auth_edit);
						record2.setFieldValue("AuthorityType_Edit", auth_edit);
					} 
					if(auth_new) {
						record2.setFieldValue("AuthorityType_Query", auth_new);
						record2.setFieldValue("AuthorityType_Visible", auth_new);
						record2.setFieldValue("AuthorityType_New", auth_new);
						record2.setFieldValue("AuthorityType_Save", auth_new);
					} 	
					if(auth_delete) {
						record2.setFieldValue("AuthorityType_Query", auth_delete);
						record2.setFieldValue("AuthorityType_Visible", auth_delete);
						record2.setFieldValue("AuthorityType_Export", auth_delete);
						record2.setFieldValue("AuthorityType_Edit", auth_delete);
						record2.setFieldValue("AuthorityType_New", auth_delete);
						record2.setFieldValue("AuthorityType_Delete", auth_delete); 
						record2.setFieldValue("AuthorityType_Save", auth_delete);
					}  
					
					record2.update();
				}else {
					record2.delete();
				} 
			} 
			
			//判断菜单权限是否全部未勾选
			hql="from SysUserAuthority sa where sa.AuthorityModuleId=? and sa.AuthorityNodeType =? and sa.UserId = ?";
			List<? extends DravedorRecord> recordmenu = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql, new Object[] {
					AuthorityModuleId,Integer.valueOf(1),userId
			});
			if(recordmenu==null || recordmenu.size()==0) {
				hql="from SysUserAuthority sa where sa.AuthorityModuleId=? and sa.AuthorityNodeType =? and sa.UserId = ?";
				DravedorRecord recordMmenu = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql, new Object[] {
						AuthorityModuleId,Integer.valueOf(0),userId
				},true);
				if(recordMmenu!=null) {
					recordMmenu.delete();
				}
			}
		}
		DravedorSession.ttscommit();
		
		return ResultUtil.successResult();
	}
}
