package com.lanvonix.core.handle;

import lanvonix.jacoco.core.instr.Instrumenter;

import com.lanvonix.core.config.AgentConfig;
import com.lanvonix.core.config.ArgumentsConfig;
import com.lanvonix.core.logging.api.ILog;
import com.lanvonix.core.logging.api.LogManager;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instruments each class under the scan package with JaCoCo probes on the Coverage runtime, and
 * keeps the bytes it instrumented, which CoverageHandler analyzes against the collected data.
 */
public class CoverageTransformer implements ClassFileTransformer {

	private static final ILog logger = LogManager.getLogger(CoverageTransformer.class);

	/**
	 * Internal class name to the class bytes as they were before instrumentation.
	 */
	public static final Map<String, byte[]> MAP_CLASS = new ConcurrentHashMap<>();

	/**
	 * Takes the runtime as it is when the transformer is built, so the runtime must be set before.
	 */
	private final Instrumenter instrumenter = new Instrumenter(AgentConfig.INSTANCE.getCoverage().getRuntime());

	/**
	 * Dots become slashes to match the internal names the JVM passes, e.g. com.acme becomes
	 * com/acme.
	 */
	private final String scanPackage = ArgumentsConfig.arguments.getScan().replace('.', '/');

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		// The boot loader defines the agent itself; its handlers live under com/lanvonix/ too.
		if (loader == null || className == null || classBeingRedefined != null
				|| !className.startsWith(scanPackage) || className.startsWith("com/lanvonix/")) {
			// Null leaves the class as it is. Redefinitions and retransformations are skipped, so
			// a class gets probes only on its first load.
			return null;
		}
		try {
			byte[] instrumented = instrumenter.instrument(classfileBuffer, className);
			// Stored only after instrumentation succeeds; a class of the same name from another
			// loader overwrites the entry.
			MAP_CLASS.put(className, classfileBuffer);
			return instrumented;
		} catch (Exception e) {
			logger.error("coverage instrumentation failed: " + className, e);
			// The class then loads uninstrumented and stays out of MAP_CLASS.
			return null;
		}
	}
}
