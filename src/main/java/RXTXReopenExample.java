/**
 * Repeats the connect call matching RXTXReopen.osName until isConnected holds. It then prints the
 * port, model and serial number, sends each argument as a command, prints its quoted reply, and
 * closes the port.
 */
public class RXTXReopenExample {

	// Finds the instrument, prints what it reports, sends each argument as a command and prints the reply.
	public static void main(String[] args) throws Exception {
		RXTXReopen reopen = new RXTXReopen();
		try {
			while (!reopen.isConnected()) {
				if (RXTXReopen.osName.startsWith("windows")) {
					reopen.connectWindows();
				} else if (RXTXReopen.osName.startsWith("linux")) {
					reopen.connectLinux();
				} else if (RXTXReopen.osName.startsWith("mac")) {
					reopen.connectMac();
				} else {
					throw new Exception(RXTXReopen.osName);
				}
			}
		} catch (Exception ex) {
			System.out.println("No instrument found");
			return;
		}
		System.out.println("Port: " + reopen.getPortName());
		System.out.println("Model: " + reopen.getModel());
		System.out.println("Serial number: " + reopen.getSN());
		for (String command : args) {
			reopen.sendCommand(command);
			System.out.println(command + " -> \"" + reopen.readResult() + "\"");
		}
		reopen.closeComPort();
	}
}
