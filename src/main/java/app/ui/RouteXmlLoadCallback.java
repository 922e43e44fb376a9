/*
 * Reads a route reply stream into the task's response field through readRouteResponse, passing the
 * name ttroute.xml. On an IOException the trace is printed and response keeps its earlier value.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;

public class RouteXmlLoadCallback implements HttpFetcher.ResponseReader{
	public final RouteRequestTask routeStore;
	
	public RouteXmlLoadCallback(RouteRequestTask routeTask){
		this.routeStore = routeTask;
	}

    @Override
	public void read(InputStream stream) {
		try {
			routeStore.response = RouteRequestTask.readRouteResponse(routeStore, stream, "ttroute.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
