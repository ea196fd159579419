// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.core.ServerStat.
package dravedor.erp.framework.core;

public class ServerStat {
	private static final ServerStat STAT = new ServerStat();
	private volatile boolean started;

	public static ServerStat getStat() {
		return STAT;
	}

	public boolean isStarted() {
		return started;
	}

	void setStarted(boolean started) {
		this.started = started;
	}
}
