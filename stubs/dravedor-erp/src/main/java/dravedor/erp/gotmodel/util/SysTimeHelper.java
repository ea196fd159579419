// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.util.SysTimeHelper.
package dravedor.erp.gotmodel.util;

/** the platform's empty time value: an instance of its own marker class */
public class SysTimeHelper {
	private static final TimeNull NULL = new TimeNull();

	public static java.sql.Time timeNull() {
		return NULL;
	}

	static class TimeNull extends java.sql.Time {
		private static final long serialVersionUID = 1L;

		TimeNull() {
			super(0L);
		}
	}
}
