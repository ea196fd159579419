// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.data.DravedorSession.
package dravedor.erp.framework.data;

import java.sql.Connection;
import java.sql.SQLException;

import dravedor.erp.framework.exception.ERPException;

/**
 * The database session of the current thread. ttsbegin/ttscommit nest: the work is committed when
 * the outermost level commits; ttsrollback undoes it all at any level. Outside a transaction every
 * statement runs on its own pooled connection in auto-commit mode.
 */
public class DravedorSession {
	private static final ThreadLocal<DravedorSession> CURRENT = ThreadLocal.withInitial(DravedorSession::new);

	private Connection connection;
	private int level;

	static DravedorSession current() {
		return CURRENT.get();
	}

	public static void ttsbegin() {
		DravedorSession session = current();
		if (session.level == 0) {
			Connection connection = DataAreaHelper.openConnection();
			try {
				connection.setAutoCommit(false);
			} catch (SQLException e) {
				DataAreaHelper.releaseConnection(connection);
				throw new ERPException("事务开启失败", e);
			}
			session.connection = connection;
		}
		session.level++;
	}

	public static void ttscommit() {
		DravedorSession session = current();
		if (session.level == 0) {
			return;
		}
		if (--session.level == 0) {
			try {
				session.connection.commit();
			} catch (SQLException e) {
				throw new ERPException("事务提交失败", e);
			} finally {
				session.end();
			}
		}
	}

	public static void ttsrollback() {
		DravedorSession session = current();
		if (session.level == 0) {
			return;
		}
		session.level = 0;
		session.end();
	}

	public boolean existsTransaction() {
		return level > 0;
	}

	/** gives the connection back; the pool rolls back what was not committed */
	private void end() {
		Connection used = connection;
		connection = null;
		level = 0;
		DataAreaHelper.releaseConnection(used);
	}

	/** Stand-in plumbing: the statements of one piece of work, on this thread's transaction or on a pooled connection. */
	public interface Work<T> {
		T run(Connection connection) throws SQLException;
	}

	/** Stand-in plumbing: runs the work on the current transaction's connection, else on a pooled one. */
	public static <T> T execute(Work<T> work) {
		DravedorSession session = current();
		Connection connection = session.level > 0 ? session.connection : DataAreaHelper.openConnection();
		try {
			return work.run(connection);
		} catch (SQLException e) {
			throw new ERPException("数据库操作失败：" + e.getMessage(), e);
		} finally {
			if (connection != session.connection) {
				DataAreaHelper.releaseConnection(connection);
			}
		}
	}

	/** Stand-in plumbing for the host: ends what the thread left open at the end of a request (commit when it ended normally). */
	public static void finishThread(boolean commit) {
		DravedorSession session = CURRENT.get();
		if (session.level > 0) {
			session.level = 1;
			if (commit) {
				ttscommit();
			} else {
				ttsrollback();
			}
		}
		CURRENT.remove();
	}
}
