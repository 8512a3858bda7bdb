package kd.bos.orm.dataentity;

/**
 * One statement batch of a save or delete. The driver runs the tasks of a save in ascending
 * level order inside one transaction.
 */
public interface IDatabaseTask {

    /** Runs the batch; returns the rows it wrote (the meaning is the task's own). */
    int execute();

    int getLevel();
}
