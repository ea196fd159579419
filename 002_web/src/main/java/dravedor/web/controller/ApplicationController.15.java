package dravedor.web.controller;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslator;
import dravedor.erp.gotmodel.gotnode.GOT_MenuItem;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.osclass.LoadClass;
import dravedor.osclass.ResultUtil;
import java.util.List;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("art/application")
public class ApplicationController { 

	@GetMapping("/menuPermitInfo")
	public String menuPermitInfo(String appId) {
		String info = ((GOTJSONTranslator) ObjectContainer.getInstance(GOTJSONTranslator.class)).translatorSolutionMainMenu(appId);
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
			GOT_MenuItem menuitem = (GOT_MenuItem) (Object) GOTHelper.getEntity(aloneId);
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
		String newJsonString = newJson.toJSONString();
		return ResultUtil.successResult(newJsonString);
	}

	@SuppressWarnings("unchecked")
	@PostMapping("/menuPermitInfos")
	public String menuPermitInfos(@RequestBody String data) {
		JSONArray dataArray = (JSONArray)JSONArray.parseArray(data); 
		JSONArray resultarray =new JSONArray();
		for(Object one:dataArray) {
			JSONObject objone = (JSONObject)one;
			String appId = objone.getString("appId"); 
			String info = ((GOTJSONTranslator) ObjectContainer.getInstance(GOTJSONTranslator.class)).translatorSolutionMainMenu(appId);	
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
				GOT_MenuItem menuitem = (GOT_MenuItem) (Object) GOTHelper.getEntity(aloneId);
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
				resultarray.add(newJson);
			}
		}
		String newJsonString = resultarray.toJSONString();
		return ResultUtil.successResult(newJsonString);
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
				DravedorRecord sugauth = (DravedorRecord) DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql, new Object[] {AuthorityModuleId,userId},true);
				if(sugauth==null) { 
					DravedorRecord sysUserAuthority = LoadClass.NewInstance(LoadClass.SysUserAuthority());
					sysUserAuthority.init(); 
					sysUserAuthority.setFieldValue("AuthorityNodeType", 0);
					sysUserAuthority.setFieldValue("AuthorityModuleId", AuthorityModuleId);
					sysUserAuthority.setFieldValue("UserId", userId);
					sysUserAuthority.setFieldValue("AuthorityType_Delete", true);
					sysUserAuthority.insert(); 
				}else {
					sugauth.setFieldValue("AuthorityType_Delete", true);
					sugauth.update();
				}
				
			}
			//菜单
			String hql="from SysUserAuthority sa where sa.AuthorityModuleId=? and sa.AuthorityNodeType =? and sa.AuthorityMenuItemId=? and sa.UserId = ?";
			DravedorRecord record = (DravedorRecord) DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql, new Object[] {
					AuthorityModuleId,AuthorityNodeType,AuthorityMenuItemId,userId
			},true);
			hql="from SysUserAuthority sa where sa.AuthorityMenuItemId = ? and sa.AuthorityNodeType = 2 and sa.UserId = ? and sa.AuthorityFormItemId=?";
			DravedorRecord record2 = (DravedorRecord) DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql, new Object[] {
					AuthorityMenuItemIdScreen,userId,"FormDataSources"
			},true);
			if(record==null) {
				if(disabled || auth_visible ||auth_export||auth_delete||auth_new||auth_edit) {
					DravedorRecord ugmenu = LoadClass.NewInstance(LoadClass.SysUserAuthority()); 
					ugmenu.init(); 
					ugmenu.setFieldValue("UserId", userId);
					ugmenu.setFieldValue("AuthorityNodeType", 1);
					ugmenu.setFieldValue("AuthorityModuleId", AuthorityModuleId);
					ugmenu.setFieldValue("AuthorityMenuItemId", AuthorityMenuItemId);
					if(auth_visible) {
						ugmenu.setFieldValue("AuthorityType_Query", auth_visible);
					} 
					if(auth_new) {
						ugmenu.setFieldValue("AuthorityType_Query", auth_new);
						ugmenu.setFieldValue("AuthorityType_Delete", auth_new);
					} 
					if(auth_delete) {
						ugmenu.setFieldValue("AuthorityType_Query", auth_delete);
						ugmenu.setFieldValue("AuthorityType_Delete", auth_delete);
					}  	
					ugmenu.insert();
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
					DravedorRecord ugmenu = LoadClass.NewInstance(LoadClass.SysUserAuthority()); 
					ugmenu.init(); 
					if(auth_visible) {
						ugmenu.setFieldValue("AuthorityType_Query", auth_visible);
						ugmenu.setFieldValue("AuthorityType_Visible", auth_visible);
					} 
					if(auth_export) {
						ugmenu.setFieldValue("AuthorityType_Query", auth_export);
						ugmenu.setFieldValue("AuthorityType_Visible", auth_export);
						ugmenu.setFieldValue("AuthorityType_Export", auth_export);
					}  	
					if(auth_edit) {
						ugmenu.setFieldValue("AuthorityType_Query", auth_edit);
						ugmenu.setFieldValue("AuthorityType_Visible", auth_edit);
						ugmenu.setFieldValue("AuthorityType_Save", auth_edit);
						ugmenu.setFieldValue("AuthorityType_Edit", auth_edit);
					} 
					if(auth_new) {
						ugmenu.setFieldValue("AuthorityType_Query", auth_new);
						ugmenu.setFieldValue("AuthorityType_Visible", auth_new);
						ugmenu.setFieldValue("AuthorityType_New", auth_new);
						ugmenu.setFieldValue("AuthorityType_Save", auth_new);
					} 	
					if(auth_delete) {
						ugmenu.setFieldValue("AuthorityType_Query", auth_delete);
						ugmenu.setFieldValue("AuthorityType_Visible", auth_delete);
						ugmenu.setFieldValue("AuthorityType_Export", auth_delete);
						ugmenu.setFieldValue("AuthorityType_Edit", auth_delete);
						ugmenu.setFieldValue("AuthorityType_New", auth_delete);
						ugmenu.setFieldValue("AuthorityType_Delete", auth_delete); 
						ugmenu.setFieldValue("AuthorityType_Save", auth_delete);
					}  
					ugmenu.setFieldValue("UserId", userId);
					ugmenu.setFieldValue("AuthorityMenuItemId", AuthorityMenuItemIdScreen);
					ugmenu.setFieldValue("AuthorityModuleId", "0");
					ugmenu.setFieldValue("AuthorityFormItemId", "FormDataSources");
					ugmenu.setFieldValue("AuthorityNodeType", 2);
					ugmenu.insert();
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
				DravedorRecord recordMmenu = (DravedorRecord) DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql, new Object[] {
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
