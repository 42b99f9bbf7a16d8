/*
 * Repeats a command on the thread that runs it: wait the first delay, execute, then wait the
 * interval before each later run. Waiting is an await on a one-count latch, so setLoopingBreak
 * from another thread cuts the current wait short and ends the loop. A run already under way still
 * finishes.
 */
package com.prinerel.orion.util.thread;

import com.prinerel.orion.util.misc.Command;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 循环任务，首次等待后执行命令，之后每次等待间隔后再执行，直到设置循环中断
 * </pre>
 * 
 */
public class LoopTaskRunnable implements Runnable {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private final Command command;
	private final long firstWaitMillis;
	private final long intervalMillis;

	// 循环中断信号，countDown后等待立即结束，命令不再执行
	private final CountDownLatch loopingBreak = new CountDownLatch(1);

	/**
	 * Constructs a instance
	 * @param command 循环执行的命令
	 * @param firstWaitMillis 首次执行前的等待时间（毫秒）
	 * @param intervalMillis 之后每次执行前的等待时间（毫秒）
	 */
	public LoopTaskRunnable(Command command, long firstWaitMillis, long intervalMillis) {
		this.command = command;
		this.firstWaitMillis = firstWaitMillis;
		this.intervalMillis = intervalMillis;
	}

	@Override
	public void run() {
		long waitMillis = this.firstWaitMillis;
		try {
			// await gives false on timeout, which starts a run, and true once the latch is counted
			// down, which ends the loop.
			while (!this.loopingBreak.await(waitMillis, TimeUnit.MILLISECONDS)) {
				try {
					this.command.execute();
				}
				catch (Exception e) {
					// A failure is only logged, so one bad run doesn't stop later ones.
					this.logger.warn("Loop task command[" + this.command + "] failed.", e);
				}
				waitMillis = this.intervalMillis;
			}
		}
		catch (InterruptedException e) {
			// await clears the interrupt flag when it throws, so it is set again for whoever owns
			// the thread.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 中断循环，命令不再执行
	 */
	public void setLoopingBreak() {
		this.loopingBreak.countDown();
	}
}
