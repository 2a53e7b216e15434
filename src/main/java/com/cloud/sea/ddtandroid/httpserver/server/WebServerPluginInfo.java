package com.cloud.sea.ddtandroid.httpserver.server;

/**
 * Links mime types to plugins and to the index file names tried for each type.
 */
public interface WebServerPluginInfo {

	/**
	 * Gets the array of mime types which this plugin is able to handle.
	 * 
	 * @return an array of supported mime types.
	 */
	String[] getMimeTypes();

	/**
	 * Gets the plugin instance associated with the specified mime type.
	 * 
	 * @param mimeType
	 *            to find the plugin for.
	 * @return the plugin associated with the mime type.
	 */
	WebServerPlugin getWebServerPlugin(String mimeType);

	/**
	 * Gets an array of index files associated with the specified mime type.
	 * 
	 * @param mime
	 *            in which we want to get the index files.
	 * @return the array of indexes.
	 */
	String[] getIndexFilesForMimeType(String mime);
}
