/* Stand-in for the host platform's QFilter: property = value, through rows and referenced objects. */
package kd.bos.orm.query;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
	private final String[] path;
	private final Object value;

	/** The helper compares with "=" only, so that is the one operator known here. */
	public QFilter(String property, String cp, Object value) {
		if (!"=".equals(cp)) {
			throw new UnsupportedOperationException(cp);
		}
		this.path = property.split("\\.");
		this.value = value;
	}

	/** True when the dotted property of the object, or of any row on the way, has the value's text. */
	public boolean test(DynamicObject object) {
		return matches(object, 0);
	}

	private boolean matches(Object current, int depth) {
		if (current instanceof DynamicObjectCollection) {
			return ((DynamicObjectCollection) current).stream().anyMatch(row -> matches(row, depth));
		}
		if (depth == path.length) {
			return current != null && current.toString().equals(String.valueOf(value));
		}
		return current instanceof DynamicObject && matches(((DynamicObject) current).get(path[depth]), depth + 1);
	}
}
