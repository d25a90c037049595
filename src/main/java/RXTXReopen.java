/*
 * Finds and holds one serial link to an instrument that passes a text handshake, with one connect
 * method each for Windows, Linux and macOS. Each connect method waits a second and checks the port
 * it already holds. If it is not connected and not told to wait, it scans the ports and opens each
 * candidate at 115200 baud, 8 data bits, 1 stop bit, no parity. It writes commands through
 * ComPortSender and reads replies through ComPortReceiver until a port passes. The port that
 * passes stays open, and its name, model and serial reply feed the getters. The fields connected,
 * waitConnectFlag and count are shared by all three methods, and once waitConnectFlag is set no
 * scan runs until setWaitConnectFlag(false) clears it.
 */
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.Enumeration;

public class RXTXReopen {

	/**
	 * Read once when the class loads and lowercased, so the startsWith checks in sendCommand match
	 * "windows", "linux" or "mac" whatever the case of the property.
	 */
	static String osName = System.getProperty("os.name").toLowerCase();
	private SerialPort serialPort;
	private ComPortReceiver pReceiver;
	private ComPortSender pSender;
	private String model = "";
	private String portName = null;
	private String serialNum = "";
	private boolean connected = false;
	/**
	 * True only while sendCommand is writing; closeComPort also resets it, so a failed write does
	 * not leave it set.
	 */
	private boolean writeLock = false;
	private CommPortIdentifier portId = null;
	/**
	 * While true, every connect method skips the scan. It is set after repeated failed scans or
	 * after a failed Windows reconfigure, and only setWaitConnectFlag clears it.
	 */
	private boolean waitConnectFlag = false;
	private int count = 0;
	/**
	 * Final and false, so getOEMFlag always returns false; oemName is the text looked for in the
	 * reply to F1.
	 */
	private final boolean oemFlag = false;
	private final String oemName = "USG";
	public void connectWindows() throws Exception {
		//reConnect Port
		try{
			Thread.sleep(1000);
		}catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// Health check for the held port: params are applied again. If that fails, the port is
		// closed and waitConnectFlag is set, so this call does not go on to rescan.
		if (connected){
			try {
				serialPort.setSerialPortParams(115200,
					    SerialPort.DATABITS_8,
					    SerialPort.STOPBITS_1,
					    SerialPort.PARITY_NONE);
				
			} catch (UnsupportedCommOperationException ex) {
				ex.printStackTrace();
				closeComPort();
				waitConnectFlag = true;
			}			
		}

		if (!connected && !waitConnectFlag) {
			Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();
			while (portEnum.hasMoreElements()) {
				portId = portEnum.nextElement();
				// Any port of serial type is tried here, while Linux and macOS filter by device
				// name.
				if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
					System.out.println("Find COM port : "+portId.getName());
					try {
						String response = "";
						serialPort = (SerialPort) portId.open(this.getClass()
								.getName(), 2000);
						serialPort.setSerialPortParams(115200,
							    SerialPort.DATABITS_8,
							    SerialPort.STOPBITS_1,
							    SerialPort.PARITY_NONE);
						// Reads on the input stream give up after 200 ms instead of blocking.
						serialPort.enableReceiveTimeout(200);
						pReceiver = new ComPortReceiver(
								serialPort.getInputStream());
						pSender = new ComPortSender(
								serialPort.getOutputStream());
						serialPort.notifyOnDataAvailable(true);
						sendCommand("5GWINSTEK");
						response = readResult();
						// A first reply without GWINSTEK means a different device, and the port is
						// closed at the else below.
						if (response.contains("GWINSTEK")) {
							sendCommand("F1");
							response = readResult();
							// The reply to F1 picks one of three paths: it contains oemName, it is
							// non-empty without it (reject), or it is empty (second try below).
							if (response.contains(oemName)) {
								sendCommand("5GWINSTEK");
								response = readResult();
								// Keeps the last five characters of the reply as the model. For
								// example, a 12-character reply gives characters 7 to 11. A reply
								// shorter than five characters throws, the catch below prints it and
								// closes the port, and the scan moves on to the next port.
								model = response.substring(response.length() - 5);
								// set SN
								sendCommand("C");
								serialNum = readResult();
								
								System.out.println(portId.getName()+response);
								this.portName = portId.getName();
								this.connected = true;
								// Leaves the scan with this port still open; portId, pReceiver and
								// pSender stay pointing at it.
								break;
							} else if(!response.isEmpty()){
								// A non-empty F1 reply without oemName rejects the port, and the
								// scan moves on.
								closeComPort();
							}else{
								//oem version
								sendCommand("5GWINSTEK");
								// An empty reply to F1 still gets a second handshake, and any
								// non-empty reply to it is accepted.
								response = readResult();
								if (!response.isEmpty()) {
										// This check only rules out an empty reply, so a reply of
										// one to four characters throws here and the catch closes
										// the port.
										model = response.substring(response.length() - 5);
										// set SN
										sendCommand("C");
										serialNum = readResult();
										
										System.out.println(portId.getName()+response);
										this.portName = portId.getName();
										this.connected = true;
										break;
								}else {
									closeComPort();
								}
							}
						} else {
							closeComPort();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						// Any failure on this port, including open or setup, closes it and the
						// loop tries the next port.
						closeComPort();
					}

				}
			}
			
			// count goes up on every failed scan and starts again at 0 on a connect. Once it passes 5,
			// the sixth failed scan in a row and every later one sets waitConnectFlag and throws.
			count = connected ? 0 : count + 1;
			if (!this.connected && count > 5) {
				waitConnectFlag=true;
				throw new Exception();
			}
		}
	}
	
	public void connectLinux() throws Exception {
		//reConnect Port
		try{
			Thread.sleep(1000);
		}catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		if (connected){
			try{			
				// available() throws IOException once the device is gone. Closing clears connected
				// but leaves waitConnectFlag alone, so this same call goes on to rescan, unlike
				// Windows.
				serialPort.getInputStream().available();			
			} catch(IOException ex) {
					ex.printStackTrace();
					closeComPort();
					
			}
		}

		if (!connected && !waitConnectFlag ) {
			Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();
			while (portEnum.hasMoreElements()) {
				
				portId =  portEnum.nextElement();
				// Only names containing /dev/ttyACM are tried.
				if (portId.getName().contains("/dev/ttyACM")) {
					System.out.println("Find COM port : "+portId.getName());
					try {
						String response = "";
						// Waits at most 500 ms for the port to open, against 2000 ms on Windows
						// and macOS.
						serialPort = (SerialPort) portId.open(this.getClass().getName(), 500);
						System.out.println("Open COM port : "+portId.getName());							
						serialPort.setSerialPortParams(115200,
							    SerialPort.DATABITS_8,
							    SerialPort.STOPBITS_1,
							    SerialPort.PARITY_NONE);
						serialPort.enableReceiveTimeout(200);
						pReceiver = new ComPortReceiver(
								serialPort.getInputStream());
						pSender = new ComPortSender(
								serialPort.getOutputStream());
						serialPort.notifyOnDataAvailable(true);
						sendCommand("5GWINSTEK");
						response = readResult();
						if (response.contains("GWINSTEK")) {
							sendCommand("F1");
							response = readResult();
							if (response.contains(oemName)) {
								sendCommand("5GWINSTEK");
								response = readResult();
								model = response.substring(response.length() - 5);
								// set SN
								sendCommand("C");
								serialNum = readResult();
								
								System.out.println(portId.getName()+response);
								this.portName = portId.getName();
								this.connected = true;
								break;
							} else if(!response.isEmpty()){
								closeComPort();
							}else {
								//OEM version
								sendCommand("5GWINSTEK");
								response = readResult();
								if (!response.isEmpty()) {
										model = response.substring(response.length() - 5);
										// set SN
										sendCommand("C");
										serialNum = readResult();
										
										System.out.println(portId.getName()+response);
										this.portName = portId.getName();
										this.connected = true;
										break;
								}else {
									closeComPort();
								}
							}
						} else {
							closeComPort();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						closeComPort();
					}

				}
			}
			
			// count is one field shared by all three connect methods, so failed scans from any of
			// them add up toward the limit.
			count = connected ? 0 : count + 1;
			if (!this.connected && count > 5) {
				waitConnectFlag = true;
				
				throw new Exception();
			}	
		}	
	}	

	public void connectMac() throws Exception {
		//reConnect Port
		try{
			Thread.sleep(1000);
		}catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		
		if (connected) {
			try {
				// Same dead-device check as Linux: an IOException closes the port, and the scan
				// below runs in this same call.
				serialPort.getInputStream().available();
			} catch (IOException ex) {
				ex.printStackTrace();
				closeComPort();
			}
		}

		if (!connected && !waitConnectFlag) {
			Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();
			while (portEnum.hasMoreElements()) {
				portId = portEnum.nextElement();
				// Only names containing /dev/tty.usbmodem are tried.
				if (portId.getName().contains("/dev/tty.usbmodem")) {
					System.out.println("Find COM port : "+portId.getName());
					try {
						String response = "";
						serialPort = (SerialPort) portId.open(this.getClass()
								.getName(), 2000);
						serialPort.setSerialPortParams(115200,
							    SerialPort.DATABITS_8,
							    SerialPort.STOPBITS_1,
							    SerialPort.PARITY_NONE);
						serialPort.enableReceiveTimeout(200);
						pReceiver = new ComPortReceiver(
								serialPort.getInputStream());
						pSender = new ComPortSender(
								serialPort.getOutputStream());
						serialPort.notifyOnDataAvailable(true);
						sendCommand("5GWINSTEK");
						response = readResult();
						if (response.contains("GWINSTEK")) {
							sendCommand("F1");
							response = readResult();
							if (response.contains(oemName)) {
								sendCommand("5GWINSTEK");
								response = readResult();
								model = response.substring(response.length() - 5);
								// set SN
								sendCommand("C");
								serialNum = readResult();
								
								System.out.println(portId.getName()+response);
								this.portName = portId.getName();
								this.connected = true;
								break;
							} else if(!response.isEmpty()){
								closeComPort();
							}else{
								//oem version
								sendCommand("5GWINSTEK");
								response = readResult();
								if (!response.isEmpty()) {
										model = response.substring(response.length() - 5);
										// set SN
										sendCommand("C");
										serialNum = readResult();
										
										System.out.println(portId.getName()+response);
										this.portName = portId.getName();
										this.connected = true;
										break;
								}else {
									closeComPort();
								}
							}
						} else {
							closeComPort();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						closeComPort();
					}

				}
			}
			
			count = connected ? 0 : count + 1;
			if (!this.connected && count > 5 ) {
				waitConnectFlag = true; 
				throw new Exception();
			}
		}
	}
	
	public String getPortName() {
		return portName;
	}	
	
	public String readResult(){
		// pReceiver is only set when a connect method opens a port, so this must not run before
		// one has.
		return pReceiver.read();
	}
	
	public void sendCommand(String command) throws IOException {
		try {
			writeLock = true;
			// All three branches make the same call. For an OS name matching none of them, nothing
			// is sent, but writeLock still goes true and back to false.
			if (osName.startsWith("windows")) {
				pSender.sendmessage(command);
			} else if (osName.startsWith("linux")) {
				pSender.sendmessage(command);
			} else if (osName.startsWith("mac")) {
				pSender.sendmessage(command);
			}	
			writeLock = false;
		} catch (IOException ex) {
			ex.printStackTrace();
			// The port is closed before the exception goes on to the caller, so connected is false
			// when the caller sees it.
			closeComPort();
			throw ex;
		}
	}

	public String getModel() {
		// The model can be read once: a first call after connect returns, for example, "ABCDE",
		// and every later call returns "" until the next connect stores one.
		String temp = model;
		model = "";
		return temp;
	}

	public String getSN() {
		// The trimmed value is stored back, so later calls return the same trimmed text.
		serialNum = serialNum.trim();
		return serialNum;
	}
	
	public boolean getOEMFlag(){
		return oemFlag;
	}

	public boolean isWriteLock() {
		return writeLock;
	}

	public boolean isConnected() {
		return connected;
	}

	public void closeComPort() {
		// serialPort is null until a connect method first opens a port. Both streams are closed
		// before the port itself.
		if (serialPort != null) {
			try {
				writeLock = false;
				connected = false;
				serialPort.getInputStream().close();
				serialPort.getOutputStream().close();
				serialPort.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	public void setWaitConnectFlag(boolean waitConnectFlag) {
		this.waitConnectFlag = waitConnectFlag;
	}
	
	
}
