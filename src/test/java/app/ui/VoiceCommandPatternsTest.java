/*
 * Checks endNavigationPattern, searched anywhere in the recognized text with find. It must match
 * end, quit or stop followed by navigation, in any letter case and with more than one space
 * between the words. It must reject words that merely start with end or quit, and stop without
 * navigation.
 */
package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Voice commands: ending navigation needs the whole command, not any word starting with end or quit. */
public class VoiceCommandPatternsTest {

    @Test
    public void endNavigationNeedsTheWholeCommand() {
        assertTrue(VoiceCommandPatterns.endNavigationPattern.matcher("please end navigation").find());
        assertTrue(VoiceCommandPatterns.endNavigationPattern.matcher("Quit Navigation").find());
        assertTrue(VoiceCommandPatterns.endNavigationPattern.matcher("stop  navigation").find());
        assertFalse(VoiceCommandPatterns.endNavigationPattern.matcher("endless road ahead").find());
        assertFalse(VoiceCommandPatterns.endNavigationPattern.matcher("that is quite far").find());
        assertFalse(VoiceCommandPatterns.endNavigationPattern.matcher("stop here").find());
    }
}
