/*
 * Opens the TCP socket for a TrackerConnection on a background thread and stores the socket and
 * its output stream on that connection. It then reports success or failure on the main thread to
 * the connection's listener, which must be a TrackerConnector. Results are dropped once the
 * connection is closed.
 */
package app.connection;

import android.os.AsyncTask;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;

public class ConnectTask extends AsyncTask<Void, Void, Boolean>
{
	public final TrackerConnection connection;
	public final String host;
	public final int port;

	public ConnectTask(TrackerConnection connection, String host, int port)
	{
		this.connection = connection;
		this.host = host;
		this.port = port;
	}

	@Override
	public Boolean doInBackground(Void[] params)
	{
		try
		{
			this.connection.socket = new Socket();
			this.connection.socket.connect(new InetSocketAddress(this.host, this.port));
			// The 10-second read timeout is applied only after connect returns.
			this.connection.socket.setSoTimeout(10000);

			this.connection.output = this.connection.socket.getOutputStream();
			return true;
		}
		catch (Exception exception)
		{
			Log.w("Traccar.Connection", exception.getMessage());
		}
		return false;
	}

	@Override
	public void onPostExecute(Boolean result)
	{
		if (!this.connection.closed)
		{
			// sending is cleared before the callback, which may start a new send on this
			// connection.
			this.connection.sending = false;
			((TrackerConnector) this.connection.listener).handleConnectResult(result.booleanValue());
		}
	}

	@Override
	public void onCancelled()
	{
		if (!this.connection.closed)
		{
			this.connection.sending = false;
			((TrackerConnector) this.connection.listener).handleConnectResult(false);
		}
	}
}
