package dravedor.os.mq;

import java.util.Map;

/**
 * 记录事件管理器 - 负责各表记录事件的开启和关闭
 *
 */
public interface RecordEventManager {

	/**
	 * 开启某表的记录新增前事件
	 * @param tableId
	 */
	void enableBeforeInsertEvent(String tableId);
	
	/**
	 * 关闭某表的记录新增前事件
	 * @param tableId
	 */
	void disableBeforeInsertEvent(String tableId);
	
	/**
	 * 开启某表的记录新增后事件
	 * @param tableId
	 */
	void enableAfterInsertEvent(String tableId);
	
	/**
	 * 关闭某表的记录新增后事件
	 * @param tableId
	 */
	void disableAfterInsertEvent(String tableId);
	
	/**
	 * 开启某表的记录更新前事件
	 * @param tableId
	 */
	void enableBeforeUpdateEvent(String tableId);
	
	/**
	 * 关闭某表的记录更新前事件
	 * @param tableId
	 */
	void disableBeforeUpdateEvent(String tableId);
	
	/**
	 * 开启某表的记录更新后事件
	 * @param tableId
	 */
	void enableAfterUpdateEvent(String tableId);
	
	/**
	 * 关闭某表的记录更新后事件
	 * @param tableId
	 */
	void disableAfterUpdateEvent(String tableId);
	
	/**
	 * 开启某表的记录删除前事件
	 * @param tableId
	 */
	void enableBeforeDeleteEvent(String tableId);
	
	/**
	 * 关闭某表的记录删除前事件
	 * @param tableId
	 */
	void disableBeforeDeleteEvent(String tableId);
	
	/**
	 * 开启某表的记录删除后事件
	 * @param tableId
	 */
	void enableAfterDeleteEvent(String tableId);
	
	/**
	 * 关闭某表的记录删除后事件
	 * @param tableId
	 */
	void disableAfterDeleteEvent(String tableId);
	
	/**
	 * 获取全部表的记录事件配置信息Map
	 * @return
	 */
	Map<String, Map<String, Boolean>> getRecordEventConfig();
}
