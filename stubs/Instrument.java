// Stand-in for the USB measuring instrument (a device, not rebuilt here): socat runs it at the far end
// of a pseudo-terminal, it reads one command a line and answers each as the instrument's handshake does.
// Usage: java stubs/Instrument.java MODEL SERIAL [F1REPLY]; with no F1REPLY, F1 goes unanswered (OEM version).
import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Instrument {

	public static void main(String[] args) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Said on standard error, which socat passes on, so a caller can wait until commands are answered.
		System.err.println("ready");
		String line;
		while ((line = in.readLine()) != null) {
			String reply = null;
			if (line.equals("5GWINSTEK")) {
				reply = "GWINSTEK" + args[0];
			} else if (line.equals("F1") && args.length > 2) {
				reply = args[2];
			} else if (line.equals("C")) {
				reply = args[1];
			}
			if (reply != null) {
				System.out.print(reply + "\n");
				System.out.flush();
			}
		}
	}
}
