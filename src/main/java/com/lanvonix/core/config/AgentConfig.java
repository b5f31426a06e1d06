/*
 * Holds agent-wide state in a single enum constant. That state is two monitoring flags, an atomic
 * servlet nesting counter, a raw options map, and a Coverage object that owns the JaCoCo runtime,
 * its RuntimeData and a queue of fuzz exceptions. The static nested UserDefinedFilter keeps
 * registries filled from @Hook and @Hooks annotations on handler classes, keyed by target class
 * and method. Coverage.setRuntime must run with the agent's Instrumentation before getRuntime
 * returns anything but null.
 */
package com.lanvonix.core.config;

import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.jacoco.core.runtime.IRuntime;
import lanvonix.jacoco.core.runtime.InjectedClassRuntime;
import lanvonix.jacoco.core.runtime.ModifiedSystemClassRuntime;
import lanvonix.jacoco.core.runtime.RuntimeData;

import com.lanvonix.commons.utils.CollectionUtils;
import com.lanvonix.commons.utils.StringUtils;
import com.lanvonix.core.model.ResponseDTO;
import com.lanvonix.sanitizer.annotation.Hook;
import com.lanvonix.sanitizer.annotation.Hooks;
import com.lanvonix.sanitizer.handler.SanitizerHandler;
import com.lanvonix.sanitizer.model.Sanitizer;

import java.lang.annotation.Annotation;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Configuration Information of the relevant agents running in the current JVM
 */
public enum AgentConfig {
    /**
     * The only constant, so every caller shares one set of fields through AgentConfig.INSTANCE.
     */
    INSTANCE;

    /**
     * service name
     */
    public static final String SERVICE_NAME = "";

    private boolean monitor = false;
    private boolean dubboMonitor = false;

    private final AtomicInteger servletStackCount = new AtomicInteger(0);

    /**
     * Splits on a comma only when a key of letters, digits, underscores or hyphens and an equals
     * sign follow it, so "a=1,2,b=3" yields "a=1,2" and "b=3", and commas inside values survive.
     */
    private static final Pattern OPTION_SPLIT = Pattern.compile(",(?=[a-zA-Z0-9_\\-]+=)");

    private final Coverage coverage = new Coverage();
    /**
     * Returned directly by getOptions, so callers read and fill this same map.
     */
    private final Map<String, String> options = new HashMap<>();

    /**
     * Takes a Boolean and unboxes it into the primitive field, so passing null throws
     * NullPointerException; the same holds for setDubboMonitor.
     */
    public void setMonitor(Boolean monitor) {
        this.monitor = monitor;
    }
    public void setDubboMonitor(Boolean monitor){this.dubboMonitor = monitor;}


    /**
     * Both counter methods return the updated value. Starting from zero, two increments return 1
     * and 2, and a following decrement returns 1. The counter is not clamped, so an extra
     * decrement goes below zero.
     */
    public int incServletStackCount() {
        return servletStackCount.incrementAndGet();
    }
    public int decServletStackCount() {
        return servletStackCount.decrementAndGet();
    }


    public boolean isMonitor() {
        return monitor;
    }
    public boolean isDubboMonitor(){return dubboMonitor;}

    public AtomicInteger getServletStackCount() {
        return servletStackCount;
    }

    public Coverage getCoverage() {
        return coverage;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public class Coverage {
        private IRuntime runtime;
        /**
         * Created together with the enum instance, whereas runtime stays null until setRuntime
         * runs.
         */
        private final RuntimeData data = new RuntimeData();

        /**
         * The runtime assigned last always wins, so the system-class runtime is used even after
         * the injected one is built. The injected runtime could not start here: its startup calls
         * MethodHandles.lookup() reflectively, which the JDK refuses to a class of the boot class
         * path, where the agent's classes are.
         */
        public void setRuntime(Instrumentation inst) throws Exception {
            // On module-aware JVMs java.lang is opened to the injected runtime first.
            if (redefineJavaBaseModule(inst)) {
                // Defines a class named $JaCoCo in the package of Object, which is why java.lang
                // has to be opened first.
                runtime = new InjectedClassRuntime(Object.class, "$JaCoCo");
            }
            // createFor takes the slash-separated JVM internal name of the system class that
            // JaCoCo alters through inst.
            runtime = ModifiedSystemClassRuntime.createFor(inst, "java/lang/UnknownError");
        }

        /**
         * Looks up java.lang.Module and Instrumentation.redefineModule by reflection, so this also
         * loads on JVMs without modules, where it returns false. Otherwise it opens package
         * java.lang of Object's module to the module of InjectedClassRuntime and returns true. Any
         * reflective failure propagates out of setRuntime.
         */
        private boolean redefineJavaBaseModule(Instrumentation instrumentation) throws Exception {
            try {
                Class.forName("java.lang.Module");
            } catch (ClassNotFoundException e) {
                return false;
            }
            Instrumentation.class
                    .getMethod("redefineModule", Class.forName("java.lang.Module"), Set.class, Map.class, Map.class, Set.class, Map.class)
                    .invoke(instrumentation, getModule(Object.class), Collections.emptySet(), Collections.emptyMap(),
                            Collections.singletonMap("java.lang", Collections.singleton(getModule(InjectedClassRuntime.class))),
                            Collections.emptySet(),
                            Collections.emptyMap());
            return true;
        }

        private Object getModule(Class<?> cls) throws Exception {
            return Class.class.getMethod("getModule").invoke(cls);
        }


        /**
         * FIFO queue. offerToExceptionQueue appends at the tail, and getThrowableQueue hands out
         * this same queue, so polling it removes entries for every caller.
         */
        private final Queue<ResponseDTO.FuzzException> exceptionQueue = new LinkedList<>();
        public void offerToExceptionQueue(ResponseDTO.FuzzException fuzzException) {
            exceptionQueue.offer(fuzzException);
        }
        public Queue<ResponseDTO.FuzzException> getThrowableQueue() {

            return exceptionQueue;
        }

        public IRuntime getRuntime() {
            return runtime;
        }

        public RuntimeData getData() {
            return data;
        }
    }

    /**
     * Static registries shared across the JVM. addAllFilter reads hook annotations into the method
     * and constructor maps, and the two type lists collect ByteBuddy TypeDescriptions added by
     * callers.
     */
    public static class UserDefinedFilter {

        /**
         * Method hooks are keyed "targetClass&targetMethod" and constructor hooks by target class
         * alone, so a later hook with the same key replaces the earlier one. CLASS_SANITIZER_MAP
         * is filled only by callers of getSanitizerClass.
         */
        private static final Map<String,Sanitizer> METHOD_SANITIZER_MAP = new HashMap<>();
        private static final Map<String,SanitizerHandler> CLASS_SANITIZER_MAP = new ConcurrentHashMap<>();
        private static final Map<String,Sanitizer> CONSTRUCTOR_SANITIZER_MAP = new HashMap<>();

        private final static List<TypeDescription> EXCEPTION_FILTER_LIST = new ArrayList<>();

        private final static List<TypeDescription> INPUT_INTERCEPTOR_LIST = new ArrayList<>();

        /**
         * Appends to the list returned by getExceptionFilterList; duplicates are kept.
         */
        public static void addSanitizer(TypeDescription typeDescription){
            EXCEPTION_FILTER_LIST.add(typeDescription);
        }

        /**
         * Takes comma-separated fully qualified class names and loads them through the system
         * class loader without trimming, so "a.B, c.D" tries to load " c.D". One try wraps the
         * whole loop, so the first failing name is printed and every name after it is skipped.
         */
        public static void addAllFilter(String sanitizers) {
            if (StringUtils.isBlank(sanitizers)) {
                return;
            }
            String[] sanitizerClassList = sanitizers.split(",");
            try {

                for (String c : sanitizerClassList) {
                    Class<?> aClass = ClassLoader.getSystemClassLoader().loadClass(c);
                    Annotation[] declaredAnnotations = aClass.getAnnotations();
                    for (Annotation declaredAnnotation : declaredAnnotations) {
                        // Annotation types are compared by name. A class carrying both a @Hooks
                        // container and a @Hook registers the hooks from each.
                        if (Hooks.class.getName().equals(declaredAnnotation.annotationType().getName())) {
                            Hooks hooks = aClass.getAnnotation(Hooks.class);
                            for (Hook hook : hooks.value()) {

                                setSanitizers(c, hook);
                            }
                        } else if (Hook.class.getName().equals(declaredAnnotation.annotationType().getName())) {

                            Hook hook = aClass.getAnnotation(Hook.class);

                            setSanitizers(c, hook);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Same scan as the String overload, but on classes already loaded, using each class's
         * binary name as the handler name.
         */
        public static void addAllFilter(List<Class<?>> sanitizers) {
            if (CollectionUtils.isEmpty(sanitizers)) {
                return;
            }
            try {

                for (Class<?> aClass : sanitizers) {
                    Annotation[] declaredAnnotations = aClass.getAnnotations();
                    for (Annotation declaredAnnotation : declaredAnnotations) {
                        if (Hooks.class.getName().equals(declaredAnnotation.annotationType().getName())) {
                            Hooks hooks = aClass.getAnnotation(Hooks.class);
                            for (Hook hook : hooks.value()) {

                                setSanitizers(aClass.getName(), hook);
                            }
                        } else if (Hook.class.getName().equals(declaredAnnotation.annotationType().getName())) {

                            Hook hook = aClass.getAnnotation(Hook.class);

                            setSanitizers(aClass.getName(), hook);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static void setSanitizers(String handlerClass, Hook hook) {
            // <init> is the JVM name of a constructor, so such hooks go to the constructor map.
            // Any other hook, for example target a.B with method run, is stored under "a.B&run".
            if ("<init>".equals(hook.targetMethod())) {
                CONSTRUCTOR_SANITIZER_MAP.put(hook.targetClass(),new Sanitizer(hook.targetClass(),hook.targetMethod(),hook.type(),handlerClass));
            } else {
                METHOD_SANITIZER_MAP.put(hook.targetClass()+"&"+hook.targetMethod(),new Sanitizer(hook.targetClass(),hook.targetMethod(),hook.type(),handlerClass));
            }
        }

        /**
         * These getters hand out the live collections.
         */
        public static Map<String, Sanitizer> getMethodSanitizerMap() {
            return METHOD_SANITIZER_MAP;
        }

        public static Map<String, SanitizerHandler> getSanitizerClass() {
            return CLASS_SANITIZER_MAP;
        }

        public static Map<String, Sanitizer> getConstructorSanitizerMap() {
            return CONSTRUCTOR_SANITIZER_MAP;
        }

        public static void addInputInterceptor(TypeDescription typeDescription){
            INPUT_INTERCEPTOR_LIST.add(typeDescription);
        }

        public static List<TypeDescription> getExceptionFilterList(){
            return EXCEPTION_FILTER_LIST;
        }
        public static List<TypeDescription> getInputInterceptorList(){
            return INPUT_INTERCEPTOR_LIST;
        }
    }


}
