/*
 * Runnable posted by TrackerConnector after a failure; it replaces the connector's connection and
 * starts a ConnectTask, whose result comes back through handleConnectResult.
 */
package app.connection;

public class ReconnectTask implements Runnable
{
    public final TrackerConnector owner;

    public ReconnectTask(TrackerConnector connector)
    {
    	this.owner = connector;
    }

    // Opens a fresh connection to the connector's host and port.
    @Override
    public void run()
    {
        owner.connection = new TrackerConnection(owner);
        TrackerConnection connection = owner.connection;
        connection.sending = true;
        new ConnectTask(connection, owner.host, owner.port).execute(new Void[0]);
    }
}
