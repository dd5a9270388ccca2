/* Stand-in for the host platform's DynamicObject: a schema-less map of properties. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
	final DynamicObjectType type;
	final Map<String, Object> values = new LinkedHashMap<>();
	/** The object whose collection holds this row; null for a bill or record. */
	DynamicObject parent;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public Object get(String name) {
		return values.get(name);
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public Object getPkValue() {
		return get("id");
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String name) {
		return Boolean.parseBoolean(getString(name));
	}

	public BigDecimal getBigDecimal(String name) {
		String value = getString(name);
		return value == null ? null : new BigDecimal(value);
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) values.computeIfAbsent(name,
				property -> new DynamicObjectCollection(new DynamicObjectType(property), this));
	}
}
