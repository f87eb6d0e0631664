/*
 * Loads the native misc library when the class initializes and returns a byte-array seed computed
 * in native code for a given seed source.
 */
package quattro.Security;

import android.content.Context;

import app.events.BridgeHostActivity;

public abstract class SecuritySettings
{
 static
 {
  System.loadLibrary("misc");
 }
 public static byte[] getCryptoSeed(final BridgeHostActivity seedSource)
 {
  return(native_getAppCryptoSeed(seedSource));
 }
 private static native byte[] native_getAppCryptoSeed(final Context context);
}
