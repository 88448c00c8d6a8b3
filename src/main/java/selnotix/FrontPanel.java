package selnotix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

/**
 * The front panel on the left of the window. The picture of the device is missing, so this paints
 * a blank placeholder with one outlined box for each control of the device, labelled with the
 * control's type and number. A press on a box selects that control for the editor.
 */
public class FrontPanel extends javax.swing.JPanel {

    /**
     * Controls 0 to 91 are every control in the device, as setAllChannels treats them.
     */
    private final static int NUM_CONTROLS = 92;
    /**
     * Eight columns of 61 by 28 pixels fill the 488 by 336 panel in twelve rows.
     */
    private final static int COLUMNS = 8;
    private final static int BOX_WIDTH = 61;
    private final static int BOX_HEIGHT = 28;
    /**
     * The index of the selected control, or -1 while none is.
     */
    private int m_Selected = -1;

    public FrontPanel() {
        setBackground(Color.WHITE);
        addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                formMousePressed(evt);
            }
        });
    }

    /**
     * The outline of control i, two pixels inside its cell so that neighbouring boxes stand apart.
     */
    private Rectangle getBox(int i) {
        return new Rectangle((i % COLUMNS) * BOX_WIDTH + 2, (i / COLUMNS) * BOX_HEIGHT + 2,
                BOX_WIDTH - 4, BOX_HEIGHT - 4);
    }

    private void formMousePressed(java.awt.event.MouseEvent evt) {
        // A press outside every box changes nothing.
        for (int i = 0; i < NUM_CONTROLS; i++) {
            if (getBox(i).contains(evt.getPoint())) {
                m_Selected = i;
                repaint();
                MIDITweaker tweaker = (MIDITweaker)SwingUtilities.getAncestorOfClass(MIDITweaker.class, this);
                tweaker.setCurrentFrontPanelControl(FeenaDevice.getInstance().getControlData(i));
                return;
            }
        }
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setFont(getFont().deriveFont(10f));
        for (int i = 0; i < NUM_CONTROLS; i++) {
            Rectangle box = getBox(i);
            FeenaDevice.Control ctl = FeenaDevice.getInstance().getControlData(i);
            if (i == m_Selected) {
                g.setColor(Color.ORANGE);
                g.fillRect(box.x, box.y, box.width, box.height);
            }
            g.setColor(Color.BLACK);
            g.drawRect(box.x, box.y, box.width, box.height);
            g.drawString(FeenaDevice.getDisplayedControlType(ctl.getControlType()), box.x + 3, box.y + 11);
            g.drawString(Integer.toString(ctl.getControlNum()), box.x + 3, box.y + 21);
        }
    }

    /**
     * Repaints every box, so the labels show what was just loaded from a file, the device or the
     * defaults.
     */
    public void synchronizeFrontPanelControls() {
        repaint();
    }
}
