/* Stand-in for the host platform's BusinessDataServiceHelper: loads copies from the in-memory store. */
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject loadSingle(Object pk, String entityName) {
		DynamicObject stored = DataStore.table(entityName).get(String.valueOf(pk));
		return stored == null ? null : DataStore.copy(stored);
	}

	/** Loads whole objects; selectProperties is not narrowed here. */
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return DataStore.table(entityName).values().stream()
				.filter(object -> Arrays.stream(filters).allMatch(filter -> filter.test(object)))
				.map(DataStore::copy).toArray(DynamicObject[]::new);
	}
}
