/*
 * After a hooked HttpServlet method returns, this handler takes the request and response from the
 * first two arguments and returns a Result that asks for a record on the first suspicious finding.
 * Checks run in a fixed order. First the Referer is compared with the Host. Then each request
 * parameter gets a CRLF text test (only when the response carries a "header" header valued
 * "header"), an XSS pattern test on three forms of the value, a blacklisted-host test through
 * checkBlackUrl, and a test against a list of URL schemes. The first hit returns at once; with no
 * hit, needRecord is false.
 */
package com.lanvonix.sanitizer.handler;

import com.lanvonix.commons.utils.StringUtils;
import com.lanvonix.sanitizer.annotation.Hook;
import com.lanvonix.sanitizer.annotation.HookType;
import com.lanvonix.sanitizer.annotation.Hooks;
import com.lanvonix.sanitizer.model.Result;
import com.lanvonix.sanitizer.utils.BlackHostCheckUtils;
import com.lanvonix.sanitizer.utils.CheckHostUtils;
import com.lanvonix.sanitizer.utils.CheckIfExistUtils;
import com.lanvonix.sanitizer.utils.RegexMatchUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @description： HTTP服务端处理器
 */
@Hooks(value = {
        @Hook(targetClass = "javax.servlet.http.HttpServlet",
                type = HookType.after,
                targetMethod = "do"),
        @Hook(targetClass = "javax.servlet.http.HttpServlet",
                type = HookType.after,
                targetMethod = "service")
})
public class HttpServletSanitizerHandler implements SanitizerHandler {

    @Override
    public Result handle(Method method, Object[] args, Object returnArgs, Throwable throwable, Integer vmMethodLine, StackTraceElement[] stackTraceElements) {
        // With an empty argument array every check is skipped. args[0] is cast without a type
        // test, so hooked methods must receive the request as their first argument.
        if (args.length > 0) {
            HttpServletRequest httpServletRequest = (HttpServletRequest) args[0];

            String host = httpServletRequest.getHeader("Host");
            String referer = httpServletRequest.getHeader("Referer");

            //检测CSRF攻击
            if(StringUtils.isNotBlank(referer)){
                // Plain substring test: a Referer whose text contains the Host value anywhere,
                // including in its path or query, counts as same-origin. Without a Host header there
                // is nothing to compare, and nothing is reported.
                boolean isInclude = host == null || referer.contains(host);
                // A Referer mismatch is reported only when a stack trace was supplied; without
                // one, control falls through to the response and parameter checks.
                if (!isInclude && stackTraceElements != null) {
                    return Result.builder()
                            .needRecord(true)
                            .exceptionMethod(method.getName())
                            .exceptionClass(method.getDeclaringClass().getName())
                            .exceptionDesc("请求头部中Referer字段与当前域名不匹配，可能存在CSRF攻击，建议对Referer字段设置白名单监测或者在每次请求中添加token并进行验证！")
                            .requestParam(Arrays.toString(args))
                            .stackInfo(Arrays.toString(stackTraceElements))
                            .exceptionName("CSRF Injection")
                            .methodLine(vmMethodLine)
                            .exceptionId("15")
                            .build();
                }
            }

            // args[1] must be the response. Its header names are lowercased as keys, so the
            // "header" lookup below ignores case; if two names differ only by case, the later
            // one's value wins.
            HttpServletResponse httpServletResponse = (HttpServletResponse) args[1];
            Map<String, String> tempMap = new LinkedHashMap<>();
            for (String tempHeader : httpServletResponse.getHeaderNames()) {
                String headerValue = httpServletResponse.getHeader(tempHeader);
                tempMap.put(tempHeader.toLowerCase(), headerValue);
            }

            //检测CRLF字符，HTTP响应拆分
            boolean requestHeader = false;
            // The CRLF test is switched on only by a response header named "header" (any case)
            // whose value is exactly "header".
            if(tempMap.containsKey("header")){
                requestHeader = tempMap.get("header").equals("header");

            }
            Map<String, String[]> map = httpServletRequest.getParameterMap();
            Set<String> parameterNames = map.keySet();
            for (String parameterName : parameterNames) {
                // All values of one parameter are joined with single spaces, so a=x&a=y is checked
                // as "x y"; blank results skip every check for that name.
                String val = String.join(" ", map.get(parameterName));

                if(StringUtils.isBlank(val)) continue;


                //检测输入参数中是否存在'%0a','%0d'等CRLF字符
                if(requestHeader){
                    // The pattern is compiled for each parameter and matches the literal text
                    // "%0d", "%0a" or "/%u000a" in any case, so a value holding a real CR or LF
                    // character is not caught here.
                    String replace = "%0d|%0a|/%u000a";

                    Pattern p=Pattern.compile(replace,Pattern.CASE_INSENSITIVE|Pattern.MULTILINE|Pattern.DOTALL);
                    Matcher m = p.matcher(val);

                    if (m.find()) {
                        return Result.builder()
                                .needRecord(true)
                                .exceptionMethod(method.getName())
                                .exceptionClass(method.getDeclaringClass().getName())
                                .exceptionDesc("URL连接请求参数中包含'%0a','%0d'等CRLF字符，Http响应报文头部正在被CRLF字符分割，可能存在CRLF注入漏洞，建议对输入参数中的CRLF字符进行过滤！")
                                .requestParam(Arrays.toString(args))
                                .stackInfo(Arrays.toString(stackTraceElements))
                                .exceptionName("CRLF Injection & HTTP响应截断")
                                .methodLine(vmMethodLine)
                                .exceptionId("1")
                                .build();
                    }
                }

                // Three forms of the value are tested: one written backwards is caught through the
                // reversed form, and one still percent-encoded through the decoded form.
                String reversedParam = StringUtils.reverse(val);  //逆转入参值
                String URLDecoderParam = null;
                try {
                    URLDecoderParam = URLDecoder.decode(val,"utf-8"); //urldecode解码入参值
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this branch only
                    // wraps an error the JDK should not raise.
                    throw new RuntimeException(e.getMessage(), e);
                } catch (IllegalArgumentException e) {
                    // A percent sign not followed by two hex digits, such as "50%": nothing to decode.
                    URLDecoderParam = val;
                }

                // Any one of the three matches is enough to report XSS; the pattern itself lives
                // in RegexMatchUtils.
                boolean finalParam = RegexMatchUtils.isMatch(val); //原值
                boolean finalParamReversed = RegexMatchUtils.isMatch(reversedParam); //逆转值
                boolean finalParamURL = RegexMatchUtils.isMatch(URLDecoderParam); //解码值

                if (finalParam || finalParamReversed || finalParamURL) {
                    return Result.builder()
                            .needRecord(true)
                            .exceptionMethod(method.getName())
                            .exceptionClass(method.getDeclaringClass().getName())
                            .exceptionDesc("Http连接请求参数中包含XSS语句，可能包括特殊符号注入或者特殊事件函数，建议对特殊符号进行HTML转义替换，对将所有on事件,script等关键字进行过滤，并监测特殊函数的外部输入！")
                            .requestParam(Arrays.toString(args))
                            .stackInfo(Arrays.toString(stackTraceElements))
                            .exceptionName("XSS Injection")
                            .methodLine(vmMethodLine)
                            .exceptionId("14")
                            .build();
                }


                //检测SSRF
                // Runs on every non-blank parameter, not only ones that look like URLs; the result
                // depends on whether CheckHostUtils can extract a host from the value.
                boolean checkSSRF = checkBlackUrl(val);
                if(checkSSRF){
                    return Result.builder()
                            .needRecord(true)
                            .exceptionMethod(method.getName())
                            .exceptionClass(method.getDeclaringClass().getName())
                            .exceptionDesc("初始化url可重定向其他网址，且跳转url包含非法域名，可能存在URL重定向漏洞，建议对载入url设置白名单监测！")
                            .requestParam(Arrays.toString(args))
                            .stackInfo(Arrays.toString(stackTraceElements))
                            .exceptionName("URL Redirect & SSRF Injection")
                            .methodLine(vmMethodLine)
                            .exceptionId("12")
                            .build();
                }

                String FILTER_CHARACTERS = "file://、dict://、ftp://、gopher://、sftp://、tftp://";
                String[] result = FILTER_CHARACTERS.split("、");

                if(CheckIfExistUtils.anyMatch(val, result)){
                    return Result.builder()
                            .needRecord(true)
                            .exceptionMethod(method.getName())
                            .exceptionClass(method.getDeclaringClass().getName())
                            .exceptionDesc("URL正在通过file://、gopher://等协议读取文件或执行命令，可能存在SSRF漏洞，建议检查获取内容是否存在敏感信息或者禁用上述协议字段访问！")
                            .requestParam(Arrays.toString(args))
                            .stackInfo(Arrays.toString(stackTraceElements))
                            .exceptionName("SSRF Injection")
                            .methodLine(vmMethodLine)
                            .exceptionId("11")
                            .build();
                }
            }
        }
        // Reached when args is empty or no parameter triggered any check.
        return Result.builder()
                .needRecord(false)
                .build();
    }

    // The overload without a return value or throwable passes nulls, which this handler never
    // reads, so both overloads give the same result.
    @Override
    public Result handle(Method method, Object[] args, Integer vmMethodLine, StackTraceElement[] stackTraceElements) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        return handle(method, args, null, null, vmMethodLine, stackTraceElements);
    }

    // The overload that takes names as strings does no checking and returns null instead of a
    // Result.
    @Override
    public Result handle(String className, String method, Object[] args, Object returnArgs, Throwable throwable, Integer vmMethodLine, StackTraceElement[] stackTraceElements) throws URISyntaxException, IOException {
        return null;
    }

    private boolean checkBlackUrl(String url){
        if(url.contains("?")||url.contains("#")||url.contains(";")){
            // ?, # and ; end the host; user info before an @ is left for URI to take apart.
            url = url.replaceAll("[?#;]","/");
        }
        // A null host means no host could be extracted; it is treated as harmless and never passed
        // to check.
        String host = CheckHostUtils.getHost(url);
        if( host!=null && BlackHostCheckUtils.check(host)){
            return true;
        }

        return false;
    }
    // Prints the host CheckHostUtils extracts from a fixed sample string and the blacklist verdict
    // for it; unlike checkBlackUrl, the host goes to check without a null test.
    public static void main(String[] args){
        String url = "Sharable";
        String host = CheckHostUtils.getHost(url);
        System.out.println(host);
        System.out.println(BlackHostCheckUtils.check(host));
    }


}
