/*
 * Keeps a table of 200 MIDI control mappings (channel, control number, type, invert flag) and
 * moves it between built-in defaults, a 400-byte file and a USB MIDI device that speaks SysEx with
 * the 0x7D prefix. The class is also the Receiver for the device's input port: send() raises
 * ack/nack flags and fills m_MidiBuffer, while sendSysexMessage, getFromDevice and
 * getFirmwareVerFromDev poll those fields. Entries 98 and 99 hold pitch lock and the pitch bend
 * divisor, so their type bits are stored as is rather than through the raw type mapping. Two flags
 * track state: m_IsEdited (unsaved to file) and m_IsOutOfSync (not matching the device).
 * InitFeenaDevice must run before getInstance returns a device.
 */
package selnotix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Transmitter;

public class FeenaDevice 	implements  Receiver {
	
	//This class represents the Feena Input device
	

	public static FeenaDevice s_FeenaDevice;
	/**
	 * Returns null until InitFeenaDevice has run.
	 */
	public static FeenaDevice getInstance(){
		return s_FeenaDevice;
	}
	/**
	 * The constructor loads the defaults and tries to connect, so this call can block while the
	 * device is probed.
	 */
	public static void InitFeenaDevice(){
		s_FeenaDevice = new FeenaDevice();
	}
	

	/**
	 * Ordered to match the Control type constants 0, 1 and 2.
	 */
	public static final String CONTROL_TYPE_NAMES[] = {"CC","Note", "Pitch Bend"};
	private final static int NUM_CONTROLS = 200;
	private final static int MIDI_MAP_SIZE = 200;
	/**
	 * Milliseconds; sendSysexMessage spends it in 10 ms steps, so up to 300 polls per message.
	 */
	private final static int TIMEOUT = 3000;
	/**
	 * An idx outside 0..2 throws ArrayIndexOutOfBoundsException.
	 */
	public static String getDisplayedControlType( int idx)
	{
		return CONTROL_TYPE_NAMES[ idx];
	}
	
	/**
	 * Inner class, so every setter flags the whole enclosing device as edited and out of sync.
	 */
	public class Control implements FrontPanelControl
	{
		/**
		 * These are display types; the file and device use raw codes instead (1 for CC, 3 for
		 * pitch bend, others for note).
		 */
		public final static int kCCControlType = 0;
		public final static int kNoteControlType = 1;
		public final static int kPitchBendControlType = 2;

		private int m_Channel;
		private int m_ControlNum;
		private int m_ControlType;
		private int m_Invert;



		public int getChannel(){ return m_Channel;}

		public void setChannel( int ch){
			m_Channel = ch;
			m_IsOutOfSync = m_IsEdited = true;
		}

		public int getControlNum(){ return m_ControlNum;}

		public void setControlNum( int cnum){
			m_ControlNum = cnum;
			m_IsOutOfSync = m_IsEdited = true;
		}
		public int getControlType(){ return m_ControlType;}

		public void setControlType( int ctype){
			m_ControlType = ctype;
			m_IsOutOfSync = m_IsEdited = true;
		}

		public void setInvert(boolean onOff)
		{
			m_IsOutOfSync = m_IsEdited = true;
			if (onOff)
				m_Invert = 1;
			else
				m_Invert = 0;
		}

		/**
		 * Stores the int unchanged; getInvert reports true only for exactly 1.
		 */
		public void setInvert(int onOff)
		{
			m_IsOutOfSync = m_IsEdited = true;
			m_Invert = onOff;
		}

		public boolean getInvert()
		{
			if (m_Invert == 1)
				return true;
			return false;
		}
		
		public int getInvertI()
		{
			return m_Invert;
		}

		/**
		 * Example: pitch bend gives 3, CC gives 1, and note or any other stored value gives 0.
		 */
		private int getRawControlType()
		{
			if ( m_ControlType == kPitchBendControlType)
				return 3;
			else
			{
				if (m_ControlType == kCCControlType)
					return 1;
				else return 0;		
			}
		}
		
		/**
		 * Inverse mapping: 3 to pitch bend, 1 to CC, and 0 or 2 to note.
		 */
		private void setRawControlType(int ctype)
		{
			if ( ctype == 3)
				m_ControlType = kPitchBendControlType;
			else
			{
				if (ctype == 1)
					m_ControlType = kCCControlType;
				else m_ControlType = kNoteControlType;		
			}
		}

		/**
		 * Packs bit 13 invert, bits 9-12 channel minus 1, bits 2-8 control number, bits 0-1 the
		 * display type unchanged. Used only for entries 98 and 99, e.g. control 4, type 0, channel
		 * 1 packs to 0x10.
		 */
		private int getFileWordNew(){
			return (m_Invert << 13) | ((m_Channel - 1) << 9) | (m_ControlNum << 2) | getControlType();
		}
		
		/**
		 * Same layout with the raw type code. Example: 0x290 decodes to channel ((0x290>>9)&0xF)+1
		 * = 2, control (0x290>>2)&0x7F = 36, raw type 0, so note.
		 */
		private int getFileWord(){
			return (m_Invert << 13) | ((m_Channel - 1) << 9) | (m_ControlNum << 2) | getRawControlType();
		}
		
		/**
		 * setControlType raises the edited and out-of-sync flags here, unlike setFileWord;
		 * loadFile resets them afterwards.
		 */
		private void setFileWordNew( int fWord){
			// Four channel bits give channels 1 to 16, seven bits give control numbers 0 to 127,
			// and bits above 13 are ignored.
			m_Channel = ( (fWord >> 9)& 0x0F) + 1;
			m_ControlNum = (fWord >> 2) & 0x7F;
			setControlType( fWord & 3);
			m_Invert = (fWord >> 13) & 0x01;
		}
		
		private void setFileWord( int fWord){
			m_Channel = ( (fWord >> 9)& 0x0F) + 1;
			m_ControlNum = (fWord >> 2) & 0x7F;
			setRawControlType( fWord & 3);
			m_Invert = (fWord >> 13) & 0x01;
		}

	}


	/**
	 * Defaults are loaded first, so the table is complete even when no device answers.
	 */
	public FeenaDevice()
	{
		m_Controls = new Control[NUM_CONTROLS];
		for ( int i =0; i < NUM_CONTROLS; ++i)
			m_Controls[i] = new Control();
		loadFile( s_DefaultMidiMap);
		// Runs while m_isOnline is still false; sendSysexMessage checks only m_MIDIOut, so the
		// download and firmware query still work.
		if (openMIDIConnections() == true){
			getFromDevice();
			getFirmwareVerFromDev();
			m_isOnline = true;
		}
		else
			m_isOnline = false;			
	}

	public boolean isEdited()
	{
		return m_IsEdited;
	}

	public boolean isOutOfSync()
	{
		return m_IsOutOfSync;
	}

	/**
	 * Reads big-endian 16-bit words. A short file leaves later words zero, and loadFile still
	 * applies all 200, so missing entries become channel 1, control 0, note (for 98 and 99: pitch
	 * lock off, divisor 0).
	 */
	public void readFromFile( File file) throws IOException
	{
		int tempArray[] = new int[MIDI_MAP_SIZE];
		FileInputStream in = null;
		
		try
		{
			in = new FileInputStream( file);
			int i = 0;
			int c;
			int d;
			// c is read before i is checked, so reading stops after one pair past the 200th word;
			// an odd trailing byte is dropped.
			while(( c = in.read()) != -1 && (d = in.read()) != -1 && i < tempArray.length)
				tempArray[ i++] = ( c << 8) | d;
		}
		finally
		{
			// An IOException skips loadFile, leaving the current controls unchanged.
			if( in != null)
				in.close();
		}
		
		loadFile( tempArray);
	}
	
	/**
	 * Writes 400 bytes in the layout readFromFile expects.
	 */
	public void saveToFile( File file) throws FileNotFoundException, IOException
	{
		FileOutputStream out = null;
		
		try
		{
			out = new FileOutputStream( file);
			for( int i = 0; i < m_Controls.length; i++){
				int outWord;
				// Pitch lock and divisor entries keep their display type bits.
				if ((i == 99) || (i == 98) )
					outWord = m_Controls[ i].getFileWordNew();
				else
					outWord = m_Controls[ i].getFileWord();
				// write each word high byte first
				out.write( outWord >> 8);
				out.write( outWord & 0xFF);
			}
			// Cleared only after all 200 words were written.
			m_IsEdited = false;
		}
		finally
		{
			if( out != null)
				out.close(); 
		}
	}
	
	/**
	 * No bounds check; valid indices are 0 to 199.
	 */
	public Control getControlData( int index)
	{
		return m_Controls[ index];
	}
	
	/**
	 * Covers only entries 0 to 91, skipping pitch bend controls; each change marks the device out
	 * of sync.
	 */
	public void setAllChannels( int chnl)
	{
		for( int i = 0; i < 92; i++){
			if (m_Controls[i].getControlType() != Control.kPitchBendControlType)
				m_Controls[i].setChannel(chnl);
		}
	}
	
	/**
	 * The divisor spans entry 99: value = controlNum * 4 + type, so the default 0x10 (control 4,
	 * type 0) gives 16.
	 */
	public int getPitchBendDivisor()
	{
		return ((m_Controls[99].getControlNum()<< 2 ) | (m_Controls[99].getControlType()));
	}
	
	public int getPitchBendDivisorAsIndex()
	{
		int div = getPitchBendDivisor();
		// Any value that is not a power of two up to 16, including 0, falls back to index 4, the
		// same as 16.
		switch (div)
		{
		case 1:
			return 0;
			
		case 2:
			return 1;
			
		case 4:
			return 2;
			
		case 8:
			return 3;
			
		case 16:
			return 4;
			
		default:
			return 4;
			
		}
	}
	
	/**
	 * Keeps only bits 0 to 8 of value; e.g. 8 gives control 2, type 0.
	 */
	public void setPitchBendDivisor(int value)
	{
		m_Controls[99].setControlNum((value >> 2) & 0x7F);
		m_Controls[99].setControlType(value & 3);
	}
	
    // Midi 98 controls the pitch lock
	// 0 == off, > 0 == on
	public void setPitchLockOnOff(boolean onOff)
	{
		// On is stored as type 1 (note), off as type 0 (CC).
		if (onOff)
		    m_Controls[98].setControlType(Control.kNoteControlType);
		else
		    m_Controls[98].setControlType(Control.kCCControlType);
	}
	
	public boolean pitchlockOnOff()
	{
		// Type 2 (pitch bend) also reads as on.
		if (m_Controls[98].getControlType() > 0)
			return true;
		else
			return false;
	}
	
	public boolean findDevice()
	{
		// Keeps existing ports when they answer a ping; otherwise reopens. Reopening does not
		// change m_isOnline.
		boolean isOkay = isConnected() && pingDevice();
		if ( !isOkay){
			closeMIDIConnections();
			isOkay = openMIDIConnections();
		}
		
		return isOkay;
	}
	
	public void closeDevice()
	{
		if( isOnline()){
			// Sent twice, each send waiting up to TIMEOUT for an ack; the result is ignored and
			// the ports are closed regardless.
			byte dataArray[] ={18, 0};
			sendSysexMessage( dataArray, 2, TIMEOUT);
			sendSysexMessage( dataArray, 2, TIMEOUT);
			closeMIDIConnections();
		}
	}
	
    public boolean isOnline()
    {
    	// Needs both ports and the m_isOnline flag.
    	if (isConnected()){   
            return true;
    	}
        return false;
    }

    public void setOnline(boolean isOnline)
    {
    	m_isOnline = isOnline;
    }

	/**
	 * Searches MidiSystem's device list by OS and opens an output Receiver and input Transmitter.
	 * On macOS a device is chosen by vendor, on Windows by name prefix. Other systems open
	 * nothing. The result is the outcome of a ping.
	 */
	private boolean openMIDIConnections()
	{
                boolean gotTx = false;
                boolean gotRx = false;
		// get all info objects that represent a midi device
		MidiDevice.Info info[] = MidiSystem.getMidiDeviceInfo();
		//get the devices on the mac
    		String oSName = System.getProperty( "os.name").toLowerCase();
    		if( oSName.startsWith( "mac os x")){
                    // Stops as soon as both directions are found.
                    for( int i = 0; i < info.length && !(gotTx && gotRx); i++)
                    {
                            MidiDevice.Info temp = info[i];
                            if( temp.getVendor().equals( "Feena Elct."))
                            {
                                try
                                {
                                    MidiDevice dev = MidiSystem.getMidiDevice( temp);
                                    if ( !gotRx){
                                        int rxCt = dev.getMaxReceivers();
                                        if (rxCt > 0){
                                            dev.open();
                                            m_ReceiveDevice = dev;
                                            gotRx  = true;
                                            m_MIDIOut = dev.getReceiver();
                                        }
                                    }
                                    if ( !gotTx ){
                                        int txCt = dev.getMaxTransmitters();
                                        if (txCt > 0){
                                            // One device can offer both directions; opening it
                                            // again is avoided.
                                            if (dev != m_ReceiveDevice )// not already opened as receiver
                                                dev.open();
                                            m_TransmitDevice =dev;
                                            gotTx = true; 
                                            m_MIDIIn = dev.getTransmitter();
                                            // Routes every incoming message to send(), which
                                            // drives the ack flags and the data buffer.
                                            m_MIDIIn.setReceiver( this);
                                        }										
                                    } 
                                }
                                catch( MidiUnavailableException ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                    }	
    		}
    		else if( oSName.startsWith( "windows")){
                    String deviceName;
                    MidiDevice.Info devInfo1;
                    for ( int i= 0; i < info.length && !(gotTx && gotRx); i++){
                        devInfo1 = info[i];
                        if (devInfo1.getName().startsWith("USB Audio Device"))
                        {
                            deviceName = devInfo1.getName();
                            try{
                                // Each matching entry closes the receive device opened earlier and
                                // reacquires the output from this entry.
                                if ((m_ReceiveDevice != null) ){
                                    m_ReceiveDevice.close();
                                    gotRx  = false;
                                }
                                if ( !gotRx){
                                    MidiDevice rxDev = MidiSystem.getMidiDevice( devInfo1);
                                    int rxCt = rxDev.getMaxReceivers();
                                    if ( rxCt != 0){
                                        rxDev.open();
                                        m_ReceiveDevice = rxDev;
                                        gotRx = true;
                                        m_MIDIOut =  rxDev.getReceiver();
                                    }
                                }
                                MidiDevice.Info devInfo2;
                                for (int j = 0; j< info.length && !(gotTx && gotRx); j++){
                                    devInfo2 = info[j];
                                    // Windows lists input and output as separate entries with the
                                    // same name, so the transmitter is searched for under that
                                    // name.
                                    if (devInfo2.getName().equals(deviceName)){
                                            if (!gotTx){
                                                MidiDevice dev = MidiSystem.getMidiDevice( devInfo2);
                                                if (dev != m_ReceiveDevice){// not already opened as receiver
                                                    int txCt = dev.getMaxTransmitters();
                                                    if ( txCt != 0){
                                                        dev.open();
                                                        m_TransmitDevice = dev;
                                                        gotTx = true; 
                                                        m_MIDIIn = dev.getTransmitter();
                                                        m_MIDIIn.setReceiver( this);
                                                    }
                                                }
                                            }
                                    }
                                }
                                //if we got both and ping does not work, close and start over
                                if (gotTx && gotRx && !pingDevice()){
                                    // Clearing both flags keeps the outer loop going to try later
                                    // matching entries.
                                    gotRx = gotTx = false;
                                    closeMIDIConnections();
                                }
                            }
                            catch( MidiUnavailableException ex){
                                ex.printStackTrace();
                            }
                        }
                    }
    		}
    	
    		// The first ping's result is discarded; only the second decides the return value.
    		pingDevice();	
    		return( pingDevice());	
	}

	private void closeMIDIConnections(){
            if ( m_MIDIOut != null)
                m_MIDIOut.close();
            m_MIDIOut = null;
            if( m_MIDIIn != null)
                m_MIDIIn.close();
            m_MIDIIn = null;
            // A device shared by both directions is closed once, through the receive branch below.
            if ( (m_TransmitDevice != null) && (m_TransmitDevice != m_ReceiveDevice))
                if (m_TransmitDevice.isOpen())
                    m_TransmitDevice.close();
            m_TransmitDevice = null;
            if (  (m_ReceiveDevice != null) && (m_ReceiveDevice.isOpen())) {
                m_ReceiveDevice.close();
                m_ReceiveDevice = null;
            }
	}
	private boolean isConnected(){ return( m_MIDIIn != null && m_MIDIOut != null && ( m_isOnline));}
	
	/**
	 * Sends command 19 and reads two reply bytes that send() stores through the 0x55/0x56 data
	 * path. The high byte is the whole part. The low byte's hex digits are the hundredths, e.g.
	 * high 1, low 0x12 gives 1*10+2 = 12, so 1.12. No reply leaves both bytes zero and the version
	 * at 0.
	 */
	public void getFirmwareVerFromDev()
	{
		float fwVer = 0;
		int fwDecTmp = 0;
		m_MidiBuffer = new byte[10];
		byte dataArray[] ={19, 0};
		m_MidiBufferIndex = 0;
                sendSysexMessage( dataArray, 2, TIMEOUT);
                int fwVerH = m_MidiBuffer[0];
                int fwVerL = m_MidiBuffer[1];
		if ( fwVerL > 0xF){
			fwDecTmp = fwVerL / (0x10);
			fwDecTmp *= 10;
		}	
		fwDecTmp += fwVerL % 16;
		fwVer = fwDecTmp;
		fwVer /= 100;
		fwVer += fwVerH;
		// Once the buffer is null, send() stops storing data replies.
		m_MidiBuffer = null;
		m_FirmwareVer = fwVer;
	}
	
	public String getFirmwareVersion(){
	    // Zero means the device gave no version reply.
	    if( m_FirmwareVer.compareTo( 0f) == 0 )
                return "older than 1.08";
            return m_FirmwareVer.toString();
	}
	
	public Float getFirmwareVersionFloat(){ return m_FirmwareVer; }

	
	/**
	 * Sends command 53, then collects two-byte records from send() until 200 have arrived or none
	 * came in the last 100 ms. Each record holds the control number, then a byte with type in bits
	 * 0-1, invert in bit 2 and channel minus 1 in bits 3-6. Example: 0x09 decodes to CC, no
	 * invert, channel 2.
	 */
	public boolean getFromDevice()
	{
		m_MidiBuffer = new byte[MIDI_MAP_SIZE * 2];
		m_MidiBufferIndex = 0;
		boolean timeout = false;
		byte dataArray[] = {53, 0}; 
		if( sendSysexMessage( dataArray, 2, TIMEOUT))
		{
			int ct = 0;
                        while(( m_MidiBufferIndex < MIDI_MAP_SIZE) && !timeout){
                            try {
                                Thread.sleep(100);
                                // An interrupt is only printed; the loop keeps waiting.
                                timeout = ( m_MidiBufferIndex == ct);
                                ct = m_MidiBufferIndex;
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
		}
		// Records arriving before the ack are counted too, since send() fills the buffer
		// regardless.
		boolean success = m_MidiBufferIndex >= MIDI_MAP_SIZE;
		if( success)
		{
			for( int i = 0; i < m_MidiBufferIndex; i++)
			{
                        	int j = i << 1;
				m_Controls[ i].setControlNum( m_MidiBuffer[ j++]);
				// midi 99 holds the pitch bend divisor and midi 98 the pitch lock; their control type is kept as received
				if ( (i == 99) || (i == 98))
					m_Controls[ i].setControlType(( m_MidiBuffer[ j] & 3));
				else
					m_Controls[ i].setRawControlType(( m_MidiBuffer[ j] & 3));
				m_Controls[ i].setChannel(( m_MidiBuffer[ j] >> 3) + 1);
				m_Controls[ i].setInvert(( m_MidiBuffer[ j] >> 2) & 1);
			}
			// The setters above set m_IsEdited, so the table counts as edited after a download.
			m_IsOutOfSync = false;
		}
		   
		m_MidiBuffer = null;
		return success;
	}
	
	/**
	 * Leaves the table unsaved-clean but out of sync with the device.
	 */
	public void restoreDefaults()
	{
		loadFile( s_DefaultMidiMap);
	}

	/**
	 * Pings, then writes one 5-byte message per control: command 0x23, a 14-bit address as two
	 * 7-bit bytes, control number, and the packed byte used by getFromDevice. Stops at the first
	 * control not acked, leaving m_IsOutOfSync set and earlier entries already written.
	 */
	public boolean sendToDevice()
	{
		byte[] outData = new byte[6];
        short EEPromaddr = 0x3006;

		if( !pingDevice()) return false;

		for( int i = 0; i < NUM_CONTROLS; ++i)
		{
			outData[ 0] = 0x23;
			outData[ 1] = ( byte)( EEPromaddr >>> 8);
			outData[ 2] = ( byte)( EEPromaddr & 0xFF);
			// Splits the address into 7-bit halves: 0x3006 becomes 0x60 and 0x06.
			outData[ 1] <<= 1;
			outData[ 1] |= ( outData[ 2] & 0x80) >>> 7;
			outData[ 2] &= 0x7F;
			outData[ 1] &= 0x7F;
			outData[ 3] = ( byte)( m_Controls[ i].getControlNum());
			// midi 99 holds the pitch bend divisor and midi 98 the pitch lock; their control type is sent as is
			if ((i == 99) || (  i == 98))
				outData[ 4] = ( byte)(((m_Controls[ i].getChannel() - 1)<< 3)
						| (m_Controls[ i].getControlType())|  (m_Controls[ i].getInvertI() << 2));
			else
			{
				outData[ 4] = ( byte)(((m_Controls[ i].getChannel() - 1)<< 3)
						| (m_Controls[ i].getRawControlType())|  (m_Controls[ i].getInvertI() << 2));
			}
			if( !sendSysexMessage( outData, 5, TIMEOUT))
						return false;
			// Each control takes two address bytes.
			EEPromaddr += 2;
		}
		m_IsOutOfSync = false;
		return true;
	}

	private boolean pingDevice(){
            // Succeeds only if the device acks within TIMEOUT.
            byte dataArray[] = {0x11,0x11};
            return( sendSysexMessage( dataArray, 2, TIMEOUT) );
        }
	
	/**
	 * Frames size bytes as F0 7D data F7, e.g. a ping is F0 7D 11 11 F7. It returns true only on
	 * an ack. A nack ends the wait early with false, and a missing output port returns false at
	 * once.
	 */
	private boolean sendSysexMessage( byte[] data, int size, int elTime)	{
            if ( m_MIDIOut == null)
                return false;
            byte[] outData = new byte[size + 3];
            outData[0] = (byte) 0xf0;
            outData[1] = (byte) 0x7D;
            for ( int i = 0; i < size; ++i)
                    outData[i + 2] = data[i];
            outData[size + 2] = (byte) 0xf7;
            SysexMessage msg = new SysexMessage();
            try {
                    msg.setMessage( outData, size + 3);
            } catch ( InvalidMidiDataException ex) {
                ex.printStackTrace();
            }
            // Cleared before sending so a reply to an earlier message is not counted.
            m_gotNack = false;
            m_gotAck = false;
            // A timestamp of -1 asks the receiver to ignore timestamping.
            m_MIDIOut.send( msg, -1);
            while ( !m_gotAck && !m_gotNack && elTime > 0) {
                try {
                            Thread.sleep(10);
                        } catch ( InterruptedException ex) {
                            ex.printStackTrace();
                        }
                elTime -= 10;
            }
            return( m_gotAck);
	}

	/**
	 * Called on the MIDI input thread. Only messages starting F0 7D are handled: 33 44 is an ack,
	 * 77 44 a nack, and 0x55 or 0x56 carries a two-byte record.
	 */
	public void send(MidiMessage message, long timeStamp)
	{
		byte buffer[] = message.getMessage();
		if(  buffer[ 0] == ( byte) 0xF0 && buffer[ 1] == 0x7D)
		{
			if ( buffer[ 2] == 0x33 && buffer[3] == 0x44)
				m_gotAck = true;
			if ( buffer[ 2] == 0x77 && buffer[3] == 0x44)
				m_gotNack = true;
			// Records are kept only while a read has allocated m_MidiBuffer.
			if ( buffer[ 2] == 0x55 && m_MidiBuffer != null)
			{
				int j;
				j = m_MidiBufferIndex << 1;
				m_MidiBuffer[ j] = buffer[ 3];
				m_MidiBuffer[ j + 1] = buffer[ 4];
				m_MidiBufferIndex++;
			}
			if ( buffer[ 2] == 0x56 && m_MidiBuffer != null)
			{
				int j;
				j = m_MidiBufferIndex << 1;
				m_MidiBuffer[ j] = buffer[ 3];
				m_MidiBuffer[ j + 1] = buffer[ 4];
				m_MidiBufferIndex++;
			}
		}
	}

	
	/**
	 * Required by Receiver and does nothing; the ports are released by closeDevice.
	 */
	public void close()
	{
	}

	/**
	 * Decodes up to 200 file words; the table now matches a file but not the device.
	 */
	private void loadFile( int[] tempArray)
	{
		for( int i = 0; i < m_Controls.length && i < tempArray.length; i++){
			if ( (i == 99) || (i == 98) )
				m_Controls[ i].setFileWordNew( tempArray[ i]);
			else 		
				m_Controls[ i].setFileWord( tempArray[ i]);
		}
		m_IsEdited = false;
		m_IsOutOfSync = true;
	}

	/**
	 * Indices 0 to 199, with 98 holding pitch lock and 99 the pitch bend divisor.
	 */
	private Control[] m_Controls;
	MidiDevice m_TransmitDevice = null;
	private Transmitter m_MIDIIn = null;
	MidiDevice m_ReceiveDevice = null;
	private Receiver m_MIDIOut = null;
	/**
	 * Volatile because send() writes these on the MIDI input thread while other methods poll them.
	 */
	private volatile boolean m_gotAck;
	private volatile boolean m_gotNack;
	/**
	 * Counts two-byte records received into m_MidiBuffer.
	 */
	private volatile int m_MidiBufferIndex = 0;
	private byte[] m_MidiBuffer = null;
	private boolean m_IsOutOfSync = true;
	private boolean m_IsEdited = true;
	private boolean m_isOnline = false;
	private Float m_FirmwareVer = 0f;
	/**
	 * 512 is 1 << 9, one step of the channel field in a file word.
	 */
	public static final int chanAdd = 512;
	/**
	 * Words in file layout. Entries 98 and 99 use the unmapped type layout: 0x01 is pitch lock on
	 * and 0x10 is divisor 16. The 0x200 bit gives entries 100 to 199 channel 2.
	 */
	private final static int s_DefaultMidiMap[] = new int[] {
		// Control # data
		0x90, 0x78, 0x7C, 0x80, 0x68, 0x6C, 0x70, 0x1C,
		0xA8, 0x98, 0x9C, 0xA0, 0x94, 0x84, 0x88, 0x8C,
		0xC4, 0xC0, 0xBC, 0xB8, 0xB4, 0xB0, 0xAC, 0xA4,
		0x64, 0x0C, 0x1C, 0x74, 0x70, 0xD4, 0xC8, 0xE0,
		0xE4, 0xCC, 0xDC, 0xD8, 0xD0, 0x14, 0x10, 0x2C,
		0x18, 0x00, 0x04, 0x08, 0xB0, 0x40, 0x3C, 0x38,
		0x34, 0x30, 0x20, 0x24, 0x28, 0x58, 0x5C, 0x60,
		0x50, 0x54, 0x48, 0x4C, 0x44, 0x4001, 0x4005, 0x09,
		0x0D, 0x39, 0x31, 0x29, 0x21, 0x4D, 0x55, 0x2B,
		0x422F, 0x59, 0x41, 0x65, 0x19, 0x11, 0x15, 0x1D,
		0x3D, 0x2D, 0x35, 0x25, 0x51, 0x61, 0x467, 0x66B,
		0x5D, 0x45, 0x49, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00,
		// Pitch lock, pitch bend divisor
		0x01, 0x10,
		// Controls 100 to 199
		0x290, 0x278, 0x27C, 0x280, 0x268, 0x26C, 0x270, 0x21C,
		0x2A8, 0x298, 0x29C, 0x2A0, 0x294, 0x284, 0x288, 0x28C,
		0x2C4, 0x2C0, 0x2BC, 0x2B8, 0x2B4, 0x2B0, 0x2AC, 0x2A4,
		0x264, 0x20C, 0x21C, 0x274, 0x270, 0x2D4, 0x2C8, 0x2E0,
		0x2E4, 0x2CC, 0x2DC, 0x2D8, 0x2D0, 0x214, 0x210, 0x22C,
		0x218, 0x200, 0x204, 0x208, 0x2B0, 0x240, 0x23C, 0x238,
		0x234, 0x230, 0x220, 0x224, 0x228, 0x258, 0x25C, 0x260,
		0x250, 0x254, 0x248, 0x24C, 0x244, 0x201, 0x205, 0x209,
		0x20D, 0x239, 0x231, 0x229, 0x221, 0x24D, 0x255, 0x82B,
		0xA2F, 0x259, 0x241, 0x265, 0x219, 0x211, 0x215, 0x21D,
		0x23D, 0x22D, 0x235, 0x225, 0x251, 0x261, 0xC67, 0xE6B,
		0x25D, 0x245, 0x249, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x10,
	};
 }
