// Stand-in for the product core's JarResourceImportJob: imports the preset resources packaged with the product under a
// class-path folder (its *.json files, each a resource map or a list of them, see FileResourceUtil) into the store.
package kd.isc.iscb.platform.core.imp;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class JarResourceImportJob extends Job {
	private final String title;
	private final String path;

	public JarResourceImportJob(String title, String path) {
		this.title = title;
		this.path = path;
	}

	@Override
	public String getOwnerId() {
		return path;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void run(JobInfo info) throws IOException {
		List<Map<String, Object>> resources = read(path);
		if (resources.isEmpty()) {
			throw new IscBizException("类路径上没有预置资源(" + path + ")。");
		}
		int n = 0;
		for (Map<String, Object> r : resources) {
			importResource(r);
			info.setProgress(++n * 99 / resources.size(), "已导入 " + n + "/" + resources.size());
		}
	}

	/** Saves one resource of the package. */
	protected void importResource(Map<String, Object> resource) {
		FileResourceUtil.save(null, resource);
	}

	/** The resource maps of the *.json files under the class-path folder, by file name. */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> read(String folder) throws IOException {
		Map<String, String> files = new TreeMap<>();
		Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(folder);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			if ("file".equals(url.getProtocol())) {
				try (Stream<Path> walk = Files.walk(Paths.get(url.toURI()))) {
					for (Path p : (Iterable<Path>) walk::iterator) {
						if (p.toString().endsWith(".json")) {
							files.put(p.toString(), new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
						}
					}
				} catch (URISyntaxException e) {
					throw new IOException(e);
				}
			} else if ("jar".equals(url.getProtocol())) {
				JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
				for (JarEntry e : java.util.Collections.list(jar.entries())) {
					if (e.getName().startsWith(folder + "/") && e.getName().endsWith(".json")) {
						try (InputStream in = jar.getInputStream(e)) {
							files.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
						}
					}
				}
			}
		}
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map.Entry<String, String> f : files.entrySet()) {
			Object content = Json.toObject(f.getValue());
			if (content instanceof Map) {
				list.add((Map<String, Object>) content);
			} else if (content instanceof List) {
				for (Object o : (List<?>) content) {
					list.add((Map<String, Object>) o);
				}
			} else {
				throw new IscBizException("预置资源文件不是资源：" + f.getKey().substring(f.getKey().lastIndexOf(folder)));
			}
		}
		return list;
	}
}
