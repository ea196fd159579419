/*
 * Forwards table record events to message multicast, filtered by a per-table bitmask of wanted
 * event types. Each listener callback funnels into doRecordEvent, which maps the event class to a
 * RecordEventType, tests that type's bit in the table's mask, resolves the table entity and
 * record, and queues the send on a single background thread. The enable and disable methods set or
 * clear one bit in the shared tableEvents map, and getRecordEventConfig expands each stored mask
 * into a name-to-boolean map.
 */
package dravedor.os.mq;

import com.calvito.tools.message.MessageHelper;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.web.JSONUtils;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterDeleteEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterUpdateEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeDeleteEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeUpdateEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordEventListener;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class RecordEventManagerImpl extends DravedorRecordEventListener implements RecordEventManager {

	/**
	 * 记录事件类型
	 */
	private static enum RecordEventType {
		/**
		 * Each type owns one distinct bit, so any set of enabled types fits in one int and can be
		 * tested with a single AND.
		 */
		BeforeInsert				(0x0000_0001),
		AfterInsert					(0x0000_0002),
		BeforeUpdate				(0x0000_0004),
		AfterUpdate					(0x0000_0008),
		BeforeDelete				(0x0000_0010),
		AfterDelete					(0x0000_0020),;
		
		RecordEventType(int mask) {
			this.mask = mask;
		}
		
		int mask;
	}
	
	private static Logger log = Logger.getLogger(RecordEventManagerImpl.class);
	
	/**
	 * A table has an entry only while at least one bit is set, because disableRecordEvent removes
	 * the entry once its mask drops to zero; an absent table means no events are forwarded.
	 */
	private Map<String, Integer> tableEvents = new ConcurrentHashMap<>();
	/**
	 * One worker thread sends messages one at a time in submission order, off the thread that
	 * raised the record event.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	
	@Override
	protected void onBeforeInsert(DravedorRecordBeforeInsertEvent event) {
		doRecordEvent(event);
	}

	@Override
	protected void onAfterInsert(DravedorRecordAfterInsertEvent event) {
		doRecordEvent(event);
	}

	@Override
	protected void onBeforeUpdate(DravedorRecordBeforeUpdateEvent event) {
		doRecordEvent(event);
	}

	@Override
	protected void onAfterUpdate(DravedorRecordAfterUpdateEvent event) {
		doRecordEvent(event);
	}

	@Override
	protected void onBeforeDelete(DravedorRecordBeforeDeleteEvent event) {
		doRecordEvent(event);
	}

	@Override
	protected void onAfterDelete(DravedorRecordAfterDeleteEvent event) {
		doRecordEvent(event);
	}

	/**
	 * Returns silently for a null event, an unconfigured table, a type with no mask bit, or an
	 * unknown event class (logged), and with a warning when the table entity or record is missing.
	 */
	private void doRecordEvent(DravedorRecordEvent recordEvent) {
		if(recordEvent == null) { return; }
		
		if(!tableEvents.containsKey(recordEvent.getTableId())) { return; }
		
		Integer eventConfig = tableEvents.get(recordEvent.getTableId());
		if(eventConfig == null) {
			return;
		}
		
		RecordEventType eventType;
		if(recordEvent instanceof DravedorRecordBeforeInsertEvent) {
			eventType = RecordEventType.BeforeInsert;
		}
		else if(recordEvent instanceof DravedorRecordAfterInsertEvent) {
			eventType = RecordEventType.AfterInsert;
		}
		else if(recordEvent instanceof DravedorRecordBeforeUpdateEvent) {
			eventType = RecordEventType.BeforeUpdate;
		}
		else if(recordEvent instanceof DravedorRecordAfterUpdateEvent) {
			eventType = RecordEventType.AfterUpdate;
		}
		else if(recordEvent instanceof DravedorRecordBeforeDeleteEvent) {
			eventType = RecordEventType.BeforeDelete;
		}
		else if(recordEvent instanceof DravedorRecordAfterDeleteEvent) {
			eventType = RecordEventType.AfterDelete;
		}
		else {
			log.warn(String.format("暂不支持的记录事件类型：%s", recordEvent.getClass().getName()));
			return;
		}
		// Example: mask 0x0A (AfterInsert and AfterUpdate) with a BeforeUpdate event gives 0x0A &
		// 0x04 = 0, so it is dropped; an AfterUpdate event gives 0x0A & 0x08 = 0x08 and is sent.
		int eventMask = eventConfig.intValue();
		if( (eventMask & eventType.mask) == 0 ) {
			// 不是关心事件类型
			return;
		}
		// The table entity and record are checked on the caller's thread, so these warnings are
		// logged before anything is queued.
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		GOT_Table tableEntity = gotManager.getTable(recordEvent.getTableId());
		if(tableEntity == null) {
			log.warn(String.format("【%s】类型记录事件对应的GOT表实体节点【%s】不存在",
				recordEvent.getClass().getName(), recordEvent.getTableId()));
			return;
		}
		
		DravedorRecord record = recordEvent.getDravedorRecord();
		if(record == null) {
			log.warn(String.format("【%s】类型记录事件【%s】表数据记录为空",
				recordEvent.getClass().getName(), recordEvent.getTableId()));
			return;
		}
		// The message is addressed by table name with the event type name as its second argument,
		// and the record is turned into JSON only when the task runs; a send failure is logged
		// here and never reaches the code that raised the event.
		executor.submit(() -> {
			try {
				MessageHelper.multicastMessage(tableEntity.getName(), eventType.name(), JSONUtils.toJSONString(record.castToMap()));
			}
			catch(Throwable t) {
				log.warn(String.format("表【%s】数据消息发送失败", recordEvent.getTableId()), t);
			}
		});
	}

	@Override
	public void enableBeforeInsertEvent(String tableId) {
		enableRecordEvent(tableId, RecordEventType.BeforeInsert);
	}

	@Override
	public void disableBeforeInsertEvent(String tableId) {
		disableRecordEvent(tableId, RecordEventType.BeforeInsert);
	}

	@Override
	public void enableAfterInsertEvent(String tableId) {
		enableRecordEvent(tableId, RecordEventType.AfterInsert);
	}

	@Override
	public void disableAfterInsertEvent(String tableId) {
		disableRecordEvent(tableId, RecordEventType.AfterInsert);
	}

	@Override
	public void enableBeforeUpdateEvent(String tableId) {
		enableRecordEvent(tableId, RecordEventType.BeforeUpdate);
	}

	@Override
	public void disableBeforeUpdateEvent(String tableId) {
		disableRecordEvent(tableId, RecordEventType.BeforeUpdate);
	}

	@Override
	public void enableAfterUpdateEvent(String tableId) {
		enableRecordEvent(tableId, RecordEventType.AfterUpdate);
	}

	@Override
	public void disableAfterUpdateEvent(String tableId) {
		disableRecordEvent(tableId, RecordEventType.AfterUpdate);
	}

	@Override
	public void enableBeforeDeleteEvent(String tableId) {
		enableRecordEvent(tableId, RecordEventType.BeforeDelete);
	}

	@Override
	public void disableBeforeDeleteEvent(String tableId) {
		disableRecordEvent(tableId, RecordEventType.BeforeDelete);
	}

	@Override
	public void enableAfterDeleteEvent(String tableId) {
		enableRecordEvent(tableId, RecordEventType.AfterDelete);
	}

	@Override
	public void disableAfterDeleteEvent(String tableId) {
		disableRecordEvent(tableId, RecordEventType.AfterDelete);
	}

	@Override
	public Map<String, Map<String, Boolean>> getRecordEventConfig() {
		// Builds a new map on each call, so callers can change the result without touching
		// tableEvents; for example a mask of 0x03 yields BeforeInsert and AfterInsert true and the
		// other four types false.
		Map<String, Map<String, Boolean>> recordEventConfig = new HashMap<>();
		
		tableEvents.entrySet().stream()
		.filter(entry -> entry.getValue() != null)
		.forEach(entry->{
			Map<String, Boolean> tableEventConfig = Arrays.stream(RecordEventType.values())
					.collect(Collectors.toMap(eventType->eventType.name(), 
							eventType->( (entry.getValue().intValue() & eventType.mask) != 0 )));
			recordEventConfig.put(entry.getKey(), tableEventConfig);
		});
		
		return recordEventConfig;
	}

	/**
	 * OR adds the bit to an existing mask: a table at 0x01 (BeforeInsert) that enables AfterUpdate
	 * becomes 0x09; an absent table starts with just that type's mask.
	 */
	private void enableRecordEvent(String tableId, RecordEventType eventType) {
		tableEvents.put(tableId, tableEvents.containsKey(tableId) ? 
				( tableEvents.get(tableId).intValue() | eventType.mask ) : eventType.mask);
	}
	
	/**
	 * Disabling on an unconfigured table does nothing; otherwise the bit is cleared, so 0x09 minus
	 * AfterUpdate leaves 0x01, and clearing BeforeInsert after that leaves 0, which removes the
	 * table.
	 */
	private void disableRecordEvent(String tableId, RecordEventType eventType) {
		if(!tableEvents.containsKey(tableId)) {
			return;
		}
		tableEvents.put(tableId, tableEvents.get(tableId).intValue() & (~eventType.mask));
		if(tableEvents.get(tableId).intValue() == 0) {
			tableEvents.remove(tableId);
		}
	}
}
