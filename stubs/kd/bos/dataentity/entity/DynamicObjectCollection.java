/* Stand-in for the host platform's DynamicObjectCollection: the rows of an entry; a row added knows its holder. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private final DynamicObjectType type;
	private final DynamicObject parent;

	public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
		this.type = type;
		this.parent = parent;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		row.parent = parent;
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		row.parent = parent;
		super.add(index, row);
	}
}
