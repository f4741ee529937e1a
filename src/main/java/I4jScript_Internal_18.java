/*
 * Fetches the "updateDescriptor" installer variable and returns its possible update entry through
 * PrimitiveWrapper.wrap.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.update.UpdateDescriptor;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_18 extends Script {
   private Object eval(InstallerContext context, InstallAction action) throws Exception {
      // The variable must already be set. If it is absent, descr is null and the next line throws
      // NullPointerException.
      UpdateDescriptor descr = (UpdateDescriptor)context.getVariable("updateDescriptor");
      return descr.getPossibleUpdateEntry();
   }

   protected Object evaluate(Object[] argumentsArray) throws Exception {
      return PrimitiveWrapper.wrap(this.eval((InstallerContext)argumentsArray[0], (InstallAction)argumentsArray[1]));
   }
}
