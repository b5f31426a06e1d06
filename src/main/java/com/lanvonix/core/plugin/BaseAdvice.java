/*
 * Receives the enter and exit callbacks from instrumented methods and constructors and routes each
 * call to the sanitizer handler configured for it. Lookups use filterMap, keyed class + "&" +
 * method name, or constructorMap, keyed by class name alone, and a sanitizer runs only when its
 * type contains the matching HookType. The handler instance comes from the shared classMap cache,
 * created on first use. Each handler gets the captured stack and a line number from the scan
 * package; when its Result asks for recording, a Throwable carrying the description and that stack
 * goes to ExceptionHandler under the exception name.
 */
package com.lanvonix.core.plugin;

import com.lanvonix.core.config.AgentConfig;
import com.lanvonix.core.config.ArgumentsConfig;
import com.lanvonix.core.handle.ExceptionHandler;
import com.lanvonix.core.logging.api.ILog;
import com.lanvonix.core.logging.api.LogManager;
import com.lanvonix.sanitizer.annotation.HookType;
import com.lanvonix.sanitizer.handler.SanitizerHandler;
import com.lanvonix.sanitizer.model.Result;
import com.lanvonix.sanitizer.model.Sanitizer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

public class BaseAdvice {

    private static final ILog logger = LogManager.getLogger(BaseAdvice.class);

    /**
     * 敏感方法集合
     */
    public static Map<String, Sanitizer> filterMap = AgentConfig.UserDefinedFilter.getMethodSanitizerMap();

    /**
     * 敏感构造方法集合
     */
    public static Map<String, Sanitizer> constructorMap = AgentConfig.UserDefinedFilter.getConstructorSanitizerMap();


    /**
     * handler Class 对象实例化缓存
     */
    public static Map<String, SanitizerHandler> classMap = AgentConfig.UserDefinedFilter.getSanitizerClass();


    /**
     * 反射调用处理方法
     */
    private static void invoker(Sanitizer sanitizer, Method method, Object[] args) {
        // The stack is taken inside this class, so its top frames belong to the agent; the same
        // array is searched for the line and handed to the handler.
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        int line = -1;
        for (StackTraceElement stack : stacks) {
            // A contains test, not a prefix test: with scan "com.app", both "com.app.web.Ctrl" and
            // "org.x.com.apple.Y" match. The first matching frame wins, and if none matches, line
            // stays -1 and the handler is still called.
            if (stack.getClassName().contains(ArgumentsConfig.arguments.getScan())) {
                line = stack.getLineNumber();
                break;
            }
        }
        try {
            // classMap keeps one handler per class name, so the instance created here is reused by
            // every later call of any invoker in this class.
            SanitizerHandler sanitizerHandler = classMap.get(sanitizer.getHandlerClass());
            if (null == sanitizerHandler) {
                // The handler class must be visible to the system class loader, have an accessible
                // no-arg constructor and implement SanitizerHandler; otherwise the catch below
                // prints the failure.
                Class<?> aClass = ClassLoader.getSystemClassLoader().loadClass(sanitizer.getHandlerClass());
                sanitizerHandler = (SanitizerHandler) aClass.getDeclaredConstructor().newInstance();
                classMap.put(sanitizer.getHandlerClass(), sanitizerHandler);
            }
            // Before-hook call: the handler sees only the method, the arguments, the line and the
            // stack.
            Result result = sanitizerHandler.handle(method, args, line, stacks);
            if (result.getNeedRecord()) {
                // This Throwable is never thrown; it only carries the description and the captured
                // stack into ExceptionHandler.
                Throwable throwable = new Throwable(result.getExceptionDesc());
                throwable.setStackTrace(stacks);
                ExceptionHandler.add(result.getExceptionName(), throwable);
            }
        } catch (Throwable e) {
            // Every failure, from loading or from the handler, is printed and swallowed, so the
            // hooked method carries on.
            e.printStackTrace();
        }
    }

    /**
     * 反射调用处理方法
     */
    private static void invoker(Sanitizer sanitizer, Method method, Object[] args, Object returnArgs, Throwable throwable) {
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        int line = -1;
        for (StackTraceElement stack : stacks) {
            if (stack.getClassName().contains(ArgumentsConfig.arguments.getScan())) {
                line = stack.getLineNumber();
                break;
            }
        }
        try {
            SanitizerHandler sanitizerHandler = classMap.get(sanitizer.getHandlerClass());
            if (null == sanitizerHandler) {
                Class<?> aClass = ClassLoader.getSystemClassLoader().loadClass(sanitizer.getHandlerClass());
                sanitizerHandler = (SanitizerHandler) aClass.getDeclaredConstructor().newInstance();
                classMap.put(sanitizer.getHandlerClass(), sanitizerHandler);
            }

            // After-hook call with both the return value and the throwable that exit received,
            // which may be null.
            Result result = sanitizerHandler.handle(method, args, returnArgs, throwable, line, stacks);
            if (result.getNeedRecord()) {
                Throwable exception = new Throwable(result.getExceptionDesc());
                exception.setStackTrace(stacks);
                ExceptionHandler.add(result.getExceptionName(), exception);
            }
        } catch (InvocationTargetException e) {
            // A constructor that throws inside newInstance arrives wrapped; unwrapping prints the
            // constructor's own exception.
            e.getTargetException().printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取敏感方法在扫描包中触发处的行号，找不到时返回 -1
     */
    private static int getScanLine(StackTraceElement[] stacks, String className) {
        // Walks the stack from the top. A scan-package frame seen before className returns its
        // line at once. On reaching the className frame, only the next frame, its caller, decides:
        // e.g. File then com.app.Svc:42 gives 42, but File then org.lib.Util gives -1 even if a
        // scan frame lies further down.
        for (Iterator<StackTraceElement> iterator = Arrays.stream(stacks).iterator(); iterator.hasNext(); ) {
            StackTraceElement stack = iterator.next();
            if (stack.getClassName().contains(ArgumentsConfig.arguments.getScan())) {
                return stack.getLineNumber();
            }
            if (stack.getClassName().equals(className)) {
                StackTraceElement next = iterator.next();
                if (!next.getClassName().contains(ArgumentsConfig.arguments.getScan())) {
                    return -1;
                }
                return next.getLineNumber();
            }
        }
        return -1;
    }

    /**
     * 获取SanitizerHandler
     */
    private static SanitizerHandler getInvoker(Sanitizer sanitizer) {
        // Same load-and-cache step as the other invokers, but any failure is printed and turned
        // into null for the caller to handle.
        try {
            SanitizerHandler sanitizerHandler = classMap.get(sanitizer.getHandlerClass());
            if (null == sanitizerHandler) {
                Class<?> aClass = ClassLoader.getSystemClassLoader().loadClass(sanitizer.getHandlerClass());
                sanitizerHandler = (SanitizerHandler) aClass.getDeclaredConstructor().newInstance();
                classMap.put(sanitizer.getHandlerClass(), sanitizerHandler);
            }
            return sanitizerHandler;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }

    /**
     * 存储
     */
    private static void save(Result result, StackTraceElement[] stacks) {
        // Records only when the handler set needRecord; otherwise the result is dropped.
        if (result.getNeedRecord()) {
            Throwable throwable = new Throwable(result.getExceptionDesc());
            throwable.setStackTrace(stacks);
            ExceptionHandler.add(result.getExceptionName(), throwable);
        }
    }

    private static void invoker(String methodName, Sanitizer sanitizer, Object[] args, Object returnArgs) {
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        // Requires at least two space-separated tokens. Example: "public
        // java.io.File(java.lang.String)" splits to "java.io.File(java.lang.String)", and the
        // regex removes the parenthesised list, leaving "java.io.File".
        String className = methodName.split(" ")[1].replaceAll("\\((.*?)\\)", "");
        //拿到堆栈中触发位置在扫描包中的行号
        int line = getScanLine(stacks, className);
        //没有符合要求的堆栈信息，直接return
        if (line == -1) {
            // Unlike the Method-based invokers, this path skips the handler altogether when no
            // scan-package caller is found.
            return;
        }
        //获取相应的handler实例
        SanitizerHandler invoker = getInvoker(sanitizer);
        // A null here means getInvoker failed to load or create the handler, so the call is only
        // logged as a warning.
        if (invoker == null) {
            logger.warn("not find Sanitizer:" + methodName);
            return;
        }
        // Uses the String-based handle overload with the class name and full signature; the
        // throwable argument is always null on this path.
        try {
            //调用handler处理
            Result result = invoker.handle(className, methodName, args, returnArgs, null, line, stacks);
            //检测结果是否需要输出
            save(result, stacks);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * 反射调用处理方法
     */
    private static void invoker(Sanitizer sanitizer, Method method, Object[] args, Object returnArgs) {
        // Same lookup and caching as the throwable variant; only the handler call differs.
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        int line = -1;
        for (StackTraceElement stack : stacks) {
            if (stack.getClassName().contains(ArgumentsConfig.arguments.getScan())) {
                line = stack.getLineNumber();
                break;
            }
        }
        try {
            SanitizerHandler sanitizerHandler = classMap.get(sanitizer.getHandlerClass());
            if (null == sanitizerHandler) {
                Class<?> aClass = ClassLoader.getSystemClassLoader().loadClass(sanitizer.getHandlerClass());
                sanitizerHandler = (SanitizerHandler) aClass.getDeclaredConstructor().newInstance();
                classMap.put(sanitizer.getHandlerClass(), sanitizerHandler);
            }

            // The after hook gets the return value, and null in place of a throwable.
            Result result = sanitizerHandler.handle(method, args, returnArgs, null, line, stacks);
            if (result.getNeedRecord()) {
                Throwable throwable = new Throwable(result.getExceptionDesc());
                throwable.setStackTrace(stacks);
                ExceptionHandler.add(result.getExceptionName(), throwable);
            }
        } catch (InvocationTargetException e) {
            e.getTargetException().printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * The sanitizer must be non-null here; unlike enter, there is no null check.
     */
    public static void exit(Sanitizer sanitizer, Method method, Object[] args, Object returnArgs) {
        // The type is a collection tested with contains, so HookType.after must be among its
        // entries for the hook to run.
        if (!sanitizer.getType().contains(HookType.after)) {
            return;
        }
        invoker(sanitizer, method, args, returnArgs);
    }

    public static void exit(String[] sanitizerTargetClass, Method method, Object[] args, Object returnArgs, Throwable throwable) {
        logger.debug("Exit method: " + method.getName());
        // Keys join class and method name with "&", e.g. "com.x.Foo&run"; parameter types are not
        // part of the key, so overloads share one entry. Classes are tried in array order and only
        // the first that has an entry is used.
        Optional<String> targetClass = Arrays.stream(sanitizerTargetClass).filter(x -> filterMap.containsKey(x + "&" + method.getName())).findFirst();
        targetClass.ifPresent(x -> {
            Sanitizer sanitizer = filterMap.get(x + "&" + method.getName());
            if (sanitizer.getType().contains(HookType.after)) {
                // Passes the throwable along, so the handler can see how the hooked method ended.
                invoker(sanitizer, method, args, returnArgs, throwable);
            }
        });
    }

    public static void exit(String methodName, String[] sanitizerTargetClass, Object[] args, Object returnArgs) {
        // Constructors are looked up by bare class name, with no "&" suffix, again taking the
        // first match in array order.
        Optional<String> targetClass = Arrays.stream(sanitizerTargetClass).filter(constructorMap::containsKey).findFirst();
        targetClass.ifPresent(x -> {
            Sanitizer sanitizer = constructorMap.get(x);
            if (sanitizer.getType().contains(HookType.after)) {
                // Goes through the stack-filtered invoker, so the handler is skipped unless the
                // constructor's caller is in the scan package.
                invoker(methodName, sanitizer, args, returnArgs);
            }
        });
    }

    /**
     * Same lookup as the throwable overload, but the handler is given no throwable.
     */
    public static void exit(String[] sanitizerTargetClass, Method method, Object[] args, Object returnArgs) {
        logger.debug("Exit method: " + method.getName());
        Optional<String> targetClass = Arrays.stream(sanitizerTargetClass).filter(x -> filterMap.containsKey(x + "&" + method.getName())).findFirst();
        targetClass.ifPresent(x -> {
            Sanitizer sanitizer = filterMap.get(x + "&" + method.getName());
            if (sanitizer.getType().contains(HookType.after)) {
                invoker(sanitizer, method, args, returnArgs);
            }
        });
    }

    public static void enter(Sanitizer sanitizer, Method method, Object[] args) {
        // A missing sanitizer is tolerated here and simply ends the call.
        if (null == sanitizer) {
            return;
        }
        // Only sanitizers whose type contains HookType.before run on entry.
        if (!sanitizer.getType().contains(HookType.before)) {
            return;
        }
        invoker(sanitizer, method, args);
    }


    public static void exit(String targetClass, Method method, Object object) {
        // A direct key lookup for one class, with no array search; an absent key returns silently.
        String key = targetClass + "&" + method.getName();
        Sanitizer sanitizer = filterMap.get(key);
        if (null == sanitizer) {
            return;
        }
        if (!sanitizer.getType().contains(HookType.after)) {
            return;
        }
        // The single object is passed on as the only argument and as the return value to the
        // after handler.
        invoker(sanitizer, method, new Object[]{object}, object);
    }

}
