/*
 * Stand-in for the IR converter's native library (libIRDataConverter). Minimal so far: only the
 * signatures that app.ir calls, so that app.midi2.DelayedTask compiles; the IR issue writes it.
 */
package quattro.app.IRConvert;

public class IrConverterJni {
    public int createIrConverter(String id, String type) {
        throw new UnsupportedOperationException();
    }

    public void setWaveFs(String id, int rate) {
        throw new UnsupportedOperationException();
    }

    public void setWaveCh(String id, int channels) {
        throw new UnsupportedOperationException();
    }

    public void setSamples(String id, long samples) {
        throw new UnsupportedOperationException();
    }

    public void setWaveBuf(String id, double[] wave) {
        throw new UnsupportedOperationException();
    }

    public void convert(String id, int stereoProc) {
        throw new UnsupportedOperationException();
    }

    public int getCancel(String id) {
        throw new UnsupportedOperationException();
    }

    public void setCancel(String id, int cancel) {
        throw new UnsupportedOperationException();
    }

    public int getProgress(String id) {
        throw new UnsupportedOperationException();
    }

    public int getCabTableSize(String id) {
        throw new UnsupportedOperationException();
    }

    public float getObjCabData(String id, int index, int ch) {
        throw new UnsupportedOperationException();
    }

    public void releaseIrConverter(String id) {
        throw new UnsupportedOperationException();
    }
}
