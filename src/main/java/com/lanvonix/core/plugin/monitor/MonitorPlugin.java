package com.lanvonix.core.plugin.monitor;

/**
 * A monitoring point: which types and methods to intercept, and the ByteBuddy advice inlined into
 * them.
 */
public interface MonitorPlugin {

    /**
     * Name of the plugin, for reading only.
     */
    String pluginName();

    /**
     * Gives the types and methods that this plugin's advice class is inlined into.
     */
    InterceptMatcher buildInterceptMatcher();

    /**
     * Class holding the static {@code @Advice.OnMethodEnter}/{@code @Advice.OnMethodExit} methods.
     */
    Class<?> adviceClass();
}
