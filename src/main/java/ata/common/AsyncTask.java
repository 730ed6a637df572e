package ata.common;

/**
 * The older framework's name for {@link ata.core.task.AsyncTask}; it is the same task.
 */
public abstract class AsyncTask<Params, Progress, Result> extends ata.core.task.AsyncTask<Params, Progress, Result> {
}
