/*
 * Builds the client-side call configuration for an interface marked with SoaServiceClient by
 * reading its service, method and parameter annotations through reflection. The four-argument
 * constructor stores the context and class, then runs initServiceConfig, which calls
 * initRestProxyConfig, and only after that initMethodConfig, so service-level fields are set
 * before any method is processed. initMethodConfig first finds overloaded method names, then for
 * each public method builds an AnnotationMethodConfig into specialMethodConfig and passes it to
 * initParameterConfig. initParameterConfig records parameter type names and per-argument settings
 * in methodParameterMapping and sets the method's request path. Both maps come from
 * AnnotationBaseConfig and are keyed by SoaReflectionUtils.buildMethodSignature(method).
 */
package com.calvatro.soa.client.annotation.data;

import com.calvatro.soa.client.annotation.SoaMethodClient;
import com.calvatro.soa.client.annotation.SoaMethodParam;
import com.calvatro.soa.client.annotation.SoaServiceClient;
import com.calvatro.soa.client.annotation.config.SoaJsonCallGlobalConfig;
import com.calvatro.soa.client.util.TypeUtils;
import com.calvatro.soa.cloud.util.MD5Utils;
import com.calvatro.soa.common.util.SoaReflectionUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.ArrayUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

public class AnnotationProxyConfig extends AnnotationBaseConfig {

    /**
     * initServiceConfig never leaves this empty: explicit versions win, otherwise it is {"0.1"}
     * when useDubbo is set and {""} when it is not.
     */
    private String[] serviceVersion;

    /**
     * Either the annotation's beanNames or a single name derived from the class's simple name.
     */
    private String[] beanNames;

    /**
     * Service-level path chosen in initRestProxyConfig from the annotation, the interface's
     * RequestMapping or type-name fallbacks.
     */
    private String path;

    /**
     * Taken from the annotation's name(); construction throws IllegalArgumentException when that
     * is empty.
     */
    private String serviceId;

    private String contextPath;

    private Boolean appendContextPath;


    public AnnotationProxyConfig(SoaServiceClient soaServiceClient, Class clazz, SoaJsonCallGlobalConfig jsonCallGlobalConfig) {
        // Delegates with a null ApplicationContext, so applicationContext stays null for configs
        // built this way.
        this(soaServiceClient, clazz, jsonCallGlobalConfig, null);
    }

    public AnnotationProxyConfig(SoaServiceClient soaServiceClient, Class clazz, SoaJsonCallGlobalConfig jsonCallGlobalConfig, ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        this.proxyClass = clazz;
        this.soaServiceClient = soaServiceClient;
        // Service setup runs first, so a missing service name fails construction before any method
        // config is built.
        initServiceConfig(soaServiceClient, clazz, jsonCallGlobalConfig);
        initMethodConfig(clazz);
    }

    /**
     * Uses getMethods, so only public methods are included, inherited ones among them.
     */
    private void initMethodConfig(Class clazz) {
        Method[] methods = clazz.getMethods();
        Set<String> override = new HashSet<>();
        Set<String> methodNameSet = new HashSet<>();
        // First pass marks names seen more than once; for say(String) and say(String, int), "say"
        // lands in override and both methods later get hashed paths.
        for (Method m : methods) {
            if (!methodNameSet.add(m.getName())) {
                override.add(m.getName());
            }
        }
        for (Method method : methods) {
            AnnotationMethodConfig methodConfig = new AnnotationMethodConfig();
            methodConfig.setName(method.getName());
            SoaMethodClient methodClient = AnnotatedElementUtils.findMergedAnnotation(method, SoaMethodClient.class);
            // SoaMethodClient is looked up as a merged annotation, so meta-annotations count;
            // without it the AnnotationMethodConfig defaults for timeout, retries and the rest
            // stay in place.
            if (methodClient != null) {
                methodConfig.setTimeout(methodClient.timeout());
                methodConfig.setRetries(methodClient.retries());
                methodConfig.setMerger(methodClient.merger());
                methodConfig.setValidation(methodClient.validation());
                methodConfig.setLoadbalance(methodClient.loadbalance());
                methodConfig.setSpecificVersion(methodClient.specificVersion());
            }
            methodConfig.setMethod(getRequestMethod(method));
            String methodSignature = SoaReflectionUtils.buildMethodSignature(method);
            // The same object is stored before initParameterConfig sets its path, so the map entry
            // still ends up with the path.
            specialMethodConfig.put(methodSignature, methodConfig);

            initParameterConfig(method, override.contains(method.getName()), methodConfig);

        }

    }

    /**
     * Leaves parameterTypes null unless the method name is overloaded or some parameter gives a
     * non-empty SoaMethodParam type; the method's path is hashed only in the overloaded case.
     */
    private void initParameterConfig(Method method, boolean isOverride, AnnotationMethodConfig methodConfig) {
        String methodSignature = SoaReflectionUtils.buildMethodSignature(method);
        // Placeholder entry; every branch below replaces it with a real AnnotationArgumentsConfig.
        methodParameterMapping.put(methodSignature, null);
        String[] parameterTypes = null;
        List<AnnotationArgumentConfig> annotationArgumentConfigs = new ArrayList<>();
        Class<?>[] oldParameterTypes = method.getParameterTypes();
        if (oldParameterTypes != null && oldParameterTypes.length != 0) {
            Annotation[][] paramAnnotations = method.getParameterAnnotations();
            if (paramAnnotations != null) {
                boolean imitatedOverride = false;
                parameterTypes = new String[oldParameterTypes.length];
                for (int j = 0; j < oldParameterTypes.length; j++) {
                    parameterTypes[j] = oldParameterTypes[j].getName();
                }
                // Index j lines up with getParameters()[j] used below, so each argument config is
                // paired with its own parameter's name.
                for (int j = 0; j < paramAnnotations.length; j++) {
                    // One argument config per parameter, filled from its SoaMethodParam if any.
                    AnnotationArgumentConfig argumentConfig = new AnnotationArgumentConfig();
                    for (Annotation specificAnnotation : paramAnnotations[j]) {
                        if (specificAnnotation instanceof SoaMethodParam) {
                            String parameterType = ((SoaMethodParam) specificAnnotation).type();
                            // A non-empty declared type replaces the Java class name at j and
                            // counts as an override, so the type list is kept even when the name
                            // is unique; an empty type leaves the class name but is still copied
                            // into argsType.
                            if (!"".equals(parameterType)) {
                                parameterTypes[j] = parameterType;
                                imitatedOverride = true;
                            }
                            argumentConfig.setDefaultValue(((SoaMethodParam) specificAnnotation).defaultValue());
                            argumentConfig.setNotNull(((SoaMethodParam) specificAnnotation).notNull());
                            argumentConfig.setArgsType(parameterType);
                        }
                    }
                    argumentConfig.setName(getParamName(method.getParameters()[j]));
                    annotationArgumentConfigs.add(argumentConfig);
                }
                // A unique method with no declared types keeps no type list; for example,
                // find(String) without SoaMethodParam types ends up with null parameterTypes.
                if (!isOverride && !imitatedOverride) {
                    parameterTypes = null;
                }
            } else {
                if (isOverride) {
                    parameterTypes = new String[oldParameterTypes.length];
                    for (int i = 0; i < oldParameterTypes.length; i++) {
                        parameterTypes[i] = oldParameterTypes[i].getName();
                    }
                }
            }
            // The hashed path needs a real overload; a unique method that only declared types
            // keeps its plain path.
            if (parameterTypes != null && isOverride) {
                methodConfig.setPath(getRequestPath(method, Arrays.asList(parameterTypes), true));
            } else {
                methodConfig.setPath(getRequestPath(method, Collections.emptyList(), false));

            }
            // parameterTypes may be null here, which is how a unique, untyped method is recorded.
            AnnotationArgumentsConfig annotationArgumentsConfig = new AnnotationArgumentsConfig(parameterTypes, isOverride, annotationArgumentConfigs);
            methodParameterMapping.put(methodSignature, annotationArgumentsConfig);
        } else {
            // A no-argument method gets an empty type array and no argument list; if its name is
            // overloaded, the path is the hash of the name with an empty type list.
            methodParameterMapping.put(methodSignature, new AnnotationArgumentsConfig(new String[]{}, isOverride, null));
            methodConfig.setPath(getRequestPath(method, Collections.emptyList(), isOverride));
        }
    }

    /**
     * Name order: a non-empty SoaMethodParam value, then a non-empty RequestParam value, then the
     * reflective name, which is argN unless the class was compiled with parameter names.
     */
    private String getParamName(Parameter parameter) {
        SoaMethodParam methodParam = AnnotatedElementUtils.findMergedAnnotation(parameter, SoaMethodParam.class);
        if (methodParam != null && !StringUtils.isEmpty(methodParam.value())) {
            return methodParam.value();
        }
        RequestParam requestParam = AnnotatedElementUtils.findMergedAnnotation(parameter, RequestParam.class);
        if (requestParam != null && !StringUtils.isEmpty(requestParam.value())) {
            return requestParam.value();
        }
        return parameter.getName();
    }

    /**
     * Default bean name is the lower-cased simple name, e.g. com.x.HelloService gives
     * "helloService", and "soaServiceClient.helloService" when useRest is set.
     */
    private void initServiceConfig(SoaServiceClient soaServiceClient, Class clazz, SoaJsonCallGlobalConfig jsonCallGlobalConfig) {
        String originalClassName = clazz.getName();
        String defaultBeanName = originalClassName.substring(originalClassName.lastIndexOf(".") + 1, originalClassName.length());
        defaultBeanName = defaultBeanName.substring(0, 1).toLowerCase() + defaultBeanName.substring(1);
        if (soaServiceClient.useRest()) {
            defaultBeanName = "soaServiceClient." + defaultBeanName;
        }
        this.proxyClass = clazz;
        String[] serviceVersions = soaServiceClient.serviceVersion();
        if (ArrayUtils.isEmpty(serviceVersions)) {
            if (soaServiceClient.useDubbo()) {
                this.serviceVersion = new String[]{"0.1"};
            } else {
                this.serviceVersion = new String[]{""};
            }
        } else {
            this.serviceVersion = serviceVersions;
        }
        // Runs before the bean names are chosen and throws if the annotation has no name.
        initRestProxyConfig(soaServiceClient, clazz);
        if (ArrayUtils.isNotEmpty(soaServiceClient.beanNames())) {
            this.beanNames = soaServiceClient.beanNames();
        } else {
            beanNames = new String[]{defaultBeanName};
        }

    }

    /**
     * Later checks override earlier ones: serviceClient.path() is replaced by the interface's
     * first RequestMapping value, and only an empty result falls back to the simple type of
     * interfaceName, then serviceName, then the class name.
     */
    private void initRestProxyConfig(SoaServiceClient serviceClient, Class interfaceClass) {
        RequestMapping requestMapping = AnnotatedElementUtils.findMergedAnnotation(interfaceClass, RequestMapping.class);
        // serviceId is assigned inside the condition; checking for null first means a null client
        // raises IllegalArgumentException instead of a NullPointerException from name().
        if (serviceClient == null || StringUtils.isEmpty(serviceId = serviceClient.name())) {
            throw new IllegalArgumentException("serviceId or name must not be null");
        }
        contextPath = serviceClient.contextPath();
        appendContextPath = serviceClient.appendContextPath();

        String path = "";

        if (StringUtils.isEmpty(path)) {
            path = serviceClient.path();
        }
        if (requestMapping != null && requestMapping.value().length > 0) {
            path = requestMapping.value()[0];
        }
        if (StringUtils.isEmpty(path)) {
            path = TypeUtils.simpleType(serviceClient.interfaceName());
        }
        if (StringUtils.isEmpty(path)) {
            path = TypeUtils.simpleType(serviceClient.serviceName());
        }
        if (StringUtils.isEmpty(path)) {
            path = TypeUtils.simpleType(interfaceClass.getName());
        }
        this.path = path;
    }


    /**
     * SoaMethodClient's method wins whenever that annotation is present, even if RequestMapping
     * also gives one; otherwise the first RequestMapping method is used, and POST covers both an
     * absent mapping and an empty method list.
     */
    private RequestMethod getRequestMethod(Method method) {
        SoaMethodClient methodClient = AnnotatedElementUtils.findMergedAnnotation(method, SoaMethodClient.class);
        if (methodClient != null) {
            return methodClient.method();
        }
        RequestMapping requestMapping = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
        if (requestMapping != null && requestMapping.method().length > 0) {
            return requestMapping.method()[0] == null ? RequestMethod.POST : requestMapping.method()[0];
        }
        return RequestMethod.POST;
    }


    /**
     * Priority from lowest to highest: the MD5 hex of the class-less signature for overloads, the
     * first RequestMapping path, then a non-empty SoaMethodClient path; an empty result falls back
     * to the plain method name.
     */
    private String getRequestPath(Method method, List<String> paramTypes, boolean isOverride) {
        String path = "";
        if (isOverride) {
            path = MD5Utils.md5Hex(SoaReflectionUtils.buildMethodSignature(null, method.getName(), paramTypes));
        }
        RequestMapping requestMapping = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
        if (requestMapping != null && requestMapping.path().length > 0) {
            path = requestMapping.path()[0];
        }
        SoaMethodClient methodClient = AnnotatedElementUtils.findMergedAnnotation(method, SoaMethodClient.class);
        if (methodClient != null && !StringUtils.isEmpty(methodClient.path())) {
            path = methodClient.path();
        }
        return StringUtils.isEmpty(path) ? method.getName() : path;
    }


    public void method1(@Value("name") String name, String age) {

    }

    /**
     * Builds a two-String signature and prints its MD5 four ways: raw digest bytes as a String and
     * as hex, once with commons-codec and once with Spring's DigestUtils.
     */
    public static void main(String[] args) throws Exception {
        String methodSign = SoaReflectionUtils.buildMethodSignature(null, "com.calvatro.soa.example.client.service.HelloService", Arrays.asList("java.lang.String", "java.lang.String"));
        System.out.println(new String(org.apache.commons.codec.digest.DigestUtils.md5(methodSign)));
        System.out.println(DigestUtils.md5Hex(methodSign));
        System.out.println(new String(org.springframework.util.DigestUtils.md5Digest(methodSign.getBytes())));
        System.out.println(org.springframework.util.DigestUtils.md5DigestAsHex(methodSign.getBytes()));
    }

    /**
     * Returns the field's own array, so changes through the result affect this config.
     */
    public String[] getServiceVersion() {
        return serviceVersion;
    }

    public String[] getBeanNames() {
        return beanNames;
    }

    public String getPath() {
        return path;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getContextPath() {
        return contextPath;
    }

    /**
     * Boxed Boolean copied from the annotation during construction, so it is non-null unless set
     * to null later.
     */
    public Boolean getAppendContextPath() {
        return appendContextPath;
    }

    public void setServiceVersion(final String[] serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    public void setBeanNames(final String[] beanNames) {
        this.beanNames = beanNames;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public void setServiceId(final String serviceId) {
        this.serviceId = serviceId;
    }

    public void setContextPath(final String contextPath) {
        this.contextPath = contextPath;
    }

    public void setAppendContextPath(final Boolean appendContextPath) {
        this.appendContextPath = appendContextPath;
    }
}
