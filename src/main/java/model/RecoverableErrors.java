package model;

/**
 * Engine error codes after which restarting playback may help: the network failed or timed out.
 */
public final class RecoverableErrors {
    public static final Integer[] CODES = {2000, 2001, 2002};

    private RecoverableErrors() {
    }
}
