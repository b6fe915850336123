// Stand-in for the host platform (not the real platform): data locks, held in memory.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mutex.impl.MutexLockInfo;

public class DataMutex implements AutoCloseable {
    /**
     * Locks live only in this static map, so they last as long as the JVM and no other process
     * sees them, unlike the platform's shared data locks.
     */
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
            v.put("GLOBALSESSION", kd.bos.context.RequestContext.get().getGlobalSessionId());
            v.put("client", "web");
            v.put("dataobjid", info.getDataObjId());
            v.put("entitynumber", info.getEntityNumber());
            LOCKS.put(k, v);
            return true;
        }
    }

    public Map<String, String> getLockInfo(String id, String entity, String op) {
        synchronized (LOCKS) {
            Map<String, String> lock = LOCKS.get(key(id, entity, op));
            if (lock != null) {
                return lock;
            }
            // the platform's form getLockInfo(dataObjId, groupId, entityNumber)
            for (Map<String, String> l : LOCKS.values()) {
                if (id.equals(l.get("dataobjid")) && entity.equals(l.get("groupid")) && op.equals(l.get("entitynumber"))) {
                    return l;
                }
            }
            return null;
        }
    }

    /** a lock another page, session or user holds before the run (scenario "locks"); info holds groupid, userid, GLOBALSESSION, client */
    public static void hold(String id, String entity, String op, Map<String, String> info) {
        Map<String, String> v = new HashMap<>(info);
        v.put("dataobjid", id);
        v.put("entitynumber", entity);
        synchronized (LOCKS) {
            LOCKS.put(key(id, entity, op), v);
        }
    }

    /** no locks are held (a new run) */
    public static void clear() {
        synchronized (LOCKS) {
            LOCKS.clear();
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

    /**
     * This does nothing, while the platform's call frees locks held past their timeout.
     */
    public void releaseTimeoutLock() {
        // locks here do not time out
    }

    @Override
    public void close() {
        // nothing held by the handle itself
    }
}
