/*
 * Stetho dumpapp plugin named js that lets a developer run JavaScript in the current page, or open
 * an app, from the command line. A single lazily created instance holds an injector set by the
 * active WebViewActivity. dump parses the command and forwards the given or generated script to
 * that injector, and reports on stdout when no injector is set.
 */
package valmeMex.valmeMex.debug;

import com.facebook.stetho.dumpapp.ArgsHelper;
import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

public class JavascriptInterfaceDumpAppPlugin implements DumperPlugin {

	private static JavascriptInterfaceDumpAppPlugin INSTANCE;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized JavascriptInterfaceDumpAppPlugin getInstance() {
		if (null == INSTANCE) {
			INSTANCE = new JavascriptInterfaceDumpAppPlugin();
		}
		return INSTANCE;
	}

	public void initializeInterface(JavascriptInjector jsi) {
		// Replaces any earlier injector, so the latest caller receives all later commands.
		this.injector = jsi;
	}

	private static final String NAME = "js";
	private static final String CMD_EXEC = "exec";
	private static final String CMD_OPEN_APP = "open-app";

	@Override
	public void dump(DumperContext dumpContext) throws DumpException {
		PrintStream writer = dumpContext.getStdout();

		List<String> args = dumpContext.getArgsAsList();
		Iterator<String> argsIter = args.iterator();

		if (args.size() == 0) {
			writeUsage(writer);
			return;
		}

		// ArgsHelper.nextArg throws a DumpException with the given message when the argument is
		// missing, for example js exec with no script.
		String command = ArgsHelper.nextArg(argsIter, "no command argument");
		if (command.equals(CMD_EXEC)) {
			doExecJs(ArgsHelper.nextArg(argsIter, "no javascript to execute"), writer);
		} else if (command.equals(CMD_OPEN_APP)) {
			doOpenApp(ArgsHelper.nextArg(argsIter, "no app to open"), writer);
		} else {
			writeUsage(writer);
		}
	}

	private void doOpenApp(String appGuid, PrintStream writer) {
		// The app id is pasted inside double quotes without escaping. setTimeout with 0 defers the
		// call until after the current script turn.
		String jsCode = "setTimeout(function() {JeeneeAndroid.navigateToApp(\"" + appGuid + "\", \"\");}, 0);";
		if (null == injector) {
			writer.println("no javascript engine active");
		} else {
			injector.executeJavascript(jsCode);
			writer.println("opening app: " + appGuid);
		}
	}

	private void doExecJs(String jsCode, PrintStream writer) {
		if (null == injector) {
			writer.println("no javascript engine active");
		} else {
			// With the activity's injector, which posts to the UI thread, this message means the
			// script was queued, not that it has run.
			injector.executeJavascript(jsCode);
			writer.println("executing javascript :\n" + jsCode);
		}
	}

	private void writeUsage(PrintStream writer) {
		writer.println("Usage: dumpapp js " + "<command> [command-options]");
		writer.println("Usage: dumpapp js " + CMD_EXEC + " <js to execute>");
		writer.println("Usage: dumpapp js " + CMD_OPEN_APP + " <appguid of app to open>");
	}

	private JavascriptInjector injector;

	@Override
	public String getName() {
		return NAME;
	}

	public interface JavascriptInjector {
		void executeJavascript(String jsCode);
	}
}
