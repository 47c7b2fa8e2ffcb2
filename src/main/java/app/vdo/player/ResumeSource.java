package app.vdo.player;

/**
 * Where a start position came from, as analytics get it.
 */
public enum ResumeSource {
    NONE(0), CLIENT(1), SERVER(2), SDK(3);

    private final int value;

    ResumeSource(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
