/*
 * Starts the agent from its premain entry. It loads the options into the shared AgentConfig,
 * starts the JaCoCo coverage runtime and registers a transformer that adds probes to application
 * classes. It then builds one ByteBuddy AgentBuilder that weaves each plugin's advice into the
 * types and methods its matcher selects. Coverage and plugin advice take separate paths: the
 * transformer sees classes as they load, while the builder also retransforms classes that are
 * already loaded.
 */
package com.lanvonix.core;

import lanvonix.bytebuddy.agent.builder.AgentBuilder;
import lanvonix.bytebuddy.asm.Advice;
import lanvonix.bytebuddy.matcher.ElementMatchers;

import com.lanvonix.core.config.AgentConfig;
import com.lanvonix.core.config.SnifferConfigInitializer;
import com.lanvonix.core.handle.CoverageTransformer;
import com.lanvonix.core.handle.MonitorHandler;
import com.lanvonix.core.plugin.MonitorPluginFinder;
import com.lanvonix.core.plugin.monitor.InterceptMatcher;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;

/**
 * The agent's start (Premain-Class): reads the options, starts the coverage runtime, registers the
 * sanitizer handlers and installs every monitor and sanitizer plugin.
 */
public class FuzzAgent {

    /**
     * The handler classes carrying {@code @Hook}s; loaded through the system class loader.
     */
    private static final String SANITIZER_HANDLERS = String.join(",",
            "com.lanvonix.sanitizer.handler.DeserializationSanitizerHandler",
            "com.lanvonix.sanitizer.handler.ELInjectionSanitizerHandler",
            "com.lanvonix.sanitizer.handler.FastjsonSanitizerHandler",
            "com.lanvonix.sanitizer.handler.HttpServletSanitizerHandler",
            "com.lanvonix.sanitizer.handler.LdapSanitizerHandler",
            "com.lanvonix.sanitizer.handler.OgnlSanitizerHandler",
            "com.lanvonix.sanitizer.handler.OpenRedirectSanitizerHandler",
            "com.lanvonix.sanitizer.handler.OsCommandSanitizerHandler",
            "com.lanvonix.sanitizer.handler.RegexSanitizerHandler",
            "com.lanvonix.sanitizer.handler.SpelInjectionSanitizerHandler",
            "com.lanvonix.sanitizer.handler.SQL.SQLSanitizerHandler",
            "com.lanvonix.sanitizer.handler.File.FileCopySanitizerHandler",
            "com.lanvonix.sanitizer.handler.File.FileDelSanitizerHandler",
            "com.lanvonix.sanitizer.handler.File.FileDeleteSanitizerHandler",
            "com.lanvonix.sanitizer.handler.File.FileInitSanitizerHandler",
            "com.lanvonix.sanitizer.handler.File.FileRenameSanitizerHandler",
            "com.lanvonix.sanitizer.handler.File.FileSanitizerHandler",
            "com.lanvonix.sanitizer.handler.File.FileUploadSanitizerHandler",
            "com.lanvonix.sanitizer.handler.File.PathTraverseSanitizerHandler",
            "com.lanvonix.sanitizer.handler.JNDI.JNDISanitizerHandler");

    /**
     * The steps run in this order because later ones read state set by earlier ones; an exception
     * here propagates out of premain, which stops the JVM from starting.
     */
    public static void premain(String args, Instrumentation inst) throws Exception {
        SnifferConfigInitializer.initializeCoreConfig(args);
        // The runtime must be set and started before the CoverageTransformer is constructed, since
        // its instrumenter field takes the runtime and its scan-package field reads the parsed
        // arguments at construction.
        AgentConfig.Coverage coverage = AgentConfig.INSTANCE.getCoverage();
        coverage.setRuntime(inst);
        coverage.getRuntime().startup(coverage.getData());
        AgentConfig.UserDefinedFilter.addAllFilter(SANITIZER_HANDLERS);
        // Initialized before any advice can ask it, from inside a hooked JDK call.
        MonitorHandler.isMonitor();
        // The single-argument addTransformer registers a transformer that takes no part in
        // retransformation, so coverage applies only to classes loaded from here on.
        inst.addTransformer(new CoverageTransformer());

        // A copy, so appending the sanitizer plugins leaves MonitorPluginFinder's static groups
        // unchanged; monitor plugins come first.
        List<MonitorPlugin> plugins = new ArrayList<>(MonitorPluginFinder.pluginGroup);
        plugins.addAll(MonitorPluginFinder.sanitizerPluginGroup);
        // JDK classes loaded already are retransformed, again for those first loaded during the
        // retransformation itself (ObjectInputStream); the agent's own classes are left alone.
        AgentBuilder agentBuilder = new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .with(AgentBuilder.RedefinitionStrategy.DiscoveryStrategy.Reiterating.INSTANCE)
                .ignore(ElementMatchers.nameStartsWith("com.lanvonix.").or(ElementMatchers.nameStartsWith("lanvonix.")));
        for (MonitorPlugin plugin : plugins) {
            InterceptMatcher matcher = plugin.buildInterceptMatcher();
            // The advice is built once per plugin, outside the lambda, which captures this
            // iteration's matcher and advice.
            Advice advice = Advice.to(plugin.adviceClass());
            // AgentBuilder methods return a new builder, so the result is reassigned to keep each
            // plugin's rule.
            agentBuilder = agentBuilder.type(matcher.buildTypesMatcher())
                    .transform((builder, type, loader, module, domain) -> builder.visit(advice.on(matcher.buildMethodsMatcher())));
        }
        // Nothing is woven until here; installOn registers the builder's transformer and runs the
        // retransformation of loaded classes.
        agentBuilder.installOn(inst);
    }
}
