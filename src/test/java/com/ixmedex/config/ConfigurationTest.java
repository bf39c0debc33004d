/*
 * Checks the settings store from two sides: how a settings file is parsed, looked up and written
 * back, and how a changed value reaches listeners and resizes the download pool. The first test
 * works on its own temp file and a fresh Configuration. The second uses the shared singleton, so
 * it sets the concurrency limit back to its earlier value when done.
 */
package com.ixmedex.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixmedex.TestApp;
import com.ixmedex.core.DownloadExecutor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestApp.setUp();
    }

    @Test
    public void loadsAndSavesByItsRules() throws Exception {
        File file = File.createTempFile("config", ".cfg");
        // Each line tests one parse rule: the first line is a comment even though it holds an
        // equals sign, and the value is split only at the first '=' so "b=c" stays whole. Lines
        // with no separator or with an empty key are dropped.
        Files.write(file.toPath(), "# a comment = no\nZeta.Key = b=c\nno separator\n= empty key\nalpha = 1\n".getBytes());
        Configuration config = new Configuration();
        assertTrue(config.loadConfiguraton(file.getAbsolutePath()));

        assertEquals("b=c", config.getString("zeta.key"));
        assertEquals("b=c", config.getString("ZETA.KEY"));
        assertNull(config.getString("# a comment"));
        assertEquals(1, config.getInt("alpha", 0));
        // A value that is not a number gives the default, while getBoolean reads "1" as false
        // instead of returning the default true.
        assertEquals(7, config.getInt("zeta.key", 7));
        assertFalse(config.getBoolean("alpha", true));

        // With nothing set since loading, save leaves the file byte for byte as it was read,
        // comments and bad lines included.
        config.save();
        assertEquals("unchanged settings are not written", "# a comment = no\nZeta.Key = b=c\nno separator\n= empty key\nalpha = 1\n",
                        new String(Files.readAllBytes(file.toPath())));
        config.setProperty("Beta", true);
        // Once a value has changed, save rewrites the whole file as lowercased keys in sorted
        // order, and the comment and the unparsable lines are gone.
        config.save();
        assertEquals("alpha = 1\nbeta = true\nzeta.key = b=c\n", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void changesReachListenersAndResizeThePool() throws Exception {
        Configuration config = Configuration.getInstance();
        List<String> heard = new ArrayList<>();
        Configuration.ConfigurationChangeListener listener = (key, value) -> heard.add(key + "=" + value);
        config.addConfigurationChangeListener(listener);
        // Keys are lowercased before they are stored, so the second call sets the same key to the
        // same value and no listener hears it. This expects test.key not to hold "x" already in
        // the shared instance.
        config.setProperty("Test.Key", "x");
        config.setProperty("test.key", "x");
        config.removeConfigurationChangeListener(listener);
        assertEquals("an equal value fires nothing", List.of("test.key=x"), heard);

        // The pool field is private, so reflection reads it to check that the setting resizes both
        // the core and the maximum size at once.
        Field field = DownloadExecutor.class.getDeclaredField("pool");
        field.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(DownloadExecutor.getInstance());
        int before = config.getInt("download.limit.concurrent", 2);
        config.setProperty("download.limit.concurrent", 5);
        assertEquals(5, pool.getMaximumPoolSize());
        assertEquals(5, pool.getCorePoolSize());
        // Restoring the earlier limit keeps later tests on the singleton at their usual
        // concurrency; 2 is only the fallback if the key is unset.
        config.setProperty("download.limit.concurrent", before);
        assertEquals(before, pool.getMaximumPoolSize());
    }
}
