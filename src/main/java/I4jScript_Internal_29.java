/*
 * Hides the form component when the "isArchive" installer variable is true. The component is never
 * made visible again here, and the button group argument is not read.
 */
import com.install4j.api.context.Context;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

import javax.swing.ButtonGroup;

public class I4jScript_Internal_29 extends Script {
   private void eval(Context context, FormComponent component, FormEnvironment environment, ButtonGroup buttonGroup) throws Exception {
      // getBooleanVariable supplies the flag.
      boolean archive = context.getBooleanVariable("isArchive");
      if (archive) {
         // When archive is false, the component keeps whatever visibility it already had.
         component.setVisible(false);
      }

   }

   protected Object evaluate(Object[] argumentsArray) throws Exception {
      // The arguments are read by position: context, component, environment, button group.
      this.eval((Context)argumentsArray[0], (FormComponent)argumentsArray[1], (FormEnvironment)argumentsArray[2], (ButtonGroup)argumentsArray[3]);
      return  null;
   }
}
