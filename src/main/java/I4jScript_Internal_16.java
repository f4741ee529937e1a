/*
 * Uninstall confirmation. Unattended runs go ahead without asking. Otherwise a Yes/No dialog
 * decides whether the uninstall continues, and all of its labels come from the localized messages.
 */
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.UninstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.text.MessageFormat;

import javax.swing.JOptionPane;

public class I4jScript_Internal_16 extends Script {
   private boolean eval(UninstallerContext context, UninstallAction action) throws Exception {
      if (context.isUnattended()) {
         // No dialog can be shown in unattended mode, so approval is assumed.
         return true;
      } else {
         String[] options = new String[]{context.getMessage("ButtonYes"), context.getMessage("ButtonNo")};
         // MessageFormat puts the compiler variable app.fullName into the first placeholder of the
         // ConfirmUninstall text. A null parent means the dialog is not tied to any window.
         int selectedOption = JOptionPane.showOptionDialog(null, MessageFormat.format(context.getMessage("ConfirmUninstall"), context.getCompilerVariable("app.fullName")), context.getMessage("UninstallAppTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
         // With custom options the dialog returns the chosen index, so Yes at index 0 matches
         // YES_OPTION. No returns 1 and closing the window returns CLOSED_OPTION (-1), and both
         // give false.
         return selectedOption == JOptionPane.YES_OPTION;
      }
   }

   protected Object evaluate(Object[] argumentsArray) throws Exception {
      return PrimitiveWrapper.wrap(this.eval((UninstallerContext)argumentsArray[0], (UninstallAction)argumentsArray[1]));
   }
}
