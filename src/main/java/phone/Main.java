/*
 * Adds a plugin menu that starts a voice call either by connecting to a peer or by waiting for
 * one. The connect item asks for an IP and port, opens a SoundManager and starts it as a client.
 * The host item waits on port 50001 in a background thread and starts the accepted session as a
 * server. Each item first stops the earlier session of its own role, and both unloading and
 * exiting stop both roles.
 */
package phone;

import cr.io.Net;
import cr.plugin.PluginInterface;
import cr.ui.XMenuBar;
import cr.util.Logger;

import java.util.Objects;

import javax.swing.JMenu;
import javax.swing.JOptionPane;

public final class Main implements PluginInterface {
	private JMenu menu;
	/**
	 * Holds at most one session per role and stays null until that role is first started.
	 */
	private SoundManager server = null;
	private SoundManager client = null;
	
	@Override
	public void loadPlugin(ClassLoader classLoader) {
		menu = new XMenuBar.Menu("语言通话");
		menu.add(XMenuBar.create("连接语音聊天服务器",e -> {
			// The old client is stopped before the prompts, so cancelling a dialog still leaves it
			// stopped.
			if(client != null) {
				client.stop();
			}
			var ip = JOptionPane.showInputDialog(cr.Main.mainFrame,"请输入服务器IP：\n(如192.168.0.1)\t\t\n","输入IP",JOptionPane.INFORMATION_MESSAGE);
			// A null result means the dialog was cancelled, so nothing is connected.
			if(ip == null) {
				return;
			}ip = ip.trim();
			var sPort = JOptionPane.showInputDialog(cr.Main.mainFrame,"请输入服务器端口(0~65535)：\n(如25565)\t\t\n","输入端口",JOptionPane.INFORMATION_MESSAGE);
			if(sPort == null) {
				return;
			}
			sPort = sPort.trim();
			final int port;
			try{
				// Any IllegalArgumentException from the conversion is reported as an illegal port
				// and ends the handler.
				port = Net.toIntPort(sPort);
			}catch (IllegalArgumentException wrongPortException) {
				JOptionPane.showMessageDialog(cr.Main.mainFrame,"非法端口！");
				return;
			}
			client = SoundManager.getConnection(ip,port);
			// getConnection returns null when the socket cannot be opened.
			if(client == null) {
				JOptionPane.showMessageDialog(cr.Main.mainFrame,"连接失败！");
				return;
			}
			client.startAsClient();
			Logger.getLogger().info("Join in voice server [IP:" + ip + "  Port:" + port + "]");
		}));
		menu.add(XMenuBar.create("创建语音聊天服务器",e -> {
			if(server != null) {
				server.stop();
			}
			// accept() blocks, so wait for the peer off the UI thread
			new Thread(() -> {
				// waitConnection returns null on an IOException, and requireNonNull then throws
				// NullPointerException, which ends only this thread.
				server = Objects.requireNonNull(SoundManager.waitConnection(50001));
				server.startAsServer();
			}).start();
		}));
		XMenuBar.obj.menuPlugin.add(menu);
	}

	@Override
	public void unloadPlugin() {
		// The menu is removed before the sessions are stopped.
		XMenuBar.obj.menuPlugin.remove(menu);
		menu = null;
		if(client != null) {
			client.stop();
		}
		if(server != null) {
			server.stop();
		}
	}

	@Override
	public void onExit() {
		if(client != null) {
			client.stop();
		}
		if(server != null) {
			server.stop();
		}
	}

	public JMenu getMenu() {
		return menu;
	}

}
