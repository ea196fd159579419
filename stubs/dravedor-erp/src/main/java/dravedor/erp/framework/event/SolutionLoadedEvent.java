// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.event.SolutionLoadedEvent.
package dravedor.erp.framework.event;

public class SolutionLoadedEvent extends ApplicationEvent {
	private static final long serialVersionUID = 1L;
	private final String solutionName;

	public SolutionLoadedEvent(String solutionName) {
		super(solutionName);
		this.solutionName = solutionName;
	}

	public String getSolutinName() {
		return solutionName;
	}
}
