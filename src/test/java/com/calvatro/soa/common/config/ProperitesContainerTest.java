package com.calvatro.soa.common.config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ProperitesContainerTest {

    private static void write(Path dir, String text) throws Exception {
        Files.createDirectories(dir.resolve("soa"));
        Files.writeString(dir.resolve("soa/provider.properties"), text);
    }

    /** the container reads its file once; start from a fresh one */
    private static ProperitesContainer fresh() throws Exception {
        // The singleton is held in the static field "provider"; nulling it makes provider() read
        // the files again. Renaming that field breaks these tests.
        Field field = ProperitesContainer.class.getDeclaredField("provider");
        field.setAccessible(true);
        field.set(null, null);
        return ProperitesContainer.provider();
    }

    @Test
    void systemThenGlobalPathThenClasspath(@TempDir Path dir) throws Exception {
        Path global = dir.resolve("global");
        Path classpath = dir.resolve("cp");
        // pc.b has spaces round its value and still reads "global"; pc.bad is not a number and not
        // a boolean.
        write(global, "pc.a=global\npc.b= global \npc.n=12\npc.bad=x\n");
        write(classpath, "pc.a=cp\npc.b=cp\npc.c=cp\n");
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // The classpath file is found through the context class loader, so the temp dir goes on a
        // child loader of the current one.
        thread.setContextClassLoader(new URLClassLoader(new URL[]{classpath.toUri().toURL()}, loader));
        System.setProperty("pc.a", "system");
        try {
            System.setProperty(ProperitesContainer.GLOBAL_CONFIG_PATH, global.toString());
            ProperitesContainer pc = fresh();
            assertEquals("system", pc.getProperty("pc.a"));
            assertEquals("global", pc.getProperty("pc.b"));
            // a file under the global path replaces the classpath one entirely
            assertNull(pc.getProperty("pc.c"));
            assertEquals("dflt", pc.getProperty("pc.c", "dflt"));
            assertEquals(12, pc.getIntProperty("pc.n", 1));
            assertEquals(12L, pc.getLongProperty("pc.n", 1L));
            // A value that does not parse gives the default instead of an exception.
            assertEquals(1, pc.getIntProperty("pc.bad", 1));
            // A missing key gives the default, but a present non-boolean value reads as false, not
            // as the default.
            assertTrue(pc.getBoolean("pc.c", true));
            assertFalse(pc.getBoolean("pc.bad", true));

            // A global path with no file falls back to the classpath file; the system property
            // still comes first.
            System.setProperty(ProperitesContainer.GLOBAL_CONFIG_PATH, global.resolve("none").toString());
            pc = fresh();
            assertEquals("system", pc.getProperty("pc.a"));
            assertEquals("cp", pc.getProperty("pc.b"));
            assertEquals("cp", pc.getProperty("pc.c"));
        } finally {
            System.clearProperty("pc.a");
            System.clearProperty(ProperitesContainer.GLOBAL_CONFIG_PATH);
            thread.setContextClassLoader(loader);
            // Rebuilt from the restored settings so later tests do not keep a container made from
            // temp files.
            fresh();
        }
    }
}
