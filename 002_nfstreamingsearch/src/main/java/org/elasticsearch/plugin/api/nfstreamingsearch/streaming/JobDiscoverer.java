package org.elasticsearch.plugin.api.nfstreamingsearch.streaming;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;

/**
 * Finds the task that ThreadPoolExecutor.submit wrapped: a FutureTask holds a Callable, which for a
 * submitted Runnable is the Executors.callable adapter holding the Runnable. Reads private JDK
 * fields, so the JVM needs --add-opens java.base/java.util.concurrent=ALL-UNNAMED.
 */
public class JobDiscoverer {

	/**
	 * Throws ClassCastException for anything but a FutureTask. A Callable that is not the adapter
	 * is returned as found, and so is null.
	 */
	public static Object findRealTask(Runnable task) throws ReflectiveOperationException {
		if (!(task instanceof FutureTask)) {
			throw new ClassCastException("Not a FutureTask");
		}
		Object callable = field(FutureTask.class, "callable").get(task);
		// Compared by name because RunnableAdapter is a private nested class and cannot be
		// referenced.
		if (callable == null || !callable.getClass().getName().equals("java.util.concurrent.Executors$RunnableAdapter")) {
			return callable;
		}
		// The adapter's task field holds the Runnable that was submitted.
		return field(callable.getClass(), "task").get(callable);
	}

	private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
