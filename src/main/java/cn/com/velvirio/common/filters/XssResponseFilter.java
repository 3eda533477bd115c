/*
 * A servlet filter that buffers each response body in a JSONPFilter.ResponseWrapper whose writer
 * encodes UTF-8, then rewrites it through XssEncodeUtils.cleanXSS when the bytes decode as UTF-8.
 * Bytes that do not decode are written out unchanged. A request bypasses buffering when its full
 * request URL exactly equals one of the configured specialPaths. For async requests, the same
 * completion runs when downstream calls complete().
 */
package cn.com.velvirio.common.filters;

import cn.com.velvirio.common.filters.JSONPFilter.AsyncCompletionRequest;
import cn.com.velvirio.common.filters.JSONPFilter.Completion;
import cn.com.velvirio.common.filters.JSONPFilter.ResponseWrapper;
import cn.com.velvirio.common.util.XssEncodeUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * 针对XSS攻击的响应过滤器
 */
public class XssResponseFilter implements Filter {

    //排除URL
    private String[] specialPaths;

    //排除URL请求参数
    private static final String CFG_PATH = "specialPaths";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        //获取初始化参数
        String specialPathParam = filterConfig.getInitParameter(CFG_PATH);
        if (!StringUtils.isEmpty(specialPathParam)) {
            // Entries are not trimmed, so "a, b" keeps the leading space of " b", and that entry
            // can only match a URL with the same space.
            specialPaths = specialPathParam.split(",");
        }
    }

    @Override
    public void doFilter(ServletRequest request, final ServletResponse response, FilterChain filterChain) throws IOException,
            ServletException {
        //排除URL请求参数配置
        String requestUrl = ((HttpServletRequest) request).getRequestURL().toString();
        // getRequestURL includes scheme, host, port and path but not the query string, and the
        // comparison is exact, so a listed URL with a query or a different host never matches.
        boolean isSpecialPath = specialPaths != null && Arrays.asList(specialPaths).contains(requestUrl);
        //对于在排除url列表中的不进行缓冲器处理，直接继续往下走
        if (isSpecialPath) {
            filterChain.doFilter(request, response);
        } else {
            //创建response响应包装装饰类对象
            final ResponseWrapper wrapperResponse = new ResponseWrapper((HttpServletResponse) response, "UTF-8");
            Completion clean = () -> {
                // 取出返回内容
                byte[] content = wrapperResponse.getContent();
                //对于有返回内容的处理
                if (content.length > 0) {
                    try {
                        //将返回内容转为UTF-8字符串，不是UTF-8文本（如图片、文件）时原样输出
                        String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(content)).toString();
                        //进行XSS脚本清洗
                        text = XssEncodeUtils.cleanXSS(text);
                        // Cleaning can change the byte length, and no Content-Length is set here.
                        content = text.getBytes("UTF-8");
                    } catch (CharacterCodingException e) {
                        // binary content is written unchanged
                    }
                    //获取响应输出流
                    ServletOutputStream out = response.getOutputStream();
                    out.write(content);
                    out.flush();
                }
            };
            //继续往下执行，异步请求在complete()时才处理返回内容
            filterChain.doFilter(JSONPFilter.hasAsyncFeature ? new AsyncCompletionRequest(request, clean) : request,
                    wrapperResponse);
            // Unlike JSONPFilter, an exception from the completion propagates out of doFilter.
            if (!JSONPFilter.hasAsyncFeature || !request.isAsyncStarted()) {
                clean.run();
            }
        }
    }

    @Override
    public void destroy() {

    }
}
