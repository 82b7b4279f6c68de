/*
 * Unregisters an AlarmSetupReceiver from its Context when the owning Compose effect is disposed.
 */
package sk.rensavio.budikprespacov

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class AlarmReceiverDisposable(
    private val context: Context,
    private val receiver: AlarmSetupReceiver
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // unregisterReceiver throws if the receiver is not registered; any exception is
            // swallowed so disposal never fails.
            context.unregisterReceiver(receiver)
        } catch (_: Exception) {}
    }
}
