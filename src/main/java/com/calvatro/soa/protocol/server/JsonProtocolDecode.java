/*
 * Turns the arguments of a call into Java objects for the target method. Each argument is read
 * from the Hessian stream as a string holding JSON, then parsed by one Jackson mapper into the
 * method's declared generic parameter type. The mapper is configured once in the constructor and
 * afterwards only read.
 */
package com.calvatro.soa.protocol.server;

import com.caucho.hessian.io.AbstractHessianInput;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class JsonProtocolDecode implements Decode {

    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Only the last two settings affect parsing: JSON properties with no matching field are
     * skipped instead of failing, and fields of any visibility are bound directly, so parameter
     * classes need no setters.
     */
    public JsonProtocolDecode() {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    }

    /**
     * Reads one string per declared parameter, in order. A null string yields a null argument
     * without parsing; otherwise, for a parameter declared List<User>, the text [{"name":"a"}]
     * becomes a List holding one User.
     */
    @Override
    public Object[] decode(Method method, AbstractHessianInput in) throws Throwable {
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        Class[] paramClasses = new Class[types.length];
        for (int paramIndex = 0; paramIndex < paramClasses.length; paramIndex++) {//变参类型,无法从反射根据不到不到准确类型,统一用字符串来接收
            paramClasses[paramIndex] = String.class;
        }
        //调用输入对应类型的工具类解析输入流
        for (int i = 0; i < paramClasses.length; i++) {
            Object argument = in.readObject(paramClasses[i]);
            if (argument == null) {
                values[i] = null;
                continue;
            }
            Type paramType = types[i];
            // Built from the generic type rather than the raw class, so element types of
            // collections and maps are kept.
            JavaType realJavaType = this.mapper.getTypeFactory().constructType(paramType);
            values[i] = mapper.readValue(argument.toString(), realJavaType);
        }
        return values;
    }


    /**
     * Plain type arguments are collected in order and a nested parameterized argument is resolved
     * recursively; the raw class is then combined with the nested type if there was one, else with
     * the first plain argument. Any non-parameterized Type gives null.
     */
    private JavaType getJavaTypeFromType(Type actualType) {
        Object result = null;
        if (actualType instanceof ParameterizedType) {//参数化类型
            Class rawClass = getMainClass(actualType);
            Type[] typeArguments = ((ParameterizedType) actualType).getActualTypeArguments();//参数化类型数组
            Class[] typeClasses = new Class[typeArguments.length];//参数化类型为多个类型时
            int index = 0;
            JavaType innerJavaType = null;
            for (Type typeArgument : typeArguments) {
                if (typeArgument instanceof ParameterizedType) {//参数化类型为嵌套参数化类型
                    innerJavaType = getJavaTypeFromType(typeArgument);
                } else {
                    typeClasses[index++] = (Class) typeArgument;
                }
            }
            if (rawClass instanceof Class) {//Map或者对象的参数化类型
                if (innerJavaType == null) {
                    result = mapper.getTypeFactory().constructParametricType(rawClass, typeClasses[0]);
                } else {//参数化类型为嵌套参数化类型
                    result = mapper.getTypeFactory().constructParametricType(rawClass, innerJavaType);
                }
            } else {//List类参数化类型
                result = mapper.getTypeFactory().constructCollectionType(rawClass, typeClasses[0]);
            }
        }
        return (JavaType) result;
    }


    public Class<?> getMainClass(Type paramType){
        Type mainType = ((ParameterizedType)paramType).getRawType();
        return (Class<?>)mainType;
    }
}
