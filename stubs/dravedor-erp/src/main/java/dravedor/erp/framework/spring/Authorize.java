// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.spring.Authorize.
package dravedor.erp.framework.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a handler method with the sign-in it needs. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Authorize {

	AuthorizePolicy policy();
}
