/*
 * Condition that is true exactly when Util.isLinux reports Linux. The if/else returns the same
 * value as I4jScript_Internal_2, and evaluate casts the context and action before boxing.
 */
import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_9 extends Script {
   private boolean eval(InstallerContext context, InstallAction action) throws Exception {
      if (Util.isLinux()) {
         return true;
      } else {
         return false;
      }
   }

   protected Object evaluate(Object[] argumentsArray) throws Exception {
      return PrimitiveWrapper.wrap(this.eval((InstallerContext)argumentsArray[0], (InstallAction)argumentsArray[1]));
   }
}
