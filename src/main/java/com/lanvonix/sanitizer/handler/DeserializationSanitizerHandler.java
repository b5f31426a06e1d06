/*
 * After ObjectInputStream.readObject returns, scans each META-INF resource the thread's context
 * class loader can see and pulls library names and versions out of the resource paths. It reports
 * the call when readObject returned an object and at least one path names a listed library in a
 * listed version range. extractVersion reads a version from a path and compareVersion orders two
 * versions; FastjsonSanitizerHandler reuses compareVersion. The other two handle overloads return
 * null.
 */
package com.lanvonix.sanitizer.handler;

import com.lanvonix.sanitizer.annotation.Hook;
import com.lanvonix.sanitizer.annotation.HookType;
import com.lanvonix.sanitizer.annotation.Hooks;
import com.lanvonix.sanitizer.model.Result;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 反序列化漏洞检测Handler
 *

 */
@Hooks({
        @Hook(type = HookType.after, targetMethod = "readObject", targetClass = "java.io.ObjectInputStream")
})
public class DeserializationSanitizerHandler implements SanitizerHandler {

    @Override
    public Result handle(Method method, Object[] args, Integer methodLine, StackTraceElement[] stackTraceElements) {
        return null;
    }

    @Override
    public Result handle(String className, String method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) throws URISyntaxException, IOException {
        return null;
    }

    // The scan runs before returnArgs is checked, so it happens on each call; CheckJar only ever
    // turns true, so one qualifying path is enough and later paths cannot clear it.
    @Override
    public Result handle(Method method, Object[] args, Object returnArgs, Throwable throwable, Integer methodLine, StackTraceElement[] stackTraceElements) throws IOException {
        boolean CheckJar = false;
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // One URL per classpath root holding a META-INF entry; for a jar it is a jar: URL whose
        // text includes the jar file name, which is where the version is read from.
        Enumeration<URL> paths = classLoader.getResources("META-INF");
        while (paths.hasMoreElements() ) {
            String path = paths.nextElement().toString();
            // Paths containing jdk are skipped and every other path is printed to stdout; the
            // branches form an else-if chain, so a path is judged only by the first library name
            // it contains.
            if (!path.contains("jdk")){
                System.out.println(path);
                // Tested first and flagged outright: the general branch's pattern needs a dash
                // right after commons-collections, so it finds no version in a
                // commons-collections4 path and flags nothing.
                if (path.contains("commons-collections4-4.0")) CheckJar = true;
                else if (path.contains("commons-collections")) {
                    String commons_collections_version = extractVersion(path,"commons-collections");
                    if (commons_collections_version != null) {
                        int commons_collections_result = compareVersion(commons_collections_version, "3.2.2");
                        // Below 3.2.2 is flagged, e.g. 3.2.1 ties on 3 and 2, then 1 against 2
                        // gives -1.
                        if (commons_collections_result == -1 ) CheckJar = true;
                    }
                }
                else if (path.contains("groovy")) {
                    String groovy_version = extractVersion(path,"groovy");
                    if (groovy_version != null) {
                        int groovy_result1 = compareVersion(groovy_version, "3.0.7");
                        int groovy_result2 = compareVersion(groovy_version, "2.9.9");
                        int groovy_result3 = compareVersion(groovy_version, "2.5.14");
                        int groovy_result4 = compareVersion(groovy_version, "2.4.9");
                        int groovy_result5 = compareVersion(groovy_version, "2.4.21");
                        int groovy_result6 = compareVersion(groovy_version, "1.6.9");
                        // Flagged when strictly inside any of three ranges: 2.9.9 < v < 3.0.7,
                        // 2.4.9 < v < 2.5.14, or 1.6.9 < v < 2.4.21; e.g. 3.0.0 gives -1 against
                        // 3.0.7 and 1 against 2.9.9, while a bound itself gives 0 and is not
                        // flagged.
                        if ((groovy_result1 == -1 && groovy_result2 == 1)||(groovy_result3 == -1 && groovy_result4 == 1)||(groovy_result5 == -1 && groovy_result6 == 1)) CheckJar = true;
                    }
                }
                else if (path.contains("commons-fileupload")) {
                    String commons_fileupload_version = extractVersion(path,"commons-fileupload");
                    if (commons_fileupload_version != null){
                        int commons_fileupload_result = compareVersion(commons_fileupload_version, "1.3.3");
                        // Flagged below 1.3.3; equal versions give 0 and pass.
                        if (commons_fileupload_result == -1) CheckJar = true;
                    }
                }
                else if (path.contains("commons-beanutils")) {
                    String commons_beanutils_version = extractVersion(path,"commons-beanutils");
                    if (commons_beanutils_version != null){
                        int commons_beanutils_result = compareVersion(commons_beanutils_version, "1.9.4");
                        // Flagged below 1.9.4.
                        if (commons_beanutils_result == -1) CheckJar = true;
                    }
                }
                else if (path.contains("spring-core")){
                    String spring_core_version = extractVersion(path,"spring-core");
                    if (spring_core_version != null){
                        int spring_core_result = compareVersion(spring_core_version, "5.2.0");
                        // Flagged below 5.2.0.
                        if (spring_core_result == -1) CheckJar = true;
                    }
                }
                else if (path.contains("hibernate-core")){
                    String hibernate_core_version = extractVersion(path,"hibernate-core");
                    if (hibernate_core_version != null){
                        int hibernate_core_result1 = compareVersion(hibernate_core_version, "5.3.20");
                        int hibernate_core_result2 = compareVersion(hibernate_core_version, "5.4.24");
                        int hibernate_core_result3 = compareVersion(hibernate_core_version, "5.3.30");
                        // Flagged below 5.3.20, or strictly between 5.3.30 and 5.4.24; e.g. 5.4.0
                        // is above 5.3.20 but gives -1 against 5.4.24 and 1 against 5.3.30.
                        if ((hibernate_core_result1 == -1) || ((hibernate_core_result2 == -1) && hibernate_core_result3 == 1)) CheckJar = true;
                    }
                }
            }
        }
        // A null return from readObject means nothing is reported even when a library qualified;
        // before reporting, each stack frame is printed to stdout.
        if (returnArgs != null && CheckJar) {
            if (stackTraceElements != null) {
                for (StackTraceElement stackElement : stackTraceElements) {
                    System.out.println("at " + stackElement.getClassName() + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")");
                }
            }
            return Result.builder().needRecord(true).exceptionMethod(method.getName())
                    .exceptionClass(method.getDeclaringClass().getName())
                    .exceptionDesc("目标程序正在执行反序列化操作，并且依赖库中存在可被反序列化漏洞影响的库，建议对相关库进行版本升级，并尽量使用白名单校验方式对反序列化输入数据进行校验！")
                    .requestParam(Arrays.toString(args)).stackInfo(Arrays.toString(stackTraceElements))
                    .exceptionName("java Deserialization").methodLine(methodLine).exceptionId("13").build();
        }
        // Returned both when no library qualified and when readObject returned null.
        return Result.builder().needRecord(false).build();
    }

    // Takes the first run of the jar name, a dash and three dot-separated numbers, and keeps what
    // follows the last dash, e.g. hibernate-core-5.4.0.Final.jar gives 5.4.0; a two-part version
    // such as spring-core-5.2 gives null, and the caller then skips the library.
    public static String extractVersion(String file, String jar) {
        String regex = jar+"-\\d+\\.\\d+\\.\\d+"; // 匹配版本号的正则表达式
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(file);
        String version = null;
        if (matcher.find()) {
            String match = matcher.group();
            version = match.substring(match.lastIndexOf("-") + 1);
        }
        return version;
    }

    /**
     * 版本号比较
     *
     * @param version1 版本号1
     * @param version2 版本号2
     * @return -1：version1<version2, 1：version1>version2, 0：version1=version2
     */
    public static Integer compareVersion(String version1, String version2) {
        //拆分各版本号["1","0","1"]
        String[] versionArray1 = version1.split("\\.");
        String[] versionArray2 = version2.split("\\.");
        int length = Math.max(versionArray1.length, versionArray2.length);//取最大长度值
        // Ends holding the sign of the first differing part; missing trailing parts count as 0, so
        // 1.2 and 1.2.0 compare as 0.
        Integer result = null;
        for (int i = 0; i < length; i++) {
            //缺少的版本号位默认为0
            Integer v1 = i < versionArray1.length ? Integer.parseInt(versionArray1[i]) : 0;
            // Each part must be plain decimal, since a part such as Final makes parseInt throw
            // NumberFormatException; extractVersion only returns digit parts.
            Integer v2 = i < versionArray2.length ? Integer.parseInt(versionArray2[i]) : 0;
            // Integer.compare on the difference yields exactly -1, 0 or 1, which the callers' ==
            // -1 and == 1 tests depend on; e.g. 2.4.21 against 2.4.9 compares 21 with 9
            // numerically and gives 1.
            result = Integer.compare(v1-v2,0);
            if (result != 0) {
                break;
            }
        }

        return result;
    }

}
