import java.io.IOException;
import java.io.InputStream;

public class ComPortReceiver {

	private InputStream in;

	public ComPortReceiver(InputStream in) {
		this.in = in;
	}

	// Reads one reply: the characters up to a line feed, or up to a read that times out (-1).
	public String read() {
		StringBuilder reply = new StringBuilder();
		try {
			int c;
			while ((c = in.read()) != -1 && c != '\n') {
				reply.append((char) c);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if (reply.length() > 0 && reply.charAt(reply.length() - 1) == '\r') {
			reply.setLength(reply.length() - 1);
		}
		return reply.toString();
	}
}
