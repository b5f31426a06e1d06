package com.lanvonix.core.utils;

import lanvonix.google.code.gson.Gson;

import com.lanvonix.commons.utils.StringTemplateUtil;
import com.lanvonix.commons.utils.StringUtils;
import com.lanvonix.core.config.ArgumentsConfig;
import com.lanvonix.core.constants.BaseConstants;
import com.lanvonix.core.enums.HttpMethodEnum;
import com.lanvonix.core.logging.api.ILog;
import com.lanvonix.core.logging.api.LogManager;
import com.lanvonix.core.model.FuzzingResponse;
import com.lanvonix.core.model.ResponseDTO;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * http client util
 *

 */
public final class HttpClientUtilV1 {

    /**
     * Both timeouts are in milliseconds and shared by every request; setClientConfig overwrites
     * them for all later calls.
     */
    private static int READ_TIME_OUT = 3000;
    private static int CONNECT_TIME_OUT = 3000;
    private static final ILog logger = LogManager.getLogger(HttpClientUtilV1.class);

    /**
     * api地址
     */
    private static final String URL = "/abfuzz/abproxy/v1/projects/${project_id}/fuzzings/${fuzzing_id}/executions";

    /**
     * 设置请求客户端配置
     *
     * @param timeout 超时时间,单位ms
     */
    public static void setClientConfig(int timeout) {
        HttpClientUtilV1.CONNECT_TIME_OUT = timeout;
        HttpClientUtilV1.READ_TIME_OUT = timeout;
    }

    /**
     * 发送执行结果
     *
     * @param requestsId  请求ID
     * @param projectId   项目ID，为空时取启动参数
     * @param fuzzingId   测试ID，为空时取启动参数
     * @param responseDTO 请求参数
     */
    public static void send(String requestsId, String projectId, String fuzzingId, ResponseDTO responseDTO) {
        // Keys here must match the ${project_id} and ${fuzzing_id} placeholders in URL for the
        // template render to fill them.
        Map<String, String> paramMap = new HashMap<>(BaseConstants.DEFAULT_SIZE);
        Map<String, String> reqHeaders = new HashMap<>(BaseConstants.DEFAULT_SIZE);
        reqHeaders.put("Content-Type", "application/json");

        // The id is set on the DTO before serialising, so the JSON body carries the request id.
        responseDTO.setId(requestsId);
        String body = new Gson().toJson(responseDTO);
        // Only null falls back to the startup arguments; an empty string is kept and rendered into
        // the path as is.
        fuzzingId = fuzzingId == null ? ArgumentsConfig.arguments.getFuzzingId() : fuzzingId;
        projectId = projectId == null ? ArgumentsConfig.arguments.getProjectId() : projectId;
        paramMap.put("project_id", projectId);
        paramMap.put("fuzzing_id", fuzzingId);
        String url = StringTemplateUtil.renderString(URL, paramMap);
        // Bug types are listed once each, joined by commas, for the debug line only; an exception
        // queued by type alone (ConvertExceptionHandler.push) gives its big type.
        String bugTypes = responseDTO.getExceptions().stream().map(e -> e.getName() != null ? e.getName() : e.getBigType()).distinct()
                .collect(Collectors.joining(","));
        logger.debug(
                String.format("generate coverage: %s. find bugs: %s. find bugTypes:%s.", responseDTO.getCoverages().size(),
                        responseDTO.getExceptions().size(), bugTypes));
        // The response is discarded, so a failed upload shows up only in the log.
        send(HttpMethodEnum.PUT.name(), ArgumentsConfig.arguments.getRemote() + url, body, reqHeaders);
    }

    /**
     * 发送请求
     *
     * @param method  请求方法
     * @param url     地址
     * @param param   参数
     * @param headers 请求头
     * @return 请求返回结果
     */
    public static FuzzingResponse send(String method, String url, String param, Map<String, String> headers) {
        // Never throws for HTTP or connection errors; callers read the status from the returned
        // response instead.
        logger.info("Start send URL:" + url);
        FuzzingResponse fuzzingResponse = sendRequest(method, url, param, headers);

        // Any status other than 200, including other 2xx codes, is logged as a failure.
        if (fuzzingResponse.getHttpStatus() != HttpURLConnection.HTTP_OK) {
            logger.error("Request failed: " + fuzzingResponse.getMessage());
        }
        logger.info("End send status:" + fuzzingResponse.getHttpStatus());
        return fuzzingResponse;
    }

    /**
     * 输出一条错误日志
     *
     * @param args main入参
     */
    public static void main(String[] args) {
        logger.error("Request failed:");
    }

    /**
     * HTTP请求封装
     *
     * @param method    请求类别
     * @param path      请求地址
     * @param param     请求参数
     * @param headerMap 请求头
     * @return 返回结果
     */
    private static FuzzingResponse sendRequest(String method, String path, String param,
                                               Map<String, String> headerMap) {
        HttpURLConnection urlConnection = null;
        BufferedReader bufferedReader = null;
        InputStream inputStream = null;
        FuzzingResponse fuzzingResponse = new FuzzingResponse();
        try {
            URL url = new URL(path);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Headers are applied before connect(), since request properties can no longer be set
            // once the connection is open.
            for (String key : headerMap.keySet()) {
                urlConnection.setRequestProperty(key, headerMap.get(key));
            }
            defaultConfig(urlConnection);
            urlConnection.setRequestMethod(method);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setInstanceFollowRedirects(true);
            // The body is written after connect(); getOutputStream still works here because
            // doOutput was enabled first.
            urlConnection.connect();
            // 有请求体时写入
            if (StringUtils.isNotBlank(param)) {
                OutputStream outputStream = urlConnection.getOutputStream();
                outputStream.write(param.getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
            }
            Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
            // The status is read before the body, so it is known for an error status too.
            fuzzingResponse.setHttpStatus(urlConnection.getResponseCode());
            // For an error status getInputStream throws an IOException, which sends control to the
            // catch block.
            inputStream = urlConnection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            StringBuffer stringBuffer = new StringBuffer();
            String line;
            // readLine strips line breaks, so a multi-line body is returned joined without
            // separators.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }
            String result = stringBuffer.toString();
            fuzzingResponse.setResponseBody(result);
            fuzzingResponse.setHeaders(headerFields);
            return fuzzingResponse;
        } catch (Exception e) {
            String message = e.getMessage();
            if (StringUtils.isEmpty(message)) {
                message = e.toString();
            }
            // Relies on the IOException message text naming the status, e.g. "Server returned HTTP
            // response code: 400 for URL: ..." gives the four characters after the first colon, "
            // 400", trimmed to 400. A message with a colon earlier would yield a wrong slice and
            // valueOf would throw. For 404 and 410 the exception is a FileNotFoundException whose
            // message is only the URL; the status read from the connection above stays.
            if (message.contains("response code:")) {
                // 从异常信息中截取HTTP状态码
                String code = message.substring(message.indexOf(":") + 1, message.indexOf(":") + 5).trim();
                fuzzingResponse.setHttpStatus(Integer.valueOf(code));
            } else if (!(e instanceof FileNotFoundException)) {
                // 其他连接问题统一默认500
                fuzzingResponse.setHttpStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
            }
            // On failure both message and body hold the exception text, and no headers are set.
            fuzzingResponse.setMessage(message);
            fuzzingResponse.setResponseBody(message);
            return fuzzingResponse;
        } finally {
            // Streams are closed before disconnect so the connection is released after its
            // readers.
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * HttpURLConnection 配置
     *
     * @param connection HttpURLConnection
     */
    private static void defaultConfig(HttpURLConnection connection) {
        connection.setConnectTimeout(CONNECT_TIME_OUT);
        connection.setReadTimeout(READ_TIME_OUT);
    }
}
