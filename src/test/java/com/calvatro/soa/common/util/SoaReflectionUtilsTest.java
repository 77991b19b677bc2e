package com.calvatro.soa.common.util;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class SoaReflectionUtilsTest {

    public interface Greeter {
        String greet(String name, int times, List<String> tags, long[] ids);
    }

    public static class GreeterImpl implements Greeter {
        @Override
        public String greet(String name, int times, List<String> tags, long[] ids) {
            return name;
        }

        @Override
        public String toString() {
            return "impl";
        }
    }

    @Test
    void signatureFormsAgree() throws Exception {
        Class<?>[] types = {String.class, int.class, List.class, long[].class};
        Method api = Greeter.class.getMethod("greet", types);
        Method impl = GreeterImpl.class.getMethod("greet", types);
        // Class name, method name, then parameter types as Class.getName(): long[] is "[J", and
        // generics are erased to java.util.List.
        String full = Greeter.class.getName() + ".greet(java.lang.String,int,java.util.List,[J)";
        assertEquals(full, SoaReflectionUtils.buildMethodSignature(api));
        assertEquals(full, SoaReflectionUtils.buildMethodSignature(api, false));
        assertEquals(full, SoaReflectionUtils.buildMethodSignature(api.getDeclaringClass(), api.getName(), api.getParameterTypes()));
        // without the class: interface and implementation match, as do the type names a client sends
        String bare = "greet(java.lang.String,int,java.util.List,[J)";
        List<String> names = Arrays.stream(types).map(Class::getName).collect(Collectors.toList());
        assertEquals(bare, SoaReflectionUtils.buildMethodSignature(api, true));
        assertEquals(bare, SoaReflectionUtils.buildMethodSignature(impl, true));
        // A null class with the type names a client sends gives the same bare form.
        assertEquals(bare, SoaReflectionUtils.buildMethodSignature(null, "greet", names));
        // With the class included, interface and implementation differ by declaring class.
        assertNotEquals(full, SoaReflectionUtils.buildMethodSignature(impl));
        // A null type list means no parameters: "run()".
        assertEquals("run()", SoaReflectionUtils.buildMethodSignature(null, "run", (List<String>) null));

        // Methods declared by Object count even when overridden; interface methods do not.
        assertTrue(SoaReflectionUtils.objectMethod(GreeterImpl.class.getMethod("toString")));
        assertTrue(SoaReflectionUtils.objectMethod(Object.class.getMethod("hashCode")));
        assertFalse(SoaReflectionUtils.objectMethod(impl));
    }
}
