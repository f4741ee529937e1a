/*
 * Screen condition that is false when the compiler variable TFO.NAG.LEVEL equals "bundle" ignoring
 * case (for example "BUNDLE") and true for any other value.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_5 extends Script {
   private boolean eval(InstallerContext context, InstallerScreen screen) throws Exception {
      return !context.getCompilerVariable("TFO.NAG.LEVEL").equalsIgnoreCase("bundle");
   }

   protected Object evaluate(Object[] argumentsArray) throws Exception {
      return PrimitiveWrapper.wrap(this.eval((InstallerContext)argumentsArray[0], (InstallerScreen)argumentsArray[1]));
   }
}
