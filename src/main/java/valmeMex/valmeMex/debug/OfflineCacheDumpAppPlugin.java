/*
 * Stetho dumpapp plugin named cache with list, print and clear commands, each passed to a
 * CacheCommandListener that does the work and writes to the given stream. Unlike the other
 * plugins, this one keeps its listener in a static field set through a static method. The listener
 * is therefore shared by every instance and can be set before getInstance is ever called.
 */
package valmeMex.valmeMex.debug;

import com.facebook.stetho.dumpapp.ArgsHelper;
import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

public class OfflineCacheDumpAppPlugin implements DumperPlugin {

	private static OfflineCacheDumpAppPlugin INSTANCE;

	/**
	 * Creates the instance lazily. The constructor is not private, so other instances can also be
	 * built, and all of them share the static listener.
	 */
	public static synchronized OfflineCacheDumpAppPlugin getInstance() {
		if (null == INSTANCE) {
			INSTANCE = new OfflineCacheDumpAppPlugin();
		}
		return INSTANCE;
	}

	private static final String NAME = "cache";
	private static final String CMD_LIST = "list";
	private static final String CMD_PRINT = "print";
	private static final String CMD_CLEAR = "clear";
	/**
	 * Null until setListener is called; until then every command produces no output.
	 */
	private static CacheCommandListener listener;

	public static void setListener(CacheCommandListener listener) {
		OfflineCacheDumpAppPlugin.listener = listener;
	}

	public interface CacheCommandListener {
		void doList(PrintStream writer);

		void doPrint(String filename, PrintStream writer);

		void doClear(PrintStream writer);
	}

	@Override
	public void dump(DumperContext dumpContext) throws DumpException {
		PrintStream writer = dumpContext.getStdout();

		List<String> args = dumpContext.getArgsAsList();
		Iterator<String> argsIter = args.iterator();

		if (args.size() == 0) {
			writeUsage(writer);
			return;
		}

		String command = ArgsHelper.nextArg(argsIter, "no command");
		if (command.equals(CMD_LIST)) {
			doList(writer);
		} else if (command.equals(CMD_PRINT)) {
			// print needs a file name, and a missing one raises DumpException from ArgsHelper. The
			// name is passed to the listener unchecked.
			doPrint(ArgsHelper.nextArg(argsIter, "no filename"), writer);
		} else if (command.equals(CMD_CLEAR)) {
			doClear(writer);
		} else {
			// Anything else, including a misspelled command, prints usage.
			writeUsage(writer);
		}
	}

	private void doList(PrintStream writer) {
		if (listener != null) {
			listener.doList(writer);
		}
	}

	private void doPrint(String filename, PrintStream writer) {
		if (listener != null) {
			listener.doPrint(filename, writer);
		}
	}

	private void doClear(PrintStream writer) {
		if (listener != null) {
			listener.doClear(writer);
		}
	}

	private void writeUsage(PrintStream writer) {
		writer.println("Usage: dumpapp " + NAME + " <command> [command-options]");
		writer.println("Usage: dumpapp " + NAME + " " + CMD_LIST);
		writer.println("Usage: dumpapp " + NAME + " " + CMD_PRINT + " <file>");
		writer.println("Usage: dumpapp " + NAME + " " + CMD_CLEAR);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
