package dravedor.web.controller;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.osclass.LoadClass;
import java.util.List;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("art/application")
public class ApplicationController  {

	private static JSONArray userarray1 = new JSONArray();
	private static JSONArray userarray2 = new JSONArray();

	/**
	 * Walks a menu tree starting at item. Each node becomes one flat JSON entry appended to
	 * apparray, and each level below goes through findItemsUserId2. apparray must not be null.
	 */
	public JSONArray findItemsUserId(String userId, JSONObject item, int level, String moudleId, String parentId,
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
				for (Object itema : items) {
					JSONObject jsonob = (JSONObject) itema;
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
						// moudleId is replaced by each top-level item's id and passed down by
						// value, so every descendant is tagged with the module it sits under.
						// Callers at level 0 can pass any moudleId, since it is overwritten before
						// it is used.
						moudleId = jsonob.getString("id");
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
								appinfojson.put("AuthorityModuleId", moudleId);
								appinfojson.put("AuthorityMenuItemIdScreen", id);
								appinfojson.put("type", "qname");
								
								// Type-2 rows for this user and this menu item id are fetched. The
								// list is stored as "special" in the form the DAO returns it.
								String hql = "from SysUserAuthority s where s.UserId=?"
										+ " and s.AuthorityNodeType=2 and s.AuthorityMenuItemId =?";
								List<DravedorRecord> ugauths = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql,
										new Object[] { userId, id });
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
								}
								// The ugauths list itself, not the jsobj objects built in the
								// loop, is what goes into the response.
								appinfojson.put("special", ugauths);

							}
							// This check is separate from the MenuItem one, not an else branch. A
							// qname that is neither leaves AuthorityMenuItemId and type unset on a
							// node below level 0.
							if (jsonob.get("qname").equals("MenuSub")) {
								appinfojson.put("AuthorityMenuItemId", id);
								appinfojson.put("AuthorityModuleId", moudleId);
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
					apparray = findItemsUserId2(userId, jsonob, level + 1, moudleId, id, parentmenuname + "/" + name,apparray);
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
	public JSONArray findItemsUserId2(String userId, JSONObject item, int level, String moudleId, String parentId,
			String parentmenuname,JSONArray apparray) {
		
		JSONArray items = item.getJSONArray("items");
		if (items != null) {
			if (!items.isEmpty()) {
				for (Object itema : items) {
					JSONObject jsonob = (JSONObject) itema;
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
						moudleId = jsonob.getString("id");
						appinfojson.put("AuthorityNodeType", "0");
						appinfojson.put("AuthorityModuleId", id);
						appinfojson.put("AuthorityMenuItemId", "0");
						appinfojson.put("type", "");
					} else {
						appinfojson.put("AuthorityNodeType", "1");
						if (jsonob.get("qname") != null) {
							if (jsonob.get("qname").equals("MenuItem")) {
								appinfojson.put("AuthorityMenuItemId", jsonob.get("idInMenu"));
								appinfojson.put("AuthorityModuleId", moudleId);
								appinfojson.put("AuthorityMenuItemIdScreen", id);
								appinfojson.put("type", "qname");
								
								String hql = "from SysUserAuthority s where s.UserId=?"
										+ " and s.AuthorityNodeType=2 and s.AuthorityMenuItemId =?";
								List<DravedorRecord> ugauths = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql,
										new Object[] { userId, id });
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
								}
								appinfojson.put("special", ugauths);

							}
							if (jsonob.get("qname").equals("MenuSub")) {
								appinfojson.put("AuthorityMenuItemId", id);
								appinfojson.put("AuthorityModuleId", moudleId);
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
					apparray = findItemsUserId2(userId, jsonob, level + 1, moudleId, id, parentmenuname + "/" + name,apparray);
				}
			}
		}
		
		
		return apparray;

	}
	
	
	/**
	 * Same walk as findItemsUserId, but it keeps only items from the allowed layers and builds a
	 * new array instead of filling one passed in.
	 */
	public JSONArray findItemsUserIdunder(String userId, JSONObject item, int level, String moudleId, String parentId,
			String parentmenuname) {
		JSONArray array=new JSONArray();
		JSONArray items = item.getJSONArray("items");
		if (items != null) {
			if (!items.isEmpty()) {
				for (Object itema : items) {
					JSONObject jsonob = (JSONObject) itema;
					String from = jsonob.getString("createdLayer");
					// only items created in these layers are listed
					if(from.equals("obj")||from.equals("sys")||from.equals("iny")||from.equals("ent")){
					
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
						moudleId = jsonob.getString("id");
						appinfojson.put("AuthorityNodeType", "0");
						appinfojson.put("AuthorityModuleId", id);
						appinfojson.put("AuthorityMenuItemId", "0");
						appinfojson.put("type", "");
					} else {
						appinfojson.put("AuthorityNodeType", "1");
						if (jsonob.get("qname") != null) {
							if (jsonob.get("qname").equals("MenuItem")) {
								appinfojson.put("AuthorityMenuItemId", jsonob.get("idInMenu"));
								appinfojson.put("AuthorityModuleId", moudleId);
								appinfojson.put("AuthorityMenuItemIdScreen", id);
								appinfojson.put("type", "qname");
								
								String hql = "from SysUserAuthority s where s.UserId=?"
										+ " and s.AuthorityNodeType=2 and s.AuthorityMenuItemId =?";
								List<DravedorRecord> ugauths = DAOHelper.getRecordList(LoadClass.SysUserAuthority(), hql,
										new Object[] { userId, id });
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
								}
								appinfojson.put("special", ugauths);

							}
							if (jsonob.get("qname").equals("MenuSub")) {
								appinfojson.put("AuthorityMenuItemId", id);
								appinfojson.put("AuthorityModuleId", moudleId);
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
					JSONArray list = findItemsUserIdunder(userId, jsonob, level + 1, moudleId, id, parentmenuname + "/" + name);
					array.addAll(list);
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
	public JSONArray findItemsGroupId(String groupId, JSONObject item, int level, String moudleId, String parentId,
			String parentmenuname,JSONArray apparray) {
		JSONArray items = item.getJSONArray("items");
		if (items != null) {
			if (!items.isEmpty()) {
				for (Object itema : items) {
					JSONObject jsonob = (JSONObject) itema;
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
						moudleId = jsonob.getString("id");
						appinfojson.put("AuthorityNodeType", "0");
						appinfojson.put("AuthorityModuleId", id);
						appinfojson.put("AuthorityMenuItemId", "0");
					} else {
						appinfojson.put("AuthorityNodeType", "1");
						if (jsonob.get("qname") != null) {
							if (jsonob.get("qname").equals("MenuItem")) {
								appinfojson.put("AuthorityMenuItemId", jsonob.get("idInMenu"));
								appinfojson.put("AuthorityModuleId", moudleId);
								appinfojson.put("AuthorityMenuItemIdScreen", id);
								appinfojson.put("type", "qname");
								
								// The filter is on UserGroupId instead of UserId, with the same
								// node type 2 and the same menu item match.
								String hql = "from SysUserGroupAuthority s where s.UserGroupId=?"
										+ " and s.AuthorityNodeType=2 and s.AuthorityMenuItemId =?";
								List<DravedorRecord> ugauths = DAOHelper.getRecordList(LoadClass.SysUserGroupAuthority(),
										hql, new Object[] { groupId, id });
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
								}
								appinfojson.put("special", ugauths);

							}
							if (jsonob.get("qname").equals("MenuSub")) {
								appinfojson.put("AuthorityMenuItemId", id);
								appinfojson.put("AuthorityModuleId", moudleId);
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
					apparray = findItemsGroupId2(groupId, jsonob, level + 1, moudleId, id, parentmenuname + "/" + name,apparray);
				}
				// Both return paths give back apparray, whether or not any items were found.
				return apparray;
			}
		}
			
			
		return apparray;

	}

}
