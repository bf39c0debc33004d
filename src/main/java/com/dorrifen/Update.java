/*
 * Runs as a thread that brings local files up to date from an update server and then starts the
 * application. The constructor reloads progress saved by earlier runs into existing. doUpdate then
 * calls checkAvailableUpdates, which posts the stored version data and parses the line-based reply
 * into files, version, vData and restartRequired. Each listed file is downloaded to a ".up"
 * sibling, checked by MD5 and renamed over the original. Update scripts are instead loaded as
 * classes and executed. Partial progress goes to downloaded.lst and updated.lst, while the version
 * and version data are written only when every file got through, and bootstrapApplication runs on
 * both the failure and the normal path.
 */
package com.dorrifen;

import com.ixmedex.update.ChecksumParser;
import com.ixmedex.updater.UpdateProtocol;
import com.ixmedex.utils.AppUtils;
import com.ixmedex.utils.NetUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class Update extends Thread {
	protected HttpClient client;
	/**
	 * Entries parsed from the current server reply.
	 */
	protected List<UpdateFile> files;
	/**
	 * Entries restored from the previous run's lists, matched against files by path.
	 */
	protected List<UpdateFile> existing;
	
	/**
	 * Script files whose class does not directly extend UpdateScript; they are deleted after the
	 * scripts run.
	 */
	protected List<UpdateFile> removeAfter;
	
	protected String version;
	protected boolean restartRequired = false;
	
	/**
	 * The binary tail of the reply after the VDATA offset; it is stored as VERSION_DATA on full
	 * success and posted back on the next check.
	 */
	protected byte[] vData = null;
	/**
	 * The reply body after the 3-byte signature.
	 */
	protected byte[] data = null;
	protected List<UpdateScript> updateScripts;
	protected URLClassLoader classLoader;
	
	protected String updateServer;
	protected UpdateDialog dialog;
	
	/**
	 * Set when the server answers with the no-updates signature.
	 */
	protected boolean rewriteVersionNr = false;
	
	public Update(UpdateDialog dialog) {
		this.client = NetUtils.getHttpClient();
		this.files = new ArrayList<>();
		this.existing = new ArrayList<>();
		this.removeAfter = new ArrayList<>();

		this.updateScripts = new ArrayList<>();
		
		// The previous-run lists must be loaded before any check so that doUpdate can skip work
		// already done.
		getPreviousDownloaded();
		getPreviousUpdated();
		
		updateServer = UpdateProtocol.getRandomServer();
		
		this.dialog = dialog;
	}
	
	/**
	 * Each line reads "path.up|hash", split at the last "|". For example "lib/a.jar.up|abc" gives
	 * hash "abc" and target "lib/a.jar". An entry is kept only if its .up file still exists. A
	 * line without "|" throws, and the catch ends parsing and keeps the entries read so far.
	 */
	protected void getPreviousDownloaded() {
		try {
			String dl = AppUtils.getFileAsStringFromHome(UpdateProtocol.DOWNLOADED);
			if(dl != null) {
				for(String file : dl.split("\n")) {
					file = file.trim();
					
					int split = file.lastIndexOf("|");
					String f = file.substring(0, split);
					String h = file.substring(split + 1);
					
					String oldName = f.substring(0, f.length() - 3);
					File oldFile = new File(oldName);
					File newFile = new File(f);
					
					if(newFile.exists()) {
						UpdateFile u = new UpdateFile(oldName, h);
						
						u.setDownloaded(true);
						u.setUpdated(false);
						u.setNewFile(newFile);
						u.setOldFile(oldFile);
						
						existing.add(u);
					}
				}
			}
		} catch(Exception e) { }
	}

	/**
	 * Uses the same line format, but every entry is kept without an existence check and marked
	 * updated, so doUpdate will not fetch it again.
	 */
	protected void getPreviousUpdated() {
		try {
			String dl = AppUtils.getFileAsStringFromHome(UpdateProtocol.UPDATED);
			if(dl != null) {
				for(String file : dl.split("\n")) {
					file = file.trim();
					
					int split = file.lastIndexOf("|");
					String f = file.substring(0, split);
					String h = file.substring(split + 1);
					
					String oldName = f.substring(0, f.length() - 3);
					File oldFile = new File(oldName);
					File newFile = new File(f);
					
					UpdateFile u = new UpdateFile(oldName, h);
					
					u.setUpdated(true);
					u.setNewFile(newFile);
					u.setOldFile(oldFile);
					
					existing.add(u);
				}
			}
		} catch(Exception e) { }
	}
	
	protected byte[] getVersionData() {
		return AppUtils.getFileAsByteArrayFromHome(UpdateProtocol.VERSION_DATA);
	}
	
	/**
	 * Posts the stored version data, or an empty body on first run. The reply is 3 signature bytes
	 * followed by text lines and optionally binary version data. It returns false on a short
	 * signature, on the error signature or on any exception. Otherwise it returns true, including
	 * for the no-updates signature.
	 */
	protected boolean checkAvailableUpdates() {
		byte[] vi = getVersionData();
		if(vi == null) {
			dialog.append("could not read version data. processing initial update.");
			vi = "".getBytes();
		}

		InputStream s = null;
		try {
			HttpPost p = new HttpPost(updateServer);
			
			p.setEntity(new ByteArrayEntity(vi));

			HttpResponse r = client.execute(p);
			s = r.getEntity().getContent();
			
			byte[] sig = new byte[3];
			// readNBytes blocks until 3 bytes have arrived or the stream ends.
			int gotBytes = s.readNBytes(sig, 0, 3);
			
			boolean isError = false;
			
			if(gotBytes != 3) {
				dialog.append("unexpected signature");
				return false;
			} else {
				dialog.append("update signature: " + new String(sig, "UTF-8"));
				
				if(sigEquals(sig, UpdateProtocol.SIG_NO_UPDATES)) {
					dialog.append("no new data");
					rewriteVersionNr = true;
				} else if(sigEquals(sig, UpdateProtocol.SIG_ERROR)) {
					isError = true;
				}
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int count;
			
			while ((count = s.read(buf)) > 0)
				baos.write(buf, 0, count);
			
			data = baos.toByteArray();
			
			// Prefixes are tested in order. Lines matching none of them are taken as "path|hash"
			// entries, and lines without "|" are ignored. Under the error signature every line is
			// just shown.
			BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"));
			int vdataOffset = -1;
			
			String line = null;
			while ((line = reader.readLine()) != null) {
				if(isError) {
					dialog.append(line);
					continue;
				}
				
				if("".equals(line.trim()))
					continue;
				
				if(line.startsWith(UpdateProtocol.CMD_RESTART_REQUIRED)) {
					restartRequired = true;
				} else if(line.startsWith(UpdateProtocol.SIG_VERSION)) {
					version = line.substring(UpdateProtocol.SIG_VERSION.length()).trim();
					dialog.append("new version: " + version);
				} else if(line.startsWith(UpdateProtocol.CMD_UPDATE_SCRIPT)) {
					UpdateFile file = new UpdateFile(line.substring(UpdateProtocol.CMD_UPDATE_SCRIPT.length()).trim(), null);
					file.setUpdateScript(true);
					
					files.add(file);
				} else if(line.startsWith(UpdateProtocol.SIG_NEW_VDATA)) {
					// The number is a byte offset into data where the binary version data starts.
					// Parsing stops here so those bytes are never read as text.
					vdataOffset = Integer.valueOf(line.substring(UpdateProtocol.SIG_NEW_VDATA.length()).trim());
					break;
				} else if(line.startsWith(UpdateProtocol.SIG_NO_VDATA)) {
					vdataOffset = -1;
					vData = null;
					break;
				} else {
					int split = line.lastIndexOf("|");
					if(split != -1) {
						String f = line.substring(0, split);
						String h = line.substring(split + 1);
						
						files.add(new UpdateFile(f, h));
					}
				}
			}
			
			if(isError) {
				return false;
			}
			
			if(vdataOffset != -1) {
				ByteArrayInputStream bi = new ByteArrayInputStream(data);
				// For example, with data "VNUM 2\nVDATA 16\n" followed by binary bytes, the two
				// header lines take 7+9=16 bytes, so vData is everything from byte 16 on.
				bi.skip(vdataOffset);
				
				ByteArrayOutputStream vdatao = new ByteArrayOutputStream();
				buf = new byte[1024];
				
				while ((count = bi.read(buf)) != -1)
					vdatao.write(buf, 0, count);
					
				vData = vdatao.toByteArray();
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if(s != null)
					s.close();
			} catch (IOException e) { }
		}
	}
	
	@Override
	public void run() {
		doUpdate();
	}

	protected void doUpdate() {
		// After a failed check the version is rewritten only if the no-updates signature was seen
		// and a version line was parsed. The application starts either way.
		if(!checkAvailableUpdates()) {
			if(rewriteVersionNr) {
				if(version != null && !"".equals(version))
					AppUtils.writeToHome(UpdateProtocol.VERSION, version);
			}
			
			bootstrapApplication();
			return;
		}

		if(files.size() > 0)
			dialog.append("downloading files...");
		
		for(UpdateFile file : files) {
			// A path matched in existing decides the case: a previously updated entry is skipped,
			// and a previously downloaded one is either reused when the hashes agree or fetched
			// again when they differ. If that download fails, the check below tries once more.
			for(UpdateFile ex : existing) {
				if(!ex.equals(file)) continue;
				
				if(ex.isUpdated()) {
					file.setUpdated(true);
				} else {
					if(!ex.getHash().equals(file.getHash())) {
						downloadFile(file);
					} else {
						file.setDownloaded(true);
					}
				}
				
				break;
			}
			
			if(!file.isUpdated()) {
				if(!file.isDownloaded()) {
					// Update scripts are downloaded without their own dialog line.
					if(!file.isUpdateScript())
						dialog.append("download " + file.getFile());
					
					downloadFile(file);
				}
				
				if(file.isDownloaded()) {
					if(file.isUpdateScript()) {
						loadScript(file);
					} else {
						// The old file is deleted first so the rename can replace it. If renameTo
						// fails, the entry stays downloaded but not updated and is recorded in
						// downloaded.lst.
						if(file.getOldFile().exists())
							file.getOldFile().delete();
						
						if(file.getNewFile().renameTo(file.getOldFile()))
							file.setUpdated(true);
					}
				}
			}
		}
		
		if(files.size() > 0)
			dialog.append("updates downloaded...");
		
		if(updateScripts.size() > 0)
			dialog.append("apply updates...");
		
		for(UpdateScript updscr : updateScripts) {
			try {
				updscr.execute();
			} catch(Exception e) {
				// The script's own file is flagged not updated, so it lands in downloaded.lst and
				// this run does not count as complete.
				dialog.append(e.toString());
				// the script runs again with the next update
				for(UpdateFile f : files)
					if(f.getOldFile().equals(updscr.me))
						f.setUpdated(false);
			}
		}
		
		for(UpdateFile f : removeAfter) {
			try {
				if(!f.getOldFile().delete())
					f.getOldFile().deleteOnExit();
			} catch(Exception e) { }
		}
		
		StringBuffer b = new StringBuffer();
		StringBuffer up = new StringBuffer();
		boolean failed = false;
		
		// b collects entries downloaded but not yet placed, up collects placed entries, and an
		// entry that is neither makes the run count as failed.
		for(UpdateFile u : files) {
			if(!u.isUpdated() && u.isDownloaded())
				b.append(u.getFile()).append(".up|").append(u.getHash()).append("\n");
			else if(u.isUpdated())
				up.append(u.getFile()).append(".up|").append(u.getHash()).append("\n");
			else
				failed = true;
		}
		
		// With any pending or failed entry both lists are saved and the version is left unchanged,
		// so the next run resumes. Otherwise the version data and version are stored and both
		// lists are deleted.
		if(b.length() > 0 || failed) {
			AppUtils.writeToHome(UpdateProtocol.DOWNLOADED, b.toString());
			AppUtils.writeToHome(UpdateProtocol.UPDATED, up.toString());
		} else {
			dialog.append("update successfull");
			
			if(vData != null && vData.length > 0)
				AppUtils.writeToHome(UpdateProtocol.VERSION_DATA, vData);
			
			if(version != null && !"".equals(version))
				AppUtils.writeToHome(UpdateProtocol.VERSION, version);
			
			AppUtils.getRelativeToHomeOrAppDirectory(UpdateProtocol.DOWNLOADED).delete();
			AppUtils.getRelativeToHomeOrAppDirectory(UpdateProtocol.UPDATED).delete();
		}
		
		bootstrapApplication();
	}
	
	/**
	 * The file is marked updated before loading, so a script that fails to load is recorded as
	 * updated. Only an exception from execute resets that flag later.
	 */
	private void loadScript(UpdateFile file) {
		file.setUpdated(true);
		
		if(classLoader == null)
			try {
				// The loader is created on the first script and reused. It is rooted at the home
				// directory with the context loader as parent.
				classLoader = new URLClassLoader(new URL[] { AppUtils.getHomeDirectory().toURI().toURL() }, Thread.currentThread().getContextClassLoader());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			
		String name = file.getOldFile().getName();
		try {
			Class<?> scriptClass = classLoader.loadClass("update." + name.substring(0, name.length() - 6));
			
			// Only a direct subclass of UpdateScript with a public constructor taking a File is
			// run. It receives its own file, which execute later deletes.
			if(scriptClass.getSuperclass().getCanonicalName().equals("com.dorrifen.UpdateScript")) {
				Constructor<?> constr = scriptClass.getConstructor(File.class);
				updateScripts.add((UpdateScript) constr.newInstance(file.getOldFile()));
			} else {
				removeAfter.add(file);
			}
		} catch (Exception e) {
			dialog.append(e.toString());
		}
	}
	
	protected void bootstrapApplication() {
		// The launcher is started on a separate thread and not waited for. A start failure is only
		// printed, and the dialog is finished regardless.
		final ProcessBuilder p = new ProcessBuilder(AppUtils.getRelativeToHomeOrAppDirectory("VMLoad.exe").getAbsolutePath());
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					p.start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
		
		dialog.append("startup application");
		dialog.done();
	}
	
	/**
	 * Downloads from updateServer + "files/" + path. A 403, a 404 or a zero Content-Length throws
	 * a RuntimeException that the generic catch turns into false. An unknown length (-1) is still
	 * read.
	 */
	protected boolean downloadFile(UpdateFile file) {
		OutputStream out = null;
		InputStream in = null;
		
		try {
			HttpGet request = new HttpGet(updateServer + "files/" + file.getFile());
			HttpResponse response = client.execute(request);
			
			int status = response.getStatusLine().getStatusCode();
			
			if(status == 403) {
				request.abort();
				dialog.append("no permission");
				throw new RuntimeException("no permission");
			}
			
			if(status == 404) {
				request.abort();
				dialog.append("file not found: " + file.getFile());
				throw new RuntimeException("file not found: " + file.getFile());
			}
			
			HttpEntity entity = response.getEntity();
			
			long contentLength = entity.getContentLength();
			if (contentLength == 0) {
				request.abort();
				dialog.append("file empty");
				throw new RuntimeException("no content!");
			}
			
			in = entity.getContent();
			// update scripts are written in place, regular files go to the ".up" file first
			File outFile = file.isUpdateScript() ? file.getOldFile() : file.getNewFile();
			File parent = outFile.getParentFile();
			if(parent != null && !parent.exists())
				parent.mkdirs();

			out = new FileOutputStream(outFile);
			
			int read = 0;
			byte[] buffer = new byte[8192];
			
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// The stream is closed before hashing so the MD5 covers the whole file. The finally
			// block closes it again.
			out.close();
			
			// Update scripts carry no hash and skip this check. On a mismatch the file is deleted
			// and downloaded stays false.
			if(file.getHash() != null && !file.getHash().equals(ChecksumParser.fileMd5(outFile))) {
				outFile.delete();
				dialog.append("checksum mismatch: " + file.getFile());
				return false;
			}
			
			file.setDownloaded(true);
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			return false;
		} catch (UnknownHostException e) {
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if(out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				if(in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Compares the raw signature bytes with the constant's UTF-8 bytes, for example "UPD", so the
	 * lengths must match too.
	 */
	public boolean sigEquals(byte[] in, String local) {
		return Arrays.equals(in, local.getBytes(Charset.forName("UTF-8")));
	}

	/**
	 * Tracks one server path. oldFile is the target and newFile is the ".up" staging file, both
	 * resolved by AppUtils. downloaded means the bytes are present and verified, and updated means
	 * the file is in place or the script is loaded. Equality compares only the path string, which
	 * is how doUpdate matches entries across runs.
	 */
	private class UpdateFile {
		private File oldFile;
		private File newFile;
		private final String file;
		private boolean downloaded;
		private boolean updated;
		private final String hash;
		private boolean updateScript;
		
		public UpdateFile(String file, String hash) {
			this.file = file;
			this.hash = hash;
			
			this.oldFile = AppUtils.getRelativeToHomeOrAppDirectory(file);
			this.newFile = AppUtils.getRelativeToHomeOrAppDirectory(file + ".up");
		}
		
		public File getOldFile() {
			return oldFile;
		}
		
		public File getNewFile() {
			return newFile;
		}
		
		public String getFile() {
			return file;
		}
		
		public boolean isDownloaded() {
			return downloaded;
		}
		
		public void setDownloaded(boolean downloaded) {
			this.downloaded = downloaded;
		}
		
		public boolean isUpdated() {
			return updated;
		}
		
		public void setUpdated(boolean updated) {
			this.updated = updated;
		}
		
		public void setOldFile(File oldFile) {
			this.oldFile = oldFile;
		}
		
		public void setNewFile(File newFile) {
			this.newFile = newFile;
		}
		
		public String getHash() {
			return hash;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof UpdateFile))
				return false;
			
			return this.file.equals(((UpdateFile) obj).getFile());
		}
		
		public boolean isUpdateScript() {
			return updateScript;
		}
		
		public void setUpdateScript(boolean updateScript) {
			this.updateScript = updateScript;
		}
	}
}
