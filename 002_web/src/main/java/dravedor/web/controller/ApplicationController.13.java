package dravedor.web.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvito.core.BusinessModelManager;
import com.calvito.tools.util.ZipUtils;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.web.JSONUtils;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.os.exception.DatabaseSchemaException;
import dravedor.osclass.LoadClass;
import dravedor.osclass.ResultUtil;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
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

@RestController
@RequestMapping("art/application")
public class ApplicationController {

	private static Logger log = Logger.getLogger(ApplicationController.class);
	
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
			List<Element> selectNodes = E_Item.selectNodes("FormItem");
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
		String escapeJava = org.apache.commons.lang.StringEscapeUtils.unescapeJava(content);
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
		Document doc = reader.read(new StringReader(escapeJava));
		doc.asXML();
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("utf-8");
		format.setSuppressDeclaration(true);
		format.setIndent(true);
		format.setIndent("   ");
		format.setNewlines(true);
		try {
			FileOutputStream os = new FileOutputStream(new File(((DravedorEnvironment) ObjectContainer.getInstance(DravedorEnvironment.class)).getContainerDir().getAbsolutePath()+"/WEB-INF" + "/GOTConfiguration.xml"));
			XMLWriter xwriter = new XMLWriter(os, format);
			xwriter.write(doc);
			xwriter.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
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
			File sqlfilep = new File(((DravedorEnvironment) ObjectContainer.getInstance(DravedorEnvironment.class)).getContainerDir().getAbsolutePath()+"/resource/dynamic/solutionsql");
			if(!sqlfilep.exists()){
				sqlfilep.mkdirs();
			}
			// keep the stored name free of path and shell characters
			String fileName = String.valueOf(file.getOriginalFilename()).replaceAll("[^\\w.\\-\\u4e00-\\u9fa5]", "_");
			File sqlfile = new File(((DravedorEnvironment) ObjectContainer.getInstance(DravedorEnvironment.class)).getContainerDir().getAbsolutePath()+"/resource/dynamic/solutionsql/"+fileName);
			file.transferTo(sqlfile);
			Process process = Runtime.getRuntime().exec("cmd   /c mysql -uroot -pDB_PASSWORD -Dgongqi <  "+sqlfile.getAbsolutePath(),null,new File(FrameworkEnvironment.getDravedorDir()+"/MySQL/bin"));
			process.waitFor();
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
		String domainupdpath = ((DravedorEnvironment) ObjectContainer.getInstance(DravedorEnvironment.class)).getContainerDir().getAbsolutePath()+"/resource/dynamic/doMainupd";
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
		}
		try {
			ZipUtils.unZipFiles(transferto, tmp);
		} catch (IOException e) {
			e.printStackTrace();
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
		BusinessModelManager businessModelManager = (BusinessModelManager) ObjectContainer.getInstance(BusinessModelManager.class);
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
		Map<String, List<DravedorRecord>> dataSetinges = new HashMap<String, List<DravedorRecord>>();
		Set<String> dataSetingIds = new HashSet<String>();
		String hql = "from SysDataSetSettingUser sdu where sdu.UserId = ?";
		List<DravedorRecord> ups = DAOHelper.getRecordList(LoadClass.SysDataSetSettingUser(), hql, new Object[]{userId});
		ups.forEach(bizMap -> {
			String fhql = "from SysDataSetSetting sds where sds.SysDataSetSettingId = ?";
			DravedorRecord dataSeting = DAOHelper.getUniqueRecord(LoadClass.SysDataSetSetting(), fhql, new Object[]{bizMap.getFieldValue("SysDataSetSettingId")});
			if(dataSeting != null){
				if(StringHelper.isBlank((String) dataSeting.getFieldValue("SolutionId"))){
					for(String key : dataSetinges.keySet()){
						dataSetinges.get(key).add(dataSeting);
					}
					if(dataSetinges.get("notApp") != null){
						if (!dataSetinges.get("notApp").contains(dataSeting)) {
							dataSetinges.get("notApp").add(dataSeting);
						}
					}else{
						List<DravedorRecord> ss = new ArrayList<DravedorRecord>();
						ss.add(dataSeting);
						dataSetinges.put("notApp", ss);
					}
				}else{
					if(dataSetinges.get(dataSeting.getFieldValue("SolutionId"))!=null){
						dataSetinges.get(dataSeting.getFieldValue("SolutionId")).add(dataSeting);
					}else{
						List<DravedorRecord> ss = new ArrayList<DravedorRecord>();
						ss.add(dataSeting);
						dataSetinges.put((String) dataSeting.getFieldValue("SolutionId"), ss);
					}
				}
			}
		});
		
		hql = "select t.UserGroupId from SysUserGroupRelation t where t.UserId=?";
		Object[] paramValues={userId};
		List<String> listUserGroupId = DAOHelper.getPropertiesList(hql, paramValues);
		for (String userGroup : listUserGroupId) {
			hql = "from SysDataSetSettingUser sdu where sdu.UserGroupId = ?";
			List<DravedorRecord> us = DAOHelper.getRecordList(LoadClass.SysDataSetSettingUser(), hql, new Object[]{userGroup});
			us.forEach(bizMap -> {
				String fhql = "from SysDataSetSetting sds where sds.SysDataSetSettingId = ?";
				DravedorRecord dataSeting = DAOHelper.getUniqueRecord(LoadClass.SysDataSetSetting(), fhql, new Object[]{bizMap.getFieldValue("SysDataSetSettingId")});
				if(dataSeting != null){
					if(StringHelper.isBlank((String) dataSeting.getFieldValue("SolutionId"))){
						for(String key : dataSetinges.keySet()){
							dataSetinges.get(key).add(dataSeting);
						}
						if(dataSetinges.get("notApp") != null){
							if (!dataSetinges.get("notApp").contains(dataSeting)) {
								dataSetinges.get("notApp").add(dataSeting);
							}
						}else{
							List<DravedorRecord> ss = new ArrayList<DravedorRecord>();
							ss.add(dataSeting);
							dataSetinges.put("notApp", ss);
						}
					}else{
						if(dataSetinges.get(dataSeting.getFieldValue("SolutionId"))==null){
							List<DravedorRecord> ss = new ArrayList<DravedorRecord>();
							ss.add(dataSeting);
							dataSetinges.put((String) dataSeting.getFieldValue("SolutionId"), ss);
						}
					}
				}
			});
		}
		
		hql = "from SysDataSetSettingUser sds where sds.IsAllUser = ?";
		List<DravedorRecord> ass = DAOHelper.getRecordList(LoadClass.SysDataSetSettingUser(), hql, new Object[]{true});
		ass.forEach(bizMap -> {
			String fhql = "from SysDataSetSetting sds where sds.SysDataSetSettingId = ?";
			DravedorRecord dataSeting = DAOHelper.getUniqueRecord(LoadClass.SysDataSetSetting(), fhql, new Object[]{bizMap.getFieldValue("SysDataSetSettingId")});
			if(dataSeting != null){
					if(StringHelper.isBlank((String) dataSeting.getFieldValue("SolutionId"))){
						for(String key : dataSetinges.keySet()){
							dataSetinges.get(key).add(dataSeting);
						}
						if(dataSetinges.get("notApp") != null){
							if (!dataSetinges.get("notApp").contains(dataSeting)) {
								dataSetinges.get("notApp").add(dataSeting);
							}
						}else{
							List<DravedorRecord> ss = new ArrayList<DravedorRecord>();
							ss.add(dataSeting);
							dataSetinges.put("notApp", ss);
						}
					}else{
						if(dataSetinges.get(dataSeting.getFieldValue("SolutionId"))==null){
							List<DravedorRecord> ss = new ArrayList<DravedorRecord>();
							ss.add(dataSeting);
							dataSetinges.put((String) dataSeting.getFieldValue("SolutionId"), ss);
						}
					}
			}
		});
		
		for(String id : dataSetingIds){
			hql = "from SysDataSetSetting sds where sds.SysDataSetSettingId = ?";
			DravedorRecord dataSeting = DAOHelper.getUniqueRecord(LoadClass.SysDataSetSetting(), hql, new Object[]{id});
			if(StringHelper.isBlank((String) dataSeting.getFieldValue("SolutionId"))){
				for(String key : dataSetinges.keySet()){
					dataSetinges.get(key).add(dataSeting);
				}
				if(dataSetinges.get("notApp") != null){
					dataSetinges.get("notApp").add(dataSeting);
				}else{
					List<DravedorRecord> ss = new ArrayList<DravedorRecord>();
					ss.add(dataSeting);
					dataSetinges.put("notApp", ss);
				}
			}else{
				if(dataSetinges.get(dataSeting.getFieldValue("SolutionId"))!=null){
					dataSetinges.get(dataSeting.getFieldValue("SolutionId")).add(dataSeting);
				}else{
					List<DravedorRecord> ss = new ArrayList<DravedorRecord>();
					ss.add(dataSeting);
					dataSetinges.put((String) dataSeting.getFieldValue("SolutionId"), ss);
				}
			}
		}
		
		return JSONUtils.toJSONString(dataSetinges);
		
	}
	
	/**
	 * 获取数据集配置表
	 */
	@GetMapping("/loadSettingNew")
	public String loadDataSetSetting2(){
		JSONArray array = new JSONArray();
		List<DravedorRecord> setforms = DAOHelper.findList(LoadClass.DataSetView(), null);
		for(DravedorRecord one : setforms){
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
			DravedorRecord setforms = DAOHelper.getUniqueRecord(LoadClass.DataSetView(), hql, paramValues);
			obj.put("dataSetId", setforms.getFieldValue("DataSetName"));
			obj.put("content", new String(ZipUtil.decompress(((String) setforms.getFieldValue("Content")).getBytes("ISO-8859-1")), "UTF-8"));
		}catch(Exception e) {
			System.out.println(e.getMessage());
		}
		JSONObject result = new JSONObject();
		result.put("errcode",0 );
		result.put("errmsg", "");
		result.put("content", obj);
		return result.toJSONString();
	}

}
