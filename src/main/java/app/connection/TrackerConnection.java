/*
 * Wraps one socket connection to the tracking server. ConnectTask fills socket and output, send
 * writes one message on a background AsyncTask and reports the outcome to the listener, and close
 * shuts the stream and the socket. The closed flag is read by both tasks, so results that arrive
 * after close never reach the listener. sending is true while a connect or a write is in flight.
 */
package app.connection;

import android.os.AsyncTask;
import android.util.Log;

import java.io.Closeable;
import java.io.OutputStream;
import java.net.Socket;

public class TrackerConnection implements Closeable
{
	public boolean closed;
	public TrackerConnection.Listener listener;
	public boolean sending;
	public Socket socket;
	public OutputStream output;

	public TrackerConnection(TrackerConnection.Listener listener)
	{
		this.listener = listener;
		this.closed = false;
		this.sending = false;
	}

	public void send(String message)
	{
		// Set before the task starts, so the flag is already true when send returns.
		this.sending = true;
		new AsyncTask<String, Void, Boolean>()
		{
			@Override
			public Boolean doInBackground(String[] params)
			{
				try
				{
					// getBytes uses the platform default charset, and no delimiter is added, so
					// message framing is left to the caller.
					TrackerConnection.this.output.write(params[0].getBytes());
					TrackerConnection.this.output.flush();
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
				if (!TrackerConnection.this.closed)
				{
					TrackerConnection.this.sending = false;
					((TrackerConnector)TrackerConnection.this.listener).handleSendResult(result.booleanValue());
				}
			}

			@Override
			public void onCancelled()
			{
				if (!TrackerConnection.this.closed)
				{
					TrackerConnection.this.sending = false;
					((TrackerConnector)TrackerConnection.this.listener).handleSendResult(false);
				}
			}
		}.execute(new String[] {message});
	}

	@Override
	public void close()
	{
		// closed is set first so that callbacks of pending tasks see it and skip the listener.
		this.closed = true;
		try
		{
			if (this.output != null) this.output.close();
			if (this.socket != null) this.socket.close();
		}
		catch (Exception exception)
		{
			Log.e("Traccar.Connection", exception.getMessage());
		}
	}

	public interface Listener
	{
	}
}
