// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.event.SolutionUnLoadedEvent.
package dravedor.erp.framework.event;

import java.util.Collection;

public class SolutionUnLoadedEvent extends ApplicationEvent {
	private static final long serialVersionUID = 1L;
	private final String solutionName;
	private final Collection<String> solutionPluginNames;

	public SolutionUnLoadedEvent(String solutionName, Collection<String> solutionPluginNames) {
		super(solutionName);
		this.solutionName = solutionName;
		this.solutionPluginNames = solutionPluginNames;
	}

	public String getSolutinName() {
		return solutionName;
	}

	public Collection<String> getSolutionPluginNames() {
		return solutionPluginNames;
	}
}
