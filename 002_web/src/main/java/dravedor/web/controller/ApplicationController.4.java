package dravedor.web.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_MenuItem;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.osclass.LoadClass;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(value = "art/application")
@RestController
public class ApplicationController {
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
		Collection<GOT_Entity> menuitemElement = GOTHelper.getEntitys(EntityType.MenuItem);
		for (Object object : menuitemElement) {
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
					DravedorRecord authrecordusr = DAOHelper.getUniqueRecord(LoadClass.SysUserGroupAuthority(), hql,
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
			            // Set before the XML loop so the flag is always present. The attachment
			            // queries below unbox it, and a missing key would turn into a null Boolean
			            // there.
			            formDataSourceobj.put("allowAttachment", false);
			            List<Element> FormDataSourceList = FormDataSources.selectNodes("FormDataSource");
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
					            List<Element> PropertyList =Properties.selectNodes("Property");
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
						Boolean allowAttachment=formDataSourceobj.getBoolean("allowAttachment");
						// getBoolean unboxes into the if. This relies on "allowAttachment" having
						// been set to false before any XML was read, so it is never null here even
						// when parsing failed.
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
						Boolean allowAttachment=formDataSourceobj.getBoolean("allowAttachment");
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
						 List<Element> FormDataSourceList = FormDataSources.selectNodes("FormDataSource");
						 for (Element FormDataSource1 : FormDataSourceList) {
			            	String dsid =FormDataSource1.attributeValue("id");
			    	        if(formDataSource.getId().equals(dsid)) {
			    	        	    Element FormDataSourceFields= (Element)FormDataSource1.selectSingleNode("FormDataSourceFields");
			    	        	    List<Element> FiledList = FormDataSourceFields.selectNodes("FormDataSourceField");
			    	        	    // Each field of the matching data source writes into the same
			    	        	    // dataSourceFieldobj. GOT_AllowEdit and GOT_Visible end up
			    	        	    // holding the values of the last XML field that has them,
			    	        	    // whichever model field is being built.
			    	        	    for (Element Filed : FiledList) {
			    	        	    		Element filedProperties=(Element)Filed.selectSingleNode("Properties");
			    	        	    		List<Element> fileproperty = filedProperties.selectNodes("Property");
					    	        	    for (Element filepropert : fileproperty) {
					    	        	    	Element E_Name =(Element)filepropert.selectSingleNode("Name");
							            	String Name =E_Name.getTextTrim();
							    			if("AllowEdit".equals(Name)) {
							    				Element E_Value =(Element) filepropert.selectSingleNode("Value");
							    				String Value =E_Value.getTextTrim();
							    				dataSourceFieldobj.put("GOT_AllowEdit", Value);
							    			}
							    			if("Visible".equals(Name)) {
							    				Element E_Value =(Element) filepropert.selectSingleNode("Value");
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
							DravedorRecord authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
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
						DravedorRecord authrecord = DAOHelper.getUniqueRecord(LoadClass.SysUserAuthority(), hql,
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
}
