/*
 * Tells whether an "updateDescriptorEntry" installer variable is present, returning the answer
 * through PrimitiveWrapper.wrap.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_19 extends Script {
   private boolean eval(InstallerContext context) throws Exception {
      // Only null counts as absent, so any stored value yields true, whatever its type.
      if (context.getVariable("updateDescriptorEntry") != null) {
         return true;
      } else {
         return false;
      }
   }

   protected Object evaluate(Object[] argumentsArray) throws Exception {
      return PrimitiveWrapper.wrap(this.eval((InstallerContext)argumentsArray[0]));
   }
}
