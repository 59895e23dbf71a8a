/*
 * Drives the plug-in class Main end to end through the host menu bar. Each test loads it, clicks
 * menu items on the Swing event thread, and fills in the option-pane dialogs it finds among the
 * open windows. Over local TCP sockets it then checks that the bytes of mic.raw reach the peer and
 * that the peer's bytes land in speaker.raw, both with each byte pair swapped. Helpers poll
 * through await, which gives up after about ten seconds.
 */
package phone;

import static org.junit.Assert.*;

import cr.ui.XMenuBar;

import java.awt.Window;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainTest {
	private static final String CONNECT = "连接语音聊天服务器";
	private static final String CREATE = "创建语音聊天服务器";
	private static final String LOST = "丢失连接！";
	/**
	 * Fixed seed 1 makes the 8000 bytes the same on every run; the length is even because swap
	 * works on byte pairs.
	 */
	private static final byte[] mic = random(8000,1);
	private final Main plugin = new Main();

	@BeforeClass
	public static void writeMic() throws Exception {
		Files.write(Path.of("mic.raw"),mic);
	}

	@Before
	public void load() {
		plugin.loadPlugin(getClass().getClassLoader());
	}

	@After
	public void unload() {
		if(plugin.getMenu() != null) {
			plugin.unloadPlugin();
		}
	}

	@Test
	public void loadAddsMenuAndUnloadRemovesIt() {
		// The plug-in's menu is taken as the first component of the plug-in menu; click relies on
		// the same position.
		var menu = (JMenu)XMenuBar.obj.menuPlugin.getMenuComponent(0);
		assertEquals("语言通话",menu.getText());
		assertEquals(CONNECT,menu.getItem(0).getText());
		assertEquals(CREATE,menu.getItem(1).getText());
		plugin.unloadPlugin();
		assertEquals(0,XMenuBar.obj.menuPlugin.getMenuComponentCount());
	}

	@Test
	public void createServerStreamsBothWaysAndCanBeCreatedAgain() throws Exception {
		// Two rounds show that a server can be created again after the previous peer closes; the
		// round number also seeds the payload, so each round sends different bytes.
		for(var round = 0; round < 2; round++) {
			click(CREATE);
			// A ConnectException maps to null so that await retries until something listens on
			// port 50001.
			try(var peer = await(() -> {
				try {
					return new Socket("127.0.0.1",50001);
				}catch (java.net.ConnectException notYet) {
					return null;
				}
			})) {
				checkTwoWay(peer,round);
			}
		}
	}

	@Test
	public void connectStreamsBothWays() throws Exception {
		try(var listener = new ServerSocket(0); var peer = connect(listener)) {
			checkTwoWay(peer,2);
		}
	}

	@Test
	public void connectDoesNothingOnIllegalPortOrCancel() throws Exception {
		try(var listener = new ServerSocket(0)) {
			// The one-second accept timeout lets the test prove below that no connection was made.
			listener.setSoTimeout(1000);
			click(CONNECT);
			answer(dialog("请输入服务器IP"),"127.0.0.1");
			// 65536 is one above the largest TCP port, 65535, so a further dialog is expected, and
			// the test cancels it.
			answer(dialog("请输入服务器端口"),"65536");
			answer(dialog("非法端口！"),null);
			click(CONNECT);
			// Cancelling the IP prompt must end the flow: accept times out and no port prompt is
			// open.
			answer(dialog("请输入服务器IP"),null);
			assertThrows(java.net.SocketTimeoutException.class,listener::accept);
			assertNull(pane("请输入服务器端口"));
		}
	}

	@Test
	public void peerHangingUpShowsLostConnection() throws Exception {
		try(var listener = new ServerSocket(0)) {
			// Closing right after accept imitates the peer hanging up, which must raise the
			// lost-connection dialog.
			connect(listener).close();
			answer(dialog(LOST),null);
			try(var peer = connect(listener)) {
				var sent = random(4096,3);
				peer.getOutputStream().write(sent);
				// After end-of-stream, speaker.raw must hold exactly the 4096 sent bytes, swapped,
				// and nothing more.
				peer.shutdownOutput();
				answer(dialog(LOST),null);
				assertArrayEquals(swap(sent),Files.readAllBytes(Path.of("speaker.raw")));
			}
		}
	}

	@Test
	public void unloadAndExitStopTheLink() throws Exception {
		try(var listener = new ServerSocket(0)) {
			try(var peer = connect(listener)) {
				plugin.unloadPlugin();
				assertEquals(-1,drain(peer));
			}
			// The plug-in is loaded again because click needs its menu, which the unload above
			// removed.
			plugin.loadPlugin(getClass().getClassLoader());
			try(var peer = connect(listener)) {
				plugin.onExit();
				assertEquals(-1,drain(peer));
			}
		}
	}

	private static byte[] random(int size,long seed) {
		var bytes = new byte[size];
		new Random(seed).nextBytes(bytes);
		return bytes;
	}

	/**
	 * For example, {1,2,3,4} becomes {2,1,4,3}; an odd length throws
	 * ArrayIndexOutOfBoundsException on the last pair.
	 */
	private static byte[] swap(byte[] bytes) {
		var swapped = new byte[bytes.length];
		for(var i = 0; i < bytes.length; i += 2) {
			swapped[i] = bytes[i + 1];
			swapped[i + 1] = bytes[i];
		}
		return swapped;
	}

	private static int drain(Socket peer) throws Exception {
		peer.setSoTimeout(10000);
		var deadline = System.nanoTime() + 10_000_000_000L;
		int read;
		// With a 64 KiB buffer, read never returns 0. The loop ends with -1 when the plug-in
		// closes its side, or with the last positive count once ten seconds pass. A single read
		// blocking for ten seconds throws SocketTimeoutException.
		while((read = peer.getInputStream().read(new byte[65536])) > 0 && System.nanoTime() < deadline) {
		}
		return read;
	}

	private static void checkTwoWay(Socket peer,int seed) throws Exception {
		peer.setSoTimeout(10000);
		assertArrayEquals(swap(mic),peer.getInputStream().readNBytes(mic.length));
		var sent = random(4096,seed);
		peer.getOutputStream().write(sent);
		// Only the first 4096 bytes of speaker.raw are compared below, so writing these zeros as
		// well cannot fail the check.
		peer.getOutputStream().write(new byte[65536]);
		var expected = swap(sent);
		await(() -> {
			// A missing file counts as empty so that polling continues until the plug-in creates
			// it.
			var speaker = Files.exists(Path.of("speaker.raw")) ? Files.readAllBytes(Path.of("speaker.raw")) : new byte[0];
			return speaker.length >= expected.length && Arrays.equals(expected,0,expected.length,speaker,0,expected.length) ? speaker : null;
		});
	}

	private Socket connect(ServerSocket listener) throws Exception {
		click(CONNECT);
		answer(dialog("请输入服务器IP"),"127.0.0.1");
		answer(dialog("请输入服务器端口"),String.valueOf(listener.getLocalPort()));
		var peer = listener.accept();
		// The empty task returns only after the events queued before it have run.
		SwingUtilities.invokeAndWait(() -> {});
		return peer;
	}

	private static void click(String item) {
		var menu = (JMenu)XMenuBar.obj.menuPlugin.getMenuComponent(0);
		for(var i = 0; i < menu.getItemCount(); i++) {
			if(menu.getItem(i).getText().equals(item)) {
				// doClick is queued rather than waited for, because a dialog it opens may hold the
				// event-thread call until this thread answers it.
				SwingUtilities.invokeLater(menu.getItem(i)::doClick);
			}
		}
	}

	private static JOptionPane pane(String message) {
		for(var window : Window.getWindows()) {
			if(window.isShowing() && window instanceof JDialog dialog && dialog.getContentPane().getComponent(0) instanceof JOptionPane pane && pane.getMessage().toString().contains(message)) {
				return pane;
			}
		}
		return null;
	}

	private static JOptionPane dialog(String message) throws Exception {
		return await(() -> {
			// A lost-connection dialog that is not the one awaited is cancelled so that it does
			// not stand in the way of the wanted one.
			var lost = pane(LOST);
			if(lost != null && !message.equals(LOST)) {
				answer(lost,null);
			}
			return pane(message);
		});
	}

	private static <T> T await(Callable<T> probe) throws Exception {
		// 100 tries at 100 ms each give roughly ten seconds before failing.
		for(var tries = 0; tries < 100; tries++) {
			var value = probe.call();
			if(value != null) {
				return value;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Timed out");
	}

	private static void answer(JOptionPane pane,String input) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			if(input != null) {
				pane.setInputValue(input);
			}
			// A null input closes the pane as cancelled; otherwise the text is set before OK so it
			// is read when the pane closes.
			pane.setValue(input == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
		});
	}
}
