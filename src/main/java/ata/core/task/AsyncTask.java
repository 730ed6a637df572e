/*
 * Static state is shared by all tasks: one thread pool, one serial queue that feeds that pool, and
 * one main-thread Handler made on first use. executeOnExecutor gives the chosen executor a
 * runnable. That runnable calls doInBackground on a pool thread and posts onPostExecute through
 * the Handler.
 */
package ata.core.task;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's own copy of the platform AsyncTask shape: {@link #doInBackground} runs on the given
 * executor and {@link #onPostExecute} then runs on the main thread with its result.
 * {@link #THREAD_POOL_EXECUTOR} runs tasks in parallel; {@link #SERIAL_EXECUTOR} runs them one at
 * a time, in order, on that pool.
 */
public abstract class AsyncTask<Params, Progress, Result> {
	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	/**
	 * Example: 8 processors give 4 core threads and 17 at most; 2 processors give 2 and 5.
	 */
	private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	private static final int KEEP_ALIVE_SECONDS = 30;

	private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask #" + count.getAndIncrement());
		}
	};

	/**
	 * The pool grows past its core size only when all 128 slots are full; once it is also at its
	 * maximum, a new task is rejected.
	 */
	private static final BlockingQueue<Runnable> POOL_WORK_QUEUE = new LinkedBlockingQueue<Runnable>(128);

	public static final Executor THREAD_POOL_EXECUTOR;

	static {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
				KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, POOL_WORK_QUEUE, THREAD_FACTORY);
		// Core threads also end after 30 idle seconds, so an idle app keeps no pool threads.
		executor.allowCoreThreadTimeOut(true);
		THREAD_POOL_EXECUTOR = executor;
	}

	public static final Executor SERIAL_EXECUTOR = new SerialExecutor();

	private static Handler mainHandler;

	private static class SerialExecutor implements Executor {
		private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
		private Runnable active;

		@Override
		public synchronized void execute(final Runnable r) {
			// Because each task is wrapped with scheduleNext in a finally block, the next queued
			// task starts even when one throws.
			tasks.offer(new Runnable() {
				@Override
				public void run() {
					try {
						r.run();
					} finally {
						scheduleNext();
					}
				}
			});
			// active is null only when nothing is running, so only the first task of an idle queue
			// is started here; later tasks start from the finally block above.
			if (active == null) {
				scheduleNext();
			}
		}

		protected synchronized void scheduleNext() {
			if ((active = tasks.poll()) != null) {
				THREAD_POOL_EXECUTOR.execute(active);
			}
		}
	}

	private static synchronized Handler getMainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}

	/**
	 * Runs a plain runnable on {@link #SERIAL_EXECUTOR}.
	 */
	public static void execute(Runnable runnable) {
		SERIAL_EXECUTOR.execute(runnable);
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	/**
	 * Runs {@link #doInBackground} on {@code exec} with {@code params}, then posts
	 * {@link #onPostExecute} with its result to the main thread.
	 *
	 * @throws java.util.concurrent.RejectedExecutionException if the executor refuses the task
	 */
	public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, final Params... params) {
		exec.execute(new Runnable() {
			@Override
			public void run() {
				// If doInBackground throws, the exception stays on the pool thread and
				// onPostExecute is never posted.
				final Result result = doInBackground(params);
				getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}
}
