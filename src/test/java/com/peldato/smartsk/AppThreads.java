package com.peldato.smartsk;

/**
 * Waits for the worker threads that an activity of the app starts (its anonymous Thread classes).
 */
final class AppThreads {

	static void awaitWorkers(Class<?> activity) throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			Class<?> owner = thread.getClass().getEnclosingClass();
			while (owner != null && owner != activity) {
				owner = owner.getEnclosingClass();
			}
			if (owner == activity) {
				thread.join(30000);
			}
		}
	}
}
