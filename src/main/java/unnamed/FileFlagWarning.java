/*
 * Logs an error when the package name is missing from the map parsed from the configuration
 * source's flags; when the name is present, nothing happens. The string builder is sized ahead of
 * time to the name's length plus room for the fixed text.
 */
package unnamed;

import android.util.Log;

public final class FileFlagWarning implements Runnable {
   public final ConfigSource configSource;
   public final String packageName;

   public FileFlagWarning(ConfigSource configSource, String packageName) {
      this.configSource = configSource;
      this.packageName = packageName;
   }

   @Override
   public final void run() {
      if (!ConfigMaps.parse(this.configSource.getFlags()).containsKey(this.packageName)) {
         String configPackage = this.packageName;
         // String.valueOf keeps a null package name from failing here; it is measured as the text
         // "null".
         StringBuilder message = new StringBuilder(String.valueOf(configPackage).length() + 173);
         Log.e("FilePhenotypeFlags", message.append("Config package ").append(configPackage).append(" cannot use FILE backing without declarative registration. See go/phenotype-android-integration#phenotype for more information. This will lead to stale flags.").toString());
      }

   }
}
