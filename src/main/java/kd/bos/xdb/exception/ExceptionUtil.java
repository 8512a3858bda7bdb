package kd.bos.xdb.exception;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * The exception itself when it is unchecked, else a RuntimeException wrapping it.
     */
    public static RuntimeException asRuntimeException(Exception e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }
}
