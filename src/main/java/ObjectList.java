/*
 * Wraps a Vector with only add, indexed get, size and clear. Index order is insertion order, and
 * elements are untyped, so callers cast what they get.
 */
import java.util.Vector;

/**
 * A growing list of objects, on CLDC's Vector.
 */
public class ObjectList {
	private final Vector items;

	public ObjectList(int capacity) {
		items = new Vector(capacity);
	}

	public void add(Object item) {
		items.addElement(item);
	}

	/**
	 * Throws for an index outside the list, as getVar relies on for a missing variable.
	 */
	public Object get(int index) {
		return items.elementAt(index);
	}

	public int size() {
		return items.size();
	}

	public void clear() {
		items.removeAllElements();
	}
}
