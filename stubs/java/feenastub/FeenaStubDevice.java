package feenastub;

import java.util.Collections;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Transmitter;

/**
 * Stand-in for the Feena FMDJ9303 controller, which these machines don't have; not a model of its
 * firmware. One port serves as both input and output. It answers each sysex frame F0 7D data F7
 * that it receives through the receiver set on its transmitter, and keeps a map of 200 two-byte
 * entries, blank at first. The firmware version it reports comes from the system property
 * feena.firmware, written with two digits after the point ("1.70", the default).
 */
public class FeenaStubDevice implements MidiDevice {

    private static final int NUM_ENTRIES = 200;
    private static final int FIRST_ADDRESS = 0x3006;
    private static final byte[] ACK = { 0x33, 0x44 };
    private static final byte[] NACK = { 0x77, 0x44 };

    private final MidiDevice.Info m_Info = new MidiDevice.Info("FMDJ9303", "Feena Elct.",
            "Stand-in for the Feena FMDJ9303", "1.0") { };
    private final byte[] m_Memory = new byte[NUM_ENTRIES * 2];
    private final StubTransmitter m_Transmitter = new StubTransmitter();
    private boolean m_IsOpen = false;

    public MidiDevice.Info getDeviceInfo() { return m_Info; }

    public void open() { m_IsOpen = true; }

    public void close() { m_IsOpen = false; }

    public boolean isOpen() { return m_IsOpen; }

    public long getMicrosecondPosition() { return -1; }

    public int getMaxReceivers() { return 1; }

    public int getMaxTransmitters() { return 1; }

    public Receiver getReceiver() { return new StubReceiver(); }

    public List<Receiver> getReceivers() { return Collections.emptyList(); }

    public Transmitter getTransmitter() { return m_Transmitter; }

    public List<Transmitter> getTransmitters() { return Collections.<Transmitter>singletonList(m_Transmitter); }

    /**
     * Sends F0 7D data F7 to the receiver set on the transmitter.
     */
    private void reply(byte... data) {
        Receiver host = m_Transmitter.getReceiver();
        if (host == null) {
            return;
        }
        byte[] frame = new byte[data.length + 3];
        frame[0] = (byte)0xF0;
        frame[1] = 0x7D;
        System.arraycopy(data, 0, frame, 2, data.length);
        frame[frame.length - 1] = (byte)0xF7;
        try {
            host.send(new SysexMessage(frame, frame.length), -1);
        } catch (InvalidMidiDataException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Answers one frame: ping (11 11) and close (12 00) with an ack, firmware (13 00) with
     * 56 hi lo and an ack, read (35 00) with an ack and then 55 b0 b1 for every entry, and write
     * (23 a1 a2 b0 b1) by storing b0 b1 at the entry that the 14-bit address a1 a2 names, then an
     * ack. Anything else gets a nack.
     */
    private void answer(byte[] frame) {
        if (frame.length < 5 || frame[0] != (byte)0xF0 || frame[1] != 0x7D) {
            reply(NACK);
            return;
        }
        int command = (frame[2] << 8) | frame[3];
        if (frame.length == 5 && (command == 0x1111 || command == 0x1200)) {
            reply(ACK);
        } else if (frame.length == 5 && command == 0x1300) {
            String[] version = System.getProperty("feena.firmware", "1.70").split("\\.");
            reply((byte)0x56, (byte)Integer.parseInt(version[0]), (byte)Integer.parseInt(version[1], 16));
            reply(ACK);
        } else if (frame.length == 5 && command == 0x3500) {
            reply(ACK);
            for (int i = 0; i < NUM_ENTRIES; i++) {
                reply((byte)0x55, m_Memory[2 * i], m_Memory[2 * i + 1]);
            }
        } else if (frame.length == 8 && frame[2] == 0x23) {
            int entry = (((frame[3] << 7) | frame[4]) - FIRST_ADDRESS) / 2;
            if (entry < 0 || entry >= NUM_ENTRIES) {
                reply(NACK);
                return;
            }
            m_Memory[2 * entry] = frame[5];
            m_Memory[2 * entry + 1] = frame[6];
            reply(ACK);
        } else {
            reply(NACK);
        }
    }

    private class StubReceiver implements Receiver {
        public void send(MidiMessage message, long timeStamp) {
            answer(message.getMessage());
        }

        public void close() {
        }
    }

    private class StubTransmitter implements Transmitter {
        private Receiver m_Receiver;

        public void setReceiver(Receiver receiver) { m_Receiver = receiver; }

        public Receiver getReceiver() { return m_Receiver; }

        public void close() { m_Receiver = null; }
    }
}
