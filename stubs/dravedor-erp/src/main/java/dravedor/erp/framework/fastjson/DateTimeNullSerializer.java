// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.fastjson.DateTimeNullSerializer.
package dravedor.erp.framework.fastjson;

import java.lang.reflect.Type;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

/** writes the platform's empty date/time/date-time markers (SysDateHelper.dateNull() ...) as null */
public class DateTimeNullSerializer implements ObjectSerializer {

	@Override
	public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
		serializer.out.writeNull();
	}
}
