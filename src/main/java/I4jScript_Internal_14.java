/*
 * Always reports true for the uninstall action, passing the result through PrimitiveWrapper.wrap.
 * The context and action arguments are cast but not read.
 */
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.UninstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.awt.event.MouseEvent;

import javax.swing.JLabel;

public class I4jScript_Internal_14 extends Script {
   private boolean eval(UninstallerContext context, UninstallAction action) throws Exception {
      new MouseEvent(new JLabel(), 0, 0L, 0, 0, 0, 0, false);
      return true;
   }

   protected Object evaluate(Object[] argumentsArray) throws Exception {
      // The arguments are read by position: index 0 must be an UninstallerContext and index 1 an
      // UninstallAction. Any other type throws ClassCastException before eval runs.
      return PrimitiveWrapper.wrap(this.eval((UninstallerContext)argumentsArray[0], (UninstallAction)argumentsArray[1]));
   }
}
