// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.util.SysDateTimeHelper.
package dravedor.erp.gotmodel.util;

/** the platform's empty dateTime value: an instance of its own marker class */
public class SysDateTimeHelper {
	private static final TimestampNull NULL = new TimestampNull();

	public static java.sql.Timestamp dateTimeNull() {
		return NULL;
	}

	static class TimestampNull extends java.sql.Timestamp {
		private static final long serialVersionUID = 1L;

		TimestampNull() {
			super(java.sql.Timestamp.valueOf("1900-01-01 00:00:00").getTime());
		}
	}
}
