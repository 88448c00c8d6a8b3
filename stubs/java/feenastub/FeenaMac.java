package feenastub;

import selnotix.MIDITweaker;

/**
 * Stand-in for a Mac with the FMDJ9303 plugged in: FeenaDevice searches MIDI ports only on macOS
 * and Windows, and finds the stand-in device through FeenaDeviceProvider.
 */
public class FeenaMac {

    public static void main(String[] args) {
        plugIn();
        MIDITweaker.main(args);
    }

    /**
     * Loads AWT's fonts under the real os.name, since an os.name set when the JVM starts breaks
     * font loading on Linux, then sets os.name to "Mac OS X". Returns the real os.name, for the
     * tests to set back.
     */
    public static String plugIn() {
        String realName = System.getProperty("os.name");
        java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        System.setProperty("os.name", "Mac OS X");
        return realName;
    }
}
