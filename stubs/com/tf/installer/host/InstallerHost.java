/*
 * Stand-in for the installer that the install4j compiler builds (the compiler is not to be had):
 * it plays the installer's part for this project's beans and nothing more. The real install4j
 * runtime API does the rest (Util's dialogs, messages, Script.evaluate); this file holds only
 * what the compiled installer would: its compiler variables, installer variables, launchers,
 * components, custom messages, and the order in which the beans run.
 *
 * Usage: [-c] [-q] <compiler-variables file> <installation directory> <bean>...
 */
package com.tf.installer.host;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.beans.Bean;
import com.install4j.api.context.InstallationComponentSetup;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.LauncherSetup;
import com.install4j.api.context.LauncherType;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.frontend.Messages;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.install4j.runtime.installer.helper.Script;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class InstallerHost implements InvocationHandler {

	/** the project's custom localization file, read before install4j's own messages */
	static final String CUSTOM_MESSAGES = "src/main/install4j/custom_en.properties";

	private final Properties compilerVariables;
	private final File installationDirectory;
	private final boolean unattended;
	private final Properties customMessages = new Properties();
	private final Map<String, Object> variables = new HashMap<String, Object>();

	/** the one context that the installer and the uninstaller hand to the beans */
	public final InstallerContext context;

	public InstallerHost(Properties compilerVariables, File installationDirectory, boolean unattended) throws IOException {
		this.compilerVariables = compilerVariables;
		this.installationDirectory = installationDirectory;
		this.unattended = unattended;
		for (String name : compilerVariables.stringPropertyNames()) {
			if (name.startsWith("variable.")) {
				variables.put(name.substring("variable.".length()), compilerVariables.getProperty(name));
			}
		}
		File messages = new File(CUSTOM_MESSAGES);
		if (messages.isFile()) {
			customMessages.putAll(load(messages));
		}
		context = (InstallerContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { InstallerContext.class, UninstallerContext.class }, this);
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		} else if (name.equals("getCompilerVariable")) {
			return compilerVariables.getProperty((String) args[0]);
		} else if (name.equals("getVariable")) {
			return variables.get(args[0]);
		} else if (name.equals("setVariable")) {
			variables.put((String) args[0], args[1]);
			return null;
		} else if (name.equals("getBooleanVariable")) {
			Object value = variables.get(args[0]);
			return Boolean.TRUE.equals(value) || "true".equals(value);
		} else if (name.equals("getInstallationDirectory")) {
			return installationDirectory;
		} else if (name.equals("getMessage") && args.length == 1) {
			String custom = customMessages.getProperty((String) args[0]);
			return custom != null ? custom : Messages.getString((String) args[0]);
		} else if (name.equals("isUnattended")) {
			return unattended;
		} else if (name.equals("getLaunchers")) {
			Collection<Object> launchers = new ArrayList<Object>();
			String uninstaller = compilerVariables.getProperty("uninstaller");
			for (String file : list("launchers")) {
				// Unlike install4j's launcher setups, each launcher here reports type GUI whatever
				// it really is, and any method besides these three throws.
				launchers.add(answering(LauncherSetup.class,
						"getRelativeFileName", file, "getType", LauncherType.GUI, "isUninstaller", file.equals(uninstaller)));
			}
			return launchers;
		} else if (name.equals("getInstallationComponents")) {
			Collection<Object> components = new ArrayList<Object>();
			for (String component : list("components")) {
				// Every component reports itself selected whatever was chosen, and only getName
				// and isSelected answer here.
				components.add(answering(InstallationComponentSetup.class,
						"getName", component, "isSelected", true));
			}
			return components;
		} else if (name.equals("registerUninstallFile")) {
			// Only prints the path: install4j records the file so that its uninstaller removes it,
			// but this stub registers nothing.
			System.out.println("  registered for uninstall: " + args[0]);
			return null;
		}
		// Any other InstallerContext or UninstallerContext method throws in this stub, where
		// install4j's context implements them all.
		throw new UnsupportedOperationException(method.getDeclaringClass().getSimpleName() + "." + name);
	}

	private List<String> list(String key) {
		String value = compilerVariables.getProperty(key, "").trim();
		return value.length() == 0 ? new ArrayList<String>() : Arrays.asList(value.split("\\s*,\\s*"));
	}

	/** Runs one bean, or NAME=script to set installer variable NAME, and prints its outcome. */
	public Object run(String spec) throws Exception {
		Map<String, Object> before = new HashMap<String, Object>(variables);
		int eq = spec.indexOf('=');
		Object bean = Class.forName(spec.substring(eq + 1)).newInstance();
		Object result;
		if (bean instanceof Script) {
			result = evaluate((Script) bean);
			if (eq > 0) {
				variables.put(spec.substring(0, eq), result);
			}
		} else if (bean instanceof InstallAction) {
			result = ((InstallAction) bean).install(context);
		} else if (bean instanceof UninstallAction) {
			result = ((UninstallAction) bean).uninstall((UninstallerContext) context);
		} else {
			result = show((InstallerScreen) bean);
		}
		System.out.println(spec + ": " + result);
		for (Map.Entry<String, Object> variable : variables.entrySet()) {
			Object old = before.get(variable.getKey());
			if (old == null ? variable.getValue() != null : !old.equals(variable.getValue())) {
				System.out.println("  " + variable.getKey() + " changed to " + variable.getValue());
			}
		}
		return result;
	}

	/** Evaluates a script as install4j does, handing in what its eval takes besides the context. */
	private Object evaluate(Script script) throws Exception {
		Class<?>[] types = null;
		for (Method method : script.getClass().getDeclaredMethods()) {
			if (method.getName().equals("eval")) {
				types = method.getParameterTypes();
			}
		}
		Object[] params = new Object[Math.max(types.length, 2)];
		for (int i = 1; i < types.length; i++) {
			params[i] = types[i].isInterface() ? recording(types[i]) : types[i].newInstance();
		}
		return script.evaluate(context, (Bean) params[1], Arrays.copyOfRange(params, 2, params.length));
	}

	private boolean show(final InstallerScreen screen) {
		screen.setInstallerContext(context);
		if (unattended) {
			return screen.handleUnattended();
		}
		final JDialog window = new JDialog((java.awt.Frame) null, screen.getTitle(), true);
		final boolean[] done = new boolean[1];
		// Only a Next button, with no Back or Cancel as in install4j's installer; closing the
		// window instead leaves done false, so show returns false.
		JButton next = new JButton("Next");
		next.addActionListener(e -> {
			if (screen.next()) {
				done[0] = true;
				window.dispose();
			}
		});
		window.add(new JLabel(screen.getSubTitle()), BorderLayout.NORTH);
		window.add(screen.createComponent(), BorderLayout.CENTER);
		window.add(next, BorderLayout.SOUTH);
		window.setSize(585, 440);
		window.setVisible(true);
		return done[0];
	}

	/** an action, screen or form component that prints each call made on it */
	private static Object recording(final Class<?> type) {
		return Proxy.newProxyInstance(InstallerHost.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				return method.invoke(type.getSimpleName(), args);
			}
			System.out.println("  " + type.getSimpleName() + "." + method.getName() + (args == null ? "()" : Arrays.asList(args)));
			return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
	}

	/** a launcher or component that answers the named methods with the values that follow them */
	private static Object answering(Class<?> type, final Object... answers) {
		return Proxy.newProxyInstance(InstallerHost.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			for (int i = 0; i < answers.length; i += 2) {
				if (answers[i].equals(method.getName())) {
					return answers[i + 1];
				}
			}
			throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
		});
	}

	public static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}

	public static void main(String[] args) {
		int i = 0;
		boolean unattended = false;
		for (; i < args.length && args[i].startsWith("-"); i++) {
			if (args[i].equals("-c")) {
				InstallerUtil.setConsole(true);
			} else if (args[i].equals("-q")) {
				InstallerUtil.setUnattended(true);
				unattended = true;
			}
		}
		if (args.length - i < 2) {
			System.err.println("usage: [-c] [-q] <compiler-variables file> <installation directory> <bean>...");
			System.exit(2);
		}
		int status = 0;
		try {
			InstallerHost host = new InstallerHost(load(new File(args[i])), new File(args[i + 1]), unattended);
			for (i += 2; i < args.length; i++) {
				host.run(args[i]);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			status = 1;
		}
		System.exit(status);
	}
}
