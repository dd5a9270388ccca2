/* Stand-in for the host platform's SaveServiceHelper: gives missing ids and stores copies in memory. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
	public static void save(DynamicObject[] objects) {
		for (DynamicObject object : objects) {
			DataStore.save(object);
		}
	}

	public static void update(DynamicObject[] objects) {
		save(objects);
	}

	public static void update(DynamicObject object) {
		save(new DynamicObject[]{object});
	}
}
