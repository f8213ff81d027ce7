/*
 * A Swing window that shows HTML help pages in a read-only JEditorPane, with Index, Previous and
 * Exit Help buttons. Each constructor calls setupFrame to build and show the window, then loads
 * the first page, falling back to the index. history is a stack of pages that were left. Following
 * a link or pressing Index pushes the current page before navigating, and Previous pops it.
 * Hyperlink events from HTML frames go to the document itself and are not recorded.
 */
package cohen.util.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.Stack;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class HelpFrame extends JFrame
{
	protected URL index;
	protected HelpFrame frame;
	protected JEditorPane editor;
	protected Stack history;
	protected JButton back;
	
	public HelpFrame(URL index)
	{
		setupFrame(index,null,null);
		showURL(index);
	}
	public HelpFrame(URL index,URL first)
	{
		setupFrame(index,null,null);
		if (first != null)
			showURL(first);
		else
			showURL(index);
	}
	public HelpFrame(URL index,URL first,Point pos,Dimension size)
	{
		setupFrame(index,pos,size);
		if (first != null)
			showURL(first);
		else
			showURL(index);
	}
	/**
	 * Enables Previous because the stack now holds at least one page.
	 */
	protected void rememberCurrentURL()
	{
		history.push(editor.getPage());
		back.setEnabled(true);
	}
	/**
	 * Must run before showURL, since it creates editor, history and back, which the listeners and
	 * showURL use.
	 */
	protected void setupFrame(URL index,Point pos,Dimension size)
	{
		setTitle("Help");
		Container contentPane = new JPanel(new BorderLayout());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.index = index;
		frame = this;
		history = new Stack();
		editor = new JEditorPane();
		editor.setEditable(false);
		editor.addHyperlinkListener
			(
			new HyperlinkListener()
				{
				public void hyperlinkUpdate(HyperlinkEvent e)
					{
					if (e.getEventType() ==
							HyperlinkEvent.EventType.ACTIVATED)
						{
						// Frame links are handled inside the HTMLDocument, so no history entry is
						// pushed for them.
						if (e instanceof HTMLFrameHyperlinkEvent)
							{
							HTMLFrameHyperlinkEvent evt =
								(HTMLFrameHyperlinkEvent)e;
							((HTMLDocument)
								(editor.getDocument()))
								.processHTMLFrameHyperlinkEvent(evt);
							}
						else
							{
							rememberCurrentURL();
							showURL(e.getURL());
							}
						}
					}
				}
			);
		JComponent scroll = new JScrollPane(editor);
		scroll.setPreferredSize(new Dimension(700,500));
		contentPane.add(scroll,BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		JButton index_b = new JButton("Index");
		index_b.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent e)
					{
					rememberCurrentURL();
					showURL(HelpFrame.this.index);
					}
				}
			);
		buttons.add(index_b);
		back = new JButton("Previous");
		back.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent e)
					{
					showLastURL();
					}
				}
			);
		buttons.add(back);
		JButton exit_b = new JButton("Exit Help");
		exit_b.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent e)
					{
					// Sending WINDOW_CLOSING makes the DISPOSE_ON_CLOSE setting dispose the frame,
					// just as closing the window would.
					dispatchEvent
						(new WindowEvent(frame,WindowEvent.WINDOW_CLOSING));
					}
				}
			);
		buttons.add(exit_b);
		contentPane.add(buttons,BorderLayout.SOUTH);
		setContentPane(contentPane);
		pack();
		if (pos != null)
			setLocation(pos);
		// pos and size are applied after pack, so a given size replaces the packed 700x500
		// scroll-based size.
		if (size != null)
			setSize(size);
		show();
	}
	public void showLastURL()
	{
		// With an empty history, for example if Previous is pressed before any link is followed,
		// this shows the index.
		URL lastURL = index;
		if (!(history.empty()))
			{
			lastURL = (URL)(history.pop());
			// Disables Previous once the last remembered page has been taken.
			if (history.empty())
				back.setEnabled(false);
			}
		showURL(lastURL);
	}
	public void showURL(URL url)
	{
		try {
			editor.setPage(url);
			toFront();
			}
		catch (IOException ex) {
			// On failure the editor keeps its current page and the window is not brought to the
			// front.
			System.out.println("Error in help url.");
			}
	}
}
