/*
 * Stand-in for the Bmob cloud SDK's BmobObject (the served SDK needs its native library and
 * Bmob's cloud). Rows are kept in memory, one table per class, for the life of the process.
 */
package cn.bmob.v3;

import cn.bmob.v3.listener.SaveListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BmobObject {
    static final Map<String, List<BmobObject>> TABLES = new HashMap<>();

    private String objectId;

    public String getObjectId() {
        return objectId;
    }

    /**
     * Stores this row in its class's table and answers with the new object id.
     */
    public void save(SaveListener<String> listener) {
        objectId = UUID.randomUUID().toString().substring(0, 10);
        synchronized (TABLES) {
            TABLES.computeIfAbsent(getClass().getSimpleName(), k -> new ArrayList<>()).add(this);
        }
        listener.done(objectId, null);
    }
}
