package com.cloud.sea.ddtandroid.httpserver.server;

import java.io.File;
import java.util.Map;
import fi.iki.elonen.NanoHTTPD;

/**
 * Plugin contract: canServeUri is asked first, and serveFile is expected to build the response for
 * a URI it accepted.
 */
public interface WebServerPlugin {

	/**
	 * Called to initialize the plugin.
	 * 
	 * @param pluginParameters
	 *            additional parameters for this plugin.
	 */
	void initialize(Map<String, String> pluginParameters);

	/**
	 * Indicates if this plugin is able to serve given URI.
	 * 
	 * @param uri
	 *            in which the request come.
	 * @param rootDir
	 *            on which the plugin should look at to determine if it can
	 *            handle the request.
	 * @return true if the plugin is able to handle this request.
	 */
	boolean canServeUri(String uri, File rootDir);

	/**
	 * Serve the specified file.
	 * 
	 * @param uri
	 *            header of the URI.
	 * @param headers
	 *            of the request.
	 * @return the file.
	 */
	NanoHTTPD.Response serveFile(String uri, Map<String, String> headers, NanoHTTPD.IHTTPSession session, File file, String mimeType);
}
