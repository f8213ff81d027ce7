package cohen.io;

import cohen.util.StringUtil;

import javax.swing.JTextArea;

/**
 * A {@link javax.swing.JTextArea JTextArea} that accepts format output.
 */
public class PrintfJTextArea extends JTextArea implements Printf {
    /**
     * Scratch buffer shared by all printf overloads. Synchronization keeps concurrent calls from
     * overwriting one another's output in it.
     */
    private char[] charbuffer = new char[5120];

    public PrintfJTextArea() {super();}
    public PrintfJTextArea(String text) {super(text);}
    public PrintfJTextArea(int rows, int columns) {super(rows,columns);}

    /**
     * Create a new text area with specified text and size.
     *
     * @param text The text of the text area.
     * @param rows The number of rows in the text area.
     * @param columns The number of columns in the text area.
     */
    public PrintfJTextArea(String text, int rows, int columns) {
	super(text, rows, columns);
    }

    /**
     * Text is appended as soon as printf runs, so there is nothing to flush.
     */
    public final void flush() {}

    /**
     * Writes the constant format string to the text area.
     *
     * @param format A format string.
     */
    public final synchronized void printf(String format)
    {
	int count = StringUtil.sprintf(charbuffer, format, false);
      
	// Unlike PrintfJLabel, the text keeps its newlines and is appended on the calling thread.
	// Output therefore accumulates across calls.
	append(new String(charbuffer, 0, count));
    }

    /**
     * Writes the formatted double to the text area.
     *
     * @param format A format string.
     * @param data A double.
     */
    public final synchronized void printf(String format, double data)
    {
	// Same pattern as printf(String): format into the buffer, then append only the count
	// characters written.
	int count = StringUtil.sprintf(charbuffer, format, data, false);
      
	append(new String(charbuffer, 0, count));
    }

    /**
     * Writes the formatted float to the text area.
     *
     * @param format A format string.
     * @param data A float.
     */
    public final synchronized void printf(String format, float data)
    {
	int count = StringUtil.sprintf(charbuffer, format, data, false);
      
	append(new String(charbuffer, 0, count));
    }

    /**
     * Writes the formatted long to the text area.
     *
     * @param format A format string.
     * @param data A long.
     */
    public final synchronized void printf(String format, long data)
    {
	int count = StringUtil.sprintf(charbuffer, format, data, false);
      
	append(new String(charbuffer, 0, count));
    }

    /**
     * Writes the formatted int to the text area.
     *
     * @param format A format string.
     * @param data A int.
     */
    public final synchronized void printf(String format, int data)
    {
	int count = StringUtil.sprintf(charbuffer, format, data, false);
      
	append(new String(charbuffer, 0, count));
    }

    /**
     * Writes the formatted char to the text area.
     *
     * @param format A format string.
     * @param data A char.
     */
    public final synchronized void printf(String format, char data)
    {
	int count = StringUtil.sprintf(charbuffer, format, data, false);
      
	append(new String(charbuffer, 0, count));
    }

    /**
     * Writes the formatted String to the text area.
     *
     * @param format A format string.
     * @param data A String.
     */
    public final synchronized void printf(String format, String data)
    {
	int count = StringUtil.sprintf(charbuffer, format, data, false);
      
	append(new String(charbuffer, 0, count));
    }
}
