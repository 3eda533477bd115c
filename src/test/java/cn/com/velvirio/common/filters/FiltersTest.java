/*
 * The run helpers init a filter with one stubbed init parameter, call doFilter with a chain that
 * writes a body or runs custom code, and return the bytes that reached the response's output
 * stream. passed keeps the response object the chain received, so a test can tell whether the
 * filter wrapped it. Cases cover JSONP wrapping and encoding, async completion, pass-through paths
 * and XSS escaping of text bodies.
 */
package cn.com.velvirio.common.filters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.AsyncContext;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * JSONPFilter and XssResponseFilter with mocked servlet objects.
 */
public class FiltersTest {

    /**
     * Shared across runs within a test; tests that run twice reset it in between.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final AtomicReference<ServletResponse> passed = new AtomicReference<ServletResponse>();

    private String run(Filter filter, String initName, String initValue, String body) throws Exception {
        return run(filter, initName, initValue, (req, res) -> {
            passed.set(res);
            res.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        });
    }

    private String run(Filter filter, String initName, String initValue, FilterChain chain) throws Exception {
        FilterConfig config = mock(FilterConfig.class);
        // Only the named parameter is stubbed; Mockito returns null for any other name, so the
        // filter keeps its defaults for those.
        when(config.getInitParameter(initName)).thenReturn(initValue);
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            @Override
            public void write(int b) throws IOException {
                out.write(b);
            }
        });
        filter.init(config);
        filter.doFilter(request, response, chain);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void jsonpWrapsBodyInCallback() throws Exception {
        when(request.getParameter("callback")).thenReturn("app.cb_1");
        when(request.getServletPath()).thenReturn("/api");

        // A dotted callback name is accepted, the JSON goes inside an immediately invoked
        // function, and with no charset parameter the content type uses UTF-8.
        assertEquals(";(function(){app.cb_1({\"a\":1});}());", run(new JSONPFilter(), "ignorePaths", "/skip/*", "{\"a\":1}"));
        verify(response).setContentType("application/javascript; charset=UTF-8");
    }

    @Test
    public void jsonpKeepsLargeBody() throws Exception {
        when(request.getParameter("jsonp")).thenReturn("cb");
        // 3000 'x' characters check that a long body is wrapped whole.
        String body = new String(new char[3000]).replace('\0', 'x');

        assertEquals(";(function(){cb(" + body + ");}());", run(new JSONPFilter(), "callbackKey", "jsonp", body));
    }

    @Test
    public void jsonpWriterEncodesInFilterCharset() throws Exception {
        when(request.getParameter("callback")).thenReturn("cb");

        // The chain writes through getWriter, so the wrapper must encode characters with the
        // configured GBK charset; the expected bytes are the whole wrapped text in GBK.
        run(new JSONPFilter(), "charset", "GBK", (req, res) -> res.getWriter().write("中"));
        assertArrayEquals(";(function(){cb(中);}());".getBytes("GBK"), out.toByteArray());
    }

    @Test
    public void asyncBodyIsCleanedAndWrappedBeforeComplete() throws Exception {
        AsyncContext container = mock(AsyncContext.class);
        when(request.getParameter("callback")).thenReturn("cb");
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://h/api"));
        when(request.startAsync(any(), any())).thenReturn(container);
        when(request.isAsyncStarted()).thenReturn(true);
        // The container closes the response on complete(), before any AsyncListener runs.
        AtomicReference<String> sent = new AtomicReference<String>();
        // Copying the buffer inside complete() captures what the client would get, so the wrapped
        // body must be written before complete() finishes.
        doAnswer(i -> {
            sent.set(out.toString("UTF-8"));
            return null;
        }).when(container).complete();
        Filter xss = new XssResponseFilter();
        xss.init(mock(FilterConfig.class));
        AtomicReference<AsyncContext> async = new AtomicReference<AsyncContext>();

        // JSONPFilter wraps XssResponseFilter, whose chain starts async and returns without
        // writing, so nothing reaches the response during doFilter.
        assertEquals("", run(new JSONPFilter(), "charset", null, (req, res) -> xss.doFilter(req, res, (r, s) -> {
            passed.set(s);
            async.set(r.startAsync(r, s));
        })));
        // Written after doFilter has returned, as an async handler would write it.
        passed.get().getOutputStream().write("<b>".getBytes(StandardCharsets.UTF_8));
        async.get().complete();

        // The escaped body sits inside the callback, so cleaning ran before wrapping.
        assertEquals(";(function(){cb(&lt;b&gt;);}());", sent.get());
    }

    @Test
    public void jsonpPassesThroughInvalidCallbackIgnoredPathAndEmptyBody() throws Exception {
        // A callback containing parentheses is rejected, so the original response passes through.
        when(request.getParameter("callback")).thenReturn("alert(1)");
        assertEquals("x", run(new JSONPFilter(), "ignorePaths", null, "x"));
        assertSame(response, passed.get());

        when(request.getParameter("callback")).thenReturn("cb");
        when(request.getPathInfo()).thenReturn("/skip/a");
        out.reset();
        assertEquals("x", run(new JSONPFilter(), "ignorePaths", "/other, /skip/*", "x"));
        assertSame(response, passed.get());
        out.reset();

        when(request.getPathInfo()).thenReturn("/api");
        // An empty body gets no wrapper and leaves the content type untouched.
        assertEquals("", run(new JSONPFilter(), "ignorePaths", "/skip/*", ""));
        verify(response, never()).setContentType(any());
    }

    @Test
    public void xssCleansBody() throws Exception {
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://h/api"));

        // Angle brackets and parentheses become HTML entities; the URL is not the special path, so
        // cleaning applies.
        assertEquals("&lt;b&gt;&#40;x&#41;&lt;/b&gt;", run(new XssResponseFilter(), "specialPaths", "http://h/raw", "<b>(x)</b>"));
    }

    @Test
    public void xssPassesBinaryBodyUnchanged() throws Exception {
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://h/img"));
        // Although it contains < and (, this body is expected back byte for byte, so a body like
        // this one is not escaped.
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', '<', '(' };

        run(new XssResponseFilter(), "specialPaths", null, (req, res) -> res.getOutputStream().write(png));
        assertArrayEquals(png, out.toByteArray());
    }

    @Test
    public void xssPassesSpecialPathThrough() throws Exception {
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://h/raw"));

        // Special paths are whole request URLs in a comma-separated list; a match passes the
        // original response through.
        assertEquals("<b>", run(new XssResponseFilter(), "specialPaths", "http://h/other,http://h/raw", "<b>"));
        assertSame(response, passed.get());
    }
}
