/*
 * Loads one JSON settings file from the classpath into a flat key-to-value map when the class is
 * initialized, then answers lookups by dotted key. The static block passes the parsed tree to
 * flatten, which recurses through objects and stores each non-null leaf; the getters only read
 * that map. getResource is a separate helper that tries the classpath before the file system.
 */
package com.gp.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.gp.util.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The general settings, read from the classpath file {@value #CONFIG_FILE} at first use. Nested
 * objects are flattened with ".", so {"database": {"query.max.rows": 10}} gives "database.query.max.rows".
 */
public class GeneralConfig {

    static Logger LOGGER = LoggerFactory.getLogger(GeneralConfig.class);

    public static final String CONFIG_FILE = "gp-config.json";

    /**
     * Filled during class initialization and only read afterwards; a ConcurrentHashMap takes no
     * null keys or values, so null leaves are skipped and getConfigByKey checks for a null key
     * before get.
     */
    private static final Map<String, Object> CONFIG = new ConcurrentHashMap<>();

    static {
        try (InputStream in = GeneralConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            if (null != in) {
                flatten("", JsonUtils.JSON_MAPPER.readTree(in));
            } else {
                // A missing file is not an error: the map stays empty and every getter returns
                // null.
                LOGGER.warn("config file {} not found", CONFIG_FILE);
            }
        } catch (IOException e) {
            LOGGER.error("Fail to read config file {}", CONFIG_FILE, e);
        }
    }

    private static void flatten(String prefix, JsonNode node) throws IOException {
        if (node.isObject()) {
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> entry = it.next();
                flatten(prefix.isEmpty() ? entry.getKey() : prefix + "." + entry.getKey(), entry.getValue());
            }
        } else if (!node.isNull()) {
            // Arrays and scalars are stored whole as plain Java values, so [1,2] becomes a List
            // and 10 an Integer; a scalar at the top level would be stored under the empty key.
            CONFIG.put(prefix, JsonUtils.JSON_MAPPER.treeToValue(node, Object.class));
        }
    }

    public static Object getConfigByKey(String key) {
        return null == key ? null : CONFIG.get(key);
    }

    /**
     * The keys are joined with ".", e.g. ("database", "query.max.rows").
     */
    public static Object getConfigByKeys(String... keys) {
        return getConfigByKey(String.join(".", keys));
    }

    public static String getStringByKey(String key) {
        Object val = getConfigByKey(key);
        return null == val ? null : String.valueOf(val);
    }

    public static String getStringByKeys(String... keys) {
        return getStringByKey(String.join(".", keys));
    }

    /**
     * The classpath resource of the name, else the file of that path; null for a null or missing name.
     */
    public static URL getResource(String name) {
        if (null == name) return null;
        URL url = GeneralConfig.class.getClassLoader().getResource(name);
        if (null != url) return url;
        File file = new File(name);
        try {
            return file.exists() ? file.toURI().toURL() : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
