/*
 * Precompiled regular expressions that recognise spoken map, route, display, volume, brightness
 * and voice commands in recognised text. All but numericPattern are case-insensitive. The command
 * patterns use word boundaries with \s+ between words, so they match inside longer phrases and
 * accept extra spaces.
 */
package app.ui;

import java.util.regex.Pattern;

public class VoiceCommandPatterns {

	/**
	 * The trailing \b stops "zoom inside" from matching.
	 */
	static public final Pattern zoomInPattern = Pattern.compile("\\bzoom\\s+in\\b", Pattern.CASE_INSENSITIVE);
	static public final Pattern zoomOutPattern = Pattern.compile("\\bzoom\\s+out\\b", Pattern.CASE_INSENSITIVE);
	static public final Pattern repeatInstructionsPattern = Pattern.compile("\\brepeat\\s+instructions?\\b", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Accepts either "traffic on" or "show traffic" / "display traffic".
	 */
	static public final Pattern trafficOnPattern = Pattern.compile("\\btraffic\\s+on\\b|\\b(show|display)\\s+traffic\\b", Pattern.CASE_INSENSITIVE);
	/**
	 * "off?" also accepts "of", and "hi(de|gh)?" accepts "hide", "high" or "hi", so "high traffic"
	 * counts as turning traffic off.
	 */
	static public final Pattern trafficOffPattern = Pattern.compile("\\btraffic\\s+off?\\b|\\bhi(de|gh)?\\s+traffic\\b", Pattern.CASE_INSENSITIVE);
	static public final Pattern satelliteOnPattern = Pattern.compile("\\bsat(ellite)?\\s+on\\b|\\b(show|display)\\s+sat(ellite)?\\b", Pattern.CASE_INSENSITIVE);
	/**
	 * "sat(ellite)?" accepts "sat" or "satellite"; the off forms follow the traffic pattern.
	 */
	static public final Pattern satelliteOffPattern = Pattern.compile("\\bsat(ellite)?\\s+off?\\b|\\bhi(de|gh)?\\s+sat(ellite)?\\b", Pattern.CASE_INSENSITIVE);

	/**
	 * Matches "show time to destination" as well as "show time 2 go".
	 */
	static public final Pattern timeToDestinationPattern = Pattern.compile("\\b(show|display)\\s+time\\s+(to|2)\\s+(destination|go)\\b", Pattern.CASE_INSENSITIVE);
	/**
	 * "e\s*t\s*a" matches "eta" or a spaced "e t a". The long form may leave out "of", as in
	 * "display estimated time arrival".
	 */
	static public final Pattern etaPattern = Pattern.compile("\\b(show|display)\\s+((e\\s*t\\s*a)|(estimated\\s+time\\s+(of\\s+)?arrival))\\b", Pattern.CASE_INSENSITIVE);
	static public final Pattern speedPattern = Pattern.compile("\\b(show|display)\\s+speed\\b", Pattern.CASE_INSENSITIVE);
	static public final Pattern headingPattern = Pattern.compile("\\b(show|display)\\s+(heading|bearing)\\b", Pattern.CASE_INSENSITIVE);
	/**
	 * Needs "odo" right after show or display, so "show state odometer" matches only
	 * stateOdometerPattern.
	 */
	static public final Pattern odometerPattern = Pattern.compile("\\b(show|display)\\s+odo(meter)?\\b", Pattern.CASE_INSENSITIVE);
	static public final Pattern stateOdometerPattern = Pattern.compile("\\b(show|display)\\s+state\\s+odo(meter)?\\b", Pattern.CASE_INSENSITIVE);
	/**
	 * Accepts "show route details", "show directions", "display turn list", and singular or plural
	 * forms.
	 */
	static public final Pattern directionsPattern = Pattern.compile("\\b(show|display)\\s+((route\\s+(details?|instructions?|directions?))|(instructions?|directions?)|(turn\\s+list))\\b", Pattern.CASE_INSENSITIVE);

	/**
	 * Matches "reroute" or "re route".
	 */
	static public final Pattern reroutePattern = Pattern.compile("\\bre\\s*route\\b", Pattern.CASE_INSENSITIVE);
	static public final Pattern clearRoutePattern = Pattern.compile("\\b(clear|delete|remove)\\s+route\\b", Pattern.CASE_INSENSITIVE);
	static public final Pattern endNavigationPattern = Pattern.compile("\\b(end|quit|stop)\\s+navigation\\b", Pattern.CASE_INSENSITIVE);

	/**
	 * Legend and scale share one pattern, so either word toggles the same thing.
	 */
	static public final Pattern legendOnPattern = Pattern.compile("\\b(legend|scale)\\s+on\\b|\\b(show|display)\\s+(legend|scale)\\b", Pattern.CASE_INSENSITIVE);
	static public final Pattern legendOffPattern = Pattern.compile("\\b(legend|scale)\\s+off?\\b|\\bhi(de|gh)?\\s+(legend|scale)\\b", Pattern.CASE_INSENSITIVE);
	static public final Pattern autoZoomOnPattern = Pattern.compile("\\bauto\\s*zoom\\s+on\\b", Pattern.CASE_INSENSITIVE);
	static public final Pattern autoZoomOffPattern = Pattern.compile("\\bauto\\s*zoom\\s+off?\\b", Pattern.CASE_INSENSITIVE);

	static public final Pattern volumeUpPattern = Pattern.compile("\\bvolume\\s+up\\b|\\braise\\s+volume\\b", Pattern.CASE_INSENSITIVE);
	static public final Pattern volumeDownPattern = Pattern.compile("\\bvolume\\s+down\\b|\\blower\\s+volume\\b", Pattern.CASE_INSENSITIVE);
	static public final Pattern volumeMaxPattern = Pattern.compile("\\bvolume\\s+max(imum)?\\b|\\bmax(imum)?\\s+volume\\b", Pattern.CASE_INSENSITIVE);
	/**
	 * Through "off?", "volume of" also counts as volume off.
	 */
	static public final Pattern volumeOffPattern = Pattern.compile("\\bvolume\\s+off?\\b|\\bmute\\s+volume\\b", Pattern.CASE_INSENSITIVE);

	static public final Pattern autoBrightnessPattern = Pattern.compile("\\bauto(matic)?\\s+brightness\\b", Pattern.CASE_INSENSITIVE);
	static public final Pattern maxBrightnessPattern = Pattern.compile("\\bmax(imum)?\\s+brightness\\b", Pattern.CASE_INSENSITIVE);
	static public final Pattern minBrightnessPattern = Pattern.compile("\\bmin(imum)?\\s+brightness\\b", Pattern.CASE_INSENSITIVE);
	
	static public final Pattern newRoutePattern = Pattern.compile("\\bnew\\s+route\\b", Pattern.CASE_INSENSITIVE);
	
	static public final Pattern voiceOnPattern = Pattern.compile("\\bvoice\\s+on\\b", Pattern.CASE_INSENSITIVE);
	static public final Pattern voiceOffPattern = Pattern.compile("\\bvoice\\s+off?\\b", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Matches two letters or a lone I, then a hyphen, then a number that may carry surrounding
	 * non-digits and a second digit run. For example, "I-95" gives group 1 "I" and group 2 "95".
	 * It is not anchored, so find can pick it out of a longer phrase.
	 */
	static public final Pattern routeIdPattern = Pattern.compile("([A-Z]{2}|I)-(\\D*\\d+\\D*\\d*)", Pattern.CASE_INSENSITIVE);

	/**
	 * Anchored at both ends and without flags, it matches only a string made entirely of digits
	 * and captures them in group 1, so "12a" and "" fail.
	 */
	static public final Pattern numericPattern = Pattern.compile("^(\\d+)$");

}
