// Stand-in for the host platform (not the real platform): the answer to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    OK(1), Cancel(2), Yes(6), No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
