/*
 * Runs the system ping command on an address and returns its raw output when a reply to the first
 * packet appears, or a cannot-resolve message otherwise.
 */
package app.core;

import com.torbedor.iReader.tools.LOG;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Pinger {

	private final int pingCount;
	/**
	 * Matches the text between "from " and ": icmp_seq=1 ttl=", so only a reply to the first
	 * packet counts.
	 */
	private final static String FROM_PATTERN = "(?<=from ).*(?=: icmp_seq=1 ttl=)";

	public Pinger (final int pingCount) {
		this.pingCount = pingCount;
	}

	private String runPing (final String address) {
		String str = "";
		Process exec = null;
		BufferedReader bufferedReader = null;
		try {
			// the address is passed as a single argument
			exec = Runtime.getRuntime().exec(new String[] {
					"ping", "-c", String.valueOf(this.pingCount), address });

			bufferedReader = new BufferedReader(new InputStreamReader(
					exec.getInputStream()));
			while (true) {
				String readLine = bufferedReader.readLine();
				if (readLine == null)
					break;
				// Lines are joined with no separator, so the output becomes one unbroken string.
				str += readLine;
			}
			bufferedReader.close();
			exec.waitFor();
		} catch (Throwable ex) {
			LOG.e(ex);
		} finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
				if (exec != null) {
					exec.destroy();
				}
			} catch (Exception e) {
			}
		}
		return str;
	}

	public String ping (final String address) {
		StringBuilder builder = new StringBuilder(500);

		String ban = runPing (address);

		Pattern pattern = Pattern.compile (FROM_PATTERN);
		Matcher matcher = pattern.matcher (ban);
		if (matcher.find ()) {
			builder.append (ban);
		} else {
			// Empty output, as when exec throws or the command writes only to its unread error
			// stream, reads as Unknown host; other output without a first reply reads as Timeout.
			if (ban.length() == 0) {
				builder.append("ping: cannot resolve " + address
						+ ": Unknown host");
			} else {
				builder.append("ping: cannot resolve " + address + ": Timeout");
			}
		}
		return builder.toString ();
	}
}
