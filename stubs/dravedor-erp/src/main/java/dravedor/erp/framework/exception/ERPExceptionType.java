// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.exception.ERPExceptionType.
package dravedor.erp.framework.exception;

public enum ERPExceptionType {
	ERROR, WARN
}
