// Stand-in for the host platform (not the real platform): an open transaction.
package kd.bos.db.tx;

import kd.host.Host;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
        Host.print("[tx] markRollback");
    }

    @Override
    public void close() {
        // the in-memory store needs no commit
    }
}
