// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.core.Command.
package dravedor.erp.framework.core;

import java.util.ArrayList;
import java.util.List;

/** A method call that ServiceDispatcher.callWithCommand carries out. */
public class Command {
	public String className;
	private final Object target;
	private final String methodName;
	private final List<Object> args = new ArrayList<>();
	private final List<String> argTypes = new ArrayList<>();

	Command(Object target, String methodName) {
		this.target = target;
		this.className = target == null ? null : target.getClass().getName();
		this.methodName = methodName;
	}

	public void appendArg(Object value, String typeName) {
		args.add(value);
		argTypes.add(typeName);
	}

	Object getTarget() {
		return target;
	}

	String getMethodName() {
		return methodName;
	}

	List<Object> getArgs() {
		return args;
	}

	List<String> getArgTypes() {
		return argTypes;
	}
}
