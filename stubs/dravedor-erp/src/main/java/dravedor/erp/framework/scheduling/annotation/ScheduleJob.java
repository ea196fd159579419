// Stand-in for the Dravedor ERP platform's dravedor.erp.framework.scheduling.annotation.ScheduleJob
// (not the real platform class): marks a method of a model class as a scheduled job.
package dravedor.erp.framework.scheduling.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ScheduleJob {

	/** job name, unique in a domain */
	String value();

	/** cron expression the scheduling centre uses */
	String cron() default "";
}
