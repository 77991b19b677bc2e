package com.calvatro.soa.client.util;

/**
 * Type name helpers shared by the REST client and the export mapping, so both sides build the
 * same service path.
 */
public class TypeUtils {

    private TypeUtils() {
    }

    /**
     * Simple name of a type name: the part after the last '.' and, for nested classes, after the
     * last '$'. com.x.HelloService, HelloService and com.x.Outer$HelloService all give
     * HelloService. Null and "" are returned as they are.
     */
    public static String simpleType(String typeName) {
        if (typeName == null || typeName.isEmpty()) {
            return typeName;
        }
        // Trimmed first, so spaces never reach the result. When '.' or '$' is absent, lastIndexOf
        // gives -1 and the whole name is kept.
        String simple = typeName.trim();
        simple = simple.substring(simple.lastIndexOf('.') + 1);
        return simple.substring(simple.lastIndexOf('$') + 1);
    }
}
