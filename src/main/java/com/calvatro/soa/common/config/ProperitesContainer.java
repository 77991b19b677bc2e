/*
 * Holds one lazily created, process-wide Properties snapshot per side, provider and client, each
 * loaded once by load() and then read through the typed getters. Every getter goes through
 * getProperty(key), which checks System properties again on each call, so a system property set
 * later still overrides the file, while later file edits are never seen. A missing or unreadable
 * file leaves an empty snapshot, so lookups then fall back to system properties and the given
 * defaults.
 */
package com.calvatro.soa.common.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;

/**
 * SOA 配置容器：provider() 读 soa/provider.properties，client() 读 soa/client.properties。
 * 取值顺序：System properties，其次配置文件。配置文件先在系统属性 global.config.path 指定的目录下找，
 * 找不到再从 classpath 加载。文件在第一次使用时读取一次，之后不再刷新。
 */
public class ProperitesContainer {

    private static final Logger logger = LoggerFactory.getLogger(ProperitesContainer.class);

    /**
     * 全局配置目录的系统属性名
     */
    public static final String GLOBAL_CONFIG_PATH = "global.config.path";

    /**
     * Volatile so that the double-checked locking in provider() and client() hands other threads a
     * fully built container.
     */
    private static volatile ProperitesContainer provider;
    private static volatile ProperitesContainer client;

    private final Properties properties;

    private ProperitesContainer(String fileName) {
        this.properties = load(fileName);
    }

    public static ProperitesContainer provider() {
        if (provider == null) {
            // Both accessors lock the class object, so creating the two containers is serialized;
            // the second null check stops a thread that waited on the lock from loading the file
            // again.
            synchronized (ProperitesContainer.class) {
                if (provider == null) {
                    provider = new ProperitesContainer("soa/provider.properties");
                }
            }
        }
        return provider;
    }

    public static ProperitesContainer client() {
        if (client == null) {
            synchronized (ProperitesContainer.class) {
                if (client == null) {
                    client = new ProperitesContainer("soa/client.properties");
                }
            }
        }
        return client;
    }

    private static Properties load(String fileName) {
        Properties props = new Properties();
        String globalPath = System.getProperty(GLOBAL_CONFIG_PATH);
        // A blank or unset global.config.path gives no file, and only the classpath is searched;
        // with global.config.path=/etc/app the provider file is /etc/app/soa/provider.properties.
        File file = globalPath == null || globalPath.trim().isEmpty() ? null : new File(globalPath.trim(), fileName);
        try {
            // A file found here wins outright: the classpath copy is then neither read nor merged.
            if (file != null && file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
                logger.info("soa config loaded from {}", file.getAbsolutePath());
                return props;
            }
            ClassLoader loader = ClassUtils.getDefaultClassLoader();
            try (InputStream in = loader.getResourceAsStream(fileName)) {
                if (in != null) {
                    props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    logger.info("soa config loaded from classpath:{}", fileName);
                } else {
                    logger.info("soa config {} not found, only system properties are used", fileName);
                }
            }
        } catch (IOException e) {
            // An IO error is only logged and props is still returned, so startup goes on without
            // failing.
            logger.error("soa config " + fileName + " load error", e);
        }
        return props;
    }

    /**
     * 系统属性优先，未配置返回 null
     */
    public String getProperty(String key) {
        String value = System.getProperty(key);
        if (value == null) {
            value = properties.getProperty(key);
        }
        // Values are trimmed, so a value of only spaces becomes "" and the defaulting overloads
        // treat it as unset.
        return value == null ? null : value.trim();
    }

    /**
     * 未配置或为空时返回 defaultValue
     */
    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getProperty(key);
        // Boolean.parseBoolean ignores case and yields false for anything but "true", so "yes"
        // gives false, not the default.
        return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
    }

    public int getIntProperty(String key, int defaultValue) {
        String value = getProperty(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            // A non-numeric or out-of-range value is logged and replaced by the default rather
            // than thrown.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            logger.warn("soa config {}={} is not an int, use default {}", key, value, defaultValue);
            return defaultValue;
        }
    }

    public long getLongProperty(String key, long defaultValue) {
        String value = getProperty(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            logger.warn("soa config {}={} is not a long, use default {}", key, value, defaultValue);
            return defaultValue;
        }
    }
}
