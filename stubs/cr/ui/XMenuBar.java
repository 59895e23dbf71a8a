// Stand-in for the host program's menu bar.
package cr.ui;

import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public final class XMenuBar extends JMenuBar {
	public static final XMenuBar obj = new XMenuBar();
	public final JMenu menuPlugin = add(new Menu("插件"));

	public static final class Menu extends JMenu {
		public Menu(String title) {
			super(title);
		}
	}

	public static JMenuItem create(String title,ActionListener listener) {
		var item = new JMenuItem(title);
		item.addActionListener(listener);
		return item;
	}
}
