/*
 * Runs on Linux only. It reads the private panel field of SystemScreen through reflection and
 * attaches an ancestor listener that shows the enclosing window once the panel joins a component
 * hierarchy. If any step fails, a fixed line is printed to stderr and no listener is added.
 */
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.beans.screens.SystemScreen;
import com.install4j.runtime.installer.helper.Script;

import java.awt.Window;
import java.lang.reflect.Field;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class I4jScript_Internal_4 extends Script {
	private void eval(InstallerContext context, InstallerScreen screen) throws Exception {
		// Other platforms return before any reflection happens.
		if (!Util.isLinux())
			return;

		try {
			Field field = SystemScreen.class.getDeclaredField("panel");
			// Required because the field is private; without it field.get throws
			// IllegalAccessException.
			field.setAccessible(true);

			((JPanel) field.get(screen)).addAncestorListener(new AncestorListener() {

				public void ancestorAdded(final AncestorEvent event) {
					// windowForComponent finds the nearest Window that contains the panel, and
					// setVisible(true) displays it.
					Window target = SwingUtilities.windowForComponent(event.getComponent());

					target.setVisible(true);
				}

				public void ancestorMoved(final AncestorEvent event) {
				}

				public void ancestorRemoved(final AncestorEvent event) {
				}

			});

		} catch (Throwable e) {
			// Catching Throwable keeps any reflection or cast failure from stopping the installer.
			System.err.println("hT.Tj");
		}
	}

	protected Object evaluate(Object[] argumentsArray) throws Exception {
		// eval produces no value, so evaluate returns null.
		this.eval((InstallerContext) argumentsArray[0], (InstallerScreen) argumentsArray[1]);
		return null;
	}
}
