/*
 * Loads and holds service plugins that are classes in package plugins.services. Each load runs
 * inside a PluginLoadAction. Its execute saves the thread's context class loader as parentLoader,
 * builds a URLClassLoader on the home directory with that parent, runs the load, then restores the
 * loader. A class is accepted only if its direct superclass is ServicePlugin. It is then
 * instantiated into the plugins set, where equality by service name lets a new instance replace an
 * old one.
 */
package com.ixmedex.plugins;

import com.ixmedex.update.ChecksumParser;
import com.ixmedex.utils.AppUtils;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class PluginManager {

	static final Logger logger = Logger.getLogger(PluginManager.class.getName());
	
	protected URLClassLoader urlClassLoader;
	
	/**
	 * Context class loader captured by execute; it serves as the parent of new plugin loaders and
	 * is restored afterwards.
	 */
	protected ClassLoader parentLoader;
	
	protected Set<ServicePlugin> plugins = new HashSet<ServicePlugin>();
	
	/**
	 * Maps plugin name to class file; filled only by loadPlugins and read by the checksum methods.
	 */
	protected Map<String, File> pluginFiles = new HashMap<String, File>();

	public PluginManager() {}
	
	public Set<ServicePlugin> getPlugins() {
		return plugins;
	}
	
	public ServicePlugin getPlugin(String url) {
		// Returns the first responsible plugin in HashSet iteration order, so when several match,
		// which one wins is not fixed; null if none match.
		for (ServicePlugin plugin : plugins) {
			if (plugin.isResponsible(url)) {
				return plugin;
			}
		}
		return null;
	}
	
	public void reloadPlugin(final String name) {
		logger.info("Reload plugin " + name + "...");
		File f = new File(getPluginDir(), name.concat(".class"));
		if (!f.exists()) {
			logger.error("Plugin file not found. Could not reload " + name);
			return;
		}
		PluginLoadAction reloader = new PluginLoadAction(this) {
			@Override
			void loadProcess() {
				try {
					loadPluginClass(urlClassLoader, name);
					logger.info("Plugin " + name + " successfully reloaded.");
				} catch (ClassNotFoundException e) {
					logger.error("Plugin not loaded:", e);
				} catch (InstantiationException e) {
					logger.error("Plugin not loaded:", e);
				} catch (IllegalAccessException e) {
					logger.error("Plugin not loaded:", e);
				} catch (RuntimeException e) {
					logger.error("Plugin not loaded:", e);
				}				
			}
		};
		load(reloader);
	}
	
	public File getPluginDir() {
		File pluginDir = AppUtils.getRelativeToHomeOrAppDirectory("plugins/services/");
		// Falls back to plugins/services/ relative to the working directory when the home or app
		// location does not exist.
		if (!pluginDir.exists()) {
			pluginDir = new File("plugins/services/");
		}
		return pluginDir;
		
	}
	
	public void loadPlugins() {
		logger.info("Load plugins...");
		File pluginDir = getPluginDir();
		// listFiles returns null when the directory is missing; then no plugin is loaded.
		final File[] files = pluginDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(".class");
			}
		});
		PluginLoadAction loader = new PluginLoadAction(this) {
			@Override
			void loadProcess() {
				if (files == null) {
					logger.warn("Plugin directory " + pluginDir + " not found.");
					return;
				}
				for (File f : files) {
					// Errors are caught per file, so a broken plugin is logged and the rest still
					// load. A NoResponsibilityException from a plugin constructor lands in the
					// RuntimeException branch.
					try {
						String name = f.getName();
						// Strips the six characters of ".class": "Foo.class" gives "Foo", which is
						// loaded as plugins.services.Foo.
						String pluginName = name.substring(0, name.length() - 6);
						if (loadPluginClass(urlClassLoader, pluginName)) {
							pluginFiles.put(pluginName, f);
						}				
					} catch (ClassNotFoundException e) {
						logger.error("Plugin not loaded:", e);
					} catch (InstantiationException e) {
						logger.error("Plugin not loaded:", e);
					} catch (IllegalAccessException e) {
						logger.error("Plugin not loaded:", e);
					} catch (RuntimeException e) {
						logger.error("Plugin not loaded:", e);
					}
				}
				logger.info( plugins.size() + " plugins successfully loaded.");	
			}
		};		
		loader.execute();
	}
	
	private void load(PluginLoadAction action) {
		action.execute();
	}
	
	final boolean loadPluginClass(ClassLoader cl, String name) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		Class<?> c = loadClass(cl, name);
		if (c == null) {
			return false;
		}
		logger.info("Try to load " + name);
		ServicePlugin plugin = (ServicePlugin) c.newInstance();
		// Plugins compare by service name, so remove drops an older instance of the same service
		// before add stores the new one. Calling add alone would keep the old instance.
		plugins.remove(plugin); // drop a plugin with the same service name
		plugins.add(plugin); // add loaded plugin to plugins set
		return true;
	}
	
	private Class<?> loadClass(ClassLoader cl, String name) throws ClassNotFoundException {		
		Class<?> c = cl.loadClass("plugins.services." + name);
		// Only the direct superclass is checked, by canonical name, so a class extending a
		// subclass of ServicePlugin is rejected.
		if (!c.getSuperclass().getCanonicalName().equals("com.ixmedex.plugins.ServicePlugin")) {
			return null;
		}
		return c;
	}
	
	final URLClassLoader getUrlClassLoader() {
    	// Rooted at the home directory, so plugins.services.Foo resolves to
    	// plugins/services/Foo.class beneath it; the loader is also stored in the field.
    	urlClassLoader = getUrlClassLoader(AppUtils.getHomeDirectory());
    	return urlClassLoader;
    }

    private URLClassLoader getUrlClassLoader(final File directory) {
    	PrivilegedAction<URLClassLoader> action = new PrivilegedAction<URLClassLoader>() {
			@Override
			public URLClassLoader run() {
				URLClassLoader urlClassLoader = null;
				try {
					// parentLoader must already hold the caller's context loader. A malformed URL
					// is logged and null is returned.
					urlClassLoader = URLClassLoader.newInstance(new URL[] {directory.toURI().toURL()}, parentLoader);
				} catch (MalformedURLException e) {
					logger.error("Failed to grant access to Classloader:", e);
				}
				return urlClassLoader;
			}
		};
		return AccessController.doPrivileged(action);
    }
	
    public List<PluginLoadTest> testPluginFiles(File pluginDir, List<String> newFiles) {
    	// Uses a separate loader on the given directory: classes are only checked, never
    	// instantiated or added to plugins.
    	URLClassLoader urlClassLoader = getUrlClassLoader(pluginDir);
    	List<PluginLoadTest> result = new ArrayList<PluginLoadTest>();
		for (String name : newFiles) {
			PluginLoadTest t = null;
			boolean valid = false;
			try {
				valid = loadClass(urlClassLoader, name) != null;
			} catch (ClassNotFoundException ignore) { }
	    	t = new PluginLoadTest();
			t.setName(name);
			t.setValid(valid);
			result.add(t);
		}
		return result;
    }
    
    public Map<String, String> getPluginsHashMap() {
    	// Sorted by plugin name so getPluginsHash concatenates checksums in a fixed order.
    	SortedMap<String, String> map = new TreeMap<String, String>();
    	for (Map.Entry<String, File> entry : pluginFiles.entrySet()) {
    		File file = entry.getValue();
    		String md5 = ChecksumParser.fileMd5(file);
    		map.put(entry.getKey(), md5);
    	}
		return map;
    }
    
    /**
     * Returns the md5 checksum of all plugin checksums
     * ordered by plugin name.
     * 
     * @return the combined checksum
     */
    public String getPluginsHash() {
    	StringBuffer result = new StringBuffer();
    	Map<String, String> map = getPluginsHashMap();
    	for (String md5 : map.values()) {
    		result.append(md5);
    	}
    	// The digest depends on order: the same checksums in another order would give a different
    	// result, hence the sorted map.
    	return ChecksumParser.md5( result.toString() );
    }

	/**
	 * Runs {@link #loadProcess()} with the plugin class loader set
	 * as the context class loader of the current thread and restores
	 * the previous context class loader afterwards.
	 */
	abstract static class PluginLoadAction {
		
		private PluginManager manager;
		
		PluginLoadAction(PluginManager manager) {
			this.manager = manager;
		}
		
		abstract void loadProcess();
		
		void execute()  {
			// Must run before getUrlClassLoader, which uses parentLoader as the new loader's
			// parent.
			manager.parentLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader( manager.getUrlClassLoader() );
			try {
				loadProcess();
			} finally {
				Thread.currentThread().setContextClassLoader(manager.parentLoader);
			}
		}

	}
    
	public static class PluginLoadTest {
		private String name;
		private boolean valid;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public boolean isValid() {
			return valid;
		}
		public void setValid(boolean valid) {
			this.valid = valid;
		}
		@Override
		public final String toString() {
			return "PluginLoadTest [name=" + name + ", valid=" + valid + "]";
		}
		
	}
	
}
