// Stand-in for the kd.bos platform's DLock: a named lock, here within this process.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
	private final ReentrantLock lock;

	private DLock(String name) {
		lock = LOCKS.computeIfAbsent(name, n -> new ReentrantLock());
	}

	public static DLock create(String name) {
		return new DLock(name);
	}

	public DLock fastMode() {
		return this;
	}

	public boolean tryLock(long millis) {
		try {
			return lock.tryLock(millis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public void unlock() {
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	@Override
	public void close() {
		unlock();
	}
}
