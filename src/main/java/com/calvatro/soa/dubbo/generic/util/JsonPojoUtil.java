/*
 * Converts arguments of a generic call into the target method's declared parameter types. It does
 * this by a fastjson round trip: write the argument as JSON, then read it back as the generic
 * type. It also turns a result value into a JSON string. Conversion errors are logged with the
 * method signature and rethrown as a RuntimeException.
 */
package com.calvatro.soa.dubbo.generic.util;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.calvatro.soa.common.util.SoaReflectionUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonPojoUtil {

    private static final Logger logger = LoggerFactory.getLogger(JsonPojoUtil.class);

    private static ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    }

    /**
     * 把调用参数按方法的泛型参数类型转换为实际对象
     *
     * @param args                  调用参数，转换结果写回此数组
     * @param params                参数类型
     * @param genericParameterTypes 泛型参数类型，按此类型解析
     * @param method                被调用方法，用于错误日志
     * @return 转换后的参数
     */
    public static Object[] realize(Object[] args, Class<?>[] params, Type[] genericParameterTypes,Method method){
        // The loop runs over genericParameterTypes, so args must be at least that long. Each
        // converted value overwrites args[i] in place, and the same array is returned.
        for (int i = 0; i < genericParameterTypes.length; i++) {
            Object argv = args[i];
            if (argv == null) {
                args[i] = null;
            } else {
                //非字符串参数先转为json
                if(!(argv instanceof String) ) {
                    argv = JSON.toJSONString(argv);
                }
                try {
                    args[i] = JSON.parseObject(argv.toString(), genericParameterTypes[i]);
                } catch (Exception e) {
                    String methodInfo = null;
                    if (method != null) {
                        methodInfo = SoaReflectionUtils.buildMethodSignature(method);
                    }
                    if (logger.isErrorEnabled()) {
                        logger.error("can not resolve methodName :{} json data :{} for type:{}", methodInfo, argv, genericParameterTypes[i]);
                    }
                    // Failure stops the loop, leaving earlier slots already converted.
                    throw new  RuntimeException("can not resolve json data ",e);
                }
            }
        }
        return args;
    }

    /**
     * 把对象转为json字符串
     */
    public static Object generalize(Object value){
        return JSON.toJSONString(value);
    }

}
