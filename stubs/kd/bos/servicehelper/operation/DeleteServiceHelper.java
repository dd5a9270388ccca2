/* Stand-in for the host platform's DeleteServiceHelper: removes matching objects from the in-memory store. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
	public static void delete(String entityName, QFilter[] filters) {
		DataStore.table(entityName).values()
				.removeIf(object -> Arrays.stream(filters).allMatch(filter -> filter.test(object)));
	}
}
