/*
 * Script that calls LinuxFontConfig.init() and then returns true; evaluate casts argument 0 to the
 * installer context and argument 1 to the action, then boxes the boolean result for the install4j
 * runtime.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;
import com.tf.webtop.launcher.LinuxFontConfig;

public class I4jScript_Internal_1 extends Script {
   private boolean eval(InstallerContext context, InstallAction action) throws Exception {
      // Any exception from init propagates out of evaluate, so true is returned only after init
      // completes normally.
      LinuxFontConfig.init();
      return true;
   }

   protected Object evaluate(Object[] argumentsArray) throws Exception {
      return PrimitiveWrapper.wrap(this.eval((InstallerContext)argumentsArray[0], (InstallAction)argumentsArray[1]));
   }
}
