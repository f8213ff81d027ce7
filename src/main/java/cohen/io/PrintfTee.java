package cohen.io;

import java.io.IOException;

/**
 *  Class that enables the client to forward the printf() call to two output device (i.e. typically
 *  an file and console, etc).
 *
 */
public class PrintfTee implements Printf {
	/**
	 * Targets of every call. Any Printf implementations can be combined, including another
	 * PrintfTee.
	 */
	private Printf first;
	private Printf second;

	/**
	 * Allocates a new <code>PrintfTee</code> that tees into two given <code>Printf</code> outputs.
	 *
	 * @param first The first output device.
	 * @param second The second output device.
	 */
	public PrintfTee(Printf first, Printf second) {
		this.first = first;
		this.second = second;
	}

	/**
	 *  Calls flush() on both output devices.
	 *
	 *  @throws java.io.IOException 
	 */
	public final void flush() throws IOException {
		// Calls always reach first before second. If first throws, second is not called for that
		// request.
		first.flush();
		second.flush();
	}

	/**
	 *  Calls printf(String) on both output devices.
	 *
	 *  @throws java.io.IOException 
	 */
	public final void printf(String str) throws IOException {
		// Both targets get the identical format, so their output matches only as far as their own
		// formatting does.
		first.printf(str);
		second.printf(str);
	}

	/**
	 *  Calls printf(String, double) on both output devices.
	 *
	 *  @throws java.io.IOException 
	 */
	public final void printf(String str, double field) throws IOException {
		first.printf(str, field);
		second.printf(str, field);
	}
	
	/**
	 *  Calls printf(String, float) on both output devices.
	 *
	 *  @throws java.io.IOException 
	 */
	public final void printf(String str, float field) throws IOException {
		first.printf(str, field);
		second.printf(str, field);
	}

	/**
	 *  Calls printf(String, long) on both output devices.
	 *
	 *  @throws java.io.IOException 
	 */
	public final void printf(String str, long field) throws IOException {
		first.printf(str, field);
		second.printf(str, field);
	}

	/**
	 *  Calls printf(String, int) on both output devices.
	 *
	 *  @throws java.io.IOException 
	 */
	public final void printf(String str, int field) throws IOException {
		first.printf(str, field);
		second.printf(str, field);
	}

	/**
	 *  Calls printf(String, char) on both output devices.
	 *
	 *  @throws java.io.IOException 
	 */
	public final void printf(String str, char field) throws IOException {
		first.printf(str, field);
		second.printf(str, field);
	}

	/**
	 *  Calls printf(String, String) on both output devices.
	 *
	 *  @throws java.io.IOException 
	 */
	public final void printf(String str, String field) throws IOException {
		first.printf(str, field);
		second.printf(str, field);
	}
}
