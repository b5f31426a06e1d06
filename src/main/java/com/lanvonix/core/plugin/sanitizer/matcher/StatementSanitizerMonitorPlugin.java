/*
 * Selects the execution and batch-adding methods of java.sql.Statement, and of everything that
 * implements it, and passes them to StatementSanitizerAdvice. hasSuperType on the interface also
 * reaches classes that implement PreparedStatement or CallableStatement, since both extend
 * Statement.
 */
package com.lanvonix.core.plugin.sanitizer.matcher;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;
import lanvonix.bytebuddy.matcher.ElementMatchers;

import com.lanvonix.core.plugin.monitor.InterceptMatcher;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.StatementSanitizerAdvice;

public class StatementSanitizerMonitorPlugin implements MonitorPlugin {

    @Override
    public String pluginName() {
        return "java.sql.Statement";
    }

    @Override
    public InterceptMatcher buildInterceptMatcher() {
        return new InterceptMatcher() {
            @Override
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                // A driver's statement class qualifies when Statement appears anywhere among its
                // interfaces, whether directly or through a subinterface.
                return ElementMatchers.hasSuperType(ElementMatchers.nameMatches("java.sql.Statement"));
            }

            @Override
            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                // Accepts seven whole names. Because the name must match in full, execute does not
                // also pick up executeQuery, so each variant is listed separately, and addBatch is
                // included alongside the execute calls.
                return ElementMatchers.isMethod()
                        .and(ElementMatchers.nameMatches("execute"))
                                .or(ElementMatchers.nameMatches("executeBatch"))
                                .or(ElementMatchers.nameMatches("executeLargeBatch"))
                                .or(ElementMatchers.nameMatches("executeLargeUpdate"))
                                .or(ElementMatchers.nameMatches("executeQuery"))
                                .or(ElementMatchers.nameMatches("executeUpdate"))
                                .or(ElementMatchers.nameMatches("addBatch"));
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return StatementSanitizerAdvice.class;
    }
}
