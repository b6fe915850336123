// Stand-in for the host platform (not the real platform): hears a mobile search box's text.
package kd.bos.form.control.events;

public interface MobileSearchTextChangeListener {
    default void click(MobileSearchTextChangeEvent e) {
    }
}
