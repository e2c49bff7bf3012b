package com.gartatix.gauge.diag

object Profiles {
    val JEEP_TCM = Module("TCM", 0x7E1, 0x7E9)      // skrzynia
    val JEEP_PCM = Module("PCM", 0x7E0, 0x7E8)      // silnik
    /**
     * Only replies on 0x7E8 are collected, so other ECUs' answers to the broadcast are ignored.
     */
    val OBD_FUNCTIONAL = Module("FUNC", 0x7DF, 0x7E8) // broadcast OBD-II

    // Zeekr 001 — BMS, 29-bitowe ID:
    val ZEEKR_BMS = Module("BMS", 0x1EC6AE00, 0x1EC6AE80, ext = true)

    // BMW E84 — tester 0x6F1, adres ECU jako routing byte.
    val BMW_DME = Module("DME", 0x6F1, 0x612, addr = 0x12)   // silnik
    val BMW_EGS = Module("EGS", 0x6F1, 0x618, addr = 0x18)   // skrzynia
    val BMW_CAS = Module("CAS", 0x6F1, 0x640, addr = 0x40)   // kluczyk
    val BMW_DSC = Module("DSC", 0x6F1, 0x629, addr = 0x29)   // hamulce, xDrive
}
