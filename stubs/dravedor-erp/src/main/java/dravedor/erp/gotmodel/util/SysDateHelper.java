// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.util.SysDateHelper.
package dravedor.erp.gotmodel.util;

/** the platform's empty date value: an instance of its own marker class */
public class SysDateHelper {
	private static final DateNull NULL = new DateNull();

	public static java.sql.Date dateNull() {
		return NULL;
	}

	static class DateNull extends java.sql.Date {
		private static final long serialVersionUID = 1L;

		DateNull() {
			super(java.sql.Date.valueOf("1900-01-01").getTime());
		}
	}
}
