package com.lanvonix.core.logging.api;

/**
 * 此接口用作日志字符串输出转换逻辑，其中实现类由 {@link LogResolver} 接口决定
 *
 */
public interface ILog {

    /**
     * Info 级别输出日志
     *
     * @param msg the message string to be logged
     */
    void info(String msg);

    /**
     * Info 级别输出日志
     *
     * @param format the message string to be logged
     * @param arguments a list of arguments
     */
    void info(String format, Object... arguments);

    /**
     * Info 级别输出异常日志
     *
     * @param t         the exception to be logged
     * @param format    the message string to be logged
     * @param arguments a list of arguments
     */
    void info(Throwable t, String format, Object... arguments);

    /**
     * Warn level with format arguments.
     */
    void warn(String format, Object... arguments);

    void warn(Throwable t, String format, Object... arguments);

    /**
     * Error level with a plain message and an exception.
     */
    void error(String msg, Throwable t);

    void error(Throwable t, String format, Object... arguments);

    /**
     * True when debug output is enabled.
     */
    boolean isDebugEnable();

    /**
     * 是否启用 info 级别
     *
     * @return 启用时为 true
     */
    boolean isInfoEnable();

    boolean isWarnEnable();

    boolean isErrorEnable();

    /**
     * Note the naming differs from the other is*Enable methods.
     */
    boolean isTraceEnabled();

    void debug(String msg);

    void debug(String format, Object... arguments);

    void debug(Throwable t, String format, Object... arguments);

    /**
     * Error level with a plain message only.
     */
    void error(String msg);

    void trace(String msg);

    void trace(String format, Object... arguments);

    void trace(Throwable t, String format, Object... arguments);

}
