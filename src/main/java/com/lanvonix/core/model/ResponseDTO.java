/*
 * Builds the JSON report for one fuzzing request: an id, a list of coverage entries and a list of
 * findings. The nested types mirror the JSON shape: FuzzCoverages holds counter pairs and
 * per-line, per-method and per-class details, and FuzzException holds a finding as text. Gson
 * writes the fields directly, which is why several fields have setters but no getters.
 */
package com.lanvonix.core.model;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The report of one request sent to the fuzzing platform; Gson serialises its fields as they
 * are named here.
 */
public class ResponseDTO {

    private String id;
    /**
     * Starts as an empty list, so callers can add through getCoverages on a new report; the setter
     * swaps in the caller's own list.
     */
    private List<FuzzCoverages> coverages = new ArrayList<>();
    private List<FuzzException> exceptions = new ArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public List<FuzzCoverages> getCoverages() {
        return coverages;
    }

    public void setCoverages(List<FuzzCoverages> coverages) {
        this.coverages = coverages;
    }

    public List<FuzzException> getExceptions() {
        return exceptions;
    }

    public void setExceptions(List<FuzzException> exceptions) {
        this.exceptions = exceptions;
    }

    /**
     * One finding: an application exception or a sink report. The throwable is kept as text
     * (message and printed stack trace), since Gson cannot serialise a Throwable on newer JDKs.
     */
    public static class FuzzException {

        private String name;
        private String bigType;
        private String description;
        private String stack;

        /**
         * Leaves every field null; Gson uses a no-argument constructor when a class has one.
         */
        public FuzzException() {
        }

        public FuzzException(String name, Throwable throwable) {
            this.name = name;
            // getMessage may be null, and then description stays null; Gson omits null fields by
            // default.
            this.description = throwable.getMessage();
            StringWriter writer = new StringWriter();
            throwable.printStackTrace(new PrintWriter(writer));
            // The stack text includes any "Caused by" sections and ends with a line break.
            this.stack = writer.toString();
        }

        public String getName() {
            return name;
        }

        public String getBigType() {
            return bigType;
        }

        /**
         * bigType is part of equals and hashCode, so set it before putting the finding into a
         * hashed collection.
         */
        public void setBigType(String bigType) {
            this.bigType = bigType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            FuzzException that = (FuzzException) o;
            // Equality covers all four text fields, so two findings with the same name, type,
            // message and printed stack compare equal, e.g. for List.contains or a HashSet.
            return Objects.equals(name, that.name) && Objects.equals(bigType, that.bigType)
                    && Objects.equals(description, that.description) && Objects.equals(stack, that.stack);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, bigType, description, stack);
        }
    }

    /**
     * Coverage of one element: a class, a function or a source file (see CoverageKindEnum).
     */
    public static class FuzzCoverages {

        /**
         * Takes a CoverageKindEnum kind string such as "class" or "function".
         */
        private String kind;
        private String element;
        /**
         * Each FuzzCount is one covered/total pair; one left null is omitted from Gson output by
         * default, as is any null list below.
         */
        private FuzzCount lines;
        private FuzzCount branches;
        private FuzzCount classes;
        private FuzzCount cxty;
        private FuzzCount functions;
        private FuzzCount instructions;
        private LinesInfo linesInfo;
        private List<FunctionInfo> functionInfoes;
        private List<ClassInfo> classInfoes;

        public void setKind(String kind) {
            this.kind = kind;
        }

        public String getElement() {
            return element;
        }

        public void setElement(String element) {
            this.element = element;
        }

        public void setLines(FuzzCount lines) {
            this.lines = lines;
        }

        public void setBranches(FuzzCount branches) {
            this.branches = branches;
        }

        public void setClasses(FuzzCount classes) {
            this.classes = classes;
        }

        public void setCxty(FuzzCount cxty) {
            this.cxty = cxty;
        }

        public void setFunctions(FuzzCount functions) {
            this.functions = functions;
        }

        public void setInstructions(FuzzCount instructions) {
            this.instructions = instructions;
        }

        public void setLinesInfo(LinesInfo linesInfo) {
            this.linesInfo = linesInfo;
        }

        public void setFunctionInfoes(List<FunctionInfo> functionInfoes) {
            this.functionInfoes = functionInfoes;
        }

        public void setClassInfoes(List<ClassInfo> classInfoes) {
            this.classInfoes = classInfoes;
        }

        /**
         * A covered/total pair of one JaCoCo counter.
         */
        public static class FuzzCount {

            private int covered;
            private int total;

            /**
             * No getters, since Gson reads both fields directly; e.g. 3 of 8 lines covered is new
             * FuzzCount(3, 8).
             */
            public FuzzCount(int covered, int total) {
                this.covered = covered;
                this.total = total;
            }
        }

        /**
         * A name and its line span.
         */
        public static class LineSpan {

            /**
             * Shared by FunctionInfo and ClassInfo, which add no fields, so both serialise as
             * name, startLine and endLine.
             */
            private String name;
            private int startLine;
            private int endLine;

            public void setName(String name) {
                this.name = name;
            }

            public void setStartLine(int startLine) {
                this.startLine = startLine;
            }

            public void setEndLine(int endLine) {
                this.endLine = endLine;
            }
        }

        /**
         * A method's name and line span.
         */
        public static class FunctionInfo extends LineSpan {
        }

        /**
         * A class's simple name and line span.
         */
        public static class ClassInfo extends LineSpan {
        }

        /**
         * Per-line counts of a source file, one entry per line from the start line on.
         */
        public static class LinesInfo {

            private int start;
            private List<Integer> attributes;
            private List<Integer> executedCounts;

            public void setStart(int start) {
                this.start = start;
            }

            public void setAttributes(List<Integer> attributes) {
                this.attributes = attributes;
            }

            public void setExecutedCounts(List<Integer> executedCounts) {
                this.executedCounts = executedCounts;
            }
        }
    }
}
