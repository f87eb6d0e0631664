/*
 * A timer task whose job depends on kind. Kind 0 advances a MidiPlayer while holding that player's
 * lock, which serialises it with other code guarding the same lock. Any other kind polls an
 * IrConvertThread's converter for progress and stores the result. It then reports that progress.
 */
package app.midi2;

import java.util.TimerTask;

import app.ir.IrConvertThread;

public final class DelayedTask extends TimerTask {
    public final int kind;
    public final Object target;

    public DelayedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                synchronized (((MidiPlayer) this.target).lock) {
                    MidiPlayer.advance((MidiPlayer) this.target);
                }
                return;
            default:
                IrConvertThread irConvertThread = (IrConvertThread) this.target;
                // Progress is stored in the thread before it is reported, so the field and the
                // report agree.
                irConvertThread.progress = irConvertThread.converter.getProgress(irConvertThread.converterId);
                irConvertThread.reportProgress(irConvertThread.progress);
                return;
        }
    }
}
