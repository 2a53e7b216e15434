/*
 * Runs on its own thread and serves every HTTP request that arrives on one open server connection.
 * It passes each request to the shared HttpService until the thread is interrupted or the
 * connection closes. It then shuts the connection down on every exit path.
 */
package com.cloud.sea.ddtandroid.httpserver.server;

import java.io.IOException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;

public class WorkerThread extends Thread {

	private final HttpService httpservice;
	private final HttpServerConnection conn;

	public WorkerThread(final HttpService httpservice, final HttpServerConnection conn) {
		super();
		this.httpservice = httpservice;
		this.conn = conn;
	}

	@Override
	public void run() {
		// One context is created per thread and reused for every request on this connection, so
		// state stored in it lasts across those requests.
		HttpContext context = new BasicHttpContext();
		try {
			// The interrupt check clears the thread's interrupted flag, and the loop stops before
			// the next request is handled.
			while (!Thread.interrupted() && this.conn.isOpen()) {
				this.httpservice.handleRequest(this.conn, context);
			}
		} catch (ConnectionClosedException ex) {
			System.err.println("Client closed connection");
		} catch (IOException ex) {
			System.err.println("I/O error: " + ex.getMessage());
		} catch (HttpException ex) {
			System.err.println("Unrecoverable HTTP protocol violation: " + ex.getMessage());
		} finally {
			try {
				this.conn.shutdown();
			} catch (IOException ignore) {
			}
		}
	}

}
