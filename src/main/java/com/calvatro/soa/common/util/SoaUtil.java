/*
 * Name and path helpers; isBlankString delegates to this package's own StringUtils, not a library
 * class.
 */
package com.calvatro.soa.common.util;

/**
 * SOA 通用字符串与路径工具
 */
public class SoaUtil {

    private SoaUtil() {
    }

    /**
     * null、空串或只含空白字符时为 true
     */
    public static boolean isBlankString(String value) {
        return StringUtils.isBlank(value);
    }

    /**
     * 去掉名称中的所有空白字符（如 " order service " 变为 "orderservice"），null 原样返回。
     * 名称会被用作 ZooKeeper 节点名和 URL 路径的一部分，其中不能有空白。
     */
    public static String filterString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        // Character.isWhitespace also removes tabs and line breaks, but not the non-breaking space
        // U+00A0, which stays in the name.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 拼接父子路径，保证中间只有一个 '/'，例如 ("/Namespace", "shop") 与 ("/Namespace/", "/shop") 都得到 "/Namespace/shop"
     */
    public static String getChildFullPath(String parentPath, String child) {
        // Null parts count as empty, so (null, null) gives "/" and ("", "shop") gives "/shop";
        // every trailing and leading slash is removed, not just one.
        String parent = parentPath == null ? "" : parentPath;
        while (parent.endsWith("/")) {
            parent = parent.substring(0, parent.length() - 1);
        }
        String name = child == null ? "" : child;
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        return parent + "/" + name;
    }
}
