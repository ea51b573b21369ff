package de.elbevia.picapport.db;

import de.elbevia.picapport.PicApportCmdQueue;

import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

/**
 * Runs database jobs in the background. Jobs are queued and run one after the other on one
 * thread, each with its own pooled DbWrapper. A job polls {@link #dbFunctionShouldStop()} in its
 * loops; {@link #stopAllWorkers()} sets that flag for the running and all pending jobs and waits
 * until they have ended.
 */
public class DbWorker implements Runnable {

	/**
	 * A database job.
	 */
	public interface IdbFunction {
		void doFunction(DbWrapper db, DbWorker worker) throws Exception;

		String getID();
	}

	private static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

	/**
	 * Pending and running workers, in the order they were started.
	 */
	private static final List<DbWorker> workers = new LinkedList<DbWorker>();

	/**
	 * One thread runs the jobs one at a time, in the order they were started. As a daemon thread
	 * it does not keep the JVM alive.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "DbWorker");
		t.setDaemon(true);
		return t;
	});

	private final IdbFunction function;
	private volatile boolean mustStop = false;

	private DbWorker(IdbFunction function) {
		this.function = function;
	}

	/**
	 * Queues a job. It runs after all jobs started before it.
	 */
	public static void start(IdbFunction function) {
		DbWorker worker = new DbWorker(function);
		// Listed before execute, so hasRunningWorkers is true as soon as start returns and
		// stopAllWorkers sees the job.
		synchronized (workers) {
			workers.add(worker);
		}
		if (GenLog.isTracelevel(4)) {
			GenLog.dumpDebugMessage("DbWorker.start: " + function.getID());
		}
		executor.execute(worker);
	}

	/**
	 * @return true while a job is pending or running
	 */
	public static boolean hasRunningWorkers() {
		synchronized (workers) {
			return !workers.isEmpty();
		}
	}

	/**
	 * Asks the running job to stop, drops the pending ones and waits until all have ended.
	 */
	public static void stopAllWorkers() {
		synchronized (workers) {
			// wait releases the lock, so run can remove itself and notify. The timeout makes the
			// loop set the flag again for jobs queued in the meantime.
			while (!workers.isEmpty()) {
				// Jobs queued while waiting are stopped as well.
				for (DbWorker w : workers) {
					w.mustStop = true;
				}
				try {
					workers.wait(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					// Returns without waiting further and keeps the interrupt flag set.
					break;
				}
			}
		}
	}

	/**
	 * @return true when the job should end as soon as possible
	 */
	public boolean dbFunctionShouldStop() {
		return mustStop;
	}

	@Override
	public void run() {
		try {
			// A job stopped before it began is skipped, but it still passes through the finally
			// block and leaves the list.
			if (!mustStop) {
				PicApportCmdQueue.statusMessage(StringUtil.getFormattedString(res, "Status.DbWorkerStarted", function.getID()));
				try (DbWrapper db = PicApportDBService.getInstance().getDbWrapper()) {
					function.doFunction(db, this);
				} catch (Throwable t) {
					if (GenLog.isTracelevel(4)) {
						GenLog.dumpException(t);
					} else {
						GenLog.dumpExceptionError("DbWorker.run " + function.getID(), t);
					}
				}
				Runtime rt = Runtime.getRuntime();
				// Used heap in MB. Example: 300 MB total and 100 MB free gives 200.
				long usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
				PicApportCmdQueue.statusMessage(StringUtil.getFormattedString(res, "Status.DbWorkerStopped", function.getID(), "" + usedMb));
			} else if (GenLog.isTracelevel(3)) {
				GenLog.dumpInfoMessage("DbWorker: " + function.getID() + " dropped.");
			}
		} finally {
			// Removal must happen on every path, or stopAllWorkers would wait forever.
			synchronized (workers) {
				workers.remove(this);
				workers.notifyAll();
			}
		}
	}
}
