// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.gotnode.GOTManager.
package dravedor.erp.gotmodel.gotnode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

/**
 * The model: the entity files of every layer, from the root layer up (sys, obj, iny, ent, then the
 * loaded solutions' app, ext and plg layers). An id met again in a later layer replaces the earlier entity.
 */
public class GOTManager {
	private static final Map<Class<?>, EntityType> TYPES = new HashMap<>();
	static {
		TYPES.put(GOT_Table.class, EntityType.Table);
		TYPES.put(GOT_Enum.class, EntityType.Enum);
		TYPES.put(GOT_DataType.class, EntityType.DataType);
		TYPES.put(GOT_Form.class, EntityType.Form);
		TYPES.put(GOT_Menu.class, EntityType.Menu);
		TYPES.put(GOT_MenuItem.class, EntityType.MenuItem);
		TYPES.put(GOT_Class.class, EntityType.Class);
	}

	/** parsed files by path; an entry is kept while the file's time stamp is unchanged */
	private final Map<String, Object[]> parsed = new ConcurrentHashMap<>();

	private Map<String, GOT_Entity> entities(EntityType entityType) {
		Map<String, GOT_Entity> entities = new LinkedHashMap<>();
		LayerDefinationManager layers = ObjectContainer.getInstance(LayerDefinationManager.class);
		for (LayerDefination layer = layers.getRootLayer(); layer != null; layer = layers.getLayer(layer.getUpperLayer())) {
			for (File file : layer.getEntityFiles(entityType).values()) {
				GOT_Entity entity = read(file, layer.getLayerName());
				entities.put(entity.getId(), entity);
			}
		}
		return entities;
	}

	private GOT_Entity read(File file, String layerName) {
		String key = layerName + ":" + file.getAbsolutePath();
		Object[] cached = parsed.get(key);
		if (cached == null || (Long) cached[0] != file.lastModified()) {
			cached = new Object[] { file.lastModified(), GOT_Entity.read(file, layerName) };
			parsed.put(key, cached);
		}
		return (GOT_Entity) cached[1];
	}

	/** the entities of that class (of every type for a base class such as GOT_Entity) */
	@SuppressWarnings("unchecked")
	public <T> List<T> getEntitys(Class<T> entityClass) {
		EntityType entityType = TYPES.get(entityClass);
		if (entityType != null) {
			return (List<T>) new ArrayList<>(entities(entityType).values());
		}
		List<T> all = new ArrayList<>();
		for (EntityType type : EntityType.values()) {
			entities(type).values().stream().filter(entityClass::isInstance).forEach(entity -> all.add((T) entity));
		}
		return all;
	}

	public Collection<GOT_Entity> getEntitys(EntityType entityType) {
		return new ArrayList<>(entities(entityType).values());
	}

	/** the table with that id (or, failing that, that name), or null */
	public GOT_Table getTable(String tableId) {
		Map<String, GOT_Entity> tables = entities(EntityType.Table);
		GOT_Table table = (GOT_Table) tables.get(tableId);
		return table != null ? table : getTableByName(tableId);
	}

	/** stand-in plumbing: the table whose name (= database table name) matches, ignoring case, or null */
	public GOT_Table getTableByName(String tableName) {
		List<GOT_Table> tables = getEntitys(GOT_Table.class).stream()
				.filter(table -> table.getName() != null && table.getName().equalsIgnoreCase(tableName)).collect(Collectors.toList());
		return tables.isEmpty() ? null : tables.get(0);
	}

	/** stand-in plumbing: the entity of any type with that id, or null */
	public GOT_Entity getEntity(String id) {
		for (EntityType entityType : EntityType.values()) {
			GOT_Entity entity = entities(entityType).get(id);
			if (entity != null) {
				return entity;
			}
		}
		return null;
	}
}
