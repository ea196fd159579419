package dravedor.web.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calvito.core.BusinessModelManager;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.spring.Authorize;
import dravedor.erp.framework.spring.AuthorizePolicy;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.framework.web.JSONUtils;
import dravedor.erp.gotmodel.services.UniversalViewService;
import dravedor.erp.gotmodel.sqlquery.QueryTable;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.osclass.LoadClass;
import dravedor.osclass.ResultUtil;
import dravedor.osclass.queryTable.QueryTableHandleDataBase;
import dravedor.osclass.queryTable.SQLQueryBuilder;
import dravedor.osclass.queryTable.SQLQueryObject;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(value = "art/application")
@RestController
public class ApplicationController {

	/**
	 * 根据dataSet名称查询信息
	 */
	@GetMapping(value = "/dataSetInfo")
	public String dataSetInfo(String datasetId) {
		String hql = "from dravedor_tool_datasetDesign_DataSetView t where t.DataSetName=? ";
		Object[] paramValues = { datasetId };
		DravedorRecord setForm = DAOHelper.getUniqueRecord(LoadClass.DataSetView(), hql, paramValues);
		if (setForm == null) {
			JSONObject result = new JSONObject();
			result.put("errcode", 1);
			result.put("errmsg", new StringBuilder("编号为").append(datasetId).append("的数据集不存在").toString());
			return result.toJSONString();
		}

		String content = "";
		try {
			content = new String(
					ZipUtil.decompress(((String) setForm.getFieldValue("Content")).getBytes("ISO-8859-1")), "UTF-8");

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
			String filedName = value.get("id").toString().substring(value.get("id").toString().lastIndexOf(".") + 1);
			String lowFiledName = new StringBuilder(filedName.substring(0, 1).toLowerCase()).append(filedName.substring(1)).toString();
			set.add(lowFiledName);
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
							if (string.lastIndexOf("AS") != -1) {
								// 很重要的字段保存
								String[] split4 = string.split("AS");
								// split4[1].trim() 很重要的字段
								keyorder.add(split4[1].trim());
							}
						}
						// 对字段的 AS 后面的字段进行保存
						for (String k : keyorder) {
							as.put(k, queryMap.get(k).toString());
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
							if (string.lastIndexOf("AS") != -1) {
								// 很重要的字段保存
								String[] split4 = string.split("AS");
								// split4[1].trim() 很重要的字段
								keyorder.add(split4[1].trim());
							}
						}
						// 很重要的字段
						String keys = "";
						for (String k : keyorder) {
							if (set.contains(k)) {
								if (StringHelper.isBlank(keys)) {
									keys = queryMap.get(k).toString();
								} else {
									keys = new StringBuilder(keys)
											.append(" ")
											.append(queryMap.get(k).toString())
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
		return ResultUtil.successResult(jsonString).toString();
	}

	@GetMapping(value = "/getJDBCcontent")
	public String getJDBCcontent() {
		JSONObject obj = new JSONObject();
		DravedorEnvironment dravedorEnvironment = ObjectContainer
				.getInstance(DravedorEnvironment.class);
		String webinfo = new StringBuilder(dravedorEnvironment.getContainerDir()
				.getAbsolutePath()).append("/WEB-INF").toString();
		File dataArea = new File(webinfo,
				String.format("config/dataArea/dataArea.dynamic.xml"));
		Document document = FileIOXML.loadDocument(dataArea
				.getAbsolutePath());
		Element areaElement = document.getRootElement();
		Element urlel = (Element) areaElement
				.selectSingleNode("./hibernate-configuration/session-factory/property[@name='hibernate.connection.url']");
		Element cnameel = (Element) areaElement
				.selectSingleNode("./hibernate-configuration/session-factory/property[@name='hibernate.connection.username']");
		Element cpassworkdel = (Element) areaElement
				.selectSingleNode("./hibernate-configuration/session-factory/property[@name='hibernate.connection.password']");
		Element driver_class = (Element) areaElement
				.selectSingleNode("./hibernate-configuration/session-factory/property[@name='hibernate.connection.driver_class']");

		String jdbcurl = urlel.getTextTrim().toString();
		String username = cnameel.getTextTrim().toString();
		String password = cpassworkdel.getTextTrim().toString();
		obj.put("jdbcurl", jdbcurl);
		obj.put("username", username);
		obj.put("password", password);
		obj.put("driver_class", driver_class.getTextTrim().toString());
		return obj.toJSONString();
	}

	@GetMapping(value = "/readBack")
    @Authorize(policy = AuthorizePolicy.Anonymous)
	public String readBack(String messageId) {
		DravedorSession.ttsbegin();
		// 转义单引号，防止HQL注入
		String hql = new StringBuilder("from SysMessageRead smr where smr.SysMessageId = '")
				.append(messageId == null ? null : messageId.replace("'", "''")).append("'").toString();
		DravedorRecord message = DAOHelper.getUniqueRecord(LoadClass.SysMessage(), hql, true);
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
}
