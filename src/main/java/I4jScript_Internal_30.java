/*
 * Reads the "updaterDownloadFile" variable and passes it to Util.showPath so the downloaded file's
 * location is shown. It returns null.
 */
import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_30 extends Script {
   private void eval(Context context, FormComponent component, FormEnvironment environment) throws Exception {
      // The cast requires the variable to hold a String; any other type throws ClassCastException.
      String downloadFile = (String)context.getVariable("updaterDownloadFile");
      Util.showPath(downloadFile);
   }

   protected Object evaluate(Object[] argumentsArray) throws Exception {
      this.eval((Context)argumentsArray[0], (FormComponent)argumentsArray[1], (FormEnvironment)argumentsArray[2]);
      return  null;
   }
}
