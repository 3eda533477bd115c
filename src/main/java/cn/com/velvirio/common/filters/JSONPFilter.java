/*
 * A servlet filter that wraps matching responses as JSONP. init reads the callback parameter name,
 * the output charset and comma-separated ignore patterns. For a request whose callback passes the
 * pattern check and whose path is not ignored, doFilter hands downstream a ResponseWrapper that
 * collects all output in a growable in-memory byte buffer. Afterwards, processJSONPResponse writes
 * the callback head, the buffered body and the tail to the real response. For async requests, an
 * AsyncCompletionRequest does this when complete() is called. XssResponseFilter reuses
 * ResponseWrapper, Completion and AsyncCompletionRequest.
 */
package cn.com.velvirio.common.filters;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.AsyncContext;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the response in a JSONP callback when the request has a valid callback parameter and its
 * path is not ignored. Downstream output is buffered in memory and written out after the chain
 * finishes, or for an async request when downstream calls complete().
 */
public class JSONPFilter implements Filter {

    private static final Logger LOGGER = LoggerFactory.getLogger(JSONPFilter.class);

    private static final String DEF_CHARSET = "UTF-8";

    private static final String DEF_CALLBACK_KEY = "callback";

    private static final String CONTENT_TYPE_PREFIX = "application/javascript; charset=";

    private static final String CFG_CALLBACK_KEY = "callbackKey";

    private static final String CFG_CHARSET = "charset";

    private static final String CFG_IGNORE_PATHS = "ignorePaths";

    /**
     * Set to TRUE on each request that this filter wraps.
     */
    public static final String REQ_ATTR_JSONP = "_JSONP_PROCESSED_";

    /**
     * A callback must be one or more letters, digits, '_', '$' or '.'. For example, "jQuery1.cb"
     * passes, while "a(b)" fails and the request goes through unwrapped.
     */
    private static final Pattern CALLBACK_PATTERN = Pattern.compile("[0-9A-Za-z_$.]+");

    /**
     * Computed once by reflection, so isAsyncStarted is only called on the request when the loaded
     * ServletRequest type declares it.
     */
    static final boolean hasAsyncFeature;

    /**
     * Request parameter name carrying the jsonp callback.
     */
    private String callbackKey = DEF_CALLBACK_KEY;

    /**
     * Response content charset.
     */
    private String charset = DEF_CHARSET;

    /**
     * Only this encoder's charset is used when building output, because each response gets a fresh
     * encoder.
     */
    private CharsetEncoder charsetEncoder;

    private String jsonpContentType;

    /**
     * Stays null when ignorePaths is not configured, and then every path is processed.
     */
    private PathMatcher[] matchers = null;

    static {
        boolean supported = false;
        try {
            // getMethod throws NoSuchMethodException instead of returning null, so a missing
            // method ends in the catch.
            Method method = ServletRequest.class.getMethod("isAsyncStarted");
            supported = method != null;
        } catch (Exception e) {
            supported = false;
        }

        hasAsyncFeature = supported;
    }

    @Override
    public void init(FilterConfig fConfig) throws ServletException {

        String cbkey = fConfig.getInitParameter(CFG_CALLBACK_KEY);
        if (StringUtils.isNotBlank(cbkey)) {
            this.callbackKey = cbkey;
        }

        String csname = fConfig.getInitParameter(CFG_CHARSET);
        if (StringUtils.isNotBlank(csname)) {
            this.charset = csname;
        }

        // Charset.forName throws on an unknown or illegal name. The fallback also renames charset,
        // so the content type and ResponseWrapper's writer use the charset that is actually used.
        try {
            this.charsetEncoder = Charset.forName(this.charset).newEncoder();
        } catch (Exception e) {
            LOGGER.error("fail on init-charset '" + this.charset + "', will using the defaultCharset.", e);
            this.charsetEncoder = Charset.defaultCharset().newEncoder();
            this.charset = this.charsetEncoder.charset().name();
        }

        this.jsonpContentType = CONTENT_TYPE_PREFIX + this.charset;

        String igpath = fConfig.getInitParameter(CFG_IGNORE_PATHS);
        if (StringUtils.isNotBlank(igpath)) {
            String[] patterns = igpath.split(",");
            List<PathMatcher> matchers = new ArrayList<PathMatcher>(patterns.length);
            for (String pattern : patterns) {
                if (StringUtils.isBlank(pattern)) {
                    continue;
                }
                PathMatcher matcher = PathMatcher.create(pattern.trim());
                if (matcher != null) {
                    matchers.add(matcher);
                }
            }
            this.matchers = matchers.toArray(new PathMatcher[matchers.size()]);
        }
    }

    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, final ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        final String cb = request.getParameter(this.callbackKey);
        // Ignore patterns are matched against the path info, or against the servlet path when
        // there is none, so the context path and query string never take part.
        String path = ((HttpServletRequest) request).getPathInfo();
        if (path == null) {
            path = ((HttpServletRequest) request).getServletPath();
        }
        // All three checks must pass. Otherwise the request and response go downstream untouched.
        if (StringUtils.isNotBlank(cb) && isValidCallback(cb) && needProcess(path)) {
            // jsonp request.
            request.setAttribute(REQ_ATTR_JSONP, Boolean.TRUE);
            final ResponseWrapper responseWrapper = new ResponseWrapper((HttpServletResponse) response, this.charset);
            // For async requests the body is not complete when the chain returns, so wrapping
            // happens when downstream calls complete() on its AsyncContext.
            chain.doFilter(hasAsyncFeature ? new AsyncCompletionRequest(request,
                    () -> processJSONPResponse(response, responseWrapper, cb)) : request, responseWrapper);

            // When no async processing started, the chain has finished writing and the buffer is
            // complete. A failure here is logged, not rethrown.
            if (!hasAsyncFeature || !request.isAsyncStarted()) {
                // write out the buffered response now.
                try {
                    processJSONPResponse(response, responseWrapper, cb);
                } catch (Exception e) {
                    LOGGER.error("processJSONPResponse() fail.", e);
                }
            }

        } else {
            chain.doFilter(request, response);
        }

    }

    private static boolean isValidCallback(String callback) {
        return CALLBACK_PATTERN.matcher(callback).matches();
    }

    private boolean needProcess(String path) {
        // Returns false as soon as any matcher matches, meaning the path is ignored.
        if (this.matchers == null || this.matchers.length == 0) {
            return true;
        }

        for (PathMatcher matcher : this.matchers) {
            if (matcher.match(path)) {
                return false;
            }
        }

        return true;
    }

    private void processJSONPResponse(ServletResponse response, ResponseWrapper responseWrapper, String callbackName)
            throws IOException {
        ByteBuffer content = responseWrapper.getBuffer();
        // An empty buffer writes nothing, not even the content type, so the real response is left
        // as downstream left it.
        if (content.limit() > 0) {
            response.setContentType(this.jsonpContentType);
            final ServletOutputStream output = response.getOutputStream();
            ByteBuffer buf = buildJSONPContent(callbackName, content);
            // Writes only up to the limit, because the backing array may have spare capacity.
            output.write(buf.array(), 0, buf.limit());
        }
    }

    private ByteBuffer buildJSONPContent(String cb, ByteBuffer content) {
        // The head ";(function(){" + cb + "(" is 14 + cb.length chars and the tail is 7, so 24 +
        // cb.length fits either. Byte capacity is the content length plus the estimated encoded
        // size, e.g. cb "f" at 1.0 bytes/char gives content + 25.
        // An encoder of its own per response: a CharsetEncoder is not safe for concurrent use.
        CharsetEncoder encoder = this.charsetEncoder.charset().newEncoder();
        // For example, cb "f" with body {"a":1} produces the bytes ;(function(){f({"a":1});}());.
        CharBuffer cbuf = CharBuffer.allocate(24 + cb.length());
        ByteBuffer bbuf = ByteBuffer.allocate(content.limit()
                + Math.round(cbuf.remaining() * encoder.averageBytesPerChar()));
        cbuf.append(";(function(){").append(cb).append('(');
        // write head.
        cbuf.flip();
        // Encodes the head into bbuf, advancing its position to just before where the body bytes
        // go.
        encoder.encode(cbuf, bbuf, true);

        // write body
        bbuf.put(content.array(), 0, content.limit());

        // write tail.
        cbuf.position(0);
        // After the reset, the tail overwrites the head characters from index 0. The following
        // flip leaves exactly its 7 characters to encode.
        cbuf.append(");}());");
        cbuf.flip();
        encoder.encode(cbuf, bbuf, true);

        // After the flip, the limit equals the total bytes written, and processJSONPResponse reads
        // that as the output length.
        bbuf.flip();
        return bbuf;
    }

    /**
     * Response wrapper which buffering response.
     * 
     * 
     */
    static final class ResponseWrapper extends HttpServletResponseWrapper {

        /**
         * Created lazily by the first getOutputStream or getWriter call. Null means downstream
         * wrote nothing.
         */
        private BufferedOutputStream filterOutput;

        private PrintWriter writer;

        /**
         * The charset that the filter reads or declares the body in.
         */
        private final String charset;

        public ResponseWrapper(HttpServletResponse response, String charset) {
            super(response);
            this.charset = charset;
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            // The writer sits on the same buffered stream, so writer and stream output end up in
            // one buffer, encoded with the given charset.
            if (this.writer == null) {
                // The writer encodes with the filter's charset.
                this.writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), this.charset));
            }
            return this.writer;
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            if (this.filterOutput == null) {
                this.filterOutput = new BufferedOutputStream();
            }
            return this.filterOutput;
        }

        /**
         * Call only once writing is finished, because the underlying buffer is flipped from
         * writing to reading. The writer is flushed first so its pending characters reach the
         * buffer.
         */
        public ByteBuffer getBuffer() {
            // nothing was written downstream.
            if (this.filterOutput == null) {
                return ByteBuffer.allocate(0);
            }
            if (this.writer != null) {
                this.writer.flush();
            }
            return this.filterOutput.getBuffer();
        }

        public byte[] getContent() {
            ByteBuffer buf = getBuffer();
            // Copies exactly the written bytes, so callers get an array without spare capacity.
            return Arrays.copyOf(buf.array(), buf.limit());
        }
    }

    /**
     * Work that a filter does on the buffered body once downstream has finished.
     */
    interface Completion {
        /**
         * Runs once the body is complete. It may throw IOException while writing to the real
         * response.
         */
        void run() throws IOException;
    }

    /**
     * Hands downstream code an AsyncContext whose complete() first runs the completion, while the
     * response is still open: the container closes it before AsyncListener.onComplete.
     */
    static final class AsyncCompletionRequest extends HttpServletRequestWrapper {

        private final Completion completion;

        AsyncCompletionRequest(ServletRequest request, Completion completion) {
            super((HttpServletRequest) request);
            this.completion = completion;
        }

        @Override
        public AsyncContext startAsync() {
            return completing(super.startAsync());
        }

        @Override
        public AsyncContext startAsync(ServletRequest request, ServletResponse response) {
            return completing(super.startAsync(request, response));
        }

        @Override
        public AsyncContext getAsyncContext() {
            return completing(super.getAsyncContext());
        }

        /**
         * The dynamic proxy implements only AsyncContext and forwards every call to the real
         * context. For complete(), it first runs the completion, logs any failure, and then
         * completes anyway. InvocationTargetException is unwrapped so callers see the original
         * exception.
         */
        private AsyncContext completing(final AsyncContext asyncContext) {
            return (AsyncContext) Proxy.newProxyInstance(AsyncContext.class.getClassLoader(),
                    new Class<?>[] { AsyncContext.class }, (proxy, method, args) -> {
                        if ("complete".equals(method.getName())) {
                            try {
                                this.completion.run();
                            } catch (Exception e) {
                                LOGGER.error("completion before AsyncContext.complete() fail.", e);
                            }
                        }
                        try {
                            return method.invoke(asyncContext, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
        }
    }

    static final class BufferedOutputStream extends ServletOutputStream {
        /**
         * The buffer starts at 512 bytes and grows through checkAvalible before each write that
         * would not fit.
         */
        private ByteBuffer buffer = ByteBuffer.allocate(512);

        public BufferedOutputStream() {
        }

        public ByteBuffer getBuffer() {
            // Switches the buffer to reading: the limit becomes the byte count and the position 0.
            this.buffer.flip();
            return this.buffer;
        }

        @Override
        public void write(int b) throws IOException {
            checkAvalible(1);
            this.buffer.put((byte) b);
        }

        @Override
        public void write(byte[] b) throws IOException {
            checkAvalible(b.length);
            this.buffer.put(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            checkAvalible(len);
            this.buffer.put(b, off, len);
        }

        /**
         * For example, with capacity 512, position 500 and a 20-byte write, newcount is 520. The
         * new capacity is max(1024, findByteCount(520) = 1024) = 1024, the 500 bytes are copied,
         * and writing resumes at 500.
         */
        private void checkAvalible(int len) {
            if (this.buffer.remaining() < len) {
                int oldPosition = this.buffer.position();
                int newcount = oldPosition + len;
                // Doubling covers small writes, and the power-of-two size covers a single write
                // larger than double the capacity.
                ByteBuffer newBuffer = ByteBuffer.allocate(Math.max(this.buffer.capacity() << 1,
                        findByteCount(newcount)));
                this.buffer.flip();
                newBuffer.put(this.buffer);
                newBuffer.position(oldPosition);
                this.buffer = newBuffer;
            }
        }
    }

    /**
     * 从16开始，查找大于等于指定数的最小的2次幂.
     * 
     * @param count
     * @return
     */
    static final int findByteCount(int count) {
        // For example, count 600 steps through 16, 32, …, 512 and stops at 1024. Any count up to
        // 16 gives 16.
        int n = 1 << 4;
        while (n < count) {
            n <<= 1;
        }
        return n;
    }

    abstract static class PathMatcher {

        public abstract boolean match(String path);

        public static PathMatcher create(String pattern) {
            int idx = pattern.indexOf('*');
            if (idx < 0) {
                return new FullMatcher(pattern);
            }

            return new PrefixMatcher(pattern.substring(0, idx));
        }

        private static final class FullMatcher extends PathMatcher {

            private final String path;

            FullMatcher(String path) {
                this.path = path;
            }

            @Override
            public boolean match(String path) {
                // A null path never matches, because equals(null) is false.
                return this.path.equals(path);
            }

        }

        private static final class PrefixMatcher extends PathMatcher {

            private final String prefix;

            public PrefixMatcher(String prefix) {
                this.prefix = prefix;
            }

            @Override
            public boolean match(String path) {
                return path != null && path.startsWith(this.prefix);
            }
        }
    }

}
