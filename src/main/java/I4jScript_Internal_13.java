/*
 * Hides the launch checkbox and sets the "executeLauncherAction" variable to false unless the
 * installer runs on Windows other than Vista and the compiler variable "TFO.NAG.NAME" is "TF" or
 * "TM". Otherwise the checkbox is left untouched.
 */
import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

import javax.swing.JCheckBox;

public class I4jScript_Internal_13 extends Script {
   private void eval(Context context, FormComponent component, FormEnvironment environment, JCheckBox checkbox) throws Exception {
      // Any one failing test hides it. On Linux, isWindows() is false, so the checkbox is hidden.
      // Because the constant comes first in "TF".equals(...), an unset compiler variable counts as
      // a mismatch and does not throw.
      if (!Util.isWindows() || Util.isWindowsVista() || (!"TF".equals(context.getCompilerVariable("TFO.NAG.NAME")) && !"TM".equals(context.getCompilerVariable("TFO.NAG.NAME")))) {
         checkbox.setSelected(false);
         checkbox.setVisible(false);
         context.setVariable("executeLauncherAction", Boolean.FALSE);
      }

   }

   protected Object evaluate(Object[] argumentsArray) throws Exception {
      // The arguments are read by position: context, component, environment, checkbox.
      this.eval((Context)argumentsArray[0], (FormComponent)argumentsArray[1], (FormEnvironment)argumentsArray[2], (JCheckBox)argumentsArray[3]);
      return null;
   }
}
