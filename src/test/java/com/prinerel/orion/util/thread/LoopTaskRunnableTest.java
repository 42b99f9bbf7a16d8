/*
 * Checks that a command throwing on every run is still run again until setLoopingBreak, after
 * which the worker thread ends.
 */
package com.prinerel.orion.util.thread;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prinerel.orion.util.misc.Command;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LoopTaskRunnableTest {

	@Test
	public void runsAFailingCommandAgainUntilLoopingBreak() throws Exception {
		final CountDownLatch runs = new CountDownLatch(3);
		LoopTaskRunnable task = new LoopTaskRunnable(new Command() {
			@Override
			public void execute() throws Exception {
				runs.countDown();
				throw new IllegalStateException("fails every run");
			}
		}, 10, 10);
		Thread thread = new Thread(task);
		thread.start();
		// Three runs 10 ms apart prove the loop survived two failures; five seconds leaves slack
		// on a slow machine.
		assertTrue(runs.await(5, TimeUnit.SECONDS));

		task.setLoopingBreak();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
