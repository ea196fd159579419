// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.spring.AuthorizePolicy.
package dravedor.erp.framework.spring;

public enum AuthorizePolicy {
	/** the handler answers requests without a signed-in user */
	Anonymous
}
