/*
 * Makes classes in the bundled ads.jar asset loadable through the app's class loader. init copies
 * the asset into the app's files directory when needed, stores the calling thread's context class
 * loader, and then, using reflection, appends the copied jar to that loader's private lookup
 * structures. Which structure is changed depends on the API level. Both inject methods read
 * appClassLoader, so they may only run after init has set it, and they rebuild the jar and cache
 * paths from the same constants. Each call that gets past the asset check appends one more entry.
 */
package com.ixtenix.talkingfriends;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Build;

import dalvik.system.DexFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.springframework.util.FileCopyUtils;

public class O7ClassLoaderSetup {

    /**
     * Name of the output file under getFilesDir that DexFile.loadDex writes the optimized dex to.
     */
    private static final String CACHE = "com.ixtenix.dx.ads.cache";

    /**
     * Name of the copied jar under getFilesDir. Both inject methods rebuild this path themselves.
     */
    private static final String JAR = "com.ixtenix.dx.ads.jar";

    /**
     * Set by init before either inject method is called, and read by both.
     */
    private static ClassLoader appClassLoader;

    public static void init(Context context) {

        try {

            AssetFileDescriptor fd = null;
            try {

                // openFd throws FileNotFoundException when the asset is absent and also when it is
                // stored compressed, so either case ends init quietly.
                fd = context.getAssets().openFd("ads.jar");

                // copy the bundled jar only when it is missing or has a different size
                File dstJar = new File(context.getFilesDir(),JAR);
                // Only existence and length are compared. Example: an existing 10-byte file and a
                // 12-byte asset cause a new copy, but a same-size file with different content is
                // kept.
                if ((!dstJar.exists())||(dstJar.length() != fd.getLength())) {

                    InputStream in = fd.createInputStream();
                    try {
                        OutputStream out = new FileOutputStream(dstJar);
                        try {
                            FileCopyUtils.copy(in, out);
                        }
                        finally {
                            out.close();
                        }
                    }
                    finally {
                        in.close();
                    }
                }

            }
            catch (FileNotFoundException ex) {
                // Returns before appClassLoader is set, so nothing is injected and no error is
                // raised.
                return;
            }
            finally {
                // Runs on every path, including the early return, so the descriptor is always
                // released.
                if (fd != null) {
                    fd.close();
                }
            }

            // Taken from the calling thread, so init must run on a thread whose context loader is
            // the one to extend.
            appClassLoader = Thread.currentThread().getContextClassLoader();

            // API 10 and below use the separate-array loader fields. Later versions keep a single
            // dex element array.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                injectLegacyPaths(context);
            }
            else {
                injectDexElements(context);
            }

        }
        catch (Throwable t) {
            // Any failure, including reflection errors and Errors, reaches the caller as an
            // unchecked RuntimeException wrapping the cause.
            throw new RuntimeException(t);
        }
    }

    // Appends the copied jar to the dex elements of the class loader's path list
    @SuppressWarnings("rawtypes")
    private static void injectDexElements(Context context) throws Exception {

        // pathList is declared on the loader's parent class, so getDeclaredField is called on the
        // superclass.
        Field pathList = appClassLoader.getClass().getSuperclass().getDeclaredField("pathList");
        pathList.setAccessible(true);

        Object pathListVal = pathList.get(appClassLoader);

        Field dexElements = pathListVal.getClass().getDeclaredField("dexElements");
        dexElements.setAccessible(true);
        Object dexElementsVal = dexElements.get(pathListVal);

        int len = Array.getLength(dexElementsVal);
        // The first existing element provides both the array type and the constructor, so the
        // array must not be empty.
        Object dexElementsValElt = Array.get(dexElementsVal,0);

        Object newDexElementsVal = Array.newInstance(dexElementsValElt.getClass(),len+1);

        Constructor[] ctors = dexElementsValElt.getClass().getDeclaredConstructors();
        Arrays.asList(ctors);

        // Assumes the first declared constructor is the one whose parameters match the argument
        // lists below.
        Constructor ctor = ctors[0];

        File dstJar = new File(context.getFilesDir(),JAR);
        // Loads the copied jar and writes its optimized form to the cache file, with flags 0.
        DexFile df = DexFile.loadDex(dstJar.toString(), new File(context.getFilesDir(),CACHE).toString(), 0);

        // the element constructor's parameters differ between platform versions
        Object dexElt;
        // Example: API 16 passes (File, ZipFile, DexFile), API 17 passes (File, File, DexFile),
        // and API 18 and later pass (File, false, File, DexFile).
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            dexElt = ctor.newInstance(dstJar,new ZipFile(dstJar),df);
        }
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dexElt = ctor.newInstance(dstJar,dstJar,df);
        }
        else {
            dexElt = ctor.newInstance(dstJar,false,dstJar,df);
        }

        // The new element goes at index len, after all copied originals, so a class found in both
        // the app and the jar is loaded from the app's own entries first.
        Array.set(newDexElementsVal,len,dexElt);
        for (int i = 0; i < len; i++) {

            dexElementsValElt = Array.get(dexElementsVal,i);

            Array.set(newDexElementsVal,i,dexElementsValElt);
        }

        // Replaces the whole array reference, so the loader sees either the old array or the
        // complete new one.
        dexElements.set(pathListVal,newDexElementsVal);
    }

    // Older class loaders keep separate path, file, zip and dex arrays; the jar is appended to each
    private static void injectLegacyPaths(Context context) throws Exception {

        // Four parallel arrays each get the jar at the same new index len, which keeps them
        // aligned, assuming they all start with equal lengths.
        File dstJar = new File(context.getFilesDir(),JAR);

        Field mPaths = appClassLoader.getClass().getDeclaredField("mPaths");
        mPaths.setAccessible(true);

        Object mPathsVal = mPaths.get(appClassLoader);

        int len = Array.getLength(mPathsVal);
        Object mPathsValElt = Array.get(mPathsVal,0);

        Object newmPathsVal = Array.newInstance(mPathsValElt.getClass(),len+1);
        // The path array gets the jar's path string, while the arrays below get the File, a new
        // ZipFile and the loaded DexFile.
        Array.set(newmPathsVal,len,dstJar.toString());
        for (int i = 0; i < len; i++) {
            mPathsValElt = Array.get(mPathsVal,i);

            Array.set(newmPathsVal,i,mPathsValElt);
        }

        mPaths.set(appClassLoader,newmPathsVal);

        Field mFiles = appClassLoader.getClass().getDeclaredField("mFiles");
        mFiles.setAccessible(true);

        Object mFilesVal = mFiles.get(appClassLoader);

        len = Array.getLength(mFilesVal);
        Object mFilesValElt = Array.get(mFilesVal,0);

        Object newmFilesVal = Array.newInstance(mFilesValElt.getClass(),len+1);
        Array.set(newmFilesVal,len,dstJar);
        for (int i = 0; i < len; i++) {
            mFilesValElt = Array.get(mFilesVal,i);

            Array.set(newmFilesVal,i,mFilesValElt);
        }

        mFiles.set(appClassLoader,newmFilesVal);

        Field mZips = appClassLoader.getClass().getDeclaredField("mZips");
        mZips.setAccessible(true);

        Object mZipsVal = mZips.get(appClassLoader);

        len = Array.getLength(mZipsVal);
        Object mZipsValElt = Array.get(mZipsVal,0);

        Object newmZipsVal = Array.newInstance(mZipsValElt.getClass(),len+1);
        // Opens a new ZipFile on the copied jar as its zip entry.
        Array.set(newmZipsVal,len,new ZipFile(dstJar));
        for (int i = 0; i < len; i++) {
            mZipsValElt = Array.get(mZipsVal,i);
            ((ZipFile)mZipsValElt).getName();

            Array.set(newmZipsVal,i,mZipsValElt);
        }

        mZips.set(appClassLoader,newmZipsVal);

        Field mDexs = appClassLoader.getClass().getDeclaredField("mDexs");
        mDexs.setAccessible(true);

        Object mDexsVal = mDexs.get(appClassLoader);
        len = Array.getLength(mDexsVal);
        Object mDexsValElt = Array.get(mDexsVal,0);

        Object newmDexsVal = Array.newInstance(mDexsValElt.getClass(),len+1);
        // Loads the dex here, writing to the same cache file used on newer API levels.
        Array.set(newmDexsVal,len,DexFile.loadDex(dstJar.toString(), new File(context.getFilesDir(),CACHE).toString(), 0));
        for (int i = 0; i < len; i++) {
            mDexsValElt = Array.get(mDexsVal,i);
            ((DexFile)mDexsValElt).getName();

            Array.set(newmDexsVal,i,mDexsValElt);
        }

        // Set last, after the path, file and zip arrays have been replaced, so all four arrays
        // have grown by one.
        mDexs.set(appClassLoader,newmDexsVal);
    }
}
