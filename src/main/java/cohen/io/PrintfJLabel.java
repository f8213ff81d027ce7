package cohen.io;

import cohen.util.StringUtil;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * A {@link javax.swing.JLabel JLabel} that accepts format output.
 */
public class PrintfJLabel extends JLabel implements Printf {
    /**
     * Scratch buffer reused by every printf overload. The methods are synchronized, so concurrent
     * calls cannot overwrite each other's output in it.
     */
    private char[] charbuffer = new char[5120];
    /**
     * Length written by the most recent sprintf. It is meaningful only inside a printf call.
     */
    private int count;

    public PrintfJLabel() {super();}
    public PrintfJLabel(String text) {super(text);}

    /**
     * Nothing to flush: each printf posts its text at once.
     */
    public final void flush() {}

    /**
     * Writes the constant format string to the label.
     *
     * @param format A format string.
     */
    public final synchronized void printf(String format)
    {
	// Newlines, tabs and other whitespace become spaces, so the formatted text shows on a single
	// line in the label.
	count = StringUtil.sprintf(charbuffer, format, false);
	for (int i = 0; i < count; i++)
	    if (Character.isWhitespace(charbuffer[i]))
                charbuffer[i] = ' ';
      
	// The text is copied out of charbuffer before posting. The next printf may overwrite the
	// buffer before the Swing thread runs.
	final String text = new String(charbuffer, 0, count);
	// setText runs on the event dispatch thread, so printf may be called from any thread. Each
	// call replaces the whole label text; nothing accumulates.
	SwingUtilities.invokeLater(new Runnable() {
	    public final void run()
	    {setText(text);}
	});
    }

    /**
     * Writes the formatted double to the label.
     *
     * @param format A format string.
     * @param data A double.
     */
    public final synchronized void printf(String format, double data)
    {
	// Same steps as printf(String): format, flatten whitespace, copy, then post to the Swing
	// thread.
	count = StringUtil.sprintf(charbuffer, format, data, false);
	for (int i = 0; i < count; i++)
	    if (Character.isWhitespace(charbuffer[i]))
                charbuffer[i] = ' ';
      
	final String text = new String(charbuffer, 0, count);
	SwingUtilities.invokeLater(new Runnable() {
	    public final void run()
	    {setText(text);}
	});
    }

    /**
     * Writes the formatted float to the label.
     *
     * @param format A format string.
     * @param data A float.
     */
    public final synchronized void printf(String format, float data)
    {
	count = StringUtil.sprintf(charbuffer, format, data, false);
	for (int i = 0; i < count; i++)
	    if (Character.isWhitespace(charbuffer[i]))
                charbuffer[i] = ' ';
      
	final String text = new String(charbuffer, 0, count);
	SwingUtilities.invokeLater(new Runnable() {
	    public final void run()
	    {setText(text);}
	});
    }

    /**
     * Writes the formatted long to the label.
     *
     * @param format A format string.
     * @param data A long.
     */
    public final synchronized void printf(String format, long data)
    {
	count = StringUtil.sprintf(charbuffer, format, data, false);
	for (int i = 0; i < count; i++)
	    if (Character.isWhitespace(charbuffer[i]))
                charbuffer[i] = ' ';
      
	final String text = new String(charbuffer, 0, count);
	SwingUtilities.invokeLater(new Runnable() {
	    public final void run()
	    {setText(text);}
	});
    }

    /**
     * Writes the formatted int to the label.
     *
     * @param format A format string.
     * @param data An int.
     */
    public final synchronized void printf(String format, int data)
    {
	count = StringUtil.sprintf(charbuffer, format, data, false);
	for (int i = 0; i < count; i++)
	    if (Character.isWhitespace(charbuffer[i]))
                charbuffer[i] = ' ';
      
	final String text = new String(charbuffer, 0, count);
	SwingUtilities.invokeLater(new Runnable() {
	    public final void run()
	    {setText(text);}
	});
    }

    /**
     * Writes the formatted char to the label.
     *
     * @param format A format string.
     * @param data A char.
     */
    public final synchronized void printf(String format, char data)
    {
	count = StringUtil.sprintf(charbuffer, format, data, false);
	for (int i = 0; i < count; i++)
	    if (Character.isWhitespace(charbuffer[i]))
                charbuffer[i] = ' ';
      
	final String text = new String(charbuffer, 0, count);
	SwingUtilities.invokeLater(new Runnable() {
	    public final void run()
	    {setText(text);}
	});
    }

    /**
     * Writes the formatted String to the label.
     *
     * @param format A format string.
     * @param data A String.
     */
    public final synchronized void printf(String format, String data)
    {
	count = StringUtil.sprintf(charbuffer, format, data, false);
	for (int i = 0; i < count; i++)
	    if (Character.isWhitespace(charbuffer[i]))
                charbuffer[i] = ' ';
      
	final String text = new String(charbuffer, 0, count);
	SwingUtilities.invokeLater(new Runnable() {
	    public final void run()
	    {setText(text);}
	});
    }
}
