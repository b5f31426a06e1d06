/*
 * Intercepts search on LDAP directory context types and on the named Apache directory server
 * session type, passing each match to LdapSanitizerAdvice. Type selection walks the whole
 * supertype chain, so custom DirContext implementations are included along with the JDK ones.
 */
package com.lanvonix.core.plugin.sanitizer.matcher;

import lanvonix.bytebuddy.description.method.MethodDescription;
import lanvonix.bytebuddy.description.type.TypeDescription;
import lanvonix.bytebuddy.matcher.ElementMatcher;
import lanvonix.bytebuddy.matcher.ElementMatchers;

import com.lanvonix.core.plugin.monitor.InterceptMatcher;
import com.lanvonix.core.plugin.monitor.MonitorPlugin;
import com.lanvonix.core.plugin.sanitizer.LdapSanitizerAdvice;

public class LdapSanitizerMonitorPlugin implements MonitorPlugin {

    @Override
    public String pluginName() {
        return "";
    }

    @Override
    public InterceptMatcher buildInterceptMatcher() {
        return new InterceptMatcher() {
            @Override
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                // The three names are or-ed inside hasSuperType, so a class qualifies when it, or
                // any of its supertypes or interfaces, carries one of them.
                return ElementMatchers.hasSuperType(ElementMatchers.nameMatches("javax.naming.directory.DirContext")
                        .or(ElementMatchers.nameMatches("javax.naming.directory.InitialDirContext")
                                .or(ElementMatchers.nameMatches("org.apache.directory.server.core.CoreSession"))));
            }

            @Override
            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                // Every overload named search is selected, whatever its parameters; for example
                // both search(Name, Attributes) and search(String, String, SearchControls) on
                // DirContext.
                return ElementMatchers.isMethod()
                        .and(ElementMatchers.nameMatches("search"));
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return LdapSanitizerAdvice.class;
    }
}
