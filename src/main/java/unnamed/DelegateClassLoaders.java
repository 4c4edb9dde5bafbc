/*
 * Builds a platform class loader that searches the given APK path before asking the parent.
 */
package unnamed;

import dalvik.system.DelegateLastClassLoader;

public abstract class DelegateClassLoaders {
   public static DelegateLastClassLoader createDelegateLoader(String apkPath, ClassLoader parent) {
      return new DelegateLastClassLoader(apkPath, parent);
   }
}
