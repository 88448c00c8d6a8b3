/*
 * Provides the main window of an editor for a MIDI controller's settings. The shared device
 * instance holds every setting, and this frame only copies values out of it into its widgets and
 * writes edits back through its setters. m_CurrentControl is the control the side-panel widgets
 * edit. When it is null, those rows are hidden and the widget listeners change nothing. After bulk
 * changes such as opening a file, restoring defaults, uploading from the hardware or setting all
 * channels, synchronizeFrontPanelControls repaints the front panel component and reloads the
 * widgets. Settings reach a .fem file through save and saveAs, and reach the hardware through
 * sendToDevice.
 */
package selnotix;

import java.awt.Color;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileFilter;

/**
 * Frame with the front panel component on the left and the settings editor on the right. Its menus
 * and buttons funnel into a few helpers, so Save, Save to Device and similar actions each have one
 * implementation.
 */
public class MIDITweaker extends javax.swing.JFrame {
    
    /**
     * One chooser is kept for the frame's lifetime, so Open and Save As dialogs reopen in the last
     * folder used.
     */
    private JFileChooser m_FileChooser;
    /**
     * File the current settings were last opened from or saved to. Null means there is none, and
     * Save then behaves as Save As. It is set only after a read or write succeeds and is cleared
     * by Restore Device Defaults.
     */
    private File m_File = null;
    /**
     * Control whose settings the side panel shows and edits. Every widget listener checks it for
     * null first, so edits made while nothing is selected are ignored.
     */
    private FrontPanelControl m_CurrentControl = null;
    /**
     * Colour of the status label when the device is on line.
     */
    private static Color s_Green = new Color(64,192,64);
    /**
     * Colour of the status label when the device is off line.
     */
    private static Color s_Red = new Color(192,64,64);
    
    /** Creates new form MIDITweaker */
    public MIDITweaker() {
        // The device instance must exist before anything else, because setCurrentFrontPanelControl
        // and setDevicePresent below both read it through getInstance.
        FeenaDevice.InitFeenaDevice();
        m_FileChooser = new JFileChooser();
        m_FileChooser.setFileFilter(new FeenaFileFilter());

        // Widgets are created here. The two calls after it would fail on null fields if they ran
        // earlier.
        initComponents();
        // Starts with no control selected, which hides the per-control rows and shows the pitch
        // lock row only when the device firmware is 1.08 or later.
        setCurrentFrontPanelControl(null);
        // Online state is read once here. If it is false, the user must plug the device in and
        // restart, or use Device > Find.
        boolean isOnline = FeenaDevice.getInstance().isOnline();
        setDevicePresent(isOnline);
        if (isOnline == false) {
            JOptionPane.showMessageDialog(this,"Feena Device was not found. Please plug it in and restart this program.");
        }
    }
    
    /**
     * Limits the chooser to folders and files whose extension is fem in any letter case.
     */
    public class FeenaFileFilter extends FileFilter {

        public boolean accept(File f) {
            // Folders must be accepted, or the chooser could not navigate into them.
            if (f.isDirectory()) {
                return (true);
            }
            // getExtension lower-cases the extension and returns null when there is none, so
            // "Set.FEM" is accepted and "README" is rejected.
            String ext = MIDITweaker.getExtension(f);
            if (ext != null) {
                if (ext.equals("fem")) {
                    return (true);
                }
            }
            return (false);
        }

        public String getDescription() {
            return ("Feena Files");
        }
    }
    
    /** Builds the form's components, listeners and layout. */
    private void initComponents() {

        // Widget construction comes first, then properties and listeners, then the layouts. Each
        // listener only forwards to a private handler further down.
        editorPanel = new javax.swing.JPanel();
        devStatusLabel = new javax.swing.JLabel();
        devStatusControl = new javax.swing.JLabel();
        channelLabel = new javax.swing.JLabel();
        messageTypeLabel = new javax.swing.JLabel();
        cCNoteNumberLabel = new javax.swing.JLabel();
        allChannelButton = new javax.swing.JButton();
        messageTypeControl = new javax.swing.JComboBox();
        channelControl = new javax.swing.JSpinner();
        cCNoteNumberControl = new javax.swing.JSpinner();
        storeButton = new javax.swing.JButton();
        PitchBendDivisorLabel = new javax.swing.JLabel();
        PitchLockLabel = new javax.swing.JLabel();
        PitchLockCheckBox = new javax.swing.JCheckBox();
        PitchBendDivisorcb = new javax.swing.JComboBox();
        InvertLabel = new javax.swing.JLabel();
        InvertCheckBox = new javax.swing.JCheckBox();
        FirmwareVersionLabel = new javax.swing.JLabel();
        FirmwareVersionDataLabel = new javax.swing.JLabel();
        frontPanel = new FrontPanel();
        tweakerMenuBar = new javax.swing.JMenuBar();
        m_FileMenu = new javax.swing.JMenu();
        m_FileOpen = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JSeparator();
        m_FileSave = new javax.swing.JMenuItem();
        m_FileSaveAs = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JSeparator();
        m_RestoreDefaults = new javax.swing.JMenuItem();
        m_DeviceMenu = new javax.swing.JMenu();
        m_FindFeenaDevice = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JSeparator();
        m_SaveToDevice = new javax.swing.JMenuItem();
        m_HelpMenu = new javax.swing.JMenu();
        m_AboutItem = new javax.swing.JMenuItem();

        // Closing the window first runs formWindowClosing through the listener added below, then
        // the frame's exit-on-close handling.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Feena Midi Tweaker");
        setMaximizedBounds(new java.awt.Rectangle(0, 0, 760, 400));
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        devStatusLabel.setText("Device Status:");

        devStatusControl.setText("On Line");

        channelLabel.setText("Channel:");

        messageTypeLabel.setText("Type:");

        cCNoteNumberLabel.setText("CC:");
        cCNoteNumberLabel.setToolTipText("Set MIDI control or note number for the selected control");

        allChannelButton.setText("All");
        allChannelButton.setToolTipText("Set all controls to the selected channel");
        allChannelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                allChannelButtonActionPerformed(evt);
            }
        });

        messageTypeControl.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "CC", "Note", "Pitch Bend" }));
        messageTypeControl.setToolTipText("Set MIDI message type for the selected control");
        messageTypeControl.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                messageTypeControlActionPerformed(evt);
            }
        });

        // Channels are shown as 1 to 16. The spinner keeps any value outside that range from
        // reaching the control.
        channelControl.setModel(new javax.swing.SpinnerNumberModel(1, 1, 16, 1));
        channelControl.setToolTipText("Set MIDI channel for the selected control");
        channelControl.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                channelControlStateChanged(evt);
            }
        });

        // CC and note numbers share one spinner, limited to the 7-bit MIDI range 0 to 127.
        cCNoteNumberControl.setModel(new javax.swing.SpinnerNumberModel(0, 0, 127, 1));
        cCNoteNumberControl.setToolTipText("Set MIDI control or note number for the selected control");
        cCNoteNumberControl.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                cCNoteNumberControlStateChanged(evt);
            }
        });

        storeButton.setText("Save to Device");
        storeButton.setToolTipText("Transmit all settings to the device");
        storeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                storeButtonActionPerformed(evt);
            }
        });

        PitchBendDivisorLabel.setText("Divide by");
        PitchBendDivisorLabel.setToolTipText("The amount to divide the Pitch Bend data by.  Normal setting for Traktor V2 & V3 is \"16\"");

        PitchLockLabel.setText("Joystick Coarse Pitch Lock");
        PitchLockLabel.setToolTipText("When checked the coarse pitch knobs are disabled unless a joystick button is pressed.");

        // Starts checked. setCurrentFrontPanelControl then overwrites it with the device's stored
        // pitch lock state.
        PitchLockCheckBox.setSelected(true);
        PitchLockCheckBox.setToolTipText("When checked the coarse pitch knobs are disabled unless a joystick button is pressed.");
        PitchLockCheckBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        PitchLockCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        PitchLockCheckBox.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                PitchLockCheckBoxStateChanged(evt);
            }
        });
        PitchLockCheckBox.getAccessibleContext().setAccessibleDescription("Check this to enable the joystick coarse pitch lock");

        // Item order matters. Entry i stands for 2 to the power i, and the divisor handler and
        // setCurrentFrontPanelControl convert between the two using the index alone.
        PitchBendDivisorcb.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "1", "2", "4", "8", "16" }));
        PitchBendDivisorcb.setToolTipText("The amount to divide the Pitch Bend data by.  Normal setting for Traktor V2 & V3 is \"16\"");
        PitchBendDivisorcb.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                PitchBendDivisorcbItemStateChanged(evt);
            }
        });

        InvertLabel.setText("Invert");

        InvertCheckBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        InvertCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        InvertCheckBox.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                InvertCheckBoxStateChanged(evt);
            }
        });

        FirmwareVersionLabel.setText("Firmware Version");

        FirmwareVersionDataLabel.setForeground(new java.awt.Color(0, 0, 204));
        // Placeholder text only. setDevicePresent and setCurrentFrontPanelControl replace it with
        // the version reported by the device, or with an empty string.
        FirmwareVersionDataLabel.setText("older than 1.08");

        // Each editor row pairs a label on the left with its widget on the right. The All button
        // sits beside the channel spinner, and the stretchable gap above the store button pushes
        // it to the bottom of the panel.
        org.jdesktop.layout.GroupLayout editorPanelLayout = new org.jdesktop.layout.GroupLayout(editorPanel);
        editorPanel.setLayout(editorPanelLayout);
        editorPanelLayout.setHorizontalGroup(
            editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(editorPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(editorPanelLayout.createSequentialGroup()
                        .add(FirmwareVersionLabel)
                        .addContainerGap())
                    .add(editorPanelLayout.createSequentialGroup()
                        .add(storeButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 275, Short.MAX_VALUE)
                        .add(3, 3, 3))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, editorPanelLayout.createSequentialGroup()
                        .add(editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(org.jdesktop.layout.GroupLayout.LEADING, editorPanelLayout.createSequentialGroup()
                                .add(PitchLockLabel)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 74, Short.MAX_VALUE)
                                .add(PitchLockCheckBox))
                            .add(org.jdesktop.layout.GroupLayout.LEADING, editorPanelLayout.createSequentialGroup()
                                .add(InvertLabel)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 176, Short.MAX_VALUE)
                                .add(InvertCheckBox))
                            .add(org.jdesktop.layout.GroupLayout.LEADING, editorPanelLayout.createSequentialGroup()
                                .add(PitchBendDivisorLabel)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 139, Short.MAX_VALUE)
                                .add(PitchBendDivisorcb, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                            .add(org.jdesktop.layout.GroupLayout.LEADING, editorPanelLayout.createSequentialGroup()
                                .add(channelLabel)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 149, Short.MAX_VALUE)
                                .add(channelControl, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                            .add(org.jdesktop.layout.GroupLayout.LEADING, editorPanelLayout.createSequentialGroup()
                                .add(messageTypeLabel)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 117, Short.MAX_VALUE)
                                .add(messageTypeControl, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                            .add(org.jdesktop.layout.GroupLayout.LEADING, editorPanelLayout.createSequentialGroup()
                                .add(cCNoteNumberLabel)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 174, Short.MAX_VALUE)
                                .add(cCNoteNumberControl, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                            .add(editorPanelLayout.createSequentialGroup()
                                .add(devStatusLabel)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 74, Short.MAX_VALUE)
                                .add(editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                    .add(devStatusControl)
                                    .add(FirmwareVersionDataLabel))))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(allChannelButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 56, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))))
        );
        editorPanelLayout.setVerticalGroup(
            editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(editorPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(devStatusLabel)
                    .add(devStatusControl))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(FirmwareVersionLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 15, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(FirmwareVersionDataLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 15, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(PitchLockLabel)
                    .add(PitchLockCheckBox))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(channelLabel)
                    .add(allChannelButton)
                    .add(channelControl, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(messageTypeLabel)
                    .add(messageTypeControl, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(cCNoteNumberLabel)
                    .add(cCNoteNumberControl, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(PitchBendDivisorLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 18, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(PitchBendDivisorcb, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(InvertLabel)
                    .add(InvertCheckBox))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 170, Short.MAX_VALUE)
                .add(storeButton))
        );

        // Minimum, maximum and preferred sizes are all 488 by 336, so the layout cannot stretch or
        // shrink the front panel.
        frontPanel.setMaximumSize(new java.awt.Dimension(488, 336));
        frontPanel.setMinimumSize(new java.awt.Dimension(488, 336));
        frontPanel.setPreferredSize(new java.awt.Dimension(488, 336));
        org.jdesktop.layout.GroupLayout frontPanelLayout = new org.jdesktop.layout.GroupLayout(frontPanel);
        frontPanel.setLayout(frontPanelLayout);
        frontPanelLayout.setHorizontalGroup(
            frontPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 488, Short.MAX_VALUE)
        );
        frontPanelLayout.setVerticalGroup(
            frontPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 336, Short.MAX_VALUE)
        );

        m_FileMenu.setText("File");

        m_FileOpen.setMnemonic('O');
        m_FileOpen.setText("Open");
        m_FileOpen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_FileOpenActionPerformed(evt);
            }
        });
        m_FileMenu.add(m_FileOpen);

        m_FileMenu.add(jSeparator1);

        m_FileSave.setText("Save");
        m_FileSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_FileSaveActionPerformed(evt);
            }
        });
        m_FileMenu.add(m_FileSave);

        m_FileSaveAs.setText("Save As...");
        m_FileSaveAs.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_FileSaveAsActionPerformed(evt);
            }
        });
        m_FileMenu.add(m_FileSaveAs);

        m_FileMenu.add(jSeparator2);

        m_RestoreDefaults.setText("Restore Device Defaults");
        m_RestoreDefaults.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_RestoreDefaultsActionPerformed(evt);
            }
        });
        m_FileMenu.add(m_RestoreDefaults);

        tweakerMenuBar.add(m_FileMenu);

        m_DeviceMenu.setText("Device");

        m_FindFeenaDevice.setText("Find Feena Device");
        m_FindFeenaDevice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_FindFeenaDeviceActionPerformed(evt);
            }
        });
        m_DeviceMenu.add(m_FindFeenaDevice);

        m_DeviceMenu.add(jSeparator4);

        m_SaveToDevice.setText("Save to Device");
        m_SaveToDevice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_SaveToDeviceActionPerformed(evt);
            }
        });
        m_DeviceMenu.add(m_SaveToDevice);

        tweakerMenuBar.add(m_DeviceMenu);

        m_HelpMenu.setText("Help");

        m_AboutItem.setText("About MIDITweaker...");
        m_AboutItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_AboutItemActionPerformed(evt);
            }
        });
        m_HelpMenu.add(m_AboutItem);

        tweakerMenuBar.add(m_HelpMenu);

        setJMenuBar(tweakerMenuBar);

        // The frame's content places the fixed-size front panel and the editor side by side, 24
        // pixels apart. The editor takes whatever width is left.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(frontPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(24, 24, 24)
                .add(editorPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(frontPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(60, Short.MAX_VALUE))
            .add(layout.createSequentialGroup()
                .add(editorPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(15, 15, 15))
        );
        // Sizes the non-resizable frame to the preferred sizes computed above.
        pack();
    }

    /**
     * Writes the checkbox state to the current control only when it differs. A ChangeListener on a
     * checkbox also fires for rollover and press, and the check filters those out. It also turns
     * the write-back into a no-op when setCurrentFrontPanelControl loads the control's own value
     * into the box.
     */
    private void InvertCheckBoxStateChanged(javax.swing.event.ChangeEvent evt) {
        if ((m_CurrentControl != null) && (m_CurrentControl.getInvert() != InvertCheckBox.isSelected())) 
        {
		m_CurrentControl.setInvert(InvertCheckBox.isSelected());
        }
    }

    /**
     * Pitch lock is a device-wide setting, not a per-control one, so it goes straight to the
     * device instance whether or not a control is selected.
     */
    private void PitchLockCheckBoxStateChanged(javax.swing.event.ChangeEvent evt) {
        FeenaDevice dev = FeenaDevice.getInstance();
        if (dev == null) {
            return;
        }
        
        // Changes the device only when the box differs from the stored value. This filters the
        // repeated change events the checkbox raises and the reload done in
        // setCurrentFrontPanelControl.
        if( dev.pitchlockOnOff() != PitchLockCheckBox.isSelected())
        {
        	dev.setPitchLockOnOff(PitchLockCheckBox.isSelected());

        }
        
    }

    /**
     * An item change fires once for the entry being deselected and once for the one being
     * selected. The comparison below makes at most one write reach the device.
     */
    private void PitchBendDivisorcbItemStateChanged(java.awt.event.ItemEvent evt) {
    	FeenaDevice dev = FeenaDevice.getInstance();
    	if (dev == null) {
            return;
        }

        // the combo box entries are powers of two, so the index is the exponent
        int index = PitchBendDivisorcb.getSelectedIndex();
    	if( dev.getPitchBendDivisorAsIndex() != index )
    	{    		
    		// Converts the index back to the divisor value. For example, index 3 gives 2^3 = 8 and
    		// index 4 gives 16.
    		dev.setPitchBendDivisor((int)Math.pow(2.0, index));
    	}        
    }

    /**
     * Runs when the user closes the window, before the frame's own exit-on-close handling.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        Close();
    }
    
    /**
     * Offers to send unsent edits to the hardware, then closes the device connection.
     */
    private void Close()
    {
        FeenaDevice dev = FeenaDevice.getInstance();
        // The prompt appears only when the device is on line and holds edits it has not received.
        // Otherwise the device is closed straight away.
        if (dev.isOnline() && dev.isOutOfSync()) {
            int conf = JOptionPane.showConfirmDialog(this, 
                "Changes have not been saved to the device. Do it now?",
                "MIDITweaker is Closing", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (conf == JOptionPane.YES_OPTION) {
                dev.sendToDevice();
            } else if (conf == JOptionPane.CANCEL_OPTION) {
                return;
            }
        }
        dev.closeDevice();
    }
    
    /**
     * Shares one implementation with the Device > Save to Device menu item.
     */
    private void storeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        sendToDevice();
    }

    /**
     * Copies the spinner's value into the current control's CC or note number, but only when it
     * differs. This keeps the reload in setCurrentFrontPanelControl from writing the same value
     * back.
     */
    private void cCNoteNumberControlStateChanged(javax.swing.event.ChangeEvent evt) {
        SpinnerNumberModel model = (SpinnerNumberModel)cCNoteNumberControl.getModel();
        Number num = model.getNumber();
        
        if ((m_CurrentControl != null) && 
            (m_CurrentControl.getControlNum() != num.intValue())) {
            m_CurrentControl.setControlNum(num.intValue());
        }
    }

    /**
     * Shows a fixed information dialog. No device state is read.
     */
    private void m_AboutItemActionPerformed(java.awt.event.ActionEvent evt) {
        JOptionPane.showMessageDialog(this,
                "Feena MIDITweaker 2.4\n"+
                "copyright 2007, Example Hardware Co.",
                "About MIDITweaker",
                JOptionPane.INFORMATION_MESSAGE);

    }

    /**
     * Re-probes the hardware. If the device is found, it loads the settings stored on it into the
     * device instance and the widgets.
     */
    private void m_FindFeenaDeviceActionPerformed(java.awt.event.ActionEvent evt) {
        boolean isPresent = FeenaDevice.getInstance().findDevice();
        // The firmware version is read before setDevicePresent so that the status area shows the
        // newly read version rather than an older one.
        FeenaDevice.getInstance().getFirmwareVerFromDev();
        setDevicePresent(isPresent);
        if (isPresent) {
            // A device can answer the probe and still fail the settings upload. Both failures end
            // with the device marked off line.
            boolean isOK = FeenaDevice.getInstance().getFromDevice();
            if (isOK == true) {
                // Widgets are refreshed from the uploaded settings before the device is marked on
                // line again.
                synchronizeFrontPanelControls();
                FeenaDevice.getInstance().setOnline(true);                
            } else {
                JOptionPane.showMessageDialog(this, 
                    "Error uploading data from the Feena FMDJ9303", 
                    "MIDITweaker: Find Device", 
                    JOptionPane.ERROR_MESSAGE);
                FeenaDevice.getInstance().setOnline(false);
                // Called again with false because the call above already set the UI to on line
                // after the probe succeeded.
                setDevicePresent(false);
            }
        } else {
            JOptionPane.showMessageDialog(this, 
                "Could not find the Feena FMDJ9303", 
                "MIDITweaker: Find Device", 
                JOptionPane.ERROR_MESSAGE);
            FeenaDevice.getInstance().setOnline(false);
        }
    }

    /**
     * Resets every setting in the device instance to its defaults.
     */
    private void m_RestoreDefaultsActionPerformed(java.awt.event.ActionEvent evt) {
        FeenaDevice.getInstance().restoreDefaults();
        // Drops the current file so that the next Save asks for a name instead of writing the
        // defaults over the file that was open.
        m_File = null;
        // Refreshes the front panel and side panel so they show the restored values.
        synchronizeFrontPanelControls();
    }

    /**
     * Menu entry for the same helper the store button uses.
     */
    private void m_SaveToDeviceActionPerformed(java.awt.event.ActionEvent evt) {
        sendToDevice();
    }

    /**
     * Always asks for a file name, even when a current file exists.
     */
    private void m_FileSaveAsActionPerformed(java.awt.event.ActionEvent evt) {
        saveAs();
    }

    /**
     * Writes to the current file, or falls back to Save As when there is none.
     */
    private void m_FileSaveActionPerformed(java.awt.event.ActionEvent evt) {
        save();
    }

    private void m_FileOpenActionPerformed(java.awt.event.ActionEvent evt) {
        int returnVal = m_FileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = m_FileChooser.getSelectedFile();
            try {
                // m_File is set only once the read succeeds. On an IOException the error is
                // shown and the current file and settings stay as they were.
                FeenaDevice.getInstance().readFromFile(file);
                m_File = file;
                synchronizeFrontPanelControls();
            } catch (java.io.IOException ex) {
                ex.printStackTrace();
                showFileError("Open", "opening", file, ex);
            }
        }
    }

    /**
     * Copies the spinner's channel into the current control, but only when it differs, so
     * reloading the spinner from that same control writes nothing.
     */
    private void channelControlStateChanged(javax.swing.event.ChangeEvent evt) {
        SpinnerNumberModel model = (SpinnerNumberModel)channelControl.getModel();
        Number num = model.getNumber();
        
        if ((m_CurrentControl != null) && 
            (m_CurrentControl.getChannel() != num.intValue())) {
            m_CurrentControl.setChannel(num.intValue());
        }
    }

    /**
     * The combo index is used directly as the control type, so the item order CC, Note, Pitch Bend
     * must match the type constants checked in adjustToCurrentMessageType.
     */
    private void messageTypeControlActionPerformed(java.awt.event.ActionEvent evt) {
        if ((m_CurrentControl != null) && 
            (m_CurrentControl.getControlType() != messageTypeControl.getSelectedIndex())) {
            m_CurrentControl.setControlType(messageTypeControl.getSelectedIndex());
        }
        // Runs even when no control is selected, so the number, divisor and invert rows always
        // match the type now shown in the combo.
        adjustToCurrentMessageType();
    }

    /**
     * Reads m_CurrentControl without a null check. The All button is visible only while a control
     * is selected, because setCurrentFrontPanelControl hides it for null.
     */
    private void allChannelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        int conf = JOptionPane.showConfirmDialog(this, 
            "Change the channel of every control in the device except Pitch Bends to channel "+
            m_CurrentControl.getChannel()+"?",
            "MIDITweaker: Set All Channels", 
            JOptionPane.YES_NO_OPTION, 
            JOptionPane.WARNING_MESSAGE);
        if (conf == JOptionPane.YES_OPTION) {
            FeenaDevice.getInstance().setAllChannels(m_CurrentControl.getChannel());
            // After the bulk change, the front panel and side panel both reload so they show the
            // new channel on every control.
            synchronizeFrontPanelControls();
        }
    }
    
    /**
     * A current file that canWrite reports as not writable, for example one deleted or made
     * read-only since it was opened, is handled by asking for a new name. This avoids a write that
     * would fail.
     */
    private void save() {
            if ((m_File == null) || (m_File.canWrite() == false)) {
                saveAs();
                return;
            }
            try {
                // m_File is left unchanged here whether the write succeeds or not.
                FeenaDevice.getInstance().saveToFile(m_File);
            } catch (java.io.IOException ex) {
                ex.printStackTrace();
                showFileError("Save", "saving", m_File, ex);
            }
    }
    
    /**
     * Asks for a target file, adds the .fem suffix when needed, confirms before overwriting an
     * existing file, and adopts the file as current only after it has been written.
     */
    private void saveAs() {
        int returnVal = m_FileChooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = m_FileChooser.getSelectedFile();
            // The check is case-sensitive. "set" becomes "set.fem" in the same folder, and
            // "set.FEM" becomes "set.FEM.fem", even though the open filter accepts either case.
            if (file.getName().endsWith(".fem") == false) {
                String s = file.getAbsoluteFile() + ".fem";
                file = new File(s);
            }
            // The existence check runs on the name after the suffix is added, so the overwrite
            // prompt refers to the file that will actually be written.
            if (file.exists()) {
                int conf = JOptionPane.showConfirmDialog(this, 
                        "File already exists, are you sure you want to overwrite it?",
                        "MIDITweaker: Overwrite File?", 
                        JOptionPane.YES_NO_OPTION, 
                        JOptionPane.WARNING_MESSAGE);
                // Answering No or closing the prompt abandons the save without asking for another
                // name.
                if (conf == JOptionPane.YES_OPTION) {
                    try {
                        FeenaDevice.getInstance().saveToFile(file);
                        m_File = file;
                    } catch (java.io.IOException ex) {
                        ex.printStackTrace();
                        showFileError("Save As", "saving", file, ex);
                    }
                }
            } else {
                try {
                    FeenaDevice.getInstance().saveToFile(file);
                    m_File = file;
                } catch (java.io.IOException ex) {
                    ex.printStackTrace();
                    showFileError("Save As", "saving", file, ex);
                }
            }
        } 
    }
    
    /**
     * Tells the user that Open, Save or Save As failed, with the file and the cause.
     */
    private void showFileError(String title, String action, File file, java.io.IOException ex) {
        // For example, a failed Save As gives the text "Error saving /path/set.fem: " followed by
        // the exception message, titled "MIDITweaker: Save As".
        JOptionPane.showMessageDialog(this, 
            "Error " + action + " " + file + ": " + ex.getMessage(), 
            "MIDITweaker: " + title, 
            JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Sends all settings to the hardware. Being off line and a failed transfer lead to the same
     * error dialog and off-line display.
     */
    private void sendToDevice() {
            FeenaDevice dev = FeenaDevice.getInstance();
            boolean isOK = dev.isOnline();
            if (isOK) {
                // The send is attempted only when the device is marked on line. Otherwise isOK
                // stays false and the error path below runs.
                isOK = dev.sendToDevice();
            }
            if (isOK == false) {
                JOptionPane.showMessageDialog(this, 
                    "Error sending data to the Feena FMDJ9303", 
                    "MIDITweaker: Save to Device", 
                    JOptionPane.ERROR_MESSAGE);
                // Only the on-screen status and the device-only actions are switched off here. The
                // device instance's own online flag is not touched.
                setDevicePresent(false);
            }        
    }
    
    /**
     * File actions stay enabled in both states, so settings can be edited, opened and saved
     * without hardware. Only Save to Device, Restore Device Defaults and the store button follow
     * the device's presence.
     */
    private void setDevicePresent(boolean present) {
        m_FileOpen.setEnabled(true);
        m_FileSave.setEnabled(true);
        m_FileSaveAs.setEnabled(true);
        m_SaveToDevice.setEnabled(present);
        m_RestoreDefaults.setEnabled(present);
        storeButton.setEnabled(present);
        if (present) {
            devStatusControl.setText("On Line");
            devStatusControl.setForeground(s_Green);
            // The firmware version is shown only while the device is present, and the label is
            // blanked otherwise.
            FirmwareVersionDataLabel.setText(FeenaDevice.getInstance().getFirmwareVersion());
        } else {
            devStatusControl.setText("Off Line");
            devStatusControl.setForeground(s_Red);
            FirmwareVersionDataLabel.setText("");
        }
    }
    
    /**
     * Makes the given control the one the side panel edits, or hides the per-control rows when it
     * is null. It then loads the control's values into the widgets and shows only the rows that
     * apply to its type and the device's firmware.
     */
    public void setCurrentFrontPanelControl(FrontPanelControl ctl) {
        FeenaDevice dev = FeenaDevice.getInstance();
        
        // Assigned before any widget is set. The setters below fire the widget listeners, and
        // those listeners compare against and write to m_CurrentControl. With the old control
        // still in place, they would copy the new control's values into it.
        m_CurrentControl  = ctl;
        // Pitch lock exists from firmware 1.08 onward, and invert from 1.7. For example, firmware
        // 1.5 shows the pitch lock row but hides invert.
        if(dev.getFirmwareVersionFloat().compareTo(1.08f) >= 0)
        {
            PitchLockLabel.setVisible(true);
            PitchLockCheckBox.setVisible(true);
        } 
        else 
        {
            PitchLockLabel.setVisible(false);
            PitchLockCheckBox.setVisible(false);
            
        }
        if (ctl == null) {
            channelLabel.setVisible(false);
            channelControl.setVisible(false);
            allChannelButton.setVisible(false);
            messageTypeLabel.setVisible(false);
            messageTypeControl.setVisible(false);
            cCNoteNumberLabel.setVisible(false);
            cCNoteNumberControl.setVisible(false);
            PitchBendDivisorcb.setVisible(false);
            PitchBendDivisorLabel.setVisible(false);
            InvertCheckBox.setVisible(false);
            InvertLabel.setVisible(false);
            // dev has already been dereferenced above, so the null branch here and the other null
            // checks in this method only run if that first call tolerates null.
            if (dev != null) {
                FirmwareVersionDataLabel.setText(dev.getFirmwareVersion());
            } else {
                FirmwareVersionDataLabel.setText("");
            }
        } else {
            // Loading each widget from the control fires its listener. Because each listener first
            // compares with the control, these loads write nothing back.
            messageTypeControl.setSelectedIndex(m_CurrentControl.getControlType());
            channelControl.setValue(m_CurrentControl.getChannel());
            cCNoteNumberControl.setValue(m_CurrentControl.getControlNum());
            if (dev != null) {
                // The divisor is stored on the device rather than per control, so the combo shows
                // the same index whichever control is selected.
                PitchBendDivisorcb.setSelectedIndex(dev.getPitchBendDivisorAsIndex());
            }
            InvertCheckBox.setSelected(m_CurrentControl.getInvert());
            channelLabel.setVisible(true);
            channelControl.setVisible(true);
            allChannelButton.setVisible(true);
            messageTypeLabel.setVisible(true);    
            messageTypeControl.setVisible(true);
            // The divisor row is shown here unconditionally, and adjustToCurrentMessageType below
            // hides it again unless the type is Pitch Bend.
            PitchBendDivisorcb.setVisible(true);
            PitchBendDivisorLabel.setVisible(true);
            // Note controls never show invert. Other types show it only on firmware 1.7 or later.
            if(m_CurrentControl.getControlType() == FeenaDevice.Control.kNoteControlType){
                InvertCheckBox.setVisible(false);
                InvertLabel.setVisible(false);
            }
            else
            {
                if (dev.getFirmwareVersionFloat().compareTo(1.7f) >= 0) {
                        InvertLabel.setVisible(true);
                        InvertCheckBox.setVisible(true);
                } 
                else 
                {
                        InvertLabel.setVisible(false);
                        InvertCheckBox.setVisible(false);
                }
            } 
            // Runs last, so its type-specific visibility settles the number, divisor and invert
            // rows after the general settings above.
            adjustToCurrentMessageType();   
        }
        if (dev != null) {
        	// Pitch lock is reloaded whether or not a control is selected, because it is a
        	// device-wide setting.
        	PitchLockCheckBox.setSelected(dev.pitchlockOnOff());
        }
    } 
    
    /**
     * Shows either the number spinner or the divisor combo according to the type selected in the
     * combo, and relabels the number row with the type's name.
     */
    private void adjustToCurrentMessageType() {
        int i = messageTypeControl.getSelectedIndex();
        // The selected item's text becomes the number row's label, so it reads "CC" or "Note" to
        // match what the spinner holds.
        String typeText = messageTypeControl.getSelectedItem().toString();

        if (i == FeenaDevice.Control.kPitchBendControlType) {
            cCNoteNumberLabel.setVisible(false);
            cCNoteNumberControl.setVisible(false);
            PitchBendDivisorcb.setVisible(true);
            PitchBendDivisorLabel.setVisible(true);
            // For Pitch Bend, invert is only switched on here, for firmware 1.7 or later. On older
            // firmware the Invert row keeps whatever visibility it had before.
            if(FeenaDevice.getInstance().getFirmwareVersionFloat().compareTo(1.7f) >= 0){
                InvertLabel.setVisible(true);
                InvertCheckBox.setVisible(true);
            }
        } else {
            cCNoteNumberLabel.setText(typeText);
            cCNoteNumberLabel.setVisible(true);
            cCNoteNumberControl.setVisible(true);
            PitchBendDivisorcb.setVisible(false);
            PitchBendDivisorLabel.setVisible(false);
            if (FeenaDevice.getInstance().getFirmwareVersionFloat().compareTo(1.7f) >= 0){
                InvertLabel.setVisible(true);
                InvertCheckBox.setVisible(true);
            }
            // Note controls hide invert, overriding the firmware check just above.
            if(i == FeenaDevice.Control.kNoteControlType){
                InvertCheckBox.setVisible(false);
                InvertLabel.setVisible(false);
            }
        }
    }

    /**
     * Used after any change that can touch many controls at once. The front panel repaints from
     * the device data, then the side panel reloads the same control so it shows that control's new
     * values.
     */
    private void synchronizeFrontPanelControls() {

        frontPanel.synchronizeFrontPanelControls();
        setCurrentFrontPanelControl(m_CurrentControl);
    }

    /*
     * Get the extension of a file.
     */
    public static String getExtension(File f) {
        // Returns the text after the last dot, in lower case, or null when there is no usable
        // extension. For example, "Set.FEM" gives "fem", while ".fem" (dot at index 0) and "set."
        // (dot at the last index) both give null.
        String ext = null;
        String s = f.getName();
        int i = s.lastIndexOf('.');

        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i+1).toLowerCase();
        }
        return ext;
    }

    /*
     * Builds a file name with an extension appended; the result is not used.
     */
    public static void setExtension(File f, String ext) {
        if (ext.equals(MIDITweaker.getExtension(f)) == true) return;
        String s = f.getName();
        s = s + "ext";
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The frame is built on the Swing event dispatch thread, as Swing requires for creating
        // and showing components.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new MIDITweaker().setVisible(true);
            }
        });
    }
    
    private javax.swing.JLabel FirmwareVersionDataLabel;
    private javax.swing.JLabel FirmwareVersionLabel;
    private javax.swing.JCheckBox InvertCheckBox;
    private javax.swing.JLabel InvertLabel;
    private javax.swing.JLabel PitchBendDivisorLabel;
    private javax.swing.JComboBox PitchBendDivisorcb;
    private javax.swing.JCheckBox PitchLockCheckBox;
    private javax.swing.JLabel PitchLockLabel;
    private javax.swing.JButton allChannelButton;
    private javax.swing.JSpinner cCNoteNumberControl;
    private javax.swing.JLabel cCNoteNumberLabel;
    private javax.swing.JSpinner channelControl;
    private javax.swing.JLabel channelLabel;
    private javax.swing.JLabel devStatusControl;
    private javax.swing.JLabel devStatusLabel;
    private javax.swing.JPanel editorPanel;
    private FrontPanel frontPanel;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JSeparator jSeparator4;
    private javax.swing.JMenuItem m_AboutItem;
    private javax.swing.JMenu m_DeviceMenu;
    private javax.swing.JMenu m_FileMenu;
    private javax.swing.JMenuItem m_FileOpen;
    private javax.swing.JMenuItem m_FileSave;
    private javax.swing.JMenuItem m_FileSaveAs;
    private javax.swing.JMenuItem m_FindFeenaDevice;
    private javax.swing.JMenu m_HelpMenu;
    private javax.swing.JMenuItem m_RestoreDefaults;
    private javax.swing.JMenuItem m_SaveToDevice;
    private javax.swing.JComboBox messageTypeControl;
    private javax.swing.JLabel messageTypeLabel;
    private javax.swing.JButton storeButton;
    private javax.swing.JMenuBar tweakerMenuBar;
    
}
