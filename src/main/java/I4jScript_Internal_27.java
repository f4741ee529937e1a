/*
 * Builds a file path from three parts: the installer variable updaterDownloadLocation, the
 * platform separator, and the file name of the UpdateDescriptorEntry stored in
 * updateDescriptorEntry.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_27 extends Script {
   private Object eval(InstallerContext context, InstallAction action) throws Exception {
      // Example on Linux: a location "/tmp/upd" and a file name "app.sh" give "/tmp/upd/app.sh".
      // The location is turned into text by string concatenation.
      return context.getVariable("updaterDownloadLocation") + File.separator + ((UpdateDescriptorEntry)context.getVariable("updateDescriptorEntry")).getFileName();
   }

   protected Object evaluate(Object[] argumentsArray) throws Exception {
      return PrimitiveWrapper.wrap(this.eval((InstallerContext)argumentsArray[0], (InstallAction)argumentsArray[1]));
   }
}
