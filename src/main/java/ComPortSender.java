/*
 * Writes each command as one line to an output stream, flushing so it leaves at once.
 */
import java.io.IOException;
import java.io.OutputStream;

public class ComPortSender {

	private OutputStream out;

	public ComPortSender(OutputStream out) {
		this.out = out;
	}

	public void sendmessage(String command) throws IOException {
		out.write((command + "\n").getBytes());
		out.flush();
	}
}
