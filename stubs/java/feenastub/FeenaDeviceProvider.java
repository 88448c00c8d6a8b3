package feenastub;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Stand-in, not the real driver: lists the one stand-in FMDJ9303 to javax.sound.midi. It is
 * registered in META-INF/services and is on the class path of the tests and of FeenaMac only.
 */
public class FeenaDeviceProvider extends MidiDeviceProvider {

    /**
     * One device for the life of the process, so its memory outlives every open and close.
     */
    private static final FeenaStubDevice s_Device = new FeenaStubDevice();

    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] { s_Device.getDeviceInfo() };
    }

    public MidiDevice getDevice(MidiDevice.Info info) {
        if (info != s_Device.getDeviceInfo()) {
            throw new IllegalArgumentException("not a Feena device: " + info);
        }
        return s_Device;
    }
}
