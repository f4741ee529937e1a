/*
 * Condition that is true only on macOS when the compiler variable TFO.PREMIUM.EDITION is "true" in
 * any letter case. evaluate passes only argument 0, because eval takes just the context.
 */
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_8 extends Script {
   private boolean eval(InstallerContext context) throws Exception {
      // equalsIgnoreCase is called on the literal, so a null compiler variable yields false.
      if (Util.isMacOS() && "true".equalsIgnoreCase(context.getCompilerVariable("TFO.PREMIUM.EDITION"))) {
         return true;
      } else {
         return false;
      }
   }

   protected Object evaluate(Object[] argumentsArray) throws Exception {
      return PrimitiveWrapper.wrap(this.eval((InstallerContext)argumentsArray[0]));
   }
}
