/*
 * Keeps a per-thread flag that marks a thread as a monitor thread. A thread that has no value
 * reads as false, and clean removes the value to restore that default.
 */
package com.lanvonix.core.handle;

import com.lanvonix.core.logging.api.ILog;
import com.lanvonix.core.logging.api.LogManager;

/**
 * 业务线程相关信息的处理类
 */
public class MonitorHandler {

	private static final ILog logger = LogManager.getLogger(MonitorHandler.class);

	/**
	 * 当前是否是监控线程
	 */
	private static final ThreadLocal<Boolean> monitorThread = new ThreadLocal<Boolean>();

	/**
	 * 清理并释放
	 */
	public static void clean() {
		logger.info("monitor clean");
		monitorThread.remove();
	}

	/**
	 * 是否是监视状态
	 * 
	 * @return 未初始化时为false
	 */
	public static boolean isMonitor() {
		// The null check comes first because unboxing an unset value would throw.
		if (monitorThread.get() == null) {
			return false;
		}
		return monitorThread.get();
	}

	/**
	 * 初始化监视
	 */
	public static void initMonitor(boolean b) {
		monitorThread.set(b);
	}

}
