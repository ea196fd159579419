/*
 * Maps fixed GOT table ids to record classes and makes new record instances. Each accessor passes
 * its table id to getRecordClass, which asks the LayerClassLocator from ObjectContainer for the
 * class of that id. NewInstance then creates a record from such a class through ReflectUtils.
 * Nothing is cached, so every call asks the locator again.
 */
package dravedor.osclass;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.ReflectUtils;
import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * The record classes of the system tables, resolved through the host by their GOT table ids, and
 * new records of them.
 */
public class LoadClass {

	public static Class<? extends DravedorRecord> SysUserGroup() {
		// Table id "30000003" is the one that GOTEntityListTest expects to carry the user group
		// label.
		return getRecordClass("30000003");
	}

	public static Class<? extends DravedorRecord> SysUserGroupRelation() {
		return getRecordClass("30000004");
	}

	public static Class<? extends DravedorRecord> SysUserGroupAuthority() {
		return getRecordClass("30000005");
	}

	public static Class<? extends DravedorRecord> SysUserAuthority() {
		return getRecordClass("30000006");
	}

	public static Class<? extends DravedorRecord> SysDataSetSetting() {
		return getRecordClass("30000007");
	}

	public static Class<? extends DravedorRecord> SysDataSetSettingUser() {
		return getRecordClass("30000008");
	}

	/** table SysMessageRead */
	public static Class<? extends DravedorRecord> SysMessage() {
		return getRecordClass("30000009");
	}

	/** table dravedor_tool_datasetDesign_DataSetView */
	public static Class<? extends DravedorRecord> DataSetView() {
		return getRecordClass("30000010");
	}

	public static DravedorRecord NewInstance(Class<? extends DravedorRecord> cls) {
		// Calls the class's newInstance method by name through ReflectUtils, with null for the
		// remaining arguments, and casts the result to DravedorRecord.
		return (DravedorRecord) ReflectUtils.invokeMethod(cls, "newInstance", null, null, null);
	}

	private static Class<? extends DravedorRecord> getRecordClass(String tableId) {
		// Returns whatever class the locator resolves for the id in the current layers.
		return ObjectContainer.getInstance(LayerClassLocator.class).getLayerClassById(tableId);
	}
}
