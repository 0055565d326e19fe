/*
 * Gives each recognized dumbbell movement its raw byte code, from unknown at 0 up to
 * backwardLungeToOverheadPress at 64. The codes are not contiguous: 2, 11, 28, 35 and 36 have no
 * constant. Each value fits a signed Byte. This enum defines no lookup from a raw byte to a
 * constant.
 */
package com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells

/**
 * Movement types recognized by the dumbbells, with their raw byte values.
 */
enum class DumbbellsMovementType(val rawValue: Byte) {
    /**
     * 0 is a listed code like the others; nothing here maps an unlisted byte to unknown.
     */
    unknown(0),
    armCurlTwist(1),
    /**
     * Code 2 has no constant, so the values jump from 1 to 3.
     */
    bentOverToTricep(3),
    clean(4),
    cleanAndPress(5),
    crossbodyRaise(6),
    floorPress(7),
    forwardLunge(8),
    forwardRaiseAlternated(9),
    frontRaisePlank(10),
    lateralLunge(12),
    lateralRaise(13),
    overheadArmSwing(14),
    overheadPressStanding(15),
    overheadSquat(16),
    pushupToT(17),
    pushUpWithRow(18),
    reverseFly(19),
    rowBentOver(20),
    sideBend(21),
    singleArmSnatch(22),
    sitUp(23),
    squat(24),
    squatWithPress(25),
    stiffLegDeadlift(26),
    stiffLegDeadliftSingle(27),
    uprightRowStanding(29),
    upwardTrunkRotation(30),
    squat_romanian(31),
    clean_cleanAndPress(32),
    press_overheadSquat(33),
    row_uprightRow(34),
    /**
     * Codes 35 and 36 have no constant, so the values jump from 34 to 37.
     */
    tricepsKickBack(37),
    sumoSquat(38),
    russianTwistFeetOnFloor(39),
    armCurlTwistAlternated(40),
    armCurlToOverheadPress(41),
    flyWithReverseCrunch(42),
    saxonSideBend(43),
    uppercutAlternating(44),
    tricepsKickBackSingle(45),
    pushPressOneSide(46),
    overHeadPressAlternatingStanding(47),
    arnoldPressStanding(48),
    singleArmClean(49),
    armExtensionOverhead(50),
    frontSquat(51),
    backwardLungeOverhead(52),
    backwardLunge(53),
    deadlift(54),
    diagonalReverseLunge(55),
    cleanAndPressSingleArm(56),
    chestFly(57),
    pullover(58),
    rowSingleArm(59),
    splitSquat(60),
    backwardLungeToOverheadPressAndKneeUp(61),
    backwardLungeToOverheadPressAndKneeUpSingle(62),
    fly(63),
    /**
     * 64 is the highest code and stays below the signed Byte maximum of 127.
     */
    backwardLungeToOverheadPress(64)
}
