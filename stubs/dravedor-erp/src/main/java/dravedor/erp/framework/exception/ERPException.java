// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.exception.ERPException.
package dravedor.erp.framework.exception;

public class ERPException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final ERPExceptionType type;

	public ERPException(String message) {
		this(ERPExceptionType.ERROR, message, null);
	}

	public ERPException(String message, Throwable cause) {
		this(ERPExceptionType.ERROR, message, cause);
	}

	public ERPException(Throwable cause) {
		this(ERPExceptionType.ERROR, cause == null ? null : cause.getMessage(), cause);
	}

	public ERPException(ERPExceptionType type, String message) {
		this(type, message, null);
	}

	public ERPException(ERPExceptionType type, String message, Throwable cause) {
		super(message, cause);
		this.type = type;
	}

	public ERPExceptionType getType() {
		return type;
	}
}
