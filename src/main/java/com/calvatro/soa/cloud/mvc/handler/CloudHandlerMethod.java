/*
 * Marker subclass of Spring's HandlerMethod that adds no behaviour. Its type alone lets
 * CloudRequestMappingHandlerAdapter recognise cloud handlers, because that adapter accepts only
 * instances of this class. Each constructor passes its arguments straight to the matching
 * superclass constructor.
 */
package com.calvatro.soa.cloud.mvc.handler;

import java.lang.reflect.Method;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.web.method.HandlerMethod;

public class CloudHandlerMethod extends HandlerMethod {

    public CloudHandlerMethod(Object bean, Method method) {
        super(bean, method);
    }

    public CloudHandlerMethod(Object bean, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
        super(bean, methodName, parameterTypes);
    }

    public CloudHandlerMethod(String beanName, BeanFactory beanFactory, Method method) {
        super(beanName, beanFactory, method);
    }

    public CloudHandlerMethod(HandlerMethod handlerMethod) {
        super(handlerMethod);
    }

}
