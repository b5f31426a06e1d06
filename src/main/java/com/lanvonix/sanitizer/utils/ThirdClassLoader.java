/*
 * Child-first class loader: the constructor reads every .class entry of a jar into memory, keyed
 * by binary class name, and loadClass defines classes from those bytes before falling back to the
 * parent. The jar is read once and then closed, so later loads need no file access.
 */
package com.lanvonix.sanitizer.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * jar包类加载器
 * 优先从指定jar中加载类，jar中不存在的类再交由父加载器加载
 */
public class ThirdClassLoader extends ClassLoader {
    private Map<String, byte[]> classBytes = new HashMap<>();

    public ThirdClassLoader() throws IOException {
        // The jar is named by the system property thirdClassLoader.jar, by default this path.
        JarFile jarFile = new JarFile(System.getProperty("thirdClassLoader.jar",
                "D:/develop-tools/mvn-repository/com/google/guava/guava/31.1-jre/guava-31.1-jre.jar"));
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry jarEntry = entries.nextElement();
            if (jarEntry.getName().endsWith(".class")) {
                InputStream inputStream = jarFile.getInputStream(jarEntry);

                try (InputStream input = inputStream) {
                    // The buffer is sized from available() and filled in a loop, because a single
                    // read may return fewer bytes than requested.
                    byte[] buff = new byte[input.available()];
                    int len;
                    int pos = 0;
                    while ((len = input.read(buff, pos, buff.length - pos)) > 0) {
                        pos += len;
                    }
                    // Turns the entry path into a binary name; for example, com/x/Foo$Bar.class
                    // becomes com.x.Foo$Bar.
                    String className = jarEntry.getName().replace("/", ".").replace(".class", "");
                    classBytes.put(className, buff);
                }
            }
        }
        jarFile.close();
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        // Returns the already defined class when there is one, since defining the same name twice
        // in this loader throws LinkageError.
        Class<?> loadedClass = findLoadedClass(name);
        if (loadedClass == null) {
            // Names absent from the jar go to the parent without resolving; names present are
            // defined here, so jar classes shadow the parent's copies.
            byte[] bytes = classBytes.get(name);
            if (bytes == null) {
                loadedClass = super.loadClass(name, false);
            }
            else {
                loadedClass = defineClass(name, bytes, 0, bytes.length);
            }
        }
        return loadedClass;
    }
}
