package nz.co.meldavia.android.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for lists.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class JSAArrayUtil {

    /**
     * @param list the list to check
     * @return true when the list is null or has no items
     */
    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Builds a new list of the items the function accepts, in their original order.
     *
     * @param list      the items to filter
     * @param function  decides which items are kept
     * @return a new list of the kept items
     */
    public static <T> ArrayList<T> filter(List<T> list, FilterFunction<T> function) {
        ArrayList<T> filtered = new ArrayList<>();

        for (T item : list) {
            if (function.filter(item)) {
                filtered.add(item);
            }
        }

        return filtered;
    }

    /**
     * Decides whether an item is kept by {@link #filter(List, FilterFunction)}.
     */
    public interface FilterFunction<T> {

        /**
         * @param item the item to check
         * @return true to keep the item
         */
        boolean filter(T item);
    }
}
