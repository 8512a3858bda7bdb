package kd.bos.orm.query;

/**
 * Decides the truth of one condition (a filter's head) when {@link QFilter#eval} evaluates an
 * and/or tree.
 */
@FunctionalInterface
public interface QFilterEvaluator {

    boolean eval(QFilter filter);
}
