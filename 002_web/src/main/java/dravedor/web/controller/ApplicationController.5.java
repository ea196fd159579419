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

@RequestMapping("art/application")
@RestController
public class ApplicationController {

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
		Collection<GOT_Entity> menuitemElement = GOTHelper.getEntitys(EntityType.MenuItem);
		for (Object object : menuitemElement) {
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
								record.put("visible", authrecordgroup.getFieldValue("AuthorityType_Save"));
							}
						} else {
							record.put("visible", authrecordgroup.getFieldValue("AuthorityType_Save"));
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
					// Unlike the other branches, attachment here comes from the Visible column,
					// not from AuthorityType_Attachment.
					record.put("attachment", authrecordusr.getFieldValue("AuthorityType_Visible"));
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
					List<Element> FormDataSourceList = FormDataSources.selectNodes("FormDataSource");
					for (Element FormDataSource : FormDataSourceList) {
						String dsid = FormDataSource.attributeValue("id");
						if (formDataSource.getId().equals(dsid)) {
							Element Properties = (Element) FormDataSource.selectSingleNode("Properties");
							List<Element> PropertyList = Properties.selectNodes("Property");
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
									record.put("visible", authrecord.getFieldValue("AuthorityType_Save"));
								}
							} else {
								record.put("visible", authrecord.getFieldValue("AuthorityType_Save"));
							}
						}
						// The type 3 lookup runs only when the data source allows attachments.
						// Otherwise record2 keeps its default values.
						Boolean allowAttachment = formDataSourceobj.getBoolean("allowAttachment");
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
					Boolean allowAttachment = formDataSourceobj.getBoolean("allowAttachment");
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
					Boolean allowAttachment = formDataSourceobj.getBoolean("allowAttachment");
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
						// Every FormDataSourceField under the matching data source is read. Each
						// later AllowEdit or Visible value replaces the one before it on this
						// node.
						Document document = DocumentHelper.parseText(entityXml);
						Element rootElement = document.getRootElement();
						Element FormDataSources = (Element) rootElement.selectSingleNode("FormDataSources");
						List<Element> FormDataSourceList = FormDataSources.selectNodes("FormDataSource");
						for (Element FormDataSource : FormDataSourceList) {
							String dsid = FormDataSource.attributeValue("id");
							if (formDataSource.getId().equals(dsid)) {
								Element FormDataSourceFields = (Element) FormDataSource
										.selectSingleNode("FormDataSourceFields");
								List<Element> FiledList = FormDataSourceFields.selectNodes("FormDataSourceField");
								for (Element Filed : FiledList) {
									Element filedProperties = (Element) Filed.selectSingleNode("Properties");
									List<Element> fileproperty = filedProperties.selectNodes("Property");
									for (Element filepropert : fileproperty) {
										Element E_Name = (Element) filepropert.selectSingleNode("Name");
										String Name = E_Name.getTextTrim();
										if ("AllowEdit".equals(Name)) {
											Element E_Value = (Element) filepropert.selectSingleNode("Value");
											String Value = E_Value.getTextTrim();
											dataSourceFieldobj.put("GOT_AllowEdit", Value);
										}
										if ("Visible".equals(Name)) {
											Element E_Value = (Element) filepropert.selectSingleNode("Value");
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
										record.put("visible", authrecord.getFieldValue("AuthorityType_Save"));
									}
								} else {
									record.put("visible", authrecord.getFieldValue("AuthorityType_Save"));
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
								record.put("visible", authrecord.getFieldValue("AuthorityType_Save"));
							}
						} else {
							record.put("visible", authrecord.getFieldValue("AuthorityType_Save"));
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
									record.put("visible", authrecord.getFieldValue("AuthorityType_Save"));
								}
							} else {
								record.put("visible", authrecord.getFieldValue("AuthorityType_Save"));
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
}
