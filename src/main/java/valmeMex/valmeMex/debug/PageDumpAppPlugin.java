/*
 * Stetho dumpapp plugin named page whose reload command asks the registered listener to reload the
 * page. WebViewActivity registers a listener in onStart that posts the reload to the UI thread.
 * popReloadCommandListener clears it, after which reload reports that there is no listener.
 */
package valmeMex.valmeMex.debug;

import com.facebook.stetho.dumpapp.ArgsHelper;
import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

import valmeMex.valmeMex.helpers.Logger;

public class PageDumpAppPlugin implements DumperPlugin {

	private static PageDumpAppPlugin INSTANCE;

	public static synchronized PageDumpAppPlugin getInstance() {
		if (null == INSTANCE) {
			INSTANCE = new PageDumpAppPlugin();
		}
		return INSTANCE;
	}

	private static final String NAME = "page";
	private static final String CMD_RELOAD = "reload";

	private PageDumpAppPlugin() {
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

		String command = ArgsHelper.nextArg(argsIter, "no arg");

		if (command.equals(CMD_RELOAD)) {
			doReload(writer);
		} else {
			writeUsage(writer);
		}
	}

	/**
	 * Single slot: setting a new listener replaces the old one rather than adding to it.
	 */
	private OnReloadCommand onReloadCommandListener;

	private void doReload(PrintStream writer) {
		if (null != onReloadCommandListener) {
			onReloadCommandListener.onReload();
			// Printed as soon as the request is handed over, which with the activity's listener is
			// before the reload itself runs.
			writer.println("requested page reload");
		} else {
			// Logged as well as printed, so the failure also appears in the app log.
			Logger.logDebug("could not do reload because no reload command listener");
			writer.println("could not do reload because no reload command listener");
		}
	}

	private void writeUsage(PrintStream writer) {
		writer.println("Usage: dumpapp " + NAME + " <command> [command-options]");
		writer.println("Usage: dumpapp " + NAME + " " + CMD_RELOAD);
	}

	public void setOnReloadCommandListener(OnReloadCommand onReloadCommandListener) {
		this.onReloadCommandListener = onReloadCommandListener;
	}

	/**
	 * Clears the slot regardless of which caller registered the current listener.
	 */
	public void popReloadCommandListener() {
		this.onReloadCommandListener = null;
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * interface to get notified on the dump page reload command
	 */
	public interface OnReloadCommand {
		void onReload();
	}
}
