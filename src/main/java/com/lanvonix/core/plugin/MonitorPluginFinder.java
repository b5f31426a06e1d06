/*
 * Builds the agent's MonitorPlugin instances once, when the class is initialized, and keeps them
 * in two static lists. pluginGroup holds the general method and servlet monitors, while
 * sanitizerPluginGroup holds one instance of each sanitizer matcher class. Other code reaches the
 * plugins only through these public fields. Both are ordinary mutable ArrayLists, so entries added
 * elsewhere after initialization land in the same shared lists. List order is the order of the add
 * calls in the static block.
 */
package com.lanvonix.core.plugin;

import com.lanvonix.core.plugin.monitor.MethodMonitorPlugin;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;
import com.lanvonix.core.plugin.monitor.ServletMonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.matcher.DeserializationSanitizerMonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.matcher.ELInjectionSanitizerMonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.matcher.FastJsonSanitizerMonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.matcher.FileCopySanitizerMonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.matcher.FileDelSanitizerMonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.matcher.FileDeleteSanitizerMonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.matcher.FileRenameSanitizerMonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.matcher.FileSanitizerMonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.matcher.FileUploadSanitizerMonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.matcher.JNDISanitizerMonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.matcher.LdapSanitizerMonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.matcher.OgnlSanitizerMonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.matcher.OpenRedirectSanitizerMonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.matcher.OsCommandSanitizerMonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.matcher.PathTraverseSanitizerMonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.matcher.RegexSanitizerMonitorPlugin;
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
     * After the static block it holds two entries: MethodMonitorPlugin, then ServletMonitorPlugin.
     */
    public static List<MonitorPlugin> pluginGroup = new ArrayList<>();

    /**
     * After the static block it holds eighteen sanitizer matchers, one instance per class.
     */
    public static List<MonitorPlugin> sanitizerPluginGroup = new ArrayList<>();

    static {
        // Every plugin is constructed eagerly during class initialization, so an exception from
        // any constructor fails the class with ExceptionInInitializerError and no list is usable.
        pluginGroup.add(new MethodMonitorPlugin());
        pluginGroup.add(new ServletMonitorPlugin());
        //sanitizer group
        sanitizerPluginGroup.add(new OsCommandSanitizerMonitorPlugin());
        // Each matcher is a single shared instance; any state it keeps is seen by every user of
        // the list.
        sanitizerPluginGroup.add(new StatementSanitizerMonitorPlugin());
        sanitizerPluginGroup.add(new SpelSanitizerMonitorPlugin());
        sanitizerPluginGroup.add(new FastJsonSanitizerMonitorPlugin());
        sanitizerPluginGroup.add(new DeserializationSanitizerMonitorPlugin());
        sanitizerPluginGroup.add(new ELInjectionSanitizerMonitorPlugin());
        sanitizerPluginGroup.add(new FileCopySanitizerMonitorPlugin());
        sanitizerPluginGroup.add(new FileDelSanitizerMonitorPlugin());
        sanitizerPluginGroup.add(new FileDeleteSanitizerMonitorPlugin());
        sanitizerPluginGroup.add(new FileRenameSanitizerMonitorPlugin());
        // The file-related matchers are separate plugin classes, each added once and kept next to
        // one another in list order.
        sanitizerPluginGroup.add(new FileSanitizerMonitorPlugin());
        sanitizerPluginGroup.add(new FileUploadSanitizerMonitorPlugin());
        sanitizerPluginGroup.add(new JNDISanitizerMonitorPlugin());
        sanitizerPluginGroup.add(new LdapSanitizerMonitorPlugin());
        sanitizerPluginGroup.add(new OgnlSanitizerMonitorPlugin());
        sanitizerPluginGroup.add(new OpenRedirectSanitizerMonitorPlugin());
        sanitizerPluginGroup.add(new PathTraverseSanitizerMonitorPlugin());
        // RegexSanitizerMonitorPlugin is added last, so it is the final element of
        // sanitizerPluginGroup.
        sanitizerPluginGroup.add(new RegexSanitizerMonitorPlugin());
    }


}
