package com.syvilia.bridges.ea.uml.internal.utils.load;

import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.internal.factories.load.AbstractEALoaderWithHash;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * This class is a key helper class when loading data from EA into the UML model. It allows to take
 * advantage of multiple cores (if available) in order to increase the loading speed. This class
 * furthermore helps in handling interruptions: as soon as one task was interrupted, the execution
 * is stopped and the interruption is propagated.
 *
 */
public class LoadDataTask implements Runnable {

	/** Only true if task dependencies have already been shown for containing cycles. */
	private static boolean taskDepCycleCheck = false;

	/**
	 * This nested type allows to provide runnable tasks which may be interrupted. Runnables don't declare exceptions and we
	 * need to propagate the {@link InterruptedException InterruptedExceptions} anyhow.
	 *
	 */
	public interface PrepRunnable {
		/**
		 * This method runs a preparation task.
		 *
		 * @throws InterruptedException if execution was interrupted
		 */
		void run() throws InterruptedException;	
	}

	/** Loader to run. */
	private final AbstractEALoaderWithHash loader;
	/** Flag denoting if a data hash has to be calculated as well. */
	private final boolean computeDataHash;
	/** Hash code consumer. */
	private final Consumer<Integer> hash;
	/** Preparation task.*/
	private final PrepRunnable prepare;

	/** Prerequisite tasks which have to run before (this) one may be run. */
	public final List<LoadDataTask> prerequisites;

	/** An {@link InterruptedException} which occurred during {@link #run()} */
	public InterruptedException interrupted = null;


	/***
	 * @param loader loader to run
	 * @param computeDataHash flag denoting if a data hash has to be calculated as well
	 * @param hash hash code consumer
	 * @param prepare preparation task
	 * @param prerequisits Prerequisite tasks which have to run before (this) one may be run
	 */
	public LoadDataTask(AbstractEALoaderWithHash loader, boolean computeDataHash, Consumer<Integer> hash, PrepRunnable prepare, LoadDataTask... prerequisits) {
		this.loader = loader;
		this.computeDataHash = computeDataHash;
		this.hash = hash;
		this.prepare = prepare;
		// An explicit null array gives an empty list. The list cannot be modified through this
		// field, and the successor map in runTasksConcurrently is built from it.
		this.prerequisites = prerequisits == null ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(prerequisits));
	}

	/**
	 * This method runs (this) task.
	 */
	@Override
	public void run() {
		// An interrupted preparation is stored and the load is skipped. Callers must inspect
		// interrupted, because run() cannot throw it.
		if (prepare != null) {
			try {
				this.prepare.run();
			} catch (InterruptedException e) {
				interrupted = e;
				return;
			}
		}
		// The hash consumer is only called when computeDataHash is set, so it is not used
		// otherwise.
		int hash = loader.load(computeDataHash);
		if (computeDataHash)
			this.hash.accept(hash);
	}

	/**
	 * This method runs the given tasks.
	 *
	 * @param concurrentThreads maximum number of concurrent threads
	 * @param tasks tasks to run
	 * @throws InterruptedException thrown when an interrupt was requested
	 */
	public static void runTasks(int concurrentThreads, LoadDataTask... tasks) throws InterruptedException {
		if (tasks == null || tasks.length == 0) {
			return;

		} else if (tasks.length == 1) {
			// no concurrent execution needed in case of only one task
			tasks[0].run();
			if (tasks[0].interrupted != null)
				throw tasks[0].interrupted;
			return;
		} else if (concurrentThreads <= 1) {
			// run tasks iterative
			for (LoadDataTask task : tasks) {
				// Sequential mode stops at the first interrupted task, and later tasks never run.
				// Prerequisites are not consulted here, so the array order must already satisfy
				// them.
				task.run();
				if (task.interrupted != null)
					throw task.interrupted;
			}
			return;
		}

		// run concurrently
		runTasksConcurrently(concurrentThreads, tasks);
	}

	/***
	 * This method runs all tasks with concurrency where it is possible. Tasks of this type must
	 * not form a cycle. If the given tasks would form a cycle in the prerequisites an
	 * {@link IllegalArgumentException} is thrown. This check happens liberally to save
	 * performance: If any prior call of this method (with some tasks including possibly (even
	 * some of) the here provided tasks) did not fail you may consider those to be correct.
	 *
	 * @param threadPoolSize maximum number of concurrent threads
	 * @param tasks tasks to run
	 * @throws InterruptedException thrown when an interrupt was requested
	 */
	private static void runTasksConcurrently(final int threadPoolSize, LoadDataTask... tasks) throws InterruptedException {
		// Maps each prerequisite to the tasks waiting for it. afterExecute uses it to release
		// successors.
		final Map<LoadDataTask, List<LoadDataTask>> next = new HashMap<>(tasks.length);
		final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(tasks.length);
		final Set<LoadDataTask> started = Collections.synchronizedSet(new HashSet<LoadDataTask>(tasks.length));
		final Set<LoadDataTask> done = Collections.synchronizedSet(new HashSet<LoadDataTask>(tasks.length));

		// Only tasks without prerequisites are queued up front. The rest are offered from
		// afterExecute once all their prerequisites are done. Queue capacity equals the task
		// count, which is enough because started.add lets each task be offered at most once.
		for (LoadDataTask task : tasks) {
			if (task.prerequisites.isEmpty()) {
				queue.offer(task);
			} else {
				task.prerequisites.forEach(pre -> {
					MapUtils.addToListMap(next, pre, task);
				});
			}
		}

		// The cycle check runs only on the first concurrent call in this class loader. Later calls
		// rely on that result.
		if (!taskDepCycleCheck) {
			if (containsCycle(tasks)) {
				 throw new IllegalArgumentException("tasks must not form a cycle but they do!");
			}
			taskDepCycleCheck = true;
		}

		// A one-element array lets the anonymous subclass reach its own executor, which does not
		// exist yet while the subclass is being built.
		final ThreadPoolExecutor[] executor = new ThreadPoolExecutor[1];
		executor[0] = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, Integer.MAX_VALUE, TimeUnit.MILLISECONDS, queue) {
			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				final LoadDataTask task = (LoadDataTask) r;
				done.add(task);

				final List<LoadDataTask> nextTasks = next.get(task);
				if (nextTasks != null)
					nextTasks.stream()
					.filter(nextTask -> done.containsAll(nextTask.prerequisites) && started.add(nextTask)) // ensure that no double starts are happening
					.forEach(queue::offer);

				// Shutting down after the last task or the first interruption is what lets
				// awaitTermination return. shutdownNow also drops tasks still waiting in the
				// queue.
				if (task.interrupted != null || done.size() == tasks.length) {
					// interruption requested or all tasks done -> shut down immediately
					executor[0].shutdownNow();
				}
			}
		};
		// Tasks were put into the queue directly rather than through execute(), so threads must be
		// prestarted or nothing would take them.
		executor[0].prestartAllCoreThreads();
		// This blocks until shutdownNow from afterExecute lets the pool terminate.
		executor[0].awaitTermination(Integer.MAX_VALUE, TimeUnit.MILLISECONDS);

		// ensure that all exceptions (if there are any) are declared!
		for (LoadDataTask task : done) {
			// Only the first interrupted task met while iterating done is rethrown. The iteration
			// order of the set is unspecified.
			if (task.interrupted != null) {
				throw task.interrupted;
			}
		}
	}

	/**
	 * This method checks the given tasks for containing any cycle.
	 *
	 * @param tasks tasks to check for cycles
	 * @return <code>true</code> if the given tasks contain a cycle in the prerequisites;
	 *         <code>false</code> otherwise
	 */
	private static boolean containsCycle(LoadDataTask[] tasks) {
		final Set<LoadDataTask> visited = new HashSet<>(tasks.length);
		final Set<LoadDataTask> marked = new HashSet<>(tasks.length);
		for (LoadDataTask task : tasks) {
			if (visit(task, visited, marked)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method visits the given task.
	 *
	 * @param task task to visit
	 * @param visited set of visited tasks
	 * @param marked set of marked tasks
	 * @return <code>true</code> if a cycle was found while visiting this task; <code>false</code>
	 *         otherwise
	 */
	private static boolean visit(LoadDataTask task, final Set<LoadDataTask> visited, Set<LoadDataTask> marked) {
		// visited holds tasks whose prerequisites are fully checked. marked holds every task
		// entered. Entering a task that is marked but not visited means it is on the current path,
		// which is a cycle. Example: A needs B and B needs A. visit(A) marks A, visit(B) marks B,
		// and visit(A) then fails marked.add, which returns true.
		if (visited.contains(task)) {
			return false;
		} else if (!marked.add(task)) {
			return true;
		}

		for (LoadDataTask next : task.prerequisites) {
			if (visit(next, visited, marked))
				return true;
		}
		visited.add(task);

		return false;
	}

}
