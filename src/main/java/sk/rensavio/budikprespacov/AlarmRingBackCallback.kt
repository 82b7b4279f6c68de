package sk.rensavio.budikprespacov

import androidx.activity.OnBackPressedCallback

// Consumes back presses so the ringing screen cannot be left with the back button
class AlarmRingBackCallback : OnBackPressedCallback(true) {
        /**
         * Empty on purpose: enabled from construction, so every back press ends here.
         */
        override fun handleOnBackPressed() {
        }
    }
