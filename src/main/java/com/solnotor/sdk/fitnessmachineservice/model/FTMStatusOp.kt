package com.solnotor.sdk.fitnessmachineservice.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Object containing an operation status and its parameter
 *
 * @property opCode [OpCodeStatus]
 * @property parameter [Double] added operation parameter
 */
@Parcelize
data class FTMStatusOp(
    var opCode: OpCodeStatus? = null,
    var parameter: Double? = null
) : Parcelable
