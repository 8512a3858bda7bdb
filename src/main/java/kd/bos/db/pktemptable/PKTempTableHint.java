package kd.bos.db.pktemptable;

/**
 * While open, the BIG_STRING temp tables created on this thread get a column of the hinted
 * length; closing it restores the previous hint.
 */
public class PKTempTableHint implements AutoCloseable {

    private final int maxStringLength;
    final PKTempTableHint previous;

    PKTempTableHint(int maxStringLength, PKTempTableHint previous) {
        this.maxStringLength = maxStringLength;
        this.previous = previous;
    }

    public int getMaxStringLength() {
        return maxStringLength;
    }

    @Override
    public void close() {
        PKTempTableHints.end(this);
    }
}
