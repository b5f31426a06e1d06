/*
 * Copies the counters of one coverage node into a FuzzCoverages record as covered/total pairs:
 * lines, branches, classes, complexity, methods as functions, and instructions.
 */
package com.lanvonix.core.handle;

import lanvonix.jacoco.core.analysis.ISourceNode;

import com.lanvonix.core.model.ResponseDTO.FuzzCoverages;
import com.lanvonix.core.model.ResponseDTO.FuzzCoverages.FuzzCount;

public class CoverageConvertUtils {

	/**
	 * Any ISourceNode is accepted, so class, method and source-file coverage all go through here.
	 * The six counters overwrite whatever count fields coverages already holds. For example, a
	 * line counter of 7 covered out of 10 becomes FuzzCount(7, 10).
	 */
	public static void convert(ISourceNode node, FuzzCoverages coverages) {
		coverages.setLines(new FuzzCount(node.getLineCounter().getCoveredCount(), node.getLineCounter().getTotalCount()));
		coverages.setBranches(
				new FuzzCount(node.getBranchCounter().getCoveredCount(), node.getBranchCounter().getTotalCount()));
		coverages.setClasses(
				new FuzzCount(node.getClassCounter().getCoveredCount(), node.getClassCounter().getTotalCount()));
		coverages.setCxty(
				new FuzzCount(node.getComplexityCounter().getCoveredCount(), node.getComplexityCounter().getTotalCount()));
		coverages.setFunctions(
				new FuzzCount(node.getMethodCounter().getCoveredCount(), node.getMethodCounter().getTotalCount()));
		coverages.setInstructions(new FuzzCount(node.getInstructionCounter().getCoveredCount(),
				node.getInstructionCounter().getTotalCount()));
	}

}
