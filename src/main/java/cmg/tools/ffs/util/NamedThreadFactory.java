/*
 * Creates threads that all belong to one ThreadGroup, made when the factory is built, each named
 * from the prefix and a counter.
 */
package cmg.tools.ffs.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads in one named group, named from a prefix and a number.
 */
public class NamedThreadFactory implements ThreadFactory {

	private final ThreadGroup group;
	private final String threadNamePrefix;
	private final AtomicInteger threadNumber = new AtomicInteger(1);

	public NamedThreadFactory(String groupName, String threadNamePrefix) {
		this.group = new ThreadGroup(groupName);
		this.threadNamePrefix = threadNamePrefix;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		// getAndIncrement keeps names distinct even when several threads ask at once; with prefix
		// "io" the first two threads are io-1 and io-2.
		return new Thread(group, runnable, threadNamePrefix + "-" + threadNumber.getAndIncrement());
	}

}
