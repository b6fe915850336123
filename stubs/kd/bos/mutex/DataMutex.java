// Stand-in for the host platform (not the real platform): data locks, held in memory.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mutex.impl.MutexLockInfo;

public class DataMutex implements AutoCloseable {
    private static final Map<String, Map<String, String>> LOCKS = new HashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(String id, String entity, String op) {
        return entity + "/" + id + "/" + op;
    }

    public boolean require(MutexLockInfo info) {
        String k = key(info.getDataObjId(), info.getEntityNumber(), info.getOperationKey());
        synchronized (LOCKS) {
            if (LOCKS.containsKey(k)) {
                return false;
            }
            Map<String, String> v = new HashMap<>();
            v.put("groupid", info.getGroupId());
            v.put("userid", kd.bos.context.RequestContext.get().getUserId());
            LOCKS.put(k, v);
            return true;
        }
    }

    public Map<String, String> getLockInfo(String id, String entity, String op) {
        synchronized (LOCKS) {
            return LOCKS.get(key(id, entity, op));
        }
    }

    public void release(String id, String entity, String op) {
        synchronized (LOCKS) {
            LOCKS.remove(key(id, entity, op));
        }
    }

    public void forcerelease(String id, String entity, String op) {
        release(id, entity, op);
    }

    public void releaseTimeoutLock() {
        // locks here do not time out
    }

    @Override
    public void close() {
        // nothing held by the handle itself
    }
}
