/*
 * Checks how FeenaDevice edits its map: saving to a file and reading it back, restoring defaults,
 * setting all channels, and reading back the pitch bend divisor and pitch lock. Each test starts
 * from InitFeenaDevice and the singleton it leaves behind. describe turns the 200 controls into
 * text, so two maps compare with one assertEquals, and FeenaDeviceOnLineTest uses it too.
 */
package selnotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The map as the program edits it with no device attached.
 */
public class FeenaDeviceTest {

    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();
    private FeenaDevice m_Device;

    @Before
    public void setUp() {
        FeenaDevice.InitFeenaDevice();
        m_Device = FeenaDevice.getInstance();
    }

    /**
     * Every control's channel, number, type and invert, one line a control, for comparing maps.
     */
    static String describe(FeenaDevice dev) {
        StringBuilder map = new StringBuilder();
        // Covers controls 0 to 199, including those past the 92 on the panel. Pitch lock and
        // divisor are left out, so tests check those through their own getters.
        for (int i = 0; i < 200; i++) {
            FeenaDevice.Control ctl = dev.getControlData(i);
            map.append(i).append(": ").append(ctl.getChannel()).append(' ').append(ctl.getControlNum())
                    .append(' ').append(ctl.getControlType()).append(' ').append(ctl.getInvert()).append('\n');
        }
        return map.toString();
    }

    @Test
    public void savedFileOpensAsTheSameMap() throws Exception {
        FeenaDevice.Control ctl = m_Device.getControlData(3);
        ctl.setChannel(16);
        ctl.setControlNum(127);
        ctl.setControlType(FeenaDevice.Control.kPitchBendControlType);
        ctl.setInvert(true);
        m_Device.getControlData(4).setControlType(FeenaDevice.Control.kCCControlType);
        // Control 150 lies past the 92 on the panel, so the round trip checks that the file keeps
        // those controls too.
        m_Device.getControlData(150).setChannel(7);
        m_Device.setPitchLockOnOff(false);
        m_Device.setPitchBendDivisor(2);
        String edited = describe(m_Device);
        File file = m_Folder.newFile("map.fem");

        m_Device.saveToFile(file);
        assertFalse(m_Device.isEdited());
        // 400 bytes is two bytes for each of the 200 controls.
        assertEquals(400, file.length());
        // Restoring defaults first means a matching map can only have come from the file.
        m_Device.restoreDefaults();
        m_Device.readFromFile(file);
        assertEquals(edited, describe(m_Device));
    }

    @Test
    public void restoreDefaultsUndoesEdits() {
        // The map as InitFeenaDevice left it serves as the default to compare against.
        String defaults = describe(m_Device);
        m_Device.getControlData(0).setControlNum(1);
        m_Device.setAllChannels(5);
        m_Device.setPitchLockOnOff(false);
        m_Device.setPitchBendDivisor(1);
        assertNotEquals(defaults, describe(m_Device));

        m_Device.restoreDefaults();
        assertEquals(defaults, describe(m_Device));
        assertFalse(m_Device.isEdited());
        // The defaults are pitch lock on and divisor 16.
        assertTrue(m_Device.pitchlockOnOff());
        assertEquals(16, m_Device.getPitchBendDivisor());
    }

    @Test
    public void setAllChannelsSkipsPitchBendsAndControlsFrom92() {
        int before[] = new int[200];
        for (int i = 0; i < 200; i++) {
            before[i] = m_Device.getControlData(i).getChannel();
        }
        m_Device.setAllChannels(9);
        int pitchBends = 0;
        for (int i = 0; i < 200; i++) {
            FeenaDevice.Control ctl = m_Device.getControlData(i);
            // Only controls 0 to 91 that are not pitch bends take the new channel; every other
            // control must keep the channel it had.
            if (i < 92 && ctl.getControlType() != FeenaDevice.Control.kPitchBendControlType) {
                assertEquals("control " + i, 9, ctl.getChannel());
            } else {
                pitchBends += (i < 92) ? 1 : 0;
                assertEquals("control " + i, before[i], ctl.getChannel());
            }
        }
        // Requires at least one pitch bend among controls 0 to 91, so the skipping branch was
        // actually exercised.
        assertTrue(pitchBends > 0);
    }

    @Test
    public void pitchBendDivisorAndPitchLockReadBack() {
        int divisors[] = { 1, 2, 4, 8, 16 };
        // The index is the divisor's position in the list, so 1 gives 0, 2 gives 1, 4 gives 2, 8
        // gives 3 and 16 gives 4.
        for (int index = 0; index < divisors.length; index++) {
            m_Device.setPitchBendDivisor(divisors[index]);
            assertEquals(divisors[index], m_Device.getPitchBendDivisor());
            assertEquals(index, m_Device.getPitchBendDivisorAsIndex());
        }
        // 3 is not in the list, and it reads back as index 4, the same as 16.
        m_Device.setPitchBendDivisor(3);
        assertEquals(4, m_Device.getPitchBendDivisorAsIndex());

        m_Device.setPitchLockOnOff(false);
        assertFalse(m_Device.pitchlockOnOff());
        m_Device.setPitchLockOnOff(true);
        assertTrue(m_Device.pitchlockOnOff());
    }
}
