/*
 * Returns true only when "updaterLaunchSelection" is 0 and "isArchive" is false.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_28 extends Script {
   private boolean eval(InstallerContext context) throws Exception {
      // Example: selection 0 with isArchive false gives true, and selection 1 gives false. A
      // missing selection variable throws NullPointerException during unboxing.
      return (Integer)context.getVariable("updaterLaunchSelection") == 0 && !context.getBooleanVariable("isArchive") ? true : false;
   }

   protected Object evaluate(Object[] argumentsArray) throws Exception {
      return PrimitiveWrapper.wrap(this.eval((InstallerContext)argumentsArray[0]));
   }
}
