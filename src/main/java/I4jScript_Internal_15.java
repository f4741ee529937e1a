/*
 * Reports whether the uninstaller is running on Linux. The result is boxed through
 * PrimitiveWrapper.wrap, and neither argument affects it.
 */
import com.install4j.api.Util;
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.UninstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_15 extends Script {
   private boolean eval(UninstallerContext context, UninstallAction action) throws Exception {
      // This returns false on Windows or macOS.
      return Util.isLinux();
   }

   protected Object evaluate(Object[] argumentsArray) throws Exception {
      return PrimitiveWrapper.wrap(this.eval((UninstallerContext)argumentsArray[0], (UninstallAction)argumentsArray[1]));
   }
}
