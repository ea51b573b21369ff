/*
 * Drives the static PicApportCmdQueue with a PicApport subclass that records each call to its
 * doCmd_ methods. Commands may be queued before start, and the queue delivers them to the target
 * asynchronously, so the tests poll with awaitCalls and logged. The tests cover delivery order,
 * unknown and failing commands that are logged and skipped, commands after stopQueue being
 * dropped, and a restart from inside a command. setUp resets the queue's stopped flag and the
 * singletons PicApport creates, and captures GenLog output through an external logger.
 */
package de.elbevia.picapport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.brarara.util.GenLog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The command queue hands command lines to the doCmd_ methods of PicApport, in order, as the
 * console, the timer and the services send them.
 */
class PicApportCmdQueueTest {

	/** Records the commands the queue delivers; dbinit fails. */
	static class RecordingPicApport extends PicApport {
		/**
		 * Synchronized, because the queue adds calls from its own thread while the test thread
		 * reads the size.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public void doCmd_startcrawler(String command) {
			calls.add("startcrawler:" + command);
		}

		@Override
		public void doCmd_statusmessage(String command) {
			calls.add("statusmessage:" + command);
		}

		@Override
		public void doCmd_crawlermessage(String command) {
			calls.add("crawlermessage:" + command);
		}

		@Override
		public void doCmd_dbservice(String command) {
			calls.add("dbservice:" + command);
		}

		@Override
		public void doCmd_dbinit(String command) {
			// Throws so that the queue has to log the failure and go on with the next command.
			throw new IllegalStateException("dbinit failed");
		}
	}

	private final List<String> logLines = Collections.synchronizedList(new ArrayList<String>());

	@BeforeEach
	void setUp() throws Exception {
		// As at program start: no queue has been stopped yet (an earlier test may have stopped one).
		Field stopped = PicApportCmdQueue.class.getDeclaredField("stopped");
		// stopped is a private static field, reached only through reflection, so renaming it
		// breaks this setup.
		stopped.setAccessible(true);
		stopped.set(null, false);
		// PicApport creates the process-wide status and gallery cache singletons.
		TestPhotoHome.clearSingletons(PicApportStatus.class);
		TestPhotoHome.clearSingletons(PicApportFotoListCache.class);
		GenLog.setExternalLogger(new GenLog.ExternalLogger() {
			@Override
			public void log(String[] lines) {
				logLines.addAll(Arrays.asList(lines));
			}

			@Override
			public void terminateLogging() {
			}
		});
	}

	@AfterEach
	void tearDown() throws Exception {
		// Stops the queue after each test so that it delivers nothing to the next test's target.
		PicApportCmdQueue.stopQueue();
		GenLog.removeExternalLogger();
		TestPhotoHome.clearSingletons(PicApportStatus.class);
		TestPhotoHome.clearSingletons(PicApportFotoListCache.class);
	}

	@Test
	void commandsQueuedBeforeStartReachTheirDoCmdMethodsInOrder() throws Exception {
		// The verb picks the doCmd_ method and the rest is its argument: "startcrawler silent"
		// becomes doCmd_startcrawler("silent"), and "dbservice" with no argument becomes
		// doCmd_dbservice(""), as the expected list shows.
		PicApportCmdQueue.executeCommand("startcrawler silent");
		PicApportCmdQueue.statusMessage("Database Started");
		// "nosuchverb" has no doCmd_ method and dbinit throws; neither appears in the calls, both
		// must be logged, and the commands after them still run.
		PicApportCmdQueue.executeCommand("nosuchverb x");
		PicApportCmdQueue.executeCommand("dbinit");
		PicApportCmdQueue.crawlerMessage("Crawling /Photos");
		PicApportCmdQueue.executeCommand("dbservice");

		RecordingPicApport target = new RecordingPicApport();
		new PicApportCmdQueue().start(target);

		awaitCalls(target, 4);
		// The exact list shows that order is kept across executeCommand, statusMessage and
		// crawlerMessage.
		assertEquals(Arrays.asList("startcrawler:silent", "statusmessage:Database Started", "crawlermessage:Crawling /Photos", "dbservice:"),
				target.calls);
		assertTrue(logged("nosuchverb x"), "unknown command logged: " + logLines);
		assertTrue(logged("dbinit failed"), "failing command logged: " + logLines);
	}

	@Test
	void commandsAfterStopQueueAreDropped() throws Exception {
		RecordingPicApport first = new RecordingPicApport();
		new PicApportCmdQueue().start(first);
		PicApportCmdQueue.statusMessage("one");
		// Waits for "one" to arrive before stopping, so the stop cannot overtake it.
		awaitCalls(first, 1);

		PicApportCmdQueue.stopQueue();
		// Sent after stopQueue, so it must reach neither the first target nor the second one
		// started later.
		PicApportCmdQueue.statusMessage("dropped");

		// Cleared again because constructing the second target creates these singletons once more.
		TestPhotoHome.clearSingletons(PicApportStatus.class);
		TestPhotoHome.clearSingletons(PicApportFotoListCache.class);
		RecordingPicApport second = new RecordingPicApport();
		new PicApportCmdQueue().start(second);
		PicApportCmdQueue.statusMessage("two");
		awaitCalls(second, 1);

		assertEquals(Arrays.asList("statusmessage:one"), first.calls);
		assertEquals(Arrays.asList("statusmessage:two"), second.calls);
	}

	@Test
	void aCommandThatRestartsTheQueueHandsTheLaterCommandsToTheNewTarget() throws Exception {
		RecordingPicApport second = new RecordingPicApport();
		TestPhotoHome.clearSingletons(PicApportStatus.class);
		TestPhotoHome.clearSingletons(PicApportFotoListCache.class);
		// This doCmd_dbservice records nothing, so the first target's call list stays empty.
		RecordingPicApport first = new RecordingPicApport() {
			@Override
			public void doCmd_dbservice(String command) {
				// as a restart does from within a queued command, which then goes on with its work
				PicApportCmdQueue.stopQueue();
				new PicApportCmdQueue().start(second);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};
		new PicApportCmdQueue().start(first);
		PicApportCmdQueue.executeCommand("dbservice");
		// 400 ms outlasts the 200 ms the restarting command keeps running, so the message below is
		// sent after the restart.
		Thread.sleep(400);
		PicApportCmdQueue.statusMessage("after restart");
		awaitCalls(second, 1);

		// The later message must go to the new target only, not to the old one whose command was
		// still running.
		assertEquals(Collections.emptyList(), first.calls);
		assertEquals(Arrays.asList("statusmessage:after restart"), second.calls);
	}

	/** Waits a while: the external logger gets its lines from a background thread. */
	private boolean logged(String text) throws InterruptedException {
		// Polls every 20 ms for at most 5 seconds. Streaming over a synchronized list needs a lock
		// on the list itself, hence the synchronized block.
		long end = System.currentTimeMillis() + 5000;
		do {
			synchronized (logLines) {
				if (logLines.stream().anyMatch(l -> l.contains(text))) {
					return true;
				}
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	private static void awaitCalls(RecordingPicApport target, int count) throws InterruptedException {
		// Returns after 10 seconds even when the count is not reached; the assertions that follow
		// then report the missing calls.
		long end = System.currentTimeMillis() + 10000;
		while (target.calls.size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// Give a wrongly queued extra command the chance to show up.
		Thread.sleep(100);
	}

}
