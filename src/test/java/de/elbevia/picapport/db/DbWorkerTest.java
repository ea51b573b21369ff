/*
 * Checks that stopAllWorkers asks the running database job to stop, waits until it has returned,
 * and drops a job queued behind it. The jobs run against the fixture's started database.
 */
package de.elbevia.picapport.db;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.TestPhotoHome;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DbWorkerTest {

	@TempDir
	File tempDir;

	@Test
	void stopAllWorkersStopsTheRunningJobDropsThePendingOnesAndWaits() throws Exception {
		try (TestPhotoHome home = new TestPhotoHome(tempDir)) {
			home.start();
			CountDownLatch running = new CountDownLatch(1);
			AtomicBoolean firstEnded = new AtomicBoolean();
			AtomicBoolean secondRan = new AtomicBoolean();
			// The first job reports through the latch that it is running, polls for the stop
			// request, then sleeps 200 ms more; firstEnded is true afterwards only if
			// stopAllWorkers waited for it.
			DbWorker.start(job("first", (db, worker) -> {
				running.countDown();
				while (!worker.dbFunctionShouldStop()) {
					Thread.sleep(10);
				}
				Thread.sleep(200);
				firstEnded.set(true);
			}));
			// Started while the first job still runs; the test expects that this job never runs.
			DbWorker.start(job("second", (db, worker) -> secondRan.set(true)));
			// Waits until the first job's body has started, so the stop meets a running job and
			// not one still waiting.
			assertTrue(running.await(30, TimeUnit.SECONDS));
			assertTrue(DbWorker.hasRunningWorkers());

			DbWorker.stopAllWorkers();

			assertTrue(firstEnded.get());
			assertFalse(secondRan.get());
			assertFalse(DbWorker.hasRunningWorkers());
		}
	}

	private interface Body {
		void run(DbWrapper db, DbWorker worker) throws Exception;
	}

	/**
	 * Wraps the body as an IdbFunction that reports the given id.
	 */
	private static DbWorker.IdbFunction job(String id, Body body) {
		return new DbWorker.IdbFunction() {
			@Override
			public void doFunction(DbWrapper db, DbWorker worker) throws Exception {
				body.run(db, worker);
			}

			@Override
			public String getID() {
				return id;
			}
		};
	}
}
