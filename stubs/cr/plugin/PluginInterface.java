// Stand-in for the host program's plug-in interface.
package cr.plugin;

public interface PluginInterface {
	void loadPlugin(ClassLoader classLoader);

	void unloadPlugin();

	void onExit();
}
