package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs on its own thread. Callers poll running and read result afterwards.
 */
public final class HttpRequest implements Runnable {

	public static String[] headerNames = null;

	private String url;
	private String method;
	private Hashtable headers;
	private byte[] body;

	public volatile boolean running = true;
	public Hashtable result;
	public boolean useTestHost;

	/**
	 * Set request vars
	 * 
	 * @param url
	 *            URL
	 * @param method
	 *            GET or POST
	 * @param body
	 *            Requet body
	 * @param headers
	 *            Headers
	 */
	public HttpRequest(final String url, final String method, final byte[] body, final Hashtable headers) {
		this.url = url;
		// Upper-casing makes the GET and POST checks case-insensitive. A null method throws.
		this.method = method.toUpperCase();
		this.body = body;
		this.headers = headers;
	}

	/**
	 * Set request vars
	 * 
	 * @param url
	 *            URL
	 * @param method
	 *            GET or POST
	 * @param body
	 *            Requet body
	 * @param headers
	 *            Headers
	 */
	public HttpRequest(final String url, final String method, String body, final Hashtable headers) {
		// Check body
		this.url = url;
		this.method = method.toUpperCase();
		// For GET, the body is added as a query: "a?x=1" with body "y=2" becomes "a?x=1&y=2".
		// Other methods send it as UTF-8, falling back to the default encoding. An empty body
		// leaves body null.
		if (body != null && !body.equals("")) {
			if ("GET".equals(this.method)) {
				if (url.indexOf("?") >= 0) {
					this.url += "&" + body;
				} else {
					this.url += "?" + body;
				}
			} else {
				// Encode Post body as UTF-8
				try {
					this.body = body.getBytes("UTF-8");
				} catch (final Exception ex) {
					this.body = body.getBytes();
				}
			}
		}
		this.headers = headers;
	}

	/**
	 * Use http request
	 * 
	 * @param request
	 *            Request
	 * @param useTestHost
	 *            Route through the proxy host
	 * @param refer
	 *            Refer
	 * @return Hashtable response content with follow keys :<br>
	 *         respCode:Integer, contType:String, data:byte[]
	 */
	public static Hashtable sendRequest(final HttpRequest request, final boolean useTestHost, String refer) {
		// Check request
		if (request == null) {
			return null;
		}
		// check refer
		if (refer == null) {
			refer = "";
		}
		// Check URL
		String url = request.url;
		if (url == null || "".equals(url.trim())) {
			return null;
		}
		// Set buffer
		String method = request.method;
		Hashtable headers = request.headers;
		byte[] post = request.body;
		// Create connection instance
		Hashtable<String, Object> hash = null;
		HttpConnection conn = null;
		InputStream in = null;
		try {
			// Generate domain and full URL
			String hs = url;
			String domain = null;
			// remove http:// from string
			if (hs.toLowerCase().startsWith("http://")) {
				hs = hs.substring(7);
			}
			// check the domain Index
			int di = -1;
			String fullURL = "";
			if ((di = hs.indexOf('/')) > 0) {
				// get the full url include parameters
				fullURL = hs.substring(di);
				// strip the path from the host
				hs = hs.substring(0, di);
			}
			// get the port
			String portNum = null;
			// check the Index of ":" and fill the port number
			if ((di = hs.indexOf(":")) >= 0) {
				// get the port number
				portNum = hs.substring(di + 1);
				// caculate the domain
				domain = hs.substring(0, di);
			} else {
				domain = hs;
			}
			// check the port for default
			if (portNum == null) {
				portNum = "80";
			}
			// Route through the proxy host
			if (useTestHost) {
				url = "http://" + "10.0.0.172:80" + fullURL;
			}
			// create the connection instance
			if ("POST".equals(method)) {
				conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
			} else {// For Get request
				conn = (HttpConnection) Connector.open(url, Connector.READ, true);
			}
			// Set request method
			conn.setRequestMethod(method);
			conn.setRequestProperty("Connection", "close");
			// Record headers
			if (headers != null) {
				// Caller headers are set after Connection, so they can replace it.
				for (final Enumeration enumeration = headers.keys(); enumeration.hasMoreElements();) {
					final String key = (String) enumeration.nextElement();
					conn.setRequestProperty(key, (String) headers.get(key));
				}
			}
			// Set refer
			if (refer != null && !"".equals(refer.trim())) {
				conn.setRequestProperty("Referer", refer);
			}
			// Check for proxy host
			if (useTestHost) {
				// Send host
				conn.setRequestProperty("X-Online-Host", domain + ":" + portNum);
			}
			// Send Post data
			if ("POST".equals(method) && post != null) {
				// send Post Data
				conn.setRequestProperty("Content-Length", String.valueOf(post.length));
				// Send Post data
				final OutputStream out = conn.openOutputStream();
				out.write(post);
				out.close();
			}
			// Get response code
			final int code = conn.getResponseCode();
			hash = new Hashtable<String, Object>();
			hash.put("respCode", new Integer(code));
			// Get content   type
			final String type = conn.getHeaderField("Content-Type");
			// put the content type
			if (type != null) {
				hash.put("contType", type);
			}
			// Return on other codes
			if (code != 200 && code != 302 && code != 301) {
				// Close connection
				conn.close();
				return hash;
			}
			// Jump to another URL
			if (code == 302 || code == 301) {
				final String location = conn.getHeaderField("Location");
				if (location == null || "".equals(location.trim())) {
					throw new Exception("WapPay.sendHttpRequest() " + code
							+ " Jump==> conn.getRequestProperty(\"Location\") ==null ");
				}
				// Call method recursively
				return sendRequest(new HttpRequest(resolveLocation(request.url, location.trim()), "GET", (byte[]) null,
						request.headers), useTestHost, request.url);
			} else {
				// Open input stream and get reponse Body
				in = conn.openInputStream();
				// content-length header field specifies the length of the
				// entity data
				final String lengthStr = conn.getHeaderField("content-length");
				// A missing or unparsable length reads to end of stream. A known length stops
				// after that many bytes.
				int length = -1; // The default is -1
				try {
					// Cast to Int
					length = Integer.parseInt(lengthStr);
				} catch (final Exception ex) {
				}
				// Read all bytes
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				// content-length is known
				int c = -2;
				if (length > 0) {
					int i = 0;
					while (i < length && (c = in.read()) >= 0) {
						out.write(c);
						i++;
					}
				} else {
					while ((c = in.read()) != -1) {
						out.write((byte) c);
					}
				}
				hash.put("data", out.toByteArray());
				// Get extra headers
				try {
					// Check headers
					if (HttpRequest.headerNames != null) {
						if (HttpRequest.headerNames.length > 0) {
							// Traverse the header fields
							for (int index = 0; index < HttpRequest.headerNames.length; ++index) {
								// Get value fields
								final String fieldValue = conn.getHeaderField(HttpRequest.headerNames[index]);
								// Check value fields
								if (fieldValue != null) {
									hash.put(HttpRequest.headerNames[index], fieldValue);
								}
							}
						}
					}
				} // Ignore
				catch (final Exception ex2) {
				}
				out.close();
			}
		}
		// Throw security exception
		catch (final SecurityException secEx) {
			// A SecurityException passes through unchanged. Other errors are wrapped with the URL
			// and thrown unchecked.
			throw secEx;
		} catch (final Exception ex3) {
			throw sneakyThrow(new Exception("WapPay.sendHttpRequest() ==> url: " + request.url + " " + ex3));
		} finally {
			// Close stream and connection
			if (in != null) {
				try {
					in.close();
				} catch (final Exception ex4) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (final Exception ex5) {
				}
			}
		}
		return hash;
	}

	/**
	 * Use http request
	 */
	public final void run() {
		// Generate result
		this.running = true;
		try {
			this.result = sendRequest(this, this.useTestHost, "");
		} catch (final Exception ex) {
		}
		this.running = false;
	}

	// Resolves a Location header value against the URL of the request
	static String resolveLocation(final String base, final String location) {
		if (location.indexOf("://") > 0) {
			return location;
		}
		final int q = base.indexOf('?');
		final String b = q >= 0 ? base.substring(0, q) : base;
		final int s = b.indexOf("://");
		final int p = b.indexOf('/', s >= 0 ? s + 3 : 0);
		if (location.startsWith("//")) {
			return (s >= 0 ? b.substring(0, s + 1) : "http:") + location;
		}
		if (location.startsWith("?")) {
			return b + location;
		}
		if (location.startsWith("/")) {
			return (p >= 0 ? b.substring(0, p) : b) + location;
		}
		if (p < 0) {
			return b + "/" + location;
		}
		return b.substring(0, b.lastIndexOf('/') + 1) + location;
	}

	// Throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
