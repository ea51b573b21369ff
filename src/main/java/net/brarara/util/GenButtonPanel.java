package net.brarara.util;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;

/**
 * Row of buttons, one per action. The button of the given index becomes the default button of the
 * window the panel is added to.
 */
public class GenButtonPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final JButton[] buttons;
	private final int defaultButton;

	public GenButtonPanel(GenAction[] actions, int defaultButton)
	{
		this.defaultButton = defaultButton;
		buttons = new JButton[actions.length];
		for(int i=0;i<actions.length;i++)
		{
			buttons[i] = new JButton(actions[i]);
			add(buttons[i]);
		}
	}

	/**
	 * The root pane exists only once the panel is inside a window, so the default button is set
	 * here and not in the constructor.
	 */
	@Override
	public void addNotify()
	{
		super.addNotify();
		JRootPane rootPane = getRootPane();
		// An index out of range, e.g. -1, leaves the window without a default button.
		if(rootPane!=null && defaultButton>=0 && defaultButton<buttons.length)
		{
			rootPane.setDefaultButton(buttons[defaultButton]);
		}
	}
}
