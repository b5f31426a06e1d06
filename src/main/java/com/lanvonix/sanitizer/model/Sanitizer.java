package com.lanvonix.sanitizer.model;

import com.lanvonix.sanitizer.annotation.HookType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One registered hook: the hooked class and method, when it runs, and the handler class that
 * judges the call.
 */
public class Sanitizer {

    private final String targetClass;
    private final String targetMethod;
    private final List<HookType> type;
    private final String handlerClass;

    public Sanitizer(String targetClass, String targetMethod, HookType[] type, String handlerClass) {
        this.targetClass = targetClass;
        this.targetMethod = targetMethod;
        // Arrays.asList wraps the caller's array without copying it, so later writes to that array
        // show through this read-only view. A null array throws NullPointerException here.
        this.type = Collections.unmodifiableList(Arrays.asList(type));
        this.handlerClass = handlerClass;
    }

    /**
     * The phases the hook runs in, e.g. [before] or [before, after].
     */
    public List<HookType> getType() {
        return type;
    }

    public String getHandlerClass() {
        return handlerClass;
    }
}
