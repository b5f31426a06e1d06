/*
 * Stand-in for JaCoCo core's SourceFileCoverageImpl: the published class lacks getLines(), which
 * CoverageHandler calls. Compiled into the relocated JaCoCo (relocated/pom.xml) in place of the
 * published class; CoverageBuilder creates it for each source file.
 */
package org.jacoco.core.internal.analysis;

import org.jacoco.core.analysis.ISourceFileCoverage;

/**
 * Coverage of one source file.
 */
public class SourceFileCoverageImpl extends SourceNodeImpl implements ISourceFileCoverage {

	private final String packageName;

	public SourceFileCoverageImpl(final String name, final String packageName) {
		super(ElementType.SOURCEFILE, name);
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * The line of each number from the first line to the last, in order; empty when the file has
	 * no line information.
	 */
	public LineImpl[] getLines() {
		final int first = getFirstLine();
		if (first == UNKNOWN_LINE) {
			return new LineImpl[0];
		}
		final LineImpl[] lines = new LineImpl[getLastLine() - first + 1];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = getLine(first + i);
		}
		return lines;
	}
}
