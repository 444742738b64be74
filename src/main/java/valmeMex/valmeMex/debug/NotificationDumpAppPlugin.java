/*
 * Stetho dumpapp plugin named notification whose only command, list-subscriptions, hands printing
 * to a registered listener. The constructor is private, so all access goes through getInstance,
 * and other code supplies the listener through setListener.
 */
package valmeMex.valmeMex.debug;

import com.facebook.stetho.dumpapp.ArgsHelper;
import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

public class NotificationDumpAppPlugin implements DumperPlugin {

	private static NotificationDumpAppPlugin instance;
	/**
	 * While this is null, list-subscriptions prints nothing at all, not even an error line.
	 */
	private NotificationDumpAppPluginListener listener;

	public static synchronized NotificationDumpAppPlugin getInstance() {
		if (null == instance) {
			instance = new NotificationDumpAppPlugin();
		}
		return instance;
	}

	public void setListener(NotificationDumpAppPluginListener listener) {
		// Replaces any previously set listener; passing null silences the command.
		this.listener = listener;
	}

	// dump app extension fields
	private static final String NAME = "notification";
	private static final String CMD_LIST_SUBSCRIPTIONS = "list-subscriptions";

	/**
	 * Interface for printing out the current notification subscriptions
	 */
	public interface NotificationDumpAppPluginListener {
		void doListSubscriptions(PrintStream writer);
	}

	private NotificationDumpAppPlugin() {
	}

	@Override
	public void dump(DumperContext dumpContext) throws DumpException {
		PrintStream writer = dumpContext.getStdout();

		List<String> args = dumpContext.getArgsAsList();
		Iterator<String> argsIter = args.iterator();

		// With no arguments, only the usage text is shown.
		if (args.size() == 0) {
			writeUsage(writer);
			return;
		}

		String command = ArgsHelper.nextArg(argsIter, "no arg");
		if (command.equals(CMD_LIST_SUBSCRIPTIONS)) {
			doListSubscriptions(writer);
		} else {
			// Unknown commands fall back to usage; any arguments after a known command are
			// ignored.
			writeUsage(writer);
		}

	}

	private void doListSubscriptions(PrintStream writer) {
		if (listener != null) {
			listener.doListSubscriptions(writer);
		}
	}

	private void writeUsage(PrintStream writer) {
		writer.println("Usage: dumpapp " + NAME + " <command> [command-options]");
		writer.println("Usage: dumpapp " + NAME + " " + CMD_LIST_SUBSCRIPTIONS);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
