package com.calvatro.soa.protocol.server;

import com.caucho.hessian.io.AbstractHessianInput;

import java.lang.reflect.Method;

/**
 * Each argument arrives as a Hessian object of the declared parameter class, read in parameter
 * order.
 */
public class HessianProtocolDecode implements Decode {

    @Override
    public Object[] decode(Method method, AbstractHessianInput in) throws Throwable {
        // Reads exactly one value per declared parameter, in parameter order. A method without
        // parameters reads nothing and returns an empty array.
        Class<?>[] paramClasses = method.getParameterTypes();
        Object[] values = new Object[paramClasses.length];
        for (int i = 0; i < paramClasses.length; i++) {
            values[i] = in.readObject(paramClasses[i]);
        }
        return values;
    }
}
