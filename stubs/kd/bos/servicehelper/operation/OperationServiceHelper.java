/* Stand-in for the host platform's OperationServiceHelper: the audit operation on stored records. */
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Supports only the audit key, rejecting others; marks each stored id's record status C, skipping
 * missing ids and ignoring the option.
 */
public class OperationServiceHelper {
	public static void executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
		if (!"audit".equals(operationKey)) {
			throw new UnsupportedOperationException(operationKey);
		}
		Map<String, DynamicObject> table = DataStore.table(entityNumber);
		for (Object id : ids) {
			DynamicObject stored = table.get(String.valueOf(id));
			if (stored != null) {
				stored.set("status", "C");
			}
		}
	}
}
