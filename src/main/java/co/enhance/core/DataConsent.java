package co.enhance.core;

/** Data consent states of an SDK and the ways consent is given. */
public class DataConsent {

    public enum Status {
        UNKNOWN, OPTED_IN, OPTED_OUT, SDK_DIALOG_WAITING
    }

    /** API: the game asks through Enhance; SDK_DIALOG: the SDK shows its own dialog. */
    public enum Type {
        API, SDK_DIALOG
    }
}
