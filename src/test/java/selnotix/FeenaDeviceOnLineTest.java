/*
 * Runs the device jobs and two window paths against the FMDJ9303 that FeenaDeviceProvider lists
 * through javax.sound.midi, with os.name set to "Mac OS X" before each test and set back after it.
 * The provider keeps one device for the whole process, so a map sent in one step is still there
 * after closeDevice and a fresh InitFeenaDevice. The window tests start MIDITweaker through
 * FeenaMac.main and drive it from the test thread. Menu clicks are queued on the event thread, and
 * dialogs are polled for, answered and closed so that the blocked menu action can finish.
 */
package selnotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import feenastub.FeenaMac;

/**
 * The device jobs, run against the stand-in device in stubs/ on a stand-in Mac.
 */
public class FeenaDeviceOnLineTest {

    /**
     * Gives each test an empty folder that is deleted afterwards; the save test builds a path
     * under it to a subfolder that is never created.
     */
    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();
    /**
     * The real os.name returned by plugIn, kept so that unplug can set it back for the next test.
     */
    private String m_OsName;

    @Before
    public void plugIn() {
        m_OsName = FeenaMac.plugIn();
    }

    @After
    public void unplug() {
        // Closing the device and clearing feena.firmware keep one test's open port and firmware
        // setting from reaching the next; without the clear, later tests would get whatever
        // version a test set instead of the default "1.70".
        FeenaDevice.getInstance().closeDevice();
        System.clearProperty("feena.firmware");
        System.setProperty("os.name", m_OsName);
    }

    @Test
    public void startReadsMapAndFirmware() {
        FeenaDevice.InitFeenaDevice();
        FeenaDevice dev = FeenaDevice.getInstance();
        dev.restoreDefaults();
        dev.getControlData(5).setChannel(9);
        assertTrue(dev.sendToDevice());
        String sent = FeenaDeviceTest.describe(dev);
        // Closing the device and initialising it again checks that start-up reads the map back
        // from the device's memory, which outlives the close.
        dev.closeDevice();

        FeenaDevice.InitFeenaDevice();
        dev = FeenaDevice.getInstance();
        assertTrue(dev.isOnline());
        assertFalse(dev.isOutOfSync());
        assertEquals(sent, FeenaDeviceTest.describe(dev));
        // The device parses the digits after the point as hex, so the default "1.70" goes out as 1
        // and 0x70 and is expected back as "1.7".
        assertEquals("1.7", dev.getFirmwareVersion());
        // The device reads this property at each firmware request, so setting it here changes the
        // next answer: "1.05" goes out as 1 and 0x05.
        System.setProperty("feena.firmware", "1.05");
        dev.getFirmwareVerFromDev();
        assertEquals("1.05", dev.getFirmwareVersion());
    }

    @Test
    public void sentMapReadsBack() {
        FeenaDevice.InitFeenaDevice();
        FeenaDevice dev = FeenaDevice.getInstance();
        FeenaDevice.Control ctl = dev.getControlData(10);
        ctl.setChannel(12);
        ctl.setControlNum(77);
        ctl.setControlType(FeenaDevice.Control.kPitchBendControlType);
        ctl.setInvert(true);
        // Control 199 lies past the 92 on the panel but within the 200 entries that the device
        // stores and describe compares.
        dev.getControlData(199).setControlNum(99);
        dev.setPitchLockOnOff(false);
        dev.setPitchBendDivisor(8);
        // describe leaves out pitch lock and divisor, so only the controls are compared after the
        // round trip.
        String sent = FeenaDeviceTest.describe(dev);

        assertTrue(dev.sendToDevice());
        assertFalse(dev.isOutOfSync());
        // Restoring defaults before the read makes sure that a matching map can only have come
        // from the device.
        dev.restoreDefaults();
        assertTrue(dev.getFromDevice());
        assertEquals(sent, FeenaDeviceTest.describe(dev));
    }

    @Test
    public void findDeviceAfterCloseFindsItAgain() {
        FeenaDevice.InitFeenaDevice();
        FeenaDevice dev = FeenaDevice.getInstance();
        dev.closeDevice();
        assertFalse(dev.isOnline());

        assertTrue(dev.findDevice());
        assertTrue(dev.isOnline());
        assertTrue(dev.getFromDevice());
    }

    /**
     * Searches depth first and returns the first match in component order. A null toolTip accepts
     * any component of the type; otherwise its tooltip text has to be equal.
     */
    private static <T extends Component> T find(Container parent, Class<T> type, String toolTip) {
        for (Component child : parent.getComponents()) {
            if (type.isInstance(child) && (toolTip == null || toolTip.equals(((JComponent)child).getToolTipText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container)child, type, toolTip);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void press(FrontPanel panel, int x, int y) {
        // dispatchEvent delivers the press at once on the calling thread, so this has to run on
        // the event thread, as the panel test does inside invokeAndWait.
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                x, y, 1, false, MouseEvent.BUTTON1));
    }

    private static MIDITweaker openWindow() throws Exception {
        FeenaMac.main(new String[0]);
        MIDITweaker tweaker = null;
        // The window is shown asynchronously, so this polls every 100 ms for up to 100 tries,
        // about ten seconds, before giving up.
        for (int tries = 0; tweaker == null && tries < 100; tries++) {
            Thread.sleep(100);
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof MIDITweaker && frame.isShowing()) {
                    tweaker = (MIDITweaker)frame;
                }
            }
        }
        assertNotNull("no window", tweaker);
        return tweaker;
    }

    /**
     * Picks an item of the File menu. It runs later on the event thread, as its dialogs block.
     */
    private static void clickFileItem(MIDITweaker window, String text) {
        // The first menu of the bar is taken as File, and every item whose text matches is
        // clicked.
        JMenu menu = window.getJMenuBar().getMenu(0);
        for (int i = 0; i < menu.getItemCount(); i++) {
            final JMenuItem item = menu.getItem(i);
            if (item != null && text.equals(item.getText())) {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        item.doClick();
                    }
                });
            }
        }
    }

    /**
     * Waits up to five seconds for a dialog that holds a component of the given type.
     */
    private static <T extends Component> T waitForDialog(final Class<T> type) throws Exception {
        final List<T> found = new ArrayList<T>();
        for (int tries = 0; found.isEmpty() && tries < 50; tries++) {
            Thread.sleep(100);
            // Swing state is read on the event thread. 50 tries of 100 ms give the five seconds,
            // and null comes back if no dialog shows up.
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    for (Window dialog : Window.getWindows()) {
                        T component = dialog instanceof JDialog && dialog.isShowing() ? find(dialog, type, null) : null;
                        if (component != null) {
                            found.add(component);
                        }
                    }
                }
            });
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private static void choose(final File file) throws Exception {
        final JFileChooser chooser = waitForDialog(JFileChooser.class);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // Selecting and approving closes the chooser, which lets the waiting menu action
                // go on with that file.
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
    }

    private static void assertErrorShown() throws Exception {
        final JOptionPane pane = waitForDialog(JOptionPane.class);
        assertNotNull("no message", pane);
        assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // Setting the value closes the dialog built around the pane, which unblocks the
                // menu action waiting on it.
                pane.setValue(JOptionPane.OK_OPTION);
            }
        });
    }

    @Test
    public void fileSaveErrorsAreShown() throws Exception {
        final MIDITweaker window = openWindow();
        // Save As into a folder that is not there
        clickFileItem(window, "Save As...");
        // The subfolder "gone" is never created in the temporary root, so the save has nowhere to
        // write.
        choose(new File(m_Folder.getRoot(), "gone/map.fem"));
        assertErrorShown();

        // Save to the current file on a full disk: /dev/full reads as zeros and fails every write
        clickFileItem(window, "Open");
        choose(new File("/dev/full"));
        clickFileItem(window, "Save");
        assertErrorShown();
        window.dispose();
    }

    @Test
    public void frontPanelPressShowsControlInEditor() throws Exception {
        final MIDITweaker window = openWindow();
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                FrontPanel panel = find(window, FrontPanel.class, null);
                JSpinner channel = find(window, JSpinner.class, "Set MIDI channel for the selected control");
                FeenaDevice.Control ctl = FeenaDevice.getInstance().getControlData(9);
                ctl.setChannel(3);
                // Before any press no control is selected, and the channel spinner stays hidden.
                assertFalse(channel.isVisible());

                // Control 9 is the second box of the second row; the last row ends after 4 boxes.
                press(panel, 91, 42);
                assertTrue(channel.isVisible());
                assertEquals(3, channel.getValue());
                // (400, 325) falls in column 400/61 = 6 and row 325/28 = 11, which is index 11*8+6
                // = 94, past the last control 91. The selection therefore stays on control 9.
                press(panel, 400, 325);
                // The spinner now edits control 9, so the new value 11 has to reach that control.
                channel.setValue(11);
                assertEquals(11, ctl.getChannel());
                window.dispose();
            }
        });
    }
}
