package dravedor.web.controller;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvito.Application;
import com.calvito.core.ApplicationManager;
import com.calvito.core.ApplicationRegistry;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.spring.Authorize;
import dravedor.erp.framework.spring.AuthorizePolicy;
import dravedor.osclass.ART_ComponentClass;
import dravedor.osclass.ResultUtil;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Date;
import java.util.HashSet;

import javax.imageio.stream.FileImageInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RequestMapping("art/application")
@RestController
public class ApplicationController {

	private static JSONArray array1=new JSONArray();
	private static JSONArray array2=new JSONArray();	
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
		long time = System.currentTimeMillis();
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
		int lenth=stackTraceElements.length-1;
		for(int i=0;i<=lenth;i++) {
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
		long time = System.currentTimeMillis();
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
			String pathfile = ((DravedorEnvironment) ObjectContainer.getInstance(DravedorEnvironment.class))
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
}
