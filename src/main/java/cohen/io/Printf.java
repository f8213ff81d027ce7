package cohen.io;

import java.io.IOException;

/**
 * Interface to formatted output devices. To use this interface, an object
 * should implement the methods <code>printf</code> for each primitive type
 * to write a formatted message to the stream, and <code>flush</code> to flush
 * the stream.
 *
 * @see cohen.util.StringUtil
 */
public interface Printf {
    /**
     * Writes the constant format string to the output stream.
     *
     * @param format A format string.
     * @exception java.io.IOException If the operation fails.
     */
    public void printf(String format) throws IOException;

    /**
     * Writes the formatted double to the output stream.
     *
     * @param format A format string.
     * @param data A double.
     * @exception java.io.IOException If the operation fails.
     */
    public void printf(String format, double data) throws IOException;

    /**
     * Writes the formatted float to the output stream.
     *
     * @param format A format string.
     * @param data A float.
     * @exception java.io.IOException If the operation fails.
     */
    public void printf(String format, float data) throws IOException;

    /**
     * Writes the formatted long to the output stream.
     *
     * @param format A format string.
     * @param data A long.
     * @exception java.io.IOException If the operation fails.
     */
    public void printf(String format, long data) throws IOException;

    /**
     * Writes the formatted int to the output stream.
     *
     * @param format A format string.
     * @param data A int.
     * @exception java.io.IOException If the operation fails.
     */
    public void printf(String format, int data) throws IOException;

    /**
     * Writes the formatted char to the output stream.
     *
     * @param format A format string.
     * @param data A char.
     * @exception java.io.IOException If the operation fails.
     */
    public void printf(String format, char data) throws IOException;

    /**
     * Writes the formatted String to the output stream.
     *
     * @param format A format string.
     * @param data A String.
     * @exception java.io.IOException If the operation fails.
     */
    public void printf(String format, String data) throws IOException;

    /**
     * Flushes the output stream.
     *
     * @exception java.io.IOException If the operation fails.
     */
    public void flush() throws IOException;
}
