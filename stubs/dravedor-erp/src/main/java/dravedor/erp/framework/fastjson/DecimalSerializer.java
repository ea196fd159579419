// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.fastjson.DecimalSerializer.
package dravedor.erp.framework.fastjson;

import java.lang.reflect.Type;
import java.math.BigDecimal;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

/** writes a BigDecimal as a plain number (no exponent) */
public class DecimalSerializer implements ObjectSerializer {

	@Override
	public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
		if (object == null) {
			serializer.out.writeNull();
		} else {
			serializer.out.write(((BigDecimal) object).toPlainString());
		}
	}
}
