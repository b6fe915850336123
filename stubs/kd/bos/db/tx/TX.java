// Stand-in for the host platform (not the real platform): transactions; the in-memory store writes at once, a rollback
// is printed.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
