package com.lanvonix.core.plugin;

import com.lanvonix.core.plugin.monitor.MethodMonitorPlugin;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;
import com.lanvonix.core.plugin.monitor.ServletMonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.matcher.FastJsonSanitizerMonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.matcher.OsCommandSanitizerMonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.matcher.SpelSanitizerMonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.matcher.StatementSanitizerMonitorPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * All plugins.Only in this way, have the entrance of the plugins.
 *
 */
public class MonitorPluginFinder {

    /**
     * Both lists are filled once when the class is loaded; the order of the add calls is the order
     * they are listed in.
     */
    public static List<MonitorPlugin> pluginGroup = new ArrayList<>();

    /**
     * Sanitizer plugins are kept separate from the general monitoring plugins so they can be
     * registered independently.
     */
    public static List<MonitorPlugin> sanitizerPluginGroup = new ArrayList<>();

    static {
        pluginGroup.add(new MethodMonitorPlugin());
        pluginGroup.add(new ServletMonitorPlugin());
        //sanitizer group
        sanitizerPluginGroup.add(new OsCommandSanitizerMonitorPlugin());
        sanitizerPluginGroup.add(new StatementSanitizerMonitorPlugin());
        sanitizerPluginGroup.add(new SpelSanitizerMonitorPlugin());
        sanitizerPluginGroup.add(new FastJsonSanitizerMonitorPlugin());
    }


}
