/*
 * Points the thirdClassLoader.jar property at the JUnit jar on the test classpath and checks that
 * a new ThirdClassLoader defines the Test class itself rather than leaving it to a parent loader.
 * The property is cleared afterward.
 */
package com.lanvonix.sanitizer.utils;

import org.junit.jupiter.api.Test;

import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertSame;

class ThirdClassLoaderTest {

    @Test
    void definesClassesOfTheJarTheSettingNames() throws Exception {
        String jar = Paths.get(Test.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        System.setProperty("thirdClassLoader.jar", jar);
        try {
            ThirdClassLoader loader = new ThirdClassLoader();
            assertSame(loader, loader.loadClass(Test.class.getName()).getClassLoader());
        } finally {
            System.clearProperty("thirdClassLoader.jar");
        }
    }
}
