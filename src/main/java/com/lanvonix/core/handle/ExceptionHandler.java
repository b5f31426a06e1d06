/*
 * Holds FuzzException records in two places. One is a per-thread list that add fills and getAll or
 * pullAll read. The other is the coverage configuration's shared queue, which exceptionHandler
 * drains into the response. The per-thread list is created empty on first access in a thread and
 * dropped by clean. Adding after clean starts a new list.
 */
package com.lanvonix.core.handle;

import com.lanvonix.core.config.AgentConfig;
import com.lanvonix.core.logging.api.ILog;
import com.lanvonix.core.logging.api.LogManager;
import com.lanvonix.core.model.ResponseDTO;
import com.lanvonix.core.model.ResponseDTO.FuzzException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 异常或漏洞相关信息的处理类
 */
public class ExceptionHandler {

	private static final ILog logger = LogManager.getLogger(MonitorHandler.class);

	/**
	 * 异常信息存放的队列
	 */
	private static final ThreadLocal<LinkedList<FuzzException>> exceptions = ThreadLocal.withInitial(LinkedList::new);

	/**
	 * 清理并释放
	 */
	public static void clean() {
		logger.info("exceptions clean");
		exceptions.remove();
	}

	public static void add(FuzzException exception) {
		exceptions.get().add(exception);
	}

	/**
	 * A null throwable is ignored, so no record is created.
	 */
	public static void add(String name, Throwable throwable) {
		if (throwable != null) {
			add(new FuzzException(name, throwable));
		}
	}

	public static void add(Throwable throwable) {
		if (throwable != null) {
			// The record is named after the throwable's runtime class name, for example
			// "java.lang.IllegalStateException".
			add(new FuzzException(throwable.getClass().getName(), throwable));
		}
	}

	public static void exceptionHandler(ResponseDTO responseDTO) {
		Queue<FuzzException> throwableQueue = AgentConfig.INSTANCE.getCoverage().getThrowableQueue();
		List<FuzzException> throwableList = new ArrayList<>();
		// The size is taken once, so entries that arrive during draining stay queued for the next
		// call.
		int size = throwableQueue.size();
		for (int i = 0; i < size; i++) {
			FuzzException poll = throwableQueue.poll();
			throwableList.add(poll);
		}
		responseDTO.setExceptions(throwableList);
	}

	/**
	 * Returns the current list and then removes it from the thread. The caller keeps the old list,
	 * and the next access on this thread gets a new empty one.
	 */
	public static LinkedList<FuzzException> pullAll() {
		final LinkedList<FuzzException> fuzzExceptions = exceptions.get();
		clean();
		return fuzzExceptions;
	}

	/**
	 * Returns the live per-thread list, so changes to it show up in later reads.
	 */
	public static LinkedList<FuzzException> getAll() {
		return exceptions.get();
	}

}
