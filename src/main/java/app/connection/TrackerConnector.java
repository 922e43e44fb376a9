/*
 * Drives the connection to the tracking server. After a connect succeeds it sends initialMessage,
 * and each successful send takes the next message from the queue; a failed connect or send closes
 * the connection and posts a ReconnectTask on handler 10 seconds later. Host and port come from
 * the constructor unless the server property overrides them. The constructor sets neither handler
 * nor connection, so both must be assigned before a result arrives.
 */
package app.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.ui.HttpFetcher;

import java.net.URI;
import java.util.LinkedList;
import java.util.Queue;

public class TrackerConnector implements TrackerConnection.Listener
{

	/**
	 * Called by TrackerConnection after each write. Only one queued message is sent per successful
	 * write, so the queue drains one item per completed send, and an empty queue leaves the
	 * connection idle.
	 */
	public void handleSendResult(boolean result) {
		if (result) {
			if (!this.queue.isEmpty()) {
				this.connection.send(this.queue.poll());
			}
		} else {
			this.connection.close();
			this.handler.postDelayed(new ReconnectTask(this), 10000);
		}
	}

	public Context context;
	public Handler handler;
	public String host;
	public String initialMessage;
	public int port;
	public Queue<String> queue;
	public TrackerConnection connection;
	public BroadcastReceiver receiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) { }
	};

	public TrackerConnector(Context context, String host, int port, String initialMessage)
	{
		this.context = context;
		this.queue = new LinkedList<String>();

		this.host = host;
		this.port = port;
		// The server setting (see HttpFetcher.SERVER) points the socket at its host, one port
		// above its HTTP port; unset, the given host and port stay.
		String server = System.getProperty(HttpFetcher.SERVER);
		if (server != null && server.length() > 0) {
			URI uri = URI.create(server);
			this.host = uri.getHost();
			int httpPort = uri.getPort();
			if (httpPort == -1) {
				httpPort = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
			}
			this.port = httpPort + 1;
		}
		this.initialMessage = initialMessage;

	}

	/**
	 * Called by ConnectTask on the main thread once a connect attempt ends or is cancelled.
	 */
	public void handleConnectResult(boolean connected)
	{
		if (connected)
			this.connection.send(this.initialMessage);
		else
		{
			this.connection.close();
			this.handler.postDelayed(new ReconnectTask(this), 10000L);
		}
	}
};
