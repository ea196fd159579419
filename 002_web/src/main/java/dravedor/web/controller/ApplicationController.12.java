package dravedor.web.controller;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.security.LoginHelper;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Menu;
import dravedor.erp.gotmodel.gotnode.GOT_MenuItem;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.osclass.LoadClass;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("art/application")
@RestController
public class ApplicationController {
	//菜单列表
	public JSONArray findItems(JSONArray array, JSONObject item,
			int level, String moudleId,String parentId,String parentmenuname, String doMain,String appId) {
			JSONArray items = item.getJSONArray("items");
			if(items == null || items.isEmpty()) return array;
			for (Object itema : items) {
				JSONObject jsonob = (JSONObject) itema;
				JSONObject Properties  = (JSONObject) jsonob.get("Properties");
				String id = jsonob.getString("id");
				JSONObject Label = (JSONObject) Properties.get("Label");
				JSONObject RefObject = Properties.getJSONObject("Source");
				String refentityid = "";
				if(RefObject!= null) refentityid = RefObject.getString("refentityid");
				String name = (String) Label.getString("V");
				JSONObject  appinfojson = new JSONObject();
				if(parentmenuname.startsWith("/")) parentmenuname = parentmenuname.substring(1,parentmenuname.length());
				appinfojson.put("pmenupath",parentmenuname);
				appinfojson.put("parentId",parentId);
				appinfojson.put("refentityId",refentityid);
				appinfojson.put("doMain",doMain);
				appinfojson.put("appId",appId);
				appinfojson.put("icon", "/osweb/appIcons/img/"+appId+".png");
				if (level == 0) {
					moudleId = jsonob.getString("id");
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
							appinfojson.put("AuthorityModuleId", moudleId);
							appinfojson.put("AuthorityMenuItemIdScreen", id);
							appinfojson.put("type", "qname");
						}
						if(jsonob.get("qname").equals("MenuSub")){
							appinfojson.put("AuthorityMenuItemId",id);
							appinfojson.put("AuthorityModuleId", moudleId);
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
				String pid = moudleId+id+doMain;
				if(StringHelper.isNotBlank(jsonob.getString("idInMenu"))){
					appinfojson.put("id", moudleId+id+doMain+jsonob.get("idInMenu"));
					pid = pid+jsonob.get("idInMenu");
				}else{
					appinfojson.put("id", moudleId+id+doMain);
				}
				array = findItems(array ,jsonob, level + 1, moudleId, pid,parentmenuname+"/"+name,doMain,appId);
			}
		return array;
	}
	
	/*模拟普通用户登录登录到Gongqi（用于dubug）*/
	@PostMapping("/dbgLogin")
	public String dbgLogin(String userId,String password) {
		UserSession login = LoginHelper.login(userId, password, null, "dynamic");
		return login.toString();
	}
	
	//查询所有菜单节点颗粒度控制节点
		@GetMapping("/aloneMenu")
		public String  aloneMenu(String appId){
			JSONArray array = new JSONArray();
			List<String> aloneMenu =getalone(appId);
			for(String key : aloneMenu){
				GOT_MenuItem menuitem = (GOT_MenuItem) (Object) GOTHelper.getEntity(key);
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
			String info = (String)one;
			Collection<GOT_Entity> MenuElements = GOTHelper.getEntitys(EntityType.MenuItem);
				for(Object MenuElement :MenuElements){
					GOT_MenuItem menuElement = (GOT_MenuItem) MenuElement;
					String id = menuElement.getId();
					if(id.equals(info)){
						GOT_Form refForm = menuElement.getRefForm();
						String refFormId = refForm.getId();
						Element form = forms.addElement("Form");
						form.addAttribute("id", refFormId);
						Element Form_FormDataSources = form.addElement("FormDataSources");
						String entityXml = refForm.getEntityXml();
						Document formXml = DocumentHelper.parseText(entityXml);
						Element FormDataSources=(Element)formXml.getRootElement().selectSingleNode("FormDataSources");
						List<Element> FormDataSource = FormDataSources.selectNodes("FormDataSource");
						for (Element selectNode : FormDataSource) {
							String datasourceid = selectNode.attributeValue("id");
							hql = "from SysUserGroupAuthority s where s.AuthorityNodeType = ? and s.AuthorityMenuItemId = ? and s.AuthorityFormItemId = ?";
							DravedorRecord auth = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql, new Object[] {2,info, datasourceid}); 
							if(auth != null){
								Element Form_FormDataSource = Form_FormDataSources.addElement("FormDataSource");
								Form_FormDataSource.addAttribute("id", datasourceid);
								Element Properties = Form_FormDataSource.addElement("Properties");
								/*AllowChangeQuery*/
								addProperty("AllowChangeQuery",(boolean) auth.getFieldValue("AuthorityType_Query"),Properties);						
								/*AllowExport*/
								addProperty("AllowExport",(boolean) auth.getFieldValue("AuthorityType_Export"), Properties);
								/*AllowEdit*/
								boolean authorityType_Edit2 = (boolean) auth.getFieldValue("AuthorityType_Edit");
								boolean authorityType_Edit =authorityType_Edit2;
								addProperty("AllowEdit",authorityType_Edit,Properties);
								/*AllowSave*/
								addProperty("AllowSave",(boolean) auth.getFieldValue("AuthorityType_Save"), Properties);
								/*AllowAdd*/
								addProperty("AllowAdd",(boolean) auth.getFieldValue("AuthorityType_New"), Properties);
								/*AllowDelete*/
								addProperty("AllowDelete",(boolean) auth.getFieldValue("AuthorityType_Delete"), Properties);
								Element FormDataSourceFields = (Element) selectNode.selectSingleNode("FormDataSourceFields");
								List<Element> FormDataSourceField = FormDataSourceFields.selectNodes("FormDataSourceField");
								Element Form_FormDataSourceFields = Form_FormDataSource.addElement("FormDataSourceFields");
								for (Element oneFormDataSourceField: FormDataSourceField) {
									String fieldid = oneFormDataSourceField.attributeValue("id");
										hql = "from SysUserGroupAuthority s where s.AuthorityNodeType = ? and s.AuthorityMenuItemId = ? and s.AuthorityFormItemId =?";
										auth = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql, new Object[] {2,info, fieldid});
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
						List<Element> FormItem = FormDesign.selectNodes("FormItem");
						Element Form_FormDesign = form.addElement("FormDesign");
						addformitem(Form_FormDesign,FormItem,info,groupId);
						}
					}
				}	
		/*查找权限表中有权限的menu*/
		hql = "select distinct(s.AuthorityModuleId) from SysUserGroupAuthority s where s.UserGroupId = ? and s.AuthorityNodeType = 1";
		List<Object> Menus = DAOHelper.getPropertiesList(hql, new Object[] { groupId});
		for(Object one :Menus)
		{
			String info = (String)one;
			if("60000000".equals(info)) continue;
			hql = "from SysUserGroupAuthority s where s.UserGroupId = ? and s.AuthorityNodeType = ? and s.AuthorityModuleId = ?";
			DravedorRecord MenuAuth = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql, new Object[] { groupId,0,info});
			Element Menu = menus.addElement("Menu");
			Menu.addAttribute("id", info);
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
			for(Object  MenuElement : MenuElements){
				GOT_Menu menu = (GOT_Menu) MenuElement;
				String id = menu.getId();
				if(id.equals(info)){
					String entityXml = menu.getEntityXml();
					Document menuxml = DocumentHelper.parseText(entityXml);
					List elements = menuxml.getRootElement().elements();
					for(Object  MenuRefMenuItem : elements){
						Element Element1 = (Element) MenuRefMenuItem;
						addnode(Menu,Element1,groupId,info);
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
				File dataArea=new File(((DravedorEnvironment) ObjectContainer.getInstance(DravedorEnvironment.class)).getContainerDir().getAbsolutePath()+"/WEB-INF",String.format("config/dataArea/dataArea.dynamic.xml"));
				Document load=FileIOXML.loadDocument(dataArea.getAbsolutePath());
				Element areaElement=load.getRootElement();
				Element urlel=(Element)areaElement.selectSingleNode("./hibernate-configuration/session-factory/property[@name='hibernate.connection.url']");
				Element cnameel=(Element)areaElement.selectSingleNode("./hibernate-configuration/session-factory/property[@name='hibernate.connection.username']");
				Element cpassworkdel=(Element)areaElement.selectSingleNode("./hibernate-configuration/session-factory/property[@name='hibernate.connection.password']");
				String jdbcurl = urlel.getTextTrim().toString();
				jdbcurl = jdbcurl.replace("jdbc:mysql://", "");
				String[] split= jdbcurl.split(":");
				String ip = split[0];
				String portandname=split[1];
				String[] split2= portandname.split("/");
				String dbname=split2[1];
				String port=split2[0];
				String username=cnameel.getTextTrim().toString();
				String password=cpassworkdel.getTextTrim().toString();
				String pdir=FrameworkEnvironment.getDravedorDir()+"/UpdateProject/";
				File pfile=new File(pdir);
				if(!pfile.exists()){
					pfile.mkdirs();
				}
				Process process = Runtime.getRuntime().exec("cmd   /c mysqldump  -h"+ ip+" -P"+ port+" -u"+ username+" -p"+password+" --insert-ignore "+dbname+" -t> "+FrameworkEnvironment.getDravedorDir()+"/UpdateProject/doMainInfo.sql",null,new File(FrameworkEnvironment.getDravedorDir()+"/MySQL/bin"));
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
				Element MenuRefMenuItem = root.addElement("MenuSub");
				MenuRefMenuItem.addAttribute("id", element.attributeValue("id"));
				Element Properties = MenuRefMenuItem.addElement("Properties");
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
}
