// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.core.CommandHelper.
package dravedor.erp.framework.core;

public class CommandHelper {

	public static Command createInstance(Object target, String methodName, String returnType) {
		return new Command(target, methodName);
	}
}
