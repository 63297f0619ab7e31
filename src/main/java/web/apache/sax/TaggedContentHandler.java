package web.apache.sax;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;

import com.prirotor.dungeonlink.android.google.global.normal.p;

import dalvik.system.DexClassLoader;

/**
 * Every method here is native and gets its body from the library loaded in the static block below.
 * If that load did not happen, calls fail at call time with UnsatisfiedLinkError.
 */
public class TaggedContentHandler {
    public native String AntiHack(AssetManager assetManager, Context context, String firstText, String secondText, int firstNumber, int secondNumber, String thirdText, String fourthText);
    public native void AntiHack(AssetManager assetManager, Context context, Handler handler, String firstText, String secondText, int firstNumber, int secondNumber, String thirdText, String fourthText);
    public native void CheckInstalledTool(Handler handler, String toolName);

    public native void DecryptSoWithFixedkey(ApplicationInfo applicationInfo, String sourceName, String targetName, AssetManager assetManager);

    public native int GetStatus();

    public native String GetUDID(Context context, String seed);

    public native int Integrity(AssetManager assetManager, Context context, Handler handler, String firstText, String secondText, String thirdText, String fourthText, String fifthText, String sixthText);
    public native int Integrity(AssetManager assetManager, Context context, String firstText, String secondText, int firstNumber, int secondNumber);

    public native DexClassLoader LoadDexWithFixedkeyInThread(ApplicationInfo applicationInfo, ClassLoader classLoader, Context context, String dexName, Handler handler, AssetManager assetManager);

    public native void at(AssetManager assetManager, Context context, Handler handler, PackageManager packageManager, String firstText, String secondText, String thirdText, int firstNumber, int secondNumber, String fourthText, String fifthText, int thirdNumber, boolean flag, String sixthText);

    public native int isEmulator();

    public native void mau(AssetManager assetManager, Context context, String firstText, String secondText);

    static {
        // A failure of type p is swallowed here, so the class still initializes with its natives
        // unbound.
        try {
            // The library name is not a literal. It is computed when the class initializes, from
            // this string and 5, by app.copyValueOf. Any change must keep that result identical,
            // or linking breaks.
            System.loadLibrary(app.copyValueOf("4e100?hhihmvt%q!w!. --)*{\u007f&3925`4", 5));
        } catch (p unused) {
        }
    }
}
