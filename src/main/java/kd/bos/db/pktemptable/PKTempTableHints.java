package kd.bos.db.pktemptable;

/**
 * The temp table hints of the current thread.
 */
public final class PKTempTableHints {

    private static final ThreadLocal<PKTempTableHint> current = new ThreadLocal<>();

    private PKTempTableHints() {
    }

    /** Opens a hint: string temp tables created until it closes hold up to maxStringLength characters. */
    public static PKTempTableHint newHint(int maxStringLength) {
        PKTempTableHint hint = new PKTempTableHint(maxStringLength, current.get());
        current.set(hint);
        return hint;
    }

    /** The hinted length, or 0 when no hint is open. */
    public static int currentMaxStringLength() {
        PKTempTableHint hint = current.get();
        return hint == null ? 0 : hint.getMaxStringLength();
    }

    /** Restores the previous hint; a second call does nothing, as the hint is no longer current. */
    static void end(PKTempTableHint hint) {
        if (current.get() == hint) {
            current.set(hint.previous);
        }
    }
}
