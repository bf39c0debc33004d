package com.ixmedex.update;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ixmedex.Loader;
import com.ixmedex.core.DownloadManager;
import com.ixmedex.core.QueueListener;
import com.ixmedex.plugins.PluginManager.PluginLoadTest;
import com.ixmedex.ui.dialog.BaseDialog;
import com.ixmedex.ui.field.FileDialogs;
import com.ixmedex.updater.UpdateProtocol;
import com.ixmedex.utils.AppUtils;
import com.ixmedex.utils.FileUtils;
import com.ixmedex.utils.IconLoader;
import com.ixmedex.utils.LatencyChecker;
import com.ixmedex.utils.Localization;
import com.ixmedex.utils.NetUtils;

import it.sauronsoftware.junique.JUnique;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * UpdateChecker class.
 *
 */
public class UpdateChecker extends Thread implements QueueListener {
	/**
	 * Logger.
	 */
	static final Logger log = Logger.getLogger(UpdateChecker.class.getName());
	/**
	 * Target host to check for downloads.
	 */
	private DownloadManager host;
	/**
	 * HTTP Client.
	 */
	private HttpClient httpClient;
	/**
	 * Base URL.
	 */
	private String baseUrl;
	/**
	 * Force update marker.
	 */
	private boolean forceUpdate;
	
	/**
	 * Creates a new update checker.
	 * @param host target host
	 */
	public UpdateChecker(DownloadManager host) {
		this.host = host;
		this.httpClient = NetUtils.getHttpClient();
		this.baseUrl = UpdateUrls.randomUrl();
		setName("UpdateCheck");
	}
	/**
	 * Updates the updating jar.
	 * @return always false
	 */
	protected final boolean updateUpdater() {
		log.info("Updater is being updated.");
		File updater = AppUtils.getRelativeToHomeOrAppDirectory("DorriFen.jar");
		File tmp = AppUtils.getRelativeToHomeOrAppDirectory("tmp.jar");
		
		if (downloadFile(baseUrl + "updater.jar", tmp)) {
			FileUtils.copy(tmp, updater);
			FileUtils.deleteRecursive(tmp);
		}
		
		return false;
	}
	/**
	 * Checks the local and current versions.
	 * @return true if an update should be processed
	 */
	private boolean checkForUpdates() {
		// compose the URL
		String url = null;
		try {
			File updateFile = AppUtils.getRelativeToHomeOrAppDirectory(UpdateProtocol.CLIENT_ID);
			
			String clientId = AppUtils.getClientId();
			String version = AppUtils.getClientVersion();

			// can't read the version
			if (version == null) {
				log.warn("Could not read version information, processing initial update.");
				return true;
			}
			
			

			if (clientId != null) {
				String ph = host.getPluginManager().getPluginsHash();
				String uph = ChecksumParser.fileMd5(AppUtils.getRelativeToHomeOrAppDirectory("DorriFen.jar"));
				url = String.format("%s%s/%s/%s/%s/", 
						baseUrl, 
						version != null ? version.trim() : "",
						clientId != null ? clientId.trim() : "", 
						uph != null ? uph.trim() : "0", 
						ph != null ? ph.trim() : "0"
				);
			} else {
				// compose the URL
				url = String.format("%s%s/", baseUrl, 
						version != null ? version.trim() : "");
			}
			
			HttpGet get = new HttpGet(url);
			// execute the request
			HttpResponse resp = httpClient.execute(get);
			HttpEntity entity = resp.getEntity();
			// parse the text
			String result = EntityUtils.toString(entity, "UTF-8");
			if (!result.matches("(?i)[a-z0-9]*")) {
				result = UpdateProtocol.SIG_UNKNOWN_VERSION;
			}
			// create checksum parser
			ChecksumParser cp = new ChecksumParser(result);
			// write the version file
			{
				WriteFileCommand com = new WriteFileCommand(this, 'v', updateFile);
				cp.dispatch(com);
			}
			{
				// update the updater
				UpdaterCommand com = new UpdaterCommand(this, 'u');
				cp.dispatch(com);
			}
			{
				// update the plugins
				PluginsUpdateCommand com = new PluginsUpdateCommand(this, 'p');
				cp.dispatch(com);
				
			}
			{
				ForceUpdateCommand com = new ForceUpdateCommand(this, 'o');
				Boolean r = cp.dispatch(com);
				forceUpdate = r == null ? false : r;
			}
			String pfx = cp.getPrefix();
			
			
			
			log.info("Current version: " + version.trim());
			if (UpdateProtocol.SIG_UPDATE_AVAILABLE.equals(pfx.trim())) {
				return true;
			} else
			if (UpdateProtocol.SIG_UNKNOWN_VERSION.equals(pfx.trim())) {
				log.warn("Version unknown! Processing initial update.");
				return true;
			}
			
			log.info("Application is up to date.");
			return false;
		} catch (Exception ex) {
			log.error("Checking for updates failed:", ex);
		}
		// continue loading
		log.info("Processing initial update.");
		return true;
	}
	/**
	 * Updates plugins.
	 */
	protected final void updatePlugins() {
		try {
			String url = baseUrl + "pluginscheck/compare/";
			// obtain the plugin hashes
			Map<String, String> plugins = host.getPluginManager().getPluginsHashMap();
			String json = new Gson().toJson(plugins);

			
			HttpPost post = new HttpPost(url);
			post.setEntity(new StringEntity(json));

			HttpResponse resp = httpClient.execute(post);
			HttpEntity entity = resp.getEntity();

			String pljson = EntityUtils.toString(entity, "UTF-8");
			
			// parse the returned list of plugins
			Type listType = new PluginListType().getType();
			List<String> pls = new Gson().fromJson(pljson, listType);
		
			if (pls.isEmpty()) {
				return;
			}
			// file to use as temporary base
			File temp = File.createTempFile("temp", Long.toString(System.nanoTime()));
			temp.delete();
			File tmpDir = new File(temp.getPath() + ".d");
			tmpDir.mkdirs();
			// copy to this location
			File xfr = new File(tmpDir, "plugins/services");
			xfr.mkdirs();
			// the file URL prefix
			String fileUrl = baseUrl + "pluginscheck/files/";
			// download all the specified files into the destination
			for (Iterator<String> it = pls.iterator(); it.hasNext();) {
				String className = it.next();
				File cls = new File(xfr, className + ".class");
				if (className == null || !isWithin(xfr, cls)) {
					it.remove();
					log.error("Downloaded plugin name " + className + " is not valid. Skipping.");
					continue;
				}
				
				downloadFile(fileUrl + className, cls);
			}
			
			File pluginDir = host.getPluginManager().getPluginDir();
			
			// test new plugins
			List<PluginLoadTest> loadTests = host.getPluginManager().testPluginFiles(tmpDir, pls);
			
			// copy the successful ones
			for (PluginLoadTest lt : loadTests) {
				if (lt.isValid()) {
					String className = lt.getName() + ".class";
					File source = new File(xfr, className);
					File target = new File(pluginDir, className);
					if (!isWithin(xfr, source) || !isWithin(pluginDir, target)) {
						pls.remove(lt.getName());
						log.error("Downloaded plugin " + lt.getName() + " is not valid. Skipping reload.");
						continue;
					}
					
					if (FileUtils.copy(source, target)) {
						host.getPluginManager().reloadPlugin(lt.getName());
					} else {
						log.warn("Downloaded plugin " + lt.getName() + " not copied to target directory.");
					}
				} else {
					pls.remove(lt.getName());
					log.error("Downloaded plugin " + lt.getName() + " is not valid. Skipping reload.");
				}
			}
			
			FileUtils.deleteRecursive(tmpDir);
			
			
			
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void run() {
		// check for latency
		LatencyChecker latency = new LatencyChecker();
		URL u = null;
		try {
			u = new URL(baseUrl);
		} catch (MalformedURLException e) {
			
		}
		while (latency.measureLatency(u.getHost()) == -1) {
			try {
				Thread.sleep(5 * 60 * 1000L);
			} catch (InterruptedException e) {
			}
		}
		
		
		if (checkForUpdates()) {
			if (host.hasActiveDownloads()) {
				try {
					log.info("Waiting for finished downloads to start update.");
					synchronized (this) {
						host.addListener(this);
						// downloads may have finished before the listener was added
						if (host.hasActiveDownloads()) {
							this.wait();
						}
					}
					host.removeListener(this);
				} catch (InterruptedException e) {
					log.error("Waiting interrupted:", e);
				}
			}
		} else {
			return;
		}
		if (!forceUpdate) {
			int r = FileDialogs.getInstance().showCountdownOptions(
				Localization.translate("update.message.new_updates"), 
				Localization.translate("update.message.title.new_updates"), 
				IconLoader.load("res/icons/information.png"), 
				BaseDialog.YES_COUNTDOWN | BaseDialog.NO_BUTTON, 
				10);
			// No declines the update
			if (r == BaseDialog.NO_BUTTON) {
				return;
			}
		}
		
		log.info("Starting update process...");
		
		launchUpdater();
	}
	@Override
	public final void onChanged() {
		if (!host.hasActiveDownloads()) {
			host.removeListener(this);
			
			log.info("Downloads finished. ");
			synchronized (this) {
				this.notify();
			}
		}
	}
	/**
	 * Downloads the file from URL to file.
	 * @param uri the uri
	 * @param file the target file
	 * @return true if download succeeded
	 */
	private boolean downloadFile(String uri, File file) {
		InputStream fi = null;
		OutputStream streamToFile = null;
		try {
			HttpGet get = new HttpGet(uri);
			
			HttpResponse resp = httpClient.execute(get);
			if (resp.getStatusLine().getStatusCode() != 200) {
				get.abort();
				return false;
			}
			// obtain the response body
			HttpEntity entity = resp.getEntity();
			
			// check if no file specified
			if (entity.getContentLength() == 0) {
				// abort the request
				get.abort();
				return false;
			}
			fi = entity.getContent();
			// create path if necessary
			{
				File p = file.getParentFile();
				if (p != null && !p.exists()) {
					p.mkdirs();
				}
			}

			streamToFile = new FileOutputStream(file);

			// create a buffer...
			byte[] buffer = new byte[8 * 1024];

			int count = 0;
			while ((count = fi.read(buffer)) != -1) {
				streamToFile.write(buffer, 0, count);
			}
			return true;
		} catch (Exception ex) {
			log.error("Downloading new file failed:", ex);
		} finally {
			// close streams if necessary
			try {
				if (streamToFile != null) {
					streamToFile.close();
				}
			} catch (IOException ex) {
			}
			try {
				if (fi != null) {
					fi.close();
				}
			} catch (IOException ex) {
			}
		}
		return false;
	}
	/**
	 * Checks whether the file lies inside the base directory.
	 * @param base the base directory
	 * @param file the file to check
	 * @return true if the file is located below the base directory
	 * @throws IOException if the canonical paths cannot be determined
	 */
	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	/** Launches the updater. */
	private void launchUpdater() {
		ProcessBuilder pb = new ProcessBuilder("java", "-jar", "DorriFen.jar");
		// start the updater
		Thread t = new Thread(new UpdaterLauncher(this, pb));
		t.start();
		while (t.isAlive()) {
			// poll for termination
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// release the lock
		JUnique.releaseLock(Loader.lockId);
		System.exit(0);
	}
}
