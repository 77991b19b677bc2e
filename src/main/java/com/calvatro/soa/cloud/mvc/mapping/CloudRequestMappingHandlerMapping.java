/*
 * Builds Spring MVC request mappings for beans annotated with SoaServiceRegister, deriving URL
 * paths from the exported interface, the version and the method name rather than from
 * request-mapping annotations. During handler detection, each handler class gets one
 * ClassOverrideInfo, kept in a static cache. getMappingForMethod uses it to drop methods that are
 * not declared on the interface and to spot overloaded names, which are mapped by an MD5 of their
 * signature instead of their plain name. After the superclass has registered every mapping in
 * afterPropertiesSet, the cache is cleared and a CloudMappingExporter adds its query endpoints to
 * this same mapping. Handlers found for a request are wrapped in CloudHandlerMethod.
 */
package com.calvatro.soa.cloud.mvc.mapping;

import com.google.common.annotations.VisibleForTesting;
import com.calvatro.soa.annotation.SoaMethodRegister;
import com.calvatro.soa.annotation.SoaServiceRegister;
import com.calvatro.soa.client.util.TypeUtils;
import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.cloud.mvc.handler.CloudHandlerMethod;
import com.calvatro.soa.cloud.mvc.mapping.export.CloudMappingExporter;
import com.calvatro.soa.cloud.util.MD5Utils;
import com.calvatro.soa.common.util.SoaReflectionUtils;

import io.reactivex.Flowable;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.curator.x.discovery.ServiceDiscovery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public  class CloudRequestMappingHandlerMapping extends RequestMappingHandlerMapping {

    private static final Logger log = LoggerFactory.getLogger(CloudRequestMappingHandlerMapping.class);

    /**
     * Static cache keyed by handler class, filled lazily while getMappingForMethod runs and
     * emptied by afterPropertiesSet once detection is done.
     */
    @VisibleForTesting
    static Map<Class, ClassOverrideInfo> classOverrideInfoMap = new ConcurrentHashMap<>(16);

    /**
     * Shared matcher used by combineAll; combine joins two segments with one slash and returns the
     * other side unchanged when one side is empty or null.
     */
    private static AntPathMatcher antPathMatcher = new AntPathMatcher();

    /**
     * Optional and may be null; it is only handed to CloudMappingExporter, whose ZooKeeper query
     * then answers with an error text.
     */
    @Autowired(required = false)
    private ServiceDiscovery<ZookeeperInstance> serviceDiscovery;
    /**
     * Supplies the cloud context path that prefixes every generated path and every exporter
     * endpoint.
     */
    @Autowired(required = false)
    private DiscoveryClientProperties properties;

    /**
     * Turns a String into a one-element stream and a String[] into a stream of its elements; any
     * other type yields null.
     */
    private static Flowable<? extends Serializable> applyPath(Serializable x) {
        if (x instanceof String) {
            return Flowable.just(x);
        }
        if (x.getClass().isArray()) {
            String[] arr = (String[]) x;
            return Flowable.fromArray(arr);
        }
        return null;
    }

    /**
     * Folds the segments from an empty start through AntPathMatcher.combine, so null or empty
     * segments are skipped: ("/cloud", "UserService", null, "getUser") gives
     * "/cloud/UserService/getUser". Fewer than two segments is rejected with
     * IllegalArgumentException.
     */
    @VisibleForTesting
    private static String combineAll(String... paths) {
        if (paths.length < 2) {
            throw new IllegalArgumentException(" path[] need combined length must >= 2 ,current path[] is "
                    + Arrays.toString(paths));
        }
        String result = "";
        for (String path : paths) {
            result = antPathMatcher.combine(result, path);
        }
        return result;
    }

    /**
     * Only bean types that carry SoaServiceRegister (found through AnnotationUtils.findAnnotation)
     * are scanned for handler methods by this mapping.
     */
    @Override
    protected boolean isHandler(Class<?> beanType) {
        return AnnotationUtils.findAnnotation(beanType, SoaServiceRegister.class) != null;
    }

    /**
     * A null return leaves the method unmapped; methods inherited from Object, opted out, or
     * absent from the export interface all return null.
     */
    @Override
    protected RequestMappingInfo getMappingForMethod(Method method, Class<?> handlerType) {
        if (SoaReflectionUtils.objectMethod(method)) {
            return null;
        }
        SoaMethodRegister soaMethodRegister = AnnotatedElementUtils.findMergedAnnotation(method, SoaMethodRegister.class);
        // 判断方法 是否可以自动化发布服务
        if (soaMethodRegister != null) {
            if (soaMethodRegister.ignoreExportSOA()) {
                return null;
            }
        }
        // Double-checked lookup so each class is analysed once, even under concurrent detection;
        // the first read needs no lock because the map is a ConcurrentHashMap.
        ClassOverrideInfo classOverrideInfo = classOverrideInfoMap.get(handlerType);
        if (classOverrideInfo == null) {
            synchronized (classOverrideInfoMap) {
                classOverrideInfo = classOverrideInfoMap.get(handlerType);
                if (classOverrideInfo == null) {
                    classOverrideInfo = new ClassOverrideInfo(handlerType);
                    classOverrideInfoMap.put(handlerType, classOverrideInfo);
                }
            }
        }
        SoaServiceRegister soaServiceRegister = classOverrideInfo.soaServiceRegister;

        //判断 class 是否可以 发布服务
        if (soaServiceRegister != null) {
            // The class-level opt-out is checked only after the cache entry is built, because the
            // annotation is read from ClassOverrideInfo.
            if (soaServiceRegister.ignoreExportSOA()) {
                return null;
            }
        }
        //判断方法是否 位于 接口定义中 不在接口中的方法不做映射
        if (!classOverrideInfo.allMethodSignatures.contains(SoaReflectionUtils.buildMethodSignature(method, true))) {
            return null;
        }

        // 判断方法是否为 覆写的方法 如果不是 方法映射为方法名 覆写方法为方法签名信息 md5
        boolean overrideMethod = classOverrideInfo.overrideMethod.contains(method.getName());

        return RequestMappingInfo
                .paths(mappingUrl(classOverrideInfo.interfaceClass, soaServiceRegister, method, soaMethodRegister, overrideMethod))
                .build();
    }



    /**
     * Builds the cross product of interface segments and method segments. Example: with interface
     * segment UserService, class path {"user"}, version "1.0", method getUser with path {"get"}
     * and context "/cloud", this yields /cloud/UserService/1.0/getUser,
     * /cloud/UserService/1.0/get, /cloud/user/1.0/getUser and /cloud/user/1.0/get.
     */
    private String[] mappingUrl(Class interfaceClass, SoaServiceRegister soaServiceRegister, Method method, SoaMethodRegister soaMethodRegister, boolean overrideMethod) {
        String interfaceName = TypeUtils.simpleType(interfaceClass.getSimpleName());
        String methodName = "";
        String version = null;

        Flowable interfacePathStream = null;
        Flowable methodPathStream = null;

        if (!overrideMethod) {
            methodName = method.getName();
        } else {
            //如果方法发生重载 方法签名 生成 MD5算出 作为路径
            String methodSign = SoaReflectionUtils.buildMethodSignature(method, true);
            // Every overload of a name, including the first one seen, gets a hex MD5 of its full
            // signature, so overloads never share a path.
            methodName = MD5Utils.md5Hex(methodSign);
        }

        interfacePathStream = Flowable.just(interfaceName);
        if (soaServiceRegister != null) {
            // The version exists only when the class is annotated; otherwise it stays null and
            // combineAll drops that segment.
            version = soaServiceRegister.version();
            interfacePathStream = interfacePathStream.concatWith(Flowable.fromArray(soaServiceRegister.path()));
        }

        methodPathStream = Flowable.just(methodName);
        if (soaMethodRegister != null) {
            methodPathStream = methodPathStream.concatWith(Flowable.fromArray(soaMethodRegister.path()));
        }


        List<String> res = new ArrayList<>();
        // Copies into effectively final locals so the lambda below can capture them.
        Flowable finalMethodPathStream = methodPathStream;
        String finalVersion = version;
        // just, fromArray and concatWith emit synchronously, so forEach has filled res before it
        // is converted to an array.
        interfacePathStream.forEach(x -> finalMethodPathStream.forEach(y -> res.add(combineAll(properties.getCloudContextPath(), (String) x, finalVersion, (String) y))));
        return res.toArray(new String[res.size()]);
    }



    /**
     * Wrapping only non-null results keeps the null that lets the dispatcher try the next mapping.
     */
    @Override
    protected HandlerMethod getHandlerInternal(HttpServletRequest request) throws Exception {

        HandlerMethod handlerMethod = super.getHandlerInternal(request);

        return handlerMethod == null ? null : new CloudHandlerMethod(handlerMethod);
    }

    /**
     * Left empty so that MappedInterceptor beans from the context are not attached to this
     * mapping.
     */
    @Override
    protected void detectMappedInterceptors(List<HandlerInterceptor> mappedInterceptors) {
    }

    /**
     * Order matters: the superclass call runs detection, which fills the cache; the cache is then
     * dropped because it is needed only during detection; the exporter's endpoints are added last
     * through registerMapping.
     */
    @Override
    public void afterPropertiesSet() {
        super.afterPropertiesSet();
        clearCacheMap();
        //在加载完成 handlerMethods 信息后 注册映射及实例信息的查询接口
        new CloudMappingExporter(serviceDiscovery, this, properties).registerPathInfo();
    }


    private void clearCacheMap() {
        classOverrideInfoMap.clear();
    }

    /**
     * Per-class analysis: the export interface, the class-level annotation, every interface method
     * signature, and the names declared more than once.
     */
    public static class ClassOverrideInfo {
        SoaServiceRegister soaServiceRegister;
        Class clazz;
        Class interfaceClass;
        Set<String> allMethodSignatures;
        Set<String> overrideMethod;

        /**
         * The interface is resolved first because the methods are read from it. getMethods
         * includes inherited public methods, so find(String) and find(Long) put "find" into
         * overrideMethod.
         */
        public ClassOverrideInfo(Class clazz) {

            initInterfaceClass(clazz);
            soaServiceRegister = AnnotatedElementUtils.findMergedAnnotation(clazz, SoaServiceRegister.class);
            this.clazz = clazz;
            Method[] methods = interfaceClass.getMethods();
            overrideMethod = new HashSet<>();
            allMethodSignatures = new HashSet<>();

            Set<String> allMethod = new HashSet<>();

            for (Method m : methods) {
                //排除 Object 中的 方法
                if (SoaReflectionUtils.objectMethod(m)) {
                    continue;
                }
                allMethodSignatures.add(SoaReflectionUtils.buildMethodSignature(m, true));

                boolean added = allMethod.add(m.getName());
                //添加失败，说明 其为覆写方法
                if (!added) {
                    overrideMethod.add(m.getName());
                }
            }
        }


        private void initInterfaceClass(Class clazz) {
            this.interfaceClass = getExportInterfaceClass(clazz);
        }

        /**
         * An interfaceClass set on the annotation wins over the handler being an interface itself.
         * If no interface is found, or the annotation gives void.class, the handler type itself is
         * exported and an info line is logged.
         */
        public static Class<?> getExportInterfaceClass(Class handlerType) {
            Class<?> interfaceClass = null;
            if (handlerType.isInterface()) {
                interfaceClass = handlerType;
            }
            SoaServiceRegister soaServiceRegister = AnnotatedElementUtils.findMergedAnnotation(handlerType, SoaServiceRegister.class);
            if (soaServiceRegister != null) {
                interfaceClass = soaServiceRegister.interfaceClass();
            }

            if (interfaceClass == null || interfaceClass == void.class) {
                if (log.isInfoEnabled()) {
                    log.info("handlerType :{} got no interface , soa will report {} as rpc server ", handlerType, handlerType.getSimpleName());
                }
                interfaceClass = handlerType;
            }
            return interfaceClass;
        }

        public SoaServiceRegister getSoaServiceRegister() {
            return soaServiceRegister;
        }

        public Class getClazz() {
            return clazz;
        }

        public Class getInterfaceClass() {
            return interfaceClass;
        }

        public Set<String> getAllMethodSignatures() {
            return allMethodSignatures;
        }

        public Set<String> getOverrideMethod() {
            return overrideMethod;
        }
    }

}
