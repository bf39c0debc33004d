/*
 * Keeps a map of settings read from a "key = value" text file, with keys in lower case, and serves
 * typed reads that fall back to defaults. setProperty records each change, marks the map modified
 * and tells the registered listeners. save() writes the map back sorted by key, and only when
 * something changed. One instance is built lazily through getInstance, which loads config.cfg the
 * first time it is called. Values read from the file are Strings, so an object stored with
 * setProperty comes back as its toString text after a save and a reload.
 */
package com.ixmedex.config;

import com.ixmedex.core.ShutdownAwareThread;
import com.ixmedex.utils.AppUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.event.EventListenerList;

public class Configuration extends ShutdownAwareThread {

    private final EventListenerList listeners = new EventListenerList();

    /**
     * Both loadConfiguraton and setProperty store keys in lower case, and getProperty lower-cases
     * its argument, so lookups ignore case.
     */
    private final HashMap<String, Object> properties = new HashMap<String, Object>();

    /**
     * The file last loaded. It is null when no readable file was found, and save then writes a new
     * config.cfg in the working directory.
     */
    private File file;

    /**
     * Set by setProperty and never cleared in this class, so once it is true every later save()
     * rewrites the file.
     */
    private boolean modified;

    public interface ConfigurationChangeListener extends EventListener {

        public void propertyChanged(String name, Object value);

    }

    /**
     * Package-private, so code outside this package can get the instance only through getInstance.
     */
    Configuration() {

    }

    /**
     * save() passes force=false, so this writes only if setProperty changed something since the
     * instance was created.
     */
    @Override
    public void onShutdown() {
        save();
    }

    public boolean loadConfiguraton(String confFile) {

        // The path relative to the home or application directory is tried first; the raw path is
        // used only if that file does not exist.
        File file = AppUtils.getRelativeToHomeOrAppDirectory(confFile);
        if (!file.exists()) {
            file = new File(confFile);
        }

        if (file.exists() && file.canRead()) {

            this.file = file;

            // The map is cleared before reading, so a read error partway through leaves only the
            // keys read so far, and the method returns false.
            properties.clear();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), "UTF-8"))) {

                String line;

                while ((line = reader.readLine()) != null) {
                    // Only a '#' in the first column marks a comment. Lines with no '=' or
                    // starting with '=' are skipped, because index must be above 0.
                    if (line.startsWith("#")) {
                        continue;
                    }

                    int index = line.indexOf("=");

                    if (index > 0) {
                        // The split is at the first '=', so later '=' signs stay in the value:
                        // "Out.Dir = a=b" gives key "out.dir" and value "a=b".
                        String key = line.substring(0, index).trim().toLowerCase();
                        String value = line.substring(index + 1).trim();
                        properties.put(key, value);
                    }
                }

                return true;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // With no readable file, the old file reference is dropped but the current properties
            // are kept.
            this.file = null;
        }

        return false;
    }

    /**
     * Unchecked cast to whatever type the caller assigns. A mismatch shows up as a
     * ClassCastException at the caller, and values loaded from the file are Strings.
     */
    @SuppressWarnings("unchecked")
    public <E> E getGeneric(String key) {
        return (E) getProperty(key);
    }

    public void setProperty(String key, Object value) {
        key = key.toLowerCase();

        Object oldValue = getProperty(key);
        // An equal non-null value changes nothing: no modified flag and no event. Storing null
        // over a missing or null value still counts as a change.
        if (oldValue != null && oldValue.equals(value)) {
            return;
        }

        properties.put(key, value);

        modified = true;

        fireConfigurationChangeEvent(key, value);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = getProperty(key);
        return value != null ? value.toString() : defaultValue;
    }

    /**
     * Returns i when the key is missing or its value is not a whole decimal integer: "12" gives
     * 12, "12.5" gives i.
     */
    public int getInt(String key, int i) {
        Object value = getProperty(key);
        if (value != null) {
            try {
                return Integer.parseInt(value.toString());
            } catch (NumberFormatException e) {
            }
        }
        return i;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Any non-null value other than "true" (in any case) reads as false. defaultValue applies only
     * when the key is absent.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = getProperty(key);
        if (value != null) {
            try {
                return Boolean.parseBoolean(value.toString());
            } catch (NumberFormatException e) {
            }
        }
        return defaultValue;
    }

    public Object getProperty(String key) {
        return properties.get(key.toLowerCase());
    }

    public void save(boolean force) {

        if (!force && !modified) {
            return;
        }

        // With no loaded file, config.cfg is created in the working directory. If it cannot be
        // created nothing is written, and modified stays set.
        if (file == null) {
            File newFile = new File("config.cfg");
            if (!newFile.exists()) {
                try {
                    if (!newFile.createNewFile()) {
                        return;
                    }
                } catch (Exception e) {
                    return;
                }
            }
            file = newFile;
        }

        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file), "UTF-8"))) {

            // The TreeSet copy writes the keys in sorted order, each as "key = value", which is
            // the form loadConfiguraton parses back.
            Iterator<String> iterator = new TreeSet<String>(properties.keySet()).iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                writer.write(key);
                writer.write(" = ");
                writer.write(String.valueOf(properties.get(key)));
                writer.write("\n");
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void save() {
        save(false);
    }

    public void fireConfigurationChangeEvent(String key, Object value) {
        ConfigurationChangeListener[] configListeners = listeners
            .getListeners(ConfigurationChangeListener.class);

        // Listeners are called from the last added to the first.
        for (int i = configListeners.length - 1; i >= 0; i--) {
            configListeners[i].propertyChanged(key, value);
        }
    }

    public void addConfigurationChangeListener(ConfigurationChangeListener listener) {
        listeners.add(ConfigurationChangeListener.class, listener);
    }

    public void removeConfigurationChangeListener(ConfigurationChangeListener listener) {
        listeners.remove(ConfigurationChangeListener.class, listener);
    }

    public static Configuration getInstance() {
        return Holder.instance;
    }

    /**
     * The holder class is initialized on the first getInstance call. The instance is therefore
     * created and config.cfg loaded once, lazily, and class initialization serializes concurrent
     * first calls.
     */
    private static class Holder {
        static final Configuration instance;
        static {
            instance = new Configuration();
            instance.loadConfiguraton("config.cfg");
        }
    }

}
