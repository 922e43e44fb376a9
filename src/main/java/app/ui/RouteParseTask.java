/*
 * Parses an XML route file with KML-style Placemark elements into RouteManager's staging lists
 * (truckStopPoints, truckStopDistances, truckStopTypes, truckStopSteps), then moves them into the
 * active route. onPreExecute gives the staging lists fresh empty instances, and doInBackground
 * runs RouteHandler over the stream. On the main thread, onPostExecute promotes the staged data
 * when the result is 0, sets the navigation state, posts a final status and starts the lane-assist
 * and bounding-rect tasks. The class casts itself to RouteTracker.FileRouteLoader to reach its
 * tracker, so it only works as that subclass.
 */
package app.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import app.util.BooleanSettingWriter;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class RouteParseTask extends AsyncTask<Void, Void, Integer>
{
    /**
     * Set from an exception message on failure; onPostExecute substitutes a generic string when it
     * is still null.
     */
    public final Context context;
    public String errorMessage;
    public final FileInputStream input;

    public RouteParseTask(Context context, FileInputStream input)
    {
        this.context = context;
        this.input = input;
    }

    /**
     * Result codes are 0 after a full parse plus updateTruckStops, -1 on cancellation, and -2 for
     * any other exception, with errorMessage taken from that exception.
     */
    @Override
    public Integer doInBackground(Void[] params)
    {
        try
        {
            this.errorMessage = null;

            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            RouteHandler handler = new RouteHandler();

            parser.parse(input, handler);

            // Cancellation can land after the last SAX callback, so it is checked again here, both
            // before and after updateTruckStops.
            if (isCancelled()) return Integer.valueOf(-1);
            RouteManager.getInstance().updateTruckStops();
            if (isCancelled()) return Integer.valueOf(-1);
            return Integer.valueOf(0);
        }
        catch (RouteParseCancelledException exception)
        {
            exception.printStackTrace();
            return Integer.valueOf(-1);
        }
        catch (Exception exception)
        {
            // Any other failure ends here, including a number in the file that fails to parse
            // inside the handler.
            exception.printStackTrace();
            errorMessage = exception.getMessage();
            return Integer.valueOf(-2);
        }
    }

    @Override
    public void onPostExecute(Integer result)
    {
        super.onPostExecute(result);

        // Codes -2 and 1 get the generic error text or the server-error text when no message was
        // captured. Other codes leave errorMessage as it is, which is null after a success.
        if ((result == -2) && (errorMessage == null))
            errorMessage = this.context.getResources().getString(R.string.generic_error);
        else if ((result == 1) && (errorMessage == null))
            errorMessage = this.context.getResources().getString(R.string.generic_servererror);

        ((RouteTracker.FileRouteLoader)this).tracker.lastCheckTime = SystemClock.elapsedRealtime();
        // The tracker stops counting as routing before the parse result is applied.
        RouteTracker.setRouting(((RouteTracker.FileRouteLoader)this).tracker, false);

        RouteManager manager = RouteManager.getInstance();
        int flag = -1;
        switch (result.intValue())
        {
            // On success the indexes are reset. The staged lists replace the active route only
            // when both points and steps are non-empty; otherwise the previous route stays, but
            // navigation is still switched on.
            case 0:
                manager.currentIndex = -1;
                manager.lastIndex = -1;

                // Promote the freshly parsed route data to the active route.
                if ((manager.truckStopPoints != null) && (manager.truckStopPoints.size() != 0)
                        && (manager.truckStopSteps != null) && (manager.truckStopSteps.size() != 0))
                {
                    // The staged list is copied, then cleared and set to null, so the active route
                    // never shares the staging list. This null is also what onPreExecute checks
                    // before clearing.
                    manager.routePoints = new ArrayList<LatLng>(manager.truckStopPoints);
                    manager.truckStopPoints.clear();
                    manager.truckStopPoints = null;

                    manager.stepCounter = 0;
                    manager.nearestIndex = -1;

                    // Distances and types are replaced only when staged values exist; otherwise
                    // the previous route's values are kept.
                    if ((manager.truckStopDistances != null) && (manager.truckStopDistances.size() > 0))
                    {
                        manager.routeDistances = new ArrayList<Float>(manager.truckStopDistances);
                        manager.truckStopDistances.clear();
                        manager.truckStopDistances = null;
                    }
                    if ((manager.truckStopTypes != null) && (manager.truckStopTypes.size() > 0))
                    {
                        manager.routeTypes = new ArrayList<Integer>(manager.truckStopTypes);
                        manager.truckStopTypes.clear();
                        manager.truckStopTypes = null;
                    }
                    // The old steps delete their arrow files and the bitmap cache in use is
                    // emptied before the step list is replaced.
                    if (manager.steps != null)
                    {
                        for (Placemark step : manager.steps)
                        {
                            step.deleteArrowFiles();
                        }
                        if (manager.bitmapCache.useSupportCache) {
                            manager.bitmapCache.supportCache.evictAll();
                        } else {
                            manager.bitmapCache.lruCache.evictAll();
                        }
                        manager.steps.clear();
                    }

                    // steps ends up as a synchronized wrapper around a copy of the staged steps.
                    manager.steps = Collections.synchronizedList(manager.steps = new ArrayList<Placemark>(manager.truckStopSteps));
                    manager.truckStopSteps.clear();
                    manager.truckStopSteps = null;

                    manager.routeChanged = false;
                }
                RouteTracker.setNavigating(((RouteTracker.FileRouteLoader)this).tracker, true);
                break;
            // On cancel or error, refreshState runs, and navigation stays on only if the manager
            // still reports steps.
            default:
                manager.refreshState();
                if (manager.getStepCount() > 0) {
                    RouteTracker.setNavigating(((RouteTracker.FileRouteLoader)this).tracker, true);
                } else {
                    RouteTracker.setNavigating(((RouteTracker.FileRouteLoader)this).tracker, false);
                }
            }

        // The final status code is 18 when a reroute was queued, else 6 for a cached load, else 5;
        // the result code and errorMessage are sent with it.
        if (((RouteTracker.FileRouteLoader)this).tracker.rerouteQueued)
            flag = 18;
        else if (((RouteTracker.FileRouteLoader)this).cached)
            flag = 6;
        else
            flag = 5;

        ((RouteTracker.FileRouteLoader)this).tracker.postStatus(flag, result.intValue(), 0, errorMessage);
        ((RouteTracker.FileRouteLoader)this).tracker.rerouteQueued = false;

        ((RouteTracker.FileRouteLoader)this).tracker.laneAssistTask = ((RouteTracker.FileRouteLoader)this).tracker.new LaneAssistTask();
        ((RouteTracker.FileRouteLoader)this).tracker.laneAssistTask.execute(new Void[0]);

        ((RouteTracker.FileRouteLoader)this).tracker.boundingTask = ((RouteTracker.FileRouteLoader)this).tracker.new BoundingRectUpdater(ApplicationSmartRoute.appContext);
        ((RouteTracker.FileRouteLoader)this).tracker.boundingTask.execute(new Void[0]);
    }

    @Override
    public void onPreExecute()
    {
        super.onPreExecute();

        // Runs on the main thread before doInBackground, so the handler appends to fresh empty
        // staging lists. Status 4 is posted after the lists are reset.
        RouteManager manager = RouteManager.getInstance();
        if (manager.truckStopPoints != null)
        {
            manager.truckStopPoints.clear();
        }
        // Old contents are cleared before the list is replaced; a list that onPostExecute already
        // promoted is null, so the clear is skipped for it.
        manager.truckStopPoints = new ArrayList<LatLng>();

        if (manager.truckStopDistances != null)
        {
            manager.truckStopDistances.clear();
        }
        manager.truckStopDistances = new ArrayList<Float>();

        if (manager.truckStopTypes != null)
        {
            manager.truckStopTypes.clear();
        }
        manager.truckStopTypes = new ArrayList<Integer>();

        if (manager.truckStopSteps != null)
        {
            manager.truckStopSteps.clear();
        }
        manager.truckStopSteps = new ArrayList<Placemark>();

        ((RouteTracker.FileRouteLoader)this).tracker.postStatus(4, 0, 0, null);
    }

    /**
     * SAX handler that tracks its position with one flag per element of interest and collects text
     * into one buffer per field. startElement sets a flag only when its parent flags are already
     * set, and endElement clears it after using the buffer. Fields of a Placemark go onto
     * currentPlacemark, which is added to truckStopSteps when the Placemark ends. Line
     * coordinates, distances and speed signs go straight into the staging lists.
     */
    public final class RouteHandler extends DefaultHandler
    {
        /**
         * One element's text can arrive over several characters calls, so each field builds up
         * here, is read only at its end tag, and is then emptied.
         */
        public final StringBuilder nameBuf = new StringBuilder();
        public final StringBuilder descBuf = new StringBuilder();
        public final StringBuilder targetNameBuf = new StringBuilder();
        public final StringBuilder secondaryNameBuf = new StringBuilder();
        public final StringBuilder directionBuf = new StringBuilder();
        public final StringBuilder laneBuf = new StringBuilder();
        public final StringBuilder distBuf = new StringBuilder();
        public final StringBuilder timeBuf = new StringBuilder();
        public final StringBuilder hrefBuf = new StringBuilder();
        public final StringBuilder coordBuf = new StringBuilder();
        public final StringBuilder distancesBuf = new StringBuilder();
        public final StringBuilder speedBuf = new StringBuilder();

        /**
         * Null outside a Placemark and after the "Route" placemark is dropped; every end handler
         * checks for null before writing to it.
         */
        public Placemark currentPlacemark;

        /**
         * Flags need their parents to be set, so inHref, for example, needs inPlacemark,
         * inStyleMap, inIconStyle and inIcon to be set first.
         */
        public boolean inPlacemark = false;
        public boolean inName = false;
        public boolean inDescription = false;
        public boolean inTargetName = false;
        public boolean inTargetSecondaryName = false;
        public boolean inDirection = false;
        public boolean inLaneInfo = false;
        public boolean inDistToDest = false;
        public boolean inTimeToDest = false;
        public boolean inStyleMap = false;
        public boolean inIconStyle = false;
        public boolean inIcon = false;
        public boolean inHref = false;
        public boolean inPoint = false;
        public boolean inCoordinates = false;
        public boolean inMultiGeometry = false;
        public boolean inLineString = false;
        public boolean inSegmentData = false;
        public boolean inDistances = false;
        public boolean inShapeData = false;
        public boolean inSpeedSigns = false;

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            super.characters(ch, start, length);
            // Throwing out of the callback stops parser.parse, and doInBackground turns that into
            // result -1.
            if (isCancelled()) {
                throw new RouteParseCancelledException();
            }

            // The else-if order sends each chunk of text to only the first buffer whose flags all
            // match.
            if ((inName) && (inPlacemark)) {
                this.nameBuf.append(ch, start, length);
            }
            else if ((inDescription) && (inPlacemark)) {
                this.descBuf.append(ch, start, length);
            }
            else if ((inTargetName) && (inPlacemark)) {
                this.targetNameBuf.append(ch, start, length);
            }
            else if ((inTargetSecondaryName) && (inPlacemark)) {
                this.secondaryNameBuf.append(ch, start, length);
            }
            else if ((inDirection) && (inPlacemark)) {
                this.directionBuf.append(ch, start, length);
            }
            else if ((inLaneInfo) && (inPlacemark)) {
                this.laneBuf.append(ch, start, length);
            }
            else if ((inDistToDest) && (inPlacemark)) {
                this.distBuf.append(ch, start, length);
            }
            else if ((inTimeToDest) && (inPlacemark)) {
                this.timeBuf.append(ch, start, length);
            }
            else if ((inHref) && (inIcon) && (inIconStyle) && (inStyleMap) && (inPlacemark)) {
                this.hrefBuf.append(ch, start, length);
            }
            else if ((inCoordinates) && (inPlacemark) && ((inPoint) || ((inLineString) && (inMultiGeometry)))) {
                this.coordBuf.append(ch, start, length);
            }
            else if ((inDistances) && (inSegmentData) && (inPlacemark)) {
                this.distancesBuf.append(ch, start, length);
            }
            else if ((inSpeedSigns) && (inShapeData) && (inPlacemark)) {
                this.speedBuf.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            super.endElement(uri, localName, qName);
            if (isCancelled()) {
                throw new RouteParseCancelledException();
            }

            // Plain element names are matched by localName and tt: names by qName, so the tt
            // prefix has to appear literally in the file.
            if (localName.equals("coordinates"))
            {
                if ((inCoordinates) && (inPoint) && (inPlacemark))
                {
                    if (this.currentPlacemark != null)
                    {
                        // A Point holds one longitude,latitude tuple, with an optional third
                        // value; "13.4,52.5,0" gives LatLng(52.5, 13.4).
                        String[] parts = this.coordBuf.toString().split(",");
                        // A tuple with fewer than two parts leaves point unset.
                        if (parts.length >= 2)
                        {
                            Placemark p = this.currentPlacemark;
                            LatLng pt = new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[0]));
                            p.point = pt;
                        }
                    }
                    // The flag and the buffer are reset even when no placemark is current, so
                    // later text does not join stale content.
                    inCoordinates = false;
                    coordBuf.setLength(0);
                }
                else if ((inCoordinates) && (inLineString) && (inMultiGeometry) && (inPlacemark))
                {
                    // A LineString holds tuples separated by spaces, each appended to
                    // truckStopPoints. "1,2 3,4" adds LatLng(2, 1) and LatLng(4, 3). An empty
                    // entry from repeated spaces has one part and is skipped.
                    String[] entries = coordBuf.toString().split(" ");
                    for (String entry : entries)
                    {
                        String[] parts = entry.split(",");
                        if (parts.length >= 2)
                        {
                            RouteManager manager = RouteManager.getInstance();
                            LatLng pt = new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[0]));
                            List<LatLng> points = manager.truckStopPoints;
                            if (points != null) {
                                points.add(pt);
                            }
                        }
                    }
                    inCoordinates = false;
                    coordBuf.setLength(0);
                }
            }
            else if (qName.equals("tt:distances"))
            {
                if ((inDistances) && (inSegmentData) && (inPlacemark))
                {
                    // Distances are floats separated by spaces. An empty entry, as from a double
                    // space, makes Float.valueOf throw, which aborts the parse with -2.
                    String[] entries = distancesBuf.toString().split(" ");
                    for (String entry : entries)
                    {
                        RouteManager manager = RouteManager.getInstance();
                        Float dist = Float.valueOf(entry);
                        if (dist != null) {
                            List<Float> distances = manager.truckStopDistances;
                            if (distances != null) {
                                distances.add(dist);
                            }
                        }
                    }
                    inDistances = false;
                    distancesBuf.setLength(0);
                }
            }
            else if (qName.equals("tt:SegmentData"))
            {
                if ((inSegmentData) && (inPlacemark))
                {
                    // Only the flag is cleared here, because the distances were already consumed
                    // at their own end tag.
                    inSegmentData = false;
                }
            }
            else if (qName.equals("tt:speedsigns"))
            {
                if ((inSpeedSigns) && (inShapeData) && (inPlacemark))
                {
                    // Each space-separated speed-sign entry is parsed as an integer into
                    // truckStopTypes. An entry that is not a plain integer, including one with
                    // surrounding whitespace, aborts the parse with -2.
                    String[] entries = speedBuf.toString().split(" ");
                    for (String entry : entries)
                    {
                        RouteManager manager = RouteManager.getInstance();
                        Integer type = Integer.valueOf(entry);
                        if (type != null) {
                            List<Integer> types = manager.truckStopTypes;
                            if (types != null) {
                                types.add(type);
                            }
                        }
                    }
                    inSpeedSigns = false;
                    speedBuf.setLength(0);
                }
            }
            else if (qName.equals("tt:ShapeData"))
            {
                if ((inShapeData) && (inPlacemark))
                {
                    inShapeData = false;
                }
            }
            else if (localName.equals("href"))
            {
                if ((inHref) && (inIcon) && (inIconStyle) && (inStyleMap) && (inPlacemark))
                {
                    // iconHref is kept for the turn-icon lookup that runs when the Placemark ends.
                    if (this.currentPlacemark != null) currentPlacemark.iconHref = hrefBuf.toString();
                    inHref = false;
                    hrefBuf.setLength(0);
                }
            }
            else if (localName.equals("Icon"))
            {
                if ((inIcon) && (inIconStyle) && (inStyleMap) && (inPlacemark))
                {
                    inIcon = false;
                }
            }
            else if (localName.equals("IconStyle"))
            {
                if ((inIconStyle) && (inStyleMap) && (inPlacemark))
                {
                    inIconStyle = false;
                }
            }
            else if (localName.equals("StyleMap"))
            {
                if ((inStyleMap) && (inPlacemark))
                {
                    inStyleMap = false;
                }
            }
            else if (localName.equals("name"))
            {
                if ((inName) && (inPlacemark))
                {
                    if (this.currentPlacemark != null) {
                        String name = nameBuf.toString().trim();
                        // A name starting with "End:" gets the destination's display label after
                        // its first word, so "End: 5 km" becomes "End: <label>, 5 km". A name with
                        // no space goes through BooleanSettingWriter.withSeparator with the label
                        // appended. RouteManager.routeInfo and its destination must be set when
                        // such a name is read.
                        if (name.startsWith("End:"))
                        {
                            TruckRoute route = RouteManager.getInstance().routeInfo;
                            String[] nameparts = name.split(" ", 2);
                            if (nameparts.length > 1) {
                                currentPlacemark.name = String.format("%s %s, %s", nameparts[0].trim(), route.destination.getDisplayLabel(), nameparts[1].trim());
                            }
                            else {
                                currentPlacemark.name = BooleanSettingWriter.withSeparator(name, " ").append(route.destination.getDisplayLabel()).toString();
                            }
                        }
                        else
                        {
                            // The placemark named "Route" is dropped instead of being kept as a step.
                            if (name.equals("Route"))
                            {
                                // Leaving currentPlacemark null means the later fields of this
                                // placemark are ignored and the Placemark end adds nothing.
                                currentPlacemark = null;
                                inName = false;
                                nameBuf.setLength(0);
                                return;
                            }
                            currentPlacemark.name = name;
                        }
                    }
                    inName = false;
                    nameBuf.setLength(0);
                }
            }
            else if (localName.equals("description"))
            {
                if ((inDescription) && (inPlacemark))
                {
                    if (this.currentPlacemark != null) currentPlacemark.description = descBuf.toString();
                    inDescription = false;
                    descBuf.setLength(0);
                }
            }
            else if (qName.equals("tt:targetName"))
            {
                if ((inTargetName) && (inPlacemark))
                {
                    if (this.currentPlacemark != null) {
                        currentPlacemark.targetName = targetNameBuf.toString();
                        // The secondary name defaults to the target name. A tt:targetSecondaryName
                        // read after this overrides it, but one read before this is overwritten.
                        currentPlacemark.targetSecondaryName = currentPlacemark.targetName;
                    }
                    inTargetName = false;
                    targetNameBuf.setLength(0);
                }
            }
            else if (qName.equals("tt:targetSecondaryName"))
            {
                if ((inTargetSecondaryName) && (inPlacemark))
                {
                    if (this.currentPlacemark != null) currentPlacemark.targetSecondaryName = secondaryNameBuf.toString();
                    inTargetSecondaryName = false;
                    secondaryNameBuf.setLength(0);
                }
            }
            else if (qName.equals("tt:direction"))
            {
                if ((inDirection) && (inPlacemark))
                {
                    // A direction that is not an integer aborts the whole parse with -2.
                    if (this.currentPlacemark != null) currentPlacemark.setDirectionId(Integer.valueOf(directionBuf.toString()));
                    inDirection = false;
                    directionBuf.setLength(0);
                }
            }
            else if (qName.equals("tt:laneInfo"))
            {
                if ((inLaneInfo) && (inPlacemark))
                {
                    if (this.currentPlacemark != null)
                    {
                        String[] parts = laneBuf.toString().split(",");
                        // Exactly three comma-separated integers are required, so "1,0,2" gives
                        // {1, 0, 2}; any other count leaves laneAssistInfo unchanged.
                        if (parts.length == 3)
                        {
                            int first = Integer.parseInt(parts[0]);
                            int second = Integer.parseInt(parts[1]);
                            int third = Integer.parseInt(parts[2]);
                            currentPlacemark.laneAssistInfo = new int[] {first, second, third};
                        }
                    }
                    inLaneInfo = false;
                    laneBuf.setLength(0);
                }
            }
            else if (qName.equals("tt:distToDest"))
            {
                if ((inDistToDest) && (inPlacemark))
                {
                    // A non-integer distance aborts the parse with -2, and the same holds for a
                    // non-float time below.
                    if (this.currentPlacemark != null) currentPlacemark.distToDest = Integer.parseInt(distBuf.toString());
                    inDistToDest = false;
                    distBuf.setLength(0);
                }
            }
            else if (qName.equals("tt:timeToDest"))
            {
                if ((inTimeToDest) && (inPlacemark))
                {
                    if (this.currentPlacemark != null) currentPlacemark.timeToDest = Float.parseFloat(timeBuf.toString());
                    inTimeToDest = false;
                    timeBuf.setLength(0);
                }
            }
            else if (localName.equals("Point"))
            {
                if ((inPoint) && (inPlacemark))
                {
                    inPoint = false;
                }
            }
            else if (localName.equals("LineString"))
            {
                if ((inLineString) && (inMultiGeometry) && (inPlacemark))
                {
                    inLineString = false;
                }
            }
            else if (localName.equals("MultiGeometry"))
            {
                if ((inMultiGeometry) && (inPlacemark))
                {
                    inMultiGeometry = false;
                }
            }
            else if (localName.equals("Placemark"))
            {
                if (inPlacemark)
                {
                    if (this.currentPlacemark != null) {
                        // The turn icon is resolved only after the whole Placemark is read, since
                        // iconHref and directionId can appear in either order.
                        currentPlacemark.iconId = currentPlacemark.getTurnIcon(currentPlacemark.iconHref, currentPlacemark.directionId);
                        RouteManager manager = RouteManager.getInstance();
                        List<Placemark> steps = manager.truckStopSteps;
                        if (steps != null) {
                            steps.add(currentPlacemark);
                        }
                        currentPlacemark = null;
                    }
                    // Cleared even when the placemark was dropped, so the next Placemark start
                    // begins a new one.
                    inPlacemark = false;
                }
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attrs)
            throws SAXException
        {
            super.startElement(uri, localName, qName, attrs);
            if (isCancelled()) {
                throw new RouteParseCancelledException();
            }

            // Placemarks are not nested: a Placemark start while inPlacemark is set matches no
            // branch.
            if ((!inPlacemark) && (localName.equals("Placemark")))
            {
                this.currentPlacemark = new Placemark();
                this.inPlacemark = true;
            }
            else if ((inPlacemark) && (!inName) && (localName.equals("name")))
            {
                inName = true;
            }
            else if ((inPlacemark) && (!inDescription) && (localName.equals("description")))
            {
                inDescription = true;
            }
            else if ((inPlacemark) && (!inTargetName) && (qName.equals("tt:targetName")))
            {
                inTargetName = true;
            }
            else if ((inPlacemark) && (!inTargetSecondaryName) && (qName.equals("tt:targetSecondaryName")))
            {
                inTargetSecondaryName = true;
            }
            else if ((inPlacemark) && (!inDirection) && (qName.equals("tt:direction")))
            {
                inDirection = true;
            }
            else if ((inPlacemark) && (!inLaneInfo) && (qName.equals("tt:laneInfo")))
            {
                inLaneInfo = true;
            }
            else if ((inPlacemark) && (!inDistToDest) && (qName.equals("tt:distToDest")))
            {
                inDistToDest = true;
            }
            else if ((inPlacemark) && (!inTimeToDest) && (qName.equals("tt:timeToDest")))
            {
                inTimeToDest = true;
            }
            else if ((inPlacemark) && (!inStyleMap) && (localName.equals("StyleMap")))
            {
                inStyleMap = true;
            }
            else if ((inPlacemark) && (inStyleMap) && (!inIconStyle) && (localName.equals("IconStyle")))
            {
                inIconStyle = true;
            }
            else if ((inPlacemark) && (inStyleMap) && (inIconStyle) && (!inIcon) && (localName.equals("Icon")))
            {
                inIcon = true;
            }
            else if ((inPlacemark) && (inStyleMap) && (inIconStyle) && (inIcon) && (!inHref) && (localName.equals("href")))
            {
                inHref = true;
            }
            else if ((inPlacemark) && (!inPoint) && (localName.equals("Point")))
            {
                inPoint = true;
            }
            else if ((inPlacemark) && (inPoint) && (!inCoordinates) && (localName.equals("coordinates")))
            {
                // Coordinates are entered under a Point here and under a LineString below; the end
                // tag tells the two apart with the same flags.
                inCoordinates = true;
            }
            else if ((inPlacemark) && (!inMultiGeometry) && (localName.equals("MultiGeometry")))
            {
                inMultiGeometry = true;
            }
            else if ((inPlacemark) && (inMultiGeometry) && (!inLineString) && (localName.equals("LineString")))
            {
                inLineString = true;
            }
            else if ((inPlacemark) && (inMultiGeometry) && (inLineString) && (!inCoordinates) && (localName.equals("coordinates")))
            {
                inCoordinates = true;
            }
            else if ((inPlacemark) && (!inSegmentData) && (qName.equals("tt:SegmentData")))
            {
                inSegmentData = true;
            }
            else if ((inPlacemark) && (inSegmentData) && (!inDistances) && (qName.equals("tt:distances")))
            {
                inDistances = true;
            }
            else if ((inPlacemark) && (!inShapeData) && (qName.equals("tt:ShapeData")))
            {
                inShapeData = true;
            }
            else if ((inPlacemark) && (inShapeData) && (!inSpeedSigns) && (qName.equals("tt:speedsigns")))
            {
                inSpeedSigns = true;
            }
        }
    }

    /**
     * Thrown from the handler callbacks to stop parsing on cancel; doInBackground catches it and
     * returns -1.
     */
    public final class RouteParseCancelledException extends SAXException
    {
        public RouteParseCancelledException() {
        }
    }
}
