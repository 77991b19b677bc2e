/*
 * Contract for turning a method's incoming arguments, read from a Hessian input stream, into an
 * argument array.
 */
package com.calvatro.soa.protocol.server;

import com.caucho.hessian.io.AbstractHessianInput;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Decode {
    public static final Logger LOG = LoggerFactory.getLogger(Decode.class);

    public Object[] decode(Method method, AbstractHessianInput in) throws Throwable;
}
