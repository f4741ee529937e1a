/*
 * Screen condition that applies only when the compiler variable TFO.NAG.NAME is "TM". It requires
 * at least one registered application with a fixed id. It then checks two preference node paths
 * under both the system and the user root for a node that has keys but neither an installpath nor
 * a version entry. It returns true on the first such node and false otherwise.
 */
import com.install4j.api.ApplicationRegistry;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.util.prefs.Preferences;

public class I4jScript_Internal_3 extends Script {
   private boolean eval(InstallerContext context, InstallerScreen screen) throws Exception {
      if ("TM".equals(context.getCompilerVariable("TFO.NAG.NAME"))) {
         // Node paths are relative to the preference root, giving PREFIX + "9TF_retail" and PREFIX
         // + "9TF_online".
         String PREFIX = "com/tf/install/";
         String[] nodes = new String[]{PREFIX + "9TF_" + "retail", PREFIX + "9TF_" + "online"};
         ApplicationRegistry.ApplicationInfo[] appList = ApplicationRegistry.getApplicationInfoById("9442-4842-9573-3658");
         // With nothing registered under the id, the preference checks are skipped entirely.
         if (appList.length == 0) {
            return false;
         }

         // For each path the system root is checked before the user root, and the first match
         // wins.
         for(int i = 0; i < nodes.length; ++i) {
            // nodeExists comes first because node() would create a missing node. keys().length !=
            // 0 rejects empty nodes. The default "none" makes a missing key and a key stored as
            // "none" count the same.
            if (Preferences.systemRoot().nodeExists(nodes[i]) && Preferences.systemRoot().node(nodes[i]).keys().length != 0 && Preferences.systemRoot().node(nodes[i]).get("installpath", "none").equals("none") && Preferences.systemRoot().node(nodes[i]).get("version", "none").equals("none")) {
               return true;
            }

            if (Preferences.userRoot().nodeExists(nodes[i]) && Preferences.userRoot().node(nodes[i]).keys().length != 0 && Preferences.userRoot().node(nodes[i]).get("installpath", "none").equals("none") && Preferences.userRoot().node(nodes[i]).get("version", "none").equals("none")) {
               return true;
            }
         }
      }

      // Reached when TFO.NAG.NAME is not "TM" or when no node matches.
      return false;
   }

   protected Object evaluate(Object[] argumentsArray) throws Exception {
      return PrimitiveWrapper.wrap(this.eval((InstallerContext)argumentsArray[0], (InstallerScreen)argumentsArray[1]));
   }
}
