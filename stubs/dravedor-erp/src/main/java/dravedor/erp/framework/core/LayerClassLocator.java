// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.core.LayerClassLocator.
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Class;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

/**
 * Maps a GOT id to its Java class: the className of the Table or Class entity, loaded through the
 * entity's solution (or plugin) class loader, or the host's for platform layers.
 */
public class LayerClassLocator {

	@SuppressWarnings("unchecked")
	public <T> Class<T> getLayerClassById(String id) {
		GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntity(id);
		String className = entity instanceof GOT_Table ? ((GOT_Table) entity).getClassName()
				: entity instanceof GOT_Class ? ((GOT_Class) entity).getClassName() : null;
		if (className == null || className.isEmpty()) {
			throw new ERPException(String.format("实体【%s】没有对应的Java类", id));
		}
		String layer = entity.getCreatedLayer();
		String appName = id.contains(".") ? id.substring(0, id.lastIndexOf('.')) : id;
		ClassLoader classLoader = ObjectContainer.getInstance(LayerDefinationManager.class).getClassLoader(layer, appName);
		try {
			return (Class<T>) Class.forName(className, true, classLoader);
		} catch (ClassNotFoundException | LinkageError e) {
			throw new ERPException(String.format("实体【%s】的Java类【%s】加载错误", id, className), e);
		}
	}
}
