/**
 * The items of one bag or slot (Items, or Skills in the skill grid), in a growable array.
 */
public class ItemList {

    private Object[] items = new Object[8];
    private int count = 0;

    public void add(Object o) {
        if (count == items.length) {
            // The capacity doubles each time it is full: 8, 16, 32.
            Object[] grown = new Object[count * 2];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count++] = o;
    }

    // Past the end there is no item, so null.
    public Object get(int i) {
        return i < count ? items[i] : null;
    }

    public void remove(int i) {
        // Shifts the tail left by one; i must be below size().
        System.arraycopy(items, i + 1, items, i, count - i - 1);
        // The freed last slot is nulled so the array keeps no reference to the removed object.
        items[--count] = null;
    }

    public int size() {
        return count;
    }

    public void clear() {
        for (int i = 0; i < count; i++) {
            items[i] = null;
        }
        count = 0;
    }
}
