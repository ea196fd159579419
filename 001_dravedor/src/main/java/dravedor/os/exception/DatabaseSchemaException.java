/*
 * Unchecked exception pairing a message with a per-table map of difference texts, which callers
 * read back through getSchemaError.
 */
package dravedor.os.exception;

import java.util.List;
import java.util.Map;

/**
 * 数据库结构无法跟随业务模型更新时抛出，携带每张表的差异
 */
public class DatabaseSchemaException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The map is stored as passed, not copied, so later changes by whoever owns it show through
	 * getSchemaError.
	 */
	private final Map<String, List<String>> schemaError;

	public DatabaseSchemaException(String message, Map<String, List<String>> schemaError) {
		super(message);
		this.schemaError = schemaError;
	}

	/**
	 * @return 表名 → 该表与模型的差异
	 */
	public Map<String, List<String>> getSchemaError() {
		return schemaError;
	}
}
