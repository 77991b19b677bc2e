/*
 * Null-tolerant string checks and conversions.
 */
package com.calvatro.soa.common.util;

/**
 * SOA 自带的字符串工具
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isBlank(String value) {
        // trim() drops only characters at or below U+0020, so a string of only non-breaking spaces
        // is not blank.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    /**
     * null 与空串视为相等，其余按 equals 比较
     */
    public static boolean nullStringEqual(String a, String b) {
        // Example: nullStringEqual(null, "") is true, but nullStringEqual(null, " ") is false,
        // since blanks are not trimmed.
        String left = a == null ? "" : a;
        String right = b == null ? "" : b;
        return left.equals(right);
    }

    /**
     * 把 '/' 换成 '_'，使整段路径能作为单个 ZooKeeper 节点名，例如 "/SOA/d/app" 变为 "_SOA_d_app"
     */
    public static String replaceSlash(String value) {
        return value == null ? null : value.replace('/', '_');
    }
}
