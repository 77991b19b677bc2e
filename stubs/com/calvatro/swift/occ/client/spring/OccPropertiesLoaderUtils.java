// Stand-in for the maker's OCC configuration-centre client (com.calvatro.swift.occ.client.spring
// .OccPropertiesLoaderUtils): reads settings from System properties, then environment variables,
// instead of the configuration centre; not the real library.
package com.calvatro.swift.occ.client.spring;

import java.util.Locale;

/**
 * 配置读取: a key is looked up as a System property, then as an environment variable under the
 * same name or its upper-case form with '.' and '-' as '_' (soa.server.x -> SOA_SERVER_X).
 * Values are read on every call, so a changed setting is seen at once.
 */
public final class OccPropertiesLoaderUtils {

    private OccPropertiesLoaderUtils() {
    }

    /**
     * @return the setting, or null when it is not set
     */
    public static String getStringValue(String key) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key);
        }
        if (value == null) {
            value = System.getenv(key.replace('.', '_').replace('-', '_').toUpperCase(Locale.ROOT));
        }
        return value;
    }

    /**
     * @return the setting "namespace", or null
     */
    public static String getNamespace() {
        return getStringValue("namespace");
    }

    /**
     * @return the setting "env", or null
     */
    public static String getEnv() {
        return getStringValue("env");
    }
}
