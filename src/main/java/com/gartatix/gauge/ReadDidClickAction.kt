package com.gartatix.gauge

import android.widget.EditText

class ReadDidClickAction(
    private val didIn: EditText,
    private val mainActivity: MainActivity
) : () -> Unit {
    override operator fun invoke() {
        var it = this.didIn.getText().toString().trim().toIntOrNull(16)
        if (it == null) {
            this.mainActivity.showDiag("DID не hex")
        } else {
            this.mainActivity.diagAction(ReadTcmDidAction(this.mainActivity, it))
        }
    }
}
