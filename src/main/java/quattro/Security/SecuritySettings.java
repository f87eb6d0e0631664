/*
 * Loads the native misc library when the class initializes and returns a byte-array seed computed
 * in native code for a given seed source.
 */
package quattro.Security;

import android.content.Context;

import app.events.CryptoSeedSource;

public abstract class SecuritySettings
{
 static
 {
  System.loadLibrary("misc");
 }
 public static byte[] getCryptoSeed(final CryptoSeedSource seedSource)
 {
  return(native_getAppCryptoSeed(seedSource));
 }
 private static native byte[] native_getAppCryptoSeed(final Context context);
}
