/*
 * Turns recorded execution data into per-element coverage records on a response. coverageHandler
 * groups the instrumented class bytes by outer class name. getCoverage analyzes each group against
 * execution data collected from the agent configuration. generateCoverage flattens the result into
 * FUNCTION, CLASS and FILE records, each keyed by a slash-joined element path. Records from all
 * groups are then merged, deduplicated by element and ordered by element.
 */
package com.lanvonix.core.handle;

import lanvonix.jacoco.core.analysis.Analyzer;
import lanvonix.jacoco.core.analysis.CoverageBuilder;
import lanvonix.jacoco.core.analysis.IClassCoverage;
import lanvonix.jacoco.core.analysis.IMethodCoverage;
import lanvonix.jacoco.core.analysis.ISourceFileCoverage;
import lanvonix.jacoco.core.data.ExecutionDataStore;
import lanvonix.jacoco.core.data.SessionInfoStore;
import lanvonix.jacoco.core.internal.analysis.LineImpl;
import lanvonix.jacoco.core.internal.analysis.SourceFileCoverageImpl;

import com.lanvonix.core.config.AgentConfig;
import com.lanvonix.core.config.AgentConfig.Coverage;
import com.lanvonix.core.enums.CoverageKindEnum;
import com.lanvonix.core.model.ResponseDTO;
import com.lanvonix.core.model.ResponseDTO.FuzzCoverages;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class CoverageHandler {

	/**
	 * Each class with line info contributes its method records followed by its class record. Each
	 * source file then contributes one FILE record. Every FILE record receives the functionInfos
	 * and classInfos lists gathered from all classes in this builder, not only those of its own
	 * file.
	 */
	private static List<FuzzCoverages> generateCoverage(CoverageBuilder coverageBuilder) {
		List<FuzzCoverages> coveragesList = new ArrayList<FuzzCoverages>();
		List<ResponseDTO.FuzzCoverages.FunctionInfo> functionInfos = new ArrayList<>();
		List<ResponseDTO.FuzzCoverages.ClassInfo> classInfos = new ArrayList<>();
		for (IClassCoverage cc : coverageBuilder.getClasses()) {
			int firstLine = cc.getFirstLine();
			// A first line of -1 means no debug line info (or no code, as in an interface); such a
			// class is skipped.
			if (firstLine == -1) {
				continue;
			}
			FuzzCoverages classCoverage = new FuzzCoverages();
			ResponseDTO.FuzzCoverages.ClassInfo classInfo = new ResponseDTO.FuzzCoverages.ClassInfo();
			classInfo.setEndLine(cc.getLastLine());
			classInfo.setStartLine(cc.getFirstLine());
			// The simple name is the last slash segment of the internal name. For example,
			// "a/b/C$D" in source C.java gives "C$D" and the element "a/b/C.java/C$D".
			String[] path = cc.getName().split("/");
			String name = cc.getPackageName().concat("/").concat(cc.getSourceFileName());
			if (path.length != 0) {
				String className = path[path.length - 1];
				classInfo.setName(className);
				name = name.concat("/").concat(className);
			}
			classInfos.add(classInfo);

			classCoverage.setKind(CoverageKindEnum.CLASS.getKind());

			classCoverage.setElement(name);
			CoverageConvertUtils.convert(cc, classCoverage);

			for (IMethodCoverage method : cc.getMethods()) {
				FuzzCoverages fuzzCoverages = new FuzzCoverages();
				// Function elements extend the class element with name and descriptor, e.g.
				// "a/b/C.java/C$D/run()V", so sorting puts them next to their class and overloads
				// stay apart.
				fuzzCoverages.setElement(name + "/" + method.getName().trim() + method.getDesc());
				fuzzCoverages.setKind(CoverageKindEnum.FUNCTION.getKind());
				CoverageConvertUtils.convert(method, fuzzCoverages);
				coveragesList.add(fuzzCoverages);
				ResponseDTO.FuzzCoverages.FunctionInfo function = new ResponseDTO.FuzzCoverages.FunctionInfo();
				function.setName(method.getName().trim());
				function.setEndLine(method.getLastLine());
				function.setStartLine(method.getFirstLine());
				functionInfos.add(function);
			}

			// The class record is appended after its methods, so the raw list is not in element
			// order.
			coveragesList.add(classCoverage);
		}

		for (ISourceFileCoverage sourceFile : coverageBuilder.getSourceFiles()) {

			// The cast gives access to the per-line array. It relies on the builder returning this
			// implementation for source files.
			SourceFileCoverageImpl sourceFileImpl = (SourceFileCoverageImpl) sourceFile;
			FuzzCoverages classCoverage = new FuzzCoverages();
			classCoverage.setElement(sourceFile.getPackageName().concat("/").concat(sourceFile.getName()));

			classCoverage.setKind(CoverageKindEnum.FILE.getKind());

			int firstLine = sourceFile.getFirstLine();
			// This returns at once with what has been built so far, so source files later in the
			// iteration get no FILE record.
			if (firstLine == -1) {
				return coveragesList;
			}
			ResponseDTO.FuzzCoverages.LinesInfo linesInfo = new ResponseDTO.FuzzCoverages.LinesInfo();

			LineImpl[] lines = sourceFileImpl.getLines();
			List<Integer> executedCounts = Arrays.stream(lines).map(s -> s.getInstructionCounter().getCoveredCount())
					.collect(Collectors.toList());
			List<Integer> totalCounts = Arrays.stream(lines).map(s -> s.getInstructionCounter().getTotalCount())
					.collect(Collectors.toList());
			linesInfo.setAttributes(totalCounts);
			linesInfo.setStart(firstLine);
			linesInfo.setExecutedCounts(executedCounts);
			classCoverage.setLinesInfo(linesInfo);

			classCoverage.setFunctionInfoes(functionInfos);
			classCoverage.setClassInfoes(classInfos);

			CoverageConvertUtils.convert(sourceFile, classCoverage);

			coveragesList.add(classCoverage);

		}

		return coveragesList;
	}

	/**
	 * Analyzes the bytes of the given classes together against the execution data collected so
	 * far. Passing false to collect leaves the recorded data in place, so coverage accumulates
	 * across calls.
	 */
	public static List<FuzzCoverages> getCoverage(Map<String, byte[]> classes) throws Exception {

		Coverage coverage = AgentConfig.INSTANCE.getCoverage();

		// 获取执行数据
		final ExecutionDataStore executionData = new ExecutionDataStore();
		final SessionInfoStore sessionInfos = new SessionInfoStore();
		coverage.getData().collect(executionData, sessionInfos, false);

		final CoverageBuilder coverageBuilder = new CoverageBuilder();
		final Analyzer analyzer = new Analyzer(executionData, coverageBuilder);

		for (Map.Entry<String, byte[]> targetClass : classes.entrySet()) {
			InputStream inputStream = new ByteArrayInputStream(targetClass.getValue());
			// The key serves only as the location name that the analyzer reports in errors.
			analyzer.analyzeClass(inputStream, targetClass.getKey());

			inputStream.close();
		}
		return generateCoverage(coverageBuilder);
	}

	public static void coverageHandler(ResponseDTO responseDTO) throws Exception {
		List<FuzzCoverages> fuzzCoveragesList = new ArrayList<>();
		// The map keys are class names. Splitting at "$" takes the outer part, so "a.b.C$D" and
		// "a.b.C" fall into the same group "a.b.C".
		Map<String, byte[]> coverageMap = CoverageTransformer.MAP_CLASS;
		// Nested classes are analyzed with their outer class, so the FILE entry of their source
		// file holds the lines of all of them.
		Map<String, Map<String, byte[]>> sourceUnits = new HashMap<>();
		for (String className : coverageMap.keySet()) {
			sourceUnits.computeIfAbsent(className.split("\\$")[0], k -> new HashMap<>())
					.put(className, coverageMap.get(className));
		}
		for (Map<String, byte[]> sourceUnit : sourceUnits.values()) {
			// Each group is analyzed separately, so FILE and CLASS records are built again for
			// every group.
			List<FuzzCoverages> coverage = CoverageHandler.getCoverage(sourceUnit);
			if (coverage.isEmpty()) {
				continue;
			}
			// This per-unit sort is then overridden by the TreeSet ordering below.
			coverage.sort(Comparator.comparing(FuzzCoverages::getElement));
			fuzzCoveragesList.addAll(coverage);
		}

		// The TreeSet compares only elements, so for equal elements it keeps the first record
		// added and drops the later ones. The copied list comes out in ascending element order.
		List<FuzzCoverages> distinctFuzzCoverages = fuzzCoveragesList.stream()
				.collect(Collectors.collectingAndThen(Collectors.toCollection(
						() -> new TreeSet<>(Comparator.comparing(FuzzCoverages::getElement))),
						ArrayList::new));

		responseDTO.setCoverages(distinctFuzzCoverages);
	}

}
