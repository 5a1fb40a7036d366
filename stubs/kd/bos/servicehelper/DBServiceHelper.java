// Stand-in for the kd.bos platform: new ids, large longs as the platform's are.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.InMemoryStore;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return InMemoryStore.genId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = InMemoryStore.genId();
        }
        return ids;
    }
}
