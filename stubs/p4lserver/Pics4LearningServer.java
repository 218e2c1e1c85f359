/*
 * Stands in for the online image library's server (the site the library panel's
 * image-library entry reads): a small HTTP server on this machine that serves a
 * folder of images in the form the library panel reads.
 *
 * The folder's subfolders are the categories, their subfolders the subcategories.
 * Requests:
 *   /sleep.php                               answers "ok" (the panel's connection test)
 *   /query.xml?&category=root                the categories
 *   /query.xml?&category=C                   the category, its subcategories and its images
 *   /query.xml?&category=C&subcategory=S     the images of a subcategory
 *   /query.xml?&query=words                  the images whose file names hold all the words
 *   /images/path                             the image file itself
 *
 * Run it with: java p4lserver.Pics4LearningServer FOLDER [PORT], then point the setting
 * library.pics4learning.server (a system property or roaming preference) at
 * http://localhost:PORT.
 */
package p4lserver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class Pics4LearningServer {
	/** The largest width or height of a thumbnail the listing announces. */
	static final int THUMB_SIZE = 100;

	final File root;
	HttpServer server;

	public Pics4LearningServer(File root) {
		this.root = root;
	}

	/** Starts serving on the loopback address; port 0 picks a free port. */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange e) throws IOException {
				try {
					serve(e);
				} finally {
					e.close();
				}
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void serve(HttpExchange e) throws IOException {
		String path = e.getRequestURI().getRawPath();
		if (path.equals("/sleep.php")) {
			send(e, 200, "text/plain", "ok".getBytes("UTF-8"));
		} else if (path.equals("/query.xml")) {
			send(e, 200, "text/xml; charset=UTF-8", query(parse(e.getRequestURI().getRawQuery()), base(e)).getBytes("UTF-8"));
		} else if (path.startsWith("/images/")) {
			File f = resolve(URLDecoder.decode(path.substring("/images/".length()), "UTF-8"));
			if (f == null || !f.isFile()) {
				send(e, 404, "text/plain", "not found".getBytes("UTF-8"));
			} else {
				send(e, 200, Files.probeContentType(f.toPath()), Files.readAllBytes(f.toPath()));
			}
		} else {
			send(e, 404, "text/plain", "not found".getBytes("UTF-8"));
		}
	}

	static void send(HttpExchange e, int code, String type, byte[] data) throws IOException {
		e.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		e.sendResponseHeaders(code, data.length);
		OutputStream out = e.getResponseBody();
		out.write(data);
		out.close();
	}

	String base(HttpExchange e) {
		return "http://localhost:" + server.getAddress().getPort();
	}

	static Map parse(String query) throws UnsupportedEncodingException {
		Map map = new HashMap();
		if (query == null)
			return map;
		String[] pairs = query.split("&");
		for (int a = 0; a < pairs.length; a++) {
			int i = pairs[a].indexOf('=');
			if (i > 0)
				map.put(pairs[a].substring(0, i), URLDecoder.decode(pairs[a].substring(i + 1), "UTF-8"));
		}
		return map;
	}

	/** A file under the root, or null for a path that leaves it. */
	File resolve(String relative) throws IOException {
		File f = new File(root, relative).getCanonicalFile();
		return f.getPath().startsWith(root.getCanonicalPath()) ? f : null;
	}

	String query(Map q, String base) throws IOException {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<library>\n");
		String category = (String) q.get("category");
		String sub = (String) q.get("subcategory");
		String words = (String) q.get("query");
		if (words != null) {
			search(root, "", words.toLowerCase().trim().split("\\s+"), sb, base);
		} else if ("root".equals(category)) {
			File[] dirs = list(root, true);
			for (int a = 0; a < dirs.length; a++)
				sb.append("<category name=\"").append(dirs[a].getName()).append("\">\n");
		} else if (category != null) {
			File dir = resolve(category);
			if (dir != null && dir.isDirectory()) {
				sb.append("<category name=\"").append(category).append("\">\n");
				if (sub == null) {
					File[] dirs = list(dir, true);
					for (int a = 0; a < dirs.length; a++)
						sb.append("<subcategory name=\"").append(dirs[a].getName()).append("\">\n");
					images(dir, category + "/", sb, base);
				} else {
					File subDir = resolve(category + "/" + sub);
					if (subDir != null && subDir.isDirectory())
						images(subDir, category + "/" + sub + "/", sb, base);
				}
			}
		}
		return sb.append("</library>\n").toString();
	}

	static File[] list(File dir, boolean directories) {
		File[] files = dir.listFiles();
		if (files == null)
			return new File[0];
		java.util.Vector v = new java.util.Vector();
		for (int a = 0; a < files.length; a++) {
			if (files[a].isHidden())
				continue;
			if (directories ? files[a].isDirectory() : files[a].isFile())
				v.add(files[a]);
		}
		File[] array = (File[]) v.toArray(new File[v.size()]);
		Arrays.sort(array);
		return array;
	}

	void images(File dir, String prefix, StringBuffer sb, String base) throws IOException {
		File[] files = list(dir, false);
		for (int a = 0; a < files.length; a++)
			image(files[a], prefix + files[a].getName(), sb, base);
	}

	void search(File dir, String prefix, String[] words, StringBuffer sb, String base) throws IOException {
		File[] files = list(dir, false);
		for (int a = 0; a < files.length; a++) {
			String name = files[a].getName().toLowerCase();
			boolean all = true;
			for (int b = 0; b < words.length; b++)
				all = all && name.indexOf(words[b]) != -1;
			if (all)
				image(files[a], prefix + files[a].getName(), sb, base);
		}
		File[] dirs = list(dir, true);
		for (int a = 0; a < dirs.length; a++)
			search(dirs[a], prefix + dirs[a].getName() + "/", words, sb, base);
	}

	/** An image block, for a file the image reader can read. */
	void image(File f, String relative, StringBuffer sb, String base) throws IOException {
		BufferedImage bi;
		try {
			bi = ImageIO.read(f);
		} catch (IOException e) {
			return;
		}
		if (bi == null)
			return;
		double scale = Math.min(1, (double) THUMB_SIZE / Math.max(bi.getWidth(), bi.getHeight()));
		String[] parts = relative.split("/");
		StringBuffer src = new StringBuffer(base).append("/images");
		for (int a = 0; a < parts.length; a++)
			src.append('/').append(URLEncoder.encode(parts[a], "UTF-8").replace("+", "%20"));
		String name = f.getName();
		if (name.lastIndexOf('.') > 0)
			name = name.substring(0, name.lastIndexOf('.'));
		sb.append("<image>\n");
		sb.append("<name>").append(name).append("</name>\n");
		sb.append("<src>").append(src).append("</src>\n");
		sb.append("<thumbwidth>").append(Math.max(1, (int) (bi.getWidth() * scale))).append("</thumbwidth>\n");
		sb.append("<thumbheight>").append(Math.max(1, (int) (bi.getHeight() * scale))).append("</thumbheight>\n");
		sb.append("</image>\n");
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java p4lserver.Pics4LearningServer FOLDER [PORT]");
			System.exit(1);
		}
		Pics4LearningServer s = new Pics4LearningServer(new File(args[0]).getCanonicalFile());
		s.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Serving " + s.root + " at http://localhost:" + s.getPort());
	}
}
