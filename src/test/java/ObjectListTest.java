/*
 * get and removeAt must throw ArrayIndexOutOfBoundsException for the index equal to size. A
 * refused removeAt must keep size at 2, and removeAt(0) must shift "b" down to index 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ObjectListTest {
	@Test
	public void getAndRemoveAtRefuseTheIndexPastTheLast() {
		ObjectList list = new ObjectList();
		list.add("a");
		list.add("b");
		assertEquals("b", list.get(1));
		try {
			list.get(2);
			fail("get(size) must throw");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		try {
			list.removeAt(2);
			fail("removeAt(size) must throw");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		assertEquals(2, list.size);
		list.removeAt(0);
		assertEquals("b", list.get(0));
		assertEquals(1, list.size);
	}
}
