/*
 * Part of the stand-in for the host platform, not one of its classes: the in-memory store behind the
 * service helpers. It keeps deep copies by entity name and id text, so nothing is stored until it is
 * saved or updated.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DataStore {
	private static final Map<String, Map<String, DynamicObject>> TABLES = new HashMap<>();
	private static long lastId;

	private DataStore() {
	}

	/** The stored objects of an entity by id text; changes to it change the store. */
	public static Map<String, DynamicObject> table(String entity) {
		return TABLES.computeIfAbsent(entity, name -> new LinkedHashMap<>());
	}

	/** Stores a copy of the object, or of the object that holds it when it is a row. */
	public static void save(DynamicObject object) {
		while (object.parent != null) {
			object = object.parent;
		}
		giveIds(object);
		table(object.type.getName()).put(object.getPkValue().toString(), copy(object));
	}

	public static DynamicObject copy(DynamicObject source) {
		DynamicObject target = new DynamicObject(source.type);
		source.values.forEach((name, value) -> {
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
				((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row)));
			} else {
				target.set(name, value instanceof DynamicObject ? copy((DynamicObject) value) : value);
			}
		});
		return target;
	}

	private static void giveIds(DynamicObject object) {
		if (object.getPkValue() == null) {
			object.set("id", ++lastId);
		}
		object.values.values().stream().filter(value -> value instanceof DynamicObjectCollection)
				.forEach(rows -> ((DynamicObjectCollection) rows).forEach(DataStore::giveIds));
	}
}
