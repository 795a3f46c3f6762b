/*
 * Stand-in for the Bmob cloud SDK's BmobQuery: finds the rows that BmobObject.save kept in memory.
 */
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

public class BmobQuery<T> {

    /**
     * The table is the class named by the listener's type argument, as the SDK reads it. A table
     * with no rows answers Bmob's error 101.
     */
    @SuppressWarnings("unchecked")
    public void findObjects(FindListener<T> listener) {
        Class<?> type = (Class<?>) ((ParameterizedType) listener.getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
        List<T> rows = new ArrayList<>();
        synchronized (BmobObject.TABLES) {
            List<BmobObject> table = BmobObject.TABLES.get(type.getSimpleName());
            if (table != null) {
                rows.addAll((List<T>) table);
            }
        }
        if (rows.isEmpty()) {
            listener.done(rows, new BmobException(101, "object not found for " + type.getSimpleName()));
        } else {
            listener.done(rows, null);
        }
    }
}
