/*
 * Shared constants: request header names, a remote API path with ${project_id} and ${fuzzing_id}
 * placeholders, a name prefix for generated harness classes, the constructor method name,
 * separators read from system properties, and an agent package name in slash form.
 */
package com.lanvonix.core.constants;

public final class BaseConstants {

	/**
	 * Private, so the holder is never instantiated and members are read statically.
	 */
	private BaseConstants() {

	}

	public static final Integer DEFAULT_SIZE = 16;

	/**
	 * 请求头 requestID
	 */
	public static final String REQUESTS_ID = "X-Request-ID";

	/**
	 * 请求头 project ID
	 */
	public static final String PROJECT_ID = "X-ABFuzz-Project-ID";

	/**
	 * 请求头 fuzzing ID
	 */
	public static final String FUZZING_ID = "X-ABFuzz-Fuzzing-ID";

	/**
	 * 自动harness的随机类名的前缀
	 */
	public static final String AUTO_HARNESS_TEMP_NAME = "YH_TEST_";

	/**
	 * 创建对象时的方法名
	 */
	public static final String INIT_METHOD = "<init>";

	/**
	 * 远程服务端的API
	 */
	public static final String REMOTE_HOST = "/abfuzz/abproxy/v1/projects/${project_id}/fuzzings/${fuzzing_id}/executions";

	/**
	 * 文件路径分隔符
	 */
	public static String PATH_SEPARATOR = System.getProperty("file.separator", "/");

	/**
	 * 行分隔符<br>
	 * Windows下是\r\n,\r,Linux下是\n,
	 * 旧版Mac下是\r，新版本Mac与Linux一致，但有些遗留软件还在用\r
	 */
	public static String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

	/**
	 * agent包名，以斜杠结尾
	 */
	public static final String AGENT_PACKAGE = "com/lanvonix/yh/fuzzing/";

}
