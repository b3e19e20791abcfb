/**
 * Keeps objects in a growable array, with size counting the filled slots at the front. add drops
 * nulls, so every slot below size holds an object; remove and indexOf rely on this when they call
 * equals on it. Removal shifts later items down to keep the list dense. get and removeAt reject
 * any index outside 0 to size-1, and the typed getters cast whatever get returns.
 */
public final class ObjectList {
	private Object[] items;
	public int size;
	public ObjectList() {
		this(10);
	}
	private ObjectList(int n) {
		this(n, 0);
	}
	private ObjectList(int n, int size) {
		items = new Object[n];
		this.size = size;
	}
	public final void add(Object item) {
		if (item == null) {
			return;
		}
		ensureCapacity(size + 1);
		items[size++] = item;
	}
	/**
	 * Doubles the array, or grows it straight to the requested capacity when doubling is not
	 * enough; a full list of 10 grows to 20 on the next add.
	 */
	private void ensureCapacity(int capacity) {
		int curSize = items.length;
		if (capacity > curSize) {
			Object[] tmp = items;
			int newCapacity;
			if ((newCapacity = curSize * 2) < capacity) {
				newCapacity = capacity;
			}
			items = new Object[newCapacity];
			System.arraycopy(tmp, 0, items, 0, size);
		}
	}
	public final void remove(Object item) {
		if (item == null) {
			return;
		}
		for (int i = 0; i < size; i++) {
			if (items[i].equals(item)) {
				removeAt(i);
				break;
			}
		}
	}
	/**
	 * Removing index 1 from five items moves items 2 to 4 down one slot and nulls the old last
	 * slot, which leaves size 4.
	 */
	public final void removeAt(int index) {
		if (index < 0 || index >= size) {
			throw new ArrayIndexOutOfBoundsException(index + " index <> " + size);
		}
		int n = size - 1 - index;
		System.arraycopy(items, index + 1, items, index, n);
		items[--size] = null;
	}
	public final void clear() {
		for (int i = 0; i < items.length; i++) {
			items[i] = null;
		}
		items = new Object[10];
		size = 0;
	}
	public final Object get(int index) {
		if (index < 0 || index >= size) {
			throw new ArrayIndexOutOfBoundsException(index + " index <> " + size);
		}
		return items[index];
	}
	public final int indexOf(Object o) {
		for (int i = 0; i < size; i++) {
			if (items[i].equals(o)) {
				return i;
			}
		}
		return -1;
	}


	public final void copyTo(Object[] dst) {
		System.arraycopy(items, 0, dst, 0, size);
	}
	public final boolean isEmpty() {
		if (size == 0) {
			return true;
		}
		return false;
	}

	public final int getInt(int index) {
		try {
			return Integer.parseInt(itemString(index));
		} catch (ClassCastException cce) {
			try {
				return (Integer) get(index);
			} catch (NumberFormatException nfe) {
				throw new NumberFormatException("NumberIllegalFormat");
			}
		}
	}
	private String itemString(int index) {
		try {
			return get(index).toString();
		} catch (Exception e) {
			return "";
		}
	}
	public final ItemTemplate getEntry(int index) {
		return (ItemTemplate) get(index);
	}
	public final Pokemon getRecord(int index) {
		return (Pokemon) get(index);
	}
}
