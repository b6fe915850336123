// Stand-in for the host platform (not the real platform): a named lock, held in memory.
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

public class DLock implements AutoCloseable {
    private static final Set<String> HELD = new HashSet<>();
    private final String name;
    private boolean mine;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public static DLock create(String name, String desc) {
        return new DLock(name);
    }

    public synchronized boolean tryLock() {
        synchronized (HELD) {
            if (mine) {
                return true;
            }
            mine = HELD.add(name);
            return mine;
        }
    }

    public boolean tryLock(int waitMillis) {
        return tryLock();
    }

    /**
     * Returns at once even when another holder has the name, unlike the platform's lock, which
     * waits until it is acquired.
     */
    public void lock() {
        tryLock();
    }

    public void unlock() {
        synchronized (HELD) {
            if (mine) {
                HELD.remove(name);
                mine = false;
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
