/*
 * Lets a caller block until the core handler's thread has run a posted task, and exposes a native
 * register hook for the singleton.
 */
package ai.numbereight.sdk.platform;

import ai.numbereight.sdk.common.ThreadExecutors;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class LooperAsyncService {
	public static final LooperAsyncService instance = new LooperAsyncService();

	private LooperAsyncService() {
	}

	public static final void registerService(LooperAsyncService service) {
		service.register();
	}

	// Posts a task to the handler and blocks until that task has signalled.
	public final void runOnMainThreadAndWait() {
		try {
			Lock lock = new ReentrantLock();
			final Condition done = lock.newCondition();
			// The lock is taken before posting so the task cannot signal before await begins; the
			// task waits in lock() until await releases it.
			lock.lock();
			try {
				ThreadExecutors.INSTANCE.getCore().getHandler().post(new SignalRunnable(lock, done));
				done.await();
			} finally {
				lock.unlock();
			}
		} catch (Throwable thrown) {
			// Any failure, including InterruptedException from await, is rethrown unchecked
			// through sneakyThrow.
			throw sneakyThrow(thrown);
		}
	}

	private final native void register();

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static final class SignalRunnable implements Runnable {
		private final Lock lock;
		private final Condition condition;

		SignalRunnable(Lock lock, Condition condition) {
			this.lock = lock;
			this.condition = condition;
		}

		public final void run() {
			this.lock.lock();

			try {
				// The signal is sent while the lock is held, as Condition requires.
				this.condition.signal();
			} finally {
				this.lock.unlock();
			}

		}
	}
}
