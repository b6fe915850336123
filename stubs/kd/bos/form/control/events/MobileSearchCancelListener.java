// Stand-in for the host platform (not the real platform): hears a mobile search box being cancelled.
package kd.bos.form.control.events;

public interface MobileSearchCancelListener {
    default void cancel() {
    }
}
