/*
 * Registers two sanitizer handler classes with AgentConfig.UserDefinedFilter and checks where
 * their hooks land. Method hooks are keyed as class name, an ampersand, then method name, and
 * constructor hooks are keyed by class name alone.
 */
package com.lanvonix.core.config;

import com.lanvonix.sanitizer.annotation.HookType;
import com.lanvonix.sanitizer.handler.File.FileSanitizerHandler;
import com.lanvonix.sanitizer.handler.OsCommandSanitizerHandler;
import com.lanvonix.sanitizer.model.Sanitizer;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UserDefinedFilterTest {

    @Test
    void registersMethodHooksByClassAndMethodAndConstructorHooksByClass() {
        AgentConfig.UserDefinedFilter.addAllFilter(Arrays.asList(OsCommandSanitizerHandler.class, FileSanitizerHandler.class));

        Sanitizer exec = AgentConfig.UserDefinedFilter.getMethodSanitizerMap().get("java.lang.Runtime&exec");
        assertEquals(OsCommandSanitizerHandler.class.getName(), exec.getHandlerClass());
        assertTrue(exec.getType().contains(HookType.after));
        assertEquals(FileSanitizerHandler.class.getName(),
                AgentConfig.UserDefinedFilter.getConstructorSanitizerMap().get("java.io.FileInputStream").getHandlerClass());
        // A constructor hook must not also show up in the method map under the <init> name.
        assertEquals(null, AgentConfig.UserDefinedFilter.getMethodSanitizerMap().get("java.io.FileInputStream&<init>"));
    }
}
