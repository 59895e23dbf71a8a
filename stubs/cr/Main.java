// Stand-in for the host program: opens its window and loads the voice-chat plug-in.
package cr;

import cr.ui.XMenuBar;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public final class Main {
	public static JFrame mainFrame;

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			var plugin = new phone.Main();
			mainFrame = new JFrame("cr");
			mainFrame.setJMenuBar(XMenuBar.obj);
			mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			mainFrame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					plugin.onExit();
				}
			});
			plugin.loadPlugin(Main.class.getClassLoader());
			XMenuBar.obj.menuPlugin.add(XMenuBar.create("卸载插件",e -> {
				plugin.unloadPlugin();
				XMenuBar.obj.menuPlugin.remove((JMenuItem)e.getSource());
			}));
			mainFrame.setSize(480,320);
			mainFrame.setVisible(true);
		});
	}
}
