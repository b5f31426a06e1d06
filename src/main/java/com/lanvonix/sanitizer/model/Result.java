/*
 * Carries one sanitizer finding from a handler: whether to record it and the strings and line
 * describing it. Fields are final and set only through Builder, so a Result never changes after
 * build.
 */
package com.lanvonix.sanitizer.model;

/**
 * What a sanitizer handler found for one hooked call. Built through {@link #builder()}; a result
 * whose needRecord was never set is not recorded.
 */
public class Result {

    /**
     * A primitive boolean: a Builder that never calls needRecord leaves it false.
     */
    private final boolean needRecord;
    private final String exceptionMethod;
    private final String exceptionClass;
    private final String exceptionDesc;
    private final String requestParam;
    private final String stackInfo;
    private final String exceptionName;
    /**
     * Boxed, so it stays null when methodLine is never set, unlike needRecord.
     */
    private final Integer methodLine;
    private final String exceptionId;

    /**
     * Copies each builder field once; later builder calls do not change this Result, and one
     * Builder can build several independent Results.
     */
    private Result(Builder builder) {
        this.needRecord = builder.needRecord;
        this.exceptionMethod = builder.exceptionMethod;
        this.exceptionClass = builder.exceptionClass;
        this.exceptionDesc = builder.exceptionDesc;
        this.requestParam = builder.requestParam;
        this.stackInfo = builder.stackInfo;
        this.exceptionName = builder.exceptionName;
        this.methodLine = builder.methodLine;
        this.exceptionId = builder.exceptionId;
    }

    /**
     * The only way to obtain a Builder, since its constructor is private; each call starts with
     * every field unset.
     */
    public static Builder builder() {
        return new Builder();
    }

    public boolean getNeedRecord() {
        return needRecord;
    }

    public String getExceptionDesc() {
        return exceptionDesc;
    }

    public String getExceptionName() {
        return exceptionName;
    }

    /**
     * Each setter returns the same Builder for chaining, and a setter called twice keeps the last
     * value.
     */
    public static class Builder {

        private boolean needRecord;
        private String exceptionMethod;
        private String exceptionClass;
        private String exceptionDesc;
        private String requestParam;
        private String stackInfo;
        private String exceptionName;
        private Integer methodLine;
        private String exceptionId;

        private Builder() {
        }

        public Builder needRecord(boolean needRecord) {
            this.needRecord = needRecord;
            return this;
        }

        public Builder exceptionMethod(String exceptionMethod) {
            this.exceptionMethod = exceptionMethod;
            return this;
        }

        public Builder exceptionClass(String exceptionClass) {
            this.exceptionClass = exceptionClass;
            return this;
        }

        public Builder exceptionDesc(String exceptionDesc) {
            this.exceptionDesc = exceptionDesc;
            return this;
        }

        public Builder requestParam(String requestParam) {
            this.requestParam = requestParam;
            return this;
        }

        public Builder stackInfo(String stackInfo) {
            this.stackInfo = stackInfo;
            return this;
        }

        public Builder exceptionName(String exceptionName) {
            this.exceptionName = exceptionName;
            return this;
        }

        public Builder methodLine(Integer methodLine) {
            this.methodLine = methodLine;
            return this;
        }

        public Builder exceptionId(String exceptionId) {
            this.exceptionId = exceptionId;
            return this;
        }

        /**
         * Example: builder().exceptionName("X").build() yields needRecord false, exceptionName X
         * and null for every other field, methodLine included.
         */
        public Result build() {
            return new Result(this);
        }
    }
}
