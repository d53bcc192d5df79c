/*
 * Resolves and caches app storage directories. init must run first: it creates a hidden cache
 * directory and a hidden downloads directory in app-specific external storage, or in paths built
 * from the storage root when that fails. getAdVideoDir and getSizeCacheFile then build on the
 * cache directory; before init, or with a null context, they yield null. It also caches whether
 * external storage is mounted.
 */
package app.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageDirs {
   private static File cacheDir;
   private static File filesDir;
   // -1: not checked yet, 0: not mounted, 1: mounted
   private static int storageState = -1;

   public static boolean isExternalStorageMounted() {
      return checkStorageMounted(true);
   }

   /**
    * With useCached, state 1 returns true without a query and -1 queries and caches the answer.
    * State 0 returns false and stays 0 without querying again, so only a call with useCached false
    * can see storage become mounted later.
    */
   public static boolean checkStorageMounted(boolean useCached) {
      if (useCached) {
         int state = storageState;
         if (state > 0) {
            return true;
         } else if (state == -1 && Environment.getExternalStorageState().equals("mounted")) {
            storageState = 1;
            return true;
         } else {
            storageState = 0;
            return false;
         }
      } else if (Environment.getExternalStorageState().equals("mounted")) {
         storageState = 1;
         return true;
      } else {
         storageState = 0;
         return false;
      }
   }

   public static void init(Context context) {
      cacheDir = createCacheDir(context);
      filesDir = createFilesDir(context);
   }

   private static File createCacheDir(Context context) {
      if (context == null) {
         return null;
      } else {
         // getExternalCacheDir can return null when storage is unavailable. The fallback builds
         // "<root>/Android/data/<package>/cache/"; with storage unmounted the root part is empty
         // and the path starts at "/Android".
         File dir = context.getExternalCacheDir();
         File baseDir;
         if (dir == null) {
            StringBuilder path = new StringBuilder();
            path.append(getSDCardDir());
            path.append("Android/data/");
            path.append(context.getPackageName());
            path.append("/cache/");
            baseDir = new File(path.toString());
         } else {
            baseDir = dir;
         }

         dir = new File(baseDir, ".ad");
         if (!dir.exists()) {
            dir.mkdirs();
         }

         return dir;
      }
   }

   private static File createFilesDir(Context context) {
      if (context == null) {
         return null;
      } else {
         // Same fallback scheme as the cache dir, ending in "/files/Download/" under the package
         // directory.
         File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
         File baseDir = dir;
         if (dir == null) {
            StringBuilder path = new StringBuilder();
            path.append(getSDCardDir());
            path.append("Android/data/");
            path.append(context.getPackageName());
            path.append("/files/Download/");
            baseDir = new File(path.toString());
         }

         dir = new File(baseDir, ".zyad");
         if (!dir.exists()) {
            dir.mkdirs();
         }

         return dir;
      }
   }

   public static File getSizeCacheFile(String name) {
      StringBuilder fileName = new StringBuilder();
      // The name becomes the MD5 hex of the input plus "_info"; when getAdVideoDir returns null,
      // File treats the parent as absent and yields just that relative name.
      fileName.append(Md5Util.md5HexOfString(name));
      fileName.append("_info");
      name = fileName.toString();
      return new File(getAdVideoDir(), name);
   }

   public static File getAdVideoDir() {
      File dir = cacheDir;
      // Needs init to have set cacheDir and that directory to exist; the ".v" subdirectory is
      // created on first use.
      if (dir != null && dir.exists()) {
         dir = new File(cacheDir, ".v");
         if (!dir.exists()) {
            dir.mkdirs();
         }

         return dir;
      } else {
         return null;
      }
   }

   private static String getSDCardDir() {
      String root;
      if (isExternalStorageMounted()) {
         root = Environment.getExternalStorageDirectory().toString();
      } else {
         // An unmounted state gives an empty root, so the method returns just "/".
         root = "";
      }

      StringBuilder path = new StringBuilder();
      path.append(root);
      path.append("/");
      return path.toString();
   }
}
