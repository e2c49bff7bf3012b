/*
 * Click handler that reads the entered DID as hex and either reports a parse error or queues a TCM
 * DID read through diagAction.
 */
package com.gartatix.gauge

import android.widget.EditText

class ReadDidClickAction(
    private val didIn: EditText,
    private val mainActivity: MainActivity
) : () -> Unit {
    override operator fun invoke() {
        // The text is trimmed and parsed in base 16, so " F190 " gives 61840 and non-hex text
        // gives null.
        val did = didIn.text.toString().trim().toIntOrNull(16)
        if (did == null) {
            mainActivity.showDiag("DID не hex")
        } else {
            mainActivity.diagAction(ReadTcmDidAction(mainActivity, did))
        }
    }
}
