/*
 * Groups fully qualified class names into public static arrays, one array per sanitizer category,
 * such as SQL statements, OS commands, expression languages, LDAP, regex, file access,
 * deserialization, redirects and JNDI. Names use dotted form. Some classes appear in several
 * categories: java.io.File is in both file arrays, java.nio.file.Files is in the Files and Path
 * arrays, and TemplateAwareExpressionParser is in the EL and SpEL arrays. A consumer that merges
 * categories may therefore see a name more than once.
 */
package com.lanvonix.core.constants;

public final class SanitizerTargetClass {

	public static String[] StatementTargetClass = { "java.sql.Statement" };

	/**
	 * ProcessImpl is a JDK class that is not public, so it can be matched only by name and not
	 * referenced directly.
	 */
	public static String[] OsCommandTargetClass = { "java.lang.Runtime", "java.lang.ProcessImpl",
			"java.lang.ProcessBuilder" };

	public static String[] ELInjectionTargetClass = { "javax.el.ExpressionFactory", "javax.el.ExpressionFactory",
			"org.springframework.expression.ExpressionFactory",
			"org.springframework.expression.common.TemplateAwareExpressionParser" };

	public static String[] LDAPTargetClass = { "javax.naming.directory.DirContext",
			"javax.naming.directory.InitialDirContext", "org.apache.directory.server.core.CoreSession" };

	public static String[] OgnlTargetClass = { "ognl.Ognl" };

	public static String[] SpelTargetClass = { "org.springframework.expression.ExpressionParser",
			"org.springframework.expression.common.TemplateAwareExpressionParser" };

	public static String[] RegexTargetClass = { "java.util.regex.Pattern" };

	public static String[] FilesTargetClass = { "java.nio.file.Files" };

	public static String[] FileTargetClass = { "java.io.FileOutputStream", "java.io.FileInputStream", "java.io.File" };

	public static String[] PathTargetClass = { "java.nio.file.Files", "java.lang.Class" };

	public static String[] FastJsonTargetClass = { "com.alibaba.fastjson.JSON" };

	public static String[] DeserializationTargetClass = { "java.io.ObjectInputStream" };

	public static String[] OpenRedirectTargetClass = { "javax.servlet.http.HttpServletResponse" };

	public static String[] FileRenameTargetClass = { "java.io.File" };

	public static String[] JNDITargetClass = { "javax.naming.Context" };
}
