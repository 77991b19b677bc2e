/*
 * Resolves controller arguments from a JSON request body for handlers carrying SoaServiceRegister,
 * leaving servlet-native parameters to Spring. supportsParameter decides per parameter.
 * resolveArgument parses the body as one object when a method has a single such parameter, and as
 * a JSON array when it has two or more. In the array case the first served parameter reads and
 * parses the whole body and parks the values in a thread-local Argvs; later parameters of the same
 * call read their slot from it, and the one at maxIndex removes it.
 */
package com.calvatro.soa.cloud.mvc.resolver;

import com.alibaba.fastjson.JSON;
import com.calvatro.soa.annotation.SoaMethodRegister;
import com.calvatro.soa.annotation.SoaServiceRegister;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.annotation.ErrorsMethodArgumentResolver;
import org.springframework.web.method.annotation.SessionStatusMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.mvc.method.annotation.HttpEntityMethodProcessor;
import org.springframework.web.servlet.mvc.method.annotation.ServletRequestMethodArgumentResolver;
import org.springframework.web.servlet.mvc.method.annotation.ServletResponseMethodArgumentResolver;

/**
 * 参数解析器，支持原生参数，动态映射
 */
public class CloudHandlerMethodArgumentResolver implements HandlerMethodArgumentResolver{

    /**
     * These delegates are consulted only to recognise parameters Spring fills itself; their
     * resolveArgument is never called here.
     */
    HandlerMethodArgumentResolver servletRequestMethodArgumentResolver = new ServletRequestMethodArgumentResolver();

    HandlerMethodArgumentResolver servletResponseMethodArgumentResolver = new ServletResponseMethodArgumentResolver();

    HandlerMethodArgumentResolver errorsMethodArgumentResolver = new ErrorsMethodArgumentResolver();

    HandlerMethodArgumentResolver httpEntityMethodProcessor ;

    HandlerMethodArgumentResolver sessionStatusMethodArgumentResolver;

    public CloudHandlerMethodArgumentResolver() {
        // One converter suffices because the processor is only asked whether it supports a
        // parameter, never to read one.
        ArrayList<HttpMessageConverter<?>> httpMessageConverters = new ArrayList<>();
        httpMessageConverters.add(new ByteArrayHttpMessageConverter());
        httpEntityMethodProcessor = new HttpEntityMethodProcessor(httpMessageConverters);
        sessionStatusMethodArgumentResolver = new SessionStatusMethodArgumentResolver();
    }

    /**
     * 1，原生参数
     * 2，动态参数
     * 3，rest 转换
     */
    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Any parameter one of these would handle gets false, so Spring's own resolvers keep it;
        // such parameters are also left out of the JSON array built later.
        if ( servletRequestMethodArgumentResolver.supportsParameter(parameter)
            || servletResponseMethodArgumentResolver.supportsParameter(parameter)
            || errorsMethodArgumentResolver.supportsParameter(parameter)
            ||httpEntityMethodProcessor.supportsParameter(parameter)
            ||sessionStatusMethodArgumentResolver.supportsParameter(parameter)
        ) {
            return false;
        }

        // Found as the mapping finds them: merged lookup on the handler class and on the method; a
        // method-level SoaMethodRegister overrides the class-level switch.
        SoaServiceRegister soaServiceRegister = AnnotatedElementUtils.findMergedAnnotation(parameter.getContainingClass(), SoaServiceRegister.class);
        // Without the class-level annotation nothing is resolved from the body, whatever the
        // method declares.
        if (soaServiceRegister == null) {
            return false;
        }
        SoaMethodRegister soaMethodRegister = AnnotatedElementUtils.findMergedAnnotation(parameter.getMethod(), SoaMethodRegister.class);
        // if no SoaMethodRegister := soaMethodRegister == null
        if (soaMethodRegister == null) {
            return soaServiceRegister.restArgumentResolver().osoaInputStreamResolver();
        }
        return soaMethodRegister.restArgumentResolver().osoaInputStreamResolver();
    }

    /**
     * 核心逻辑：
     * 1，先判定
     * 2，如果属于needOpenContext ,创建contexts
     * 3，从context 中取出od
     */
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest, WebDataBinderFactory binderFactory)
            throws Exception {
        Object argument = null;
        // getContext 属于当前的是否已经获取
        Argvs argvs = ArgvContext.getContext();
        // A context here means an earlier parameter of this call already parsed the array, so the
        // value is only looked up by method index.
        if (argvs != null) {
            argument = argvs.getArgument(parameter.getParameterIndex());
            // The context is removed when the highest body index is served, so a later request on
            // the same thread starts fresh. If resolution stops before that index, the context
            // stays until CloudContextInterceptor.afterCompletion removes it.
            if (lastArgument(parameter)) {
                ArgvContext.remove();
            }
        } else {
            // 准备填充数据
            argvs = prepareArgumentContext(parameter, webRequest);
            // With exactly one body parameter the whole body is that value, e.g. {"name":"a"} for
            // a single User parameter, and no context is stored.
            if (argvs.needOpenContext()) {
                argument =  createArgumentContext(argvs, parameter, webRequest);
            } else {
                String params = getParam(webRequest);
                argument = JSON.parseObject(params, parameter.getGenericParameterType());
            }
        }
        return argument;
    }

    private Argvs prepareArgumentContext(MethodParameter parameter, NativeWebRequest webRequest) {
        Argvs argvs;
        argvs = ArgvContext.getContext();
        if (argvs != null) {
            return argvs;
        }
        // Builds one Argv per method parameter, native ones included, so argvMap keys equal method
        // indices. Example: (HttpServletRequest req, User u, int n) gives slot 0 unresolved, slots
        // 1 and 2 resolved, needResolveParamSize 2 and maxIndex 2.
        argvs = new Argvs();
        Method method = parameter.getMethod();
        Class<?>[] methodParameterTypes = method.getParameterTypes();
        Type[] genericParameterTypes = method.getGenericParameterTypes();
        int needResolveParamSize = 0;
        int maxIndex = 0;
        // Parameters that Spring resolves natively (request, response, locale, principal, session,
        // errors...) keep their slots but are excluded from the JSON array, so array position and
        // method index can differ.
        for (int i = 0; i < methodParameterTypes.length; i++) {
            Argv argv = new Argv();
            argv.index=i;
            // 判定 参数是否符合条件
            if (!supportsParameter(new MethodParameter(method, i).withContainingClass(parameter.getContainingClass()))) {
                argv.needResolve=false;
            } else {
                argv.needResolve=true;
                argv.type=genericParameterTypes[i];
                // maxIndex ends as the last parameter that this resolver serves; with none it
                // stays 0.
                maxIndex = i;
                needResolveParamSize++;
            }
            argvs.argvMap.put(i, argv);
        }
        argvs.needResolveParamSize = needResolveParamSize;
        argvs.maxIndex = maxIndex;
        return argvs;
    }

    /**
     * True for the highest body-served index; in the example above that is n at index 2.
     */
    private boolean lastArgument(MethodParameter parameter) {
        Argvs argvs = ArgvContext.getContext();
        return argvs != null && parameter.getParameterIndex() == argvs.maxIndex;
    }

    /**
     * Only valid when needOpenContext holds and no context exists yet; either condition failing
     * throws IllegalStateException.
     */
    private Object createArgumentContext(Argvs argvs, MethodParameter parameter, NativeWebRequest webRequest) throws Exception {
        Object argument = null;
        if (argvs.needOpenContext()) {
            // context 必须为空
            if (ArgvContext.getContext() != null) {
                throw new IllegalStateException(" cloud argument context has already opened");
            }

            try {
                // 读取 webRequest
                argvs.param = getParam(webRequest);
                argvs.convert2Object();
                argument = argvs.getArgument(parameter.getParameterIndex());
                // Stored only after parsing succeeds, so a parse failure leaves no thread-local
                // behind.
                ArgvContext.setContext(argvs);
            } catch (IOException e) {
                // IOExceptions are printed and rethrown unchanged; other exceptions propagate
                // without the trace.
                e.printStackTrace();
                throw e;
            }
        } else {
            throw new IllegalStateException(" cloud argument resolver no need open context");
        }
        return argument;
    }

    /**
     * One method parameter: its index, whether it comes from the body, its generic type, and after
     * parsing its value in param. Equality and hash use index alone, so two Argv with the same
     * index compare equal whatever their values.
     */
    public static class Argv {
        int index;
        boolean needResolve;
        Type type;
        Object param;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Argv argv = (Argv) o;
            return index == argv.index;
        }

        @Override
        public int hashCode() {
            return Objects.hash(index);
        }
    }

    public static class ArgvContext {
        /**
         * Per-thread holder of the parsed arguments for the call in progress; a context left in
         * place would be read by the next resolveArgument on this thread instead of that request's
         * body.
         */
        private static final ThreadLocal<Argvs> threadLocal=new ThreadLocal<>();

        public static void setContext(Argvs argvs) {
            threadLocal.set(argvs);
        }

        public static void remove() {
            threadLocal.remove();
        }

        public static Argvs getContext() {
            return threadLocal.get();
        }
    }

    public static class Argvs {
        /**
         * Keyed by method parameter index with an entry for every parameter; param holds the raw
         * body text, maxIndex the highest body-served index, and needResolveParamSize how many
         * values the JSON array must supply.
         */
        Map<Integer, Argv> argvMap = new HashMap<>();
        String param;
        int maxIndex;
        int needResolveParamSize; // 需要流解析的参数大小

        /**
         * 解析参数为对象，根据 index 继续填充
         */
        public void convert2Object() {
            // 这是数组
            Type[] typesArray = new Type[needResolveParamSize];
            // 数组需要填充的index
            List<Integer> indexList =new ArrayList<>();
            AtomicInteger typesArrayIndex = new AtomicInteger(0);
            // Pairs array positions with method indices in the map's iteration order, which for a
            // HashMap of small Integer keys is ascending; in the example the types are [User, int]
            // and indexList [1, 2], so [{"name":"a"},5] sets slot 1 to a User and slot 2 to 5.
            argvMap.forEach((index, argv) -> {
                if (argv.needResolve) {
                    typesArray[typesArrayIndex.getAndIncrement()] = argv.type;
                    indexList.add(index);
                }
            });
            List<Object> objectList = JSON.parseArray(param, typesArray);
            // A null result leaves every param null.
            if (objectList != null) {
                for (int i = 0; i < objectList.size(); i++) {
                    argvMap.get(indexList.get(i)).param=objectList.get(i);
                }
            }
        }

        public Object getArgument(int parameterIndex) {
            Argv argv = argvMap.get(parameterIndex);
            if (argv == null) {
                return null;
            }
            return argv.param;
        }

        public boolean needOpenContext() {
            // Two or more body parameters mean the body is a JSON array shared across several
            // resolveArgument calls; one means the body is that value alone.
            return needResolveParamSize >= 2;
        }
    }

    private String getParam(NativeWebRequest webRequest) throws IOException {
        HttpServletRequest servletRequest = webRequest.getNativeRequest(HttpServletRequest.class);
        String encoding = servletRequest.getCharacterEncoding();
        return getParam(servletRequest.getInputStream(), encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding));
    }

    private String getParam(InputStream inputStream, Charset charset) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charset));
        StringBuilder sb = new StringBuilder();
        String line = null;
        // 是否读取到数据
        boolean gotData = false;
        // readLine drops line breaks, so a multi-line body is joined without separators; this
        // still works for JSON. The request's charset is used, UTF-8 when it names none.
        while (( line = bufferedReader.readLine())!=null) {
            sb.append(line);
            gotData = true;
        }
        // Closing the reader also closes the request input stream, so the body cannot be read
        // again in this request.
        bufferedReader.close();
        // null, not an empty string, marks a body with no data.
        return gotData ? sb.toString() : null;
    }
}
