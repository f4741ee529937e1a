/*
 * Returns the download URL of the "updateDescriptorEntry" installer variable as a string, passed
 * through PrimitiveWrapper.wrap.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_24 extends Script {
   private Object eval(InstallerContext context, InstallAction action) throws Exception {
      // The variable must hold an UpdateDescriptorEntry. If it is missing, descr is null and the
      // next line throws.
      UpdateDescriptorEntry descr = (UpdateDescriptorEntry)context.getVariable("updateDescriptorEntry");
      // toExternalForm gives the whole URL, including its protocol.
      return descr.getURL().toExternalForm();
   }

   protected Object evaluate(Object[] argumentsArray) throws Exception {
      return PrimitiveWrapper.wrap(this.eval((InstallerContext)argumentsArray[0], (InstallAction)argumentsArray[1]));
   }
}
