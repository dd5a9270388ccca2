/* Stand-in for the host platform's QueryServiceHelper: asks the in-memory store. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DataStore;

public class QueryServiceHelper {
	public static boolean exists(String entityName, Object pk) {
		return DataStore.table(entityName).containsKey(String.valueOf(pk));
	}
}
