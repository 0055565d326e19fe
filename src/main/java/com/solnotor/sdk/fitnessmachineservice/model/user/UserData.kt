/*
 * Holds optional profile values for one user and copies them through an Android Parcel by hand.
 * writeToParcel writes the fields in a fixed order. Each nullable number and the gender get an int
 * flag first: 1 if present, 0 if absent. Strings and the date use Parcel calls that handle null
 * themselves. UserDataCreator reads the same sequence back in the same order, and CREATOR exposes
 * it so the framework can rebuild instances. Any field that is added or reordered must change both
 * methods the same way, or every later value is read from the wrong position.
 */
package com.solnotor.sdk.fitnessmachineservice.model.user

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

/**
 * Object storing user data
 *
 * @property name (nullable) User first name
 * @property surname (nullable) User last name
 * @property email (nullable) User email
 * @property height (nullable) User height
 * @property birthDate (nullable) [Date]
 * @property gender (nullable) [Gender]
 * @property weight (nullable) User weight
 * @property age (nullable) User age
 * @property level (nullable) User level
 * @property maxHeartRate (nullable) User Max heart rate
 * @property restHeartRate (nullable) User rest heart rate
 * @property language (nullable) User language
 * @property userType User type
 * @property sessionCount (nullable) User session count
 */
class UserData(
    val name: String? = null,
    val surname: String? = null,
    val email: String? = null,
    val height: Int? = null,
    val birthDate: Date? = null,
    val gender: Gender? = null,
    val weight: Double? = null,
    val age: Int? = null,
    val level: Int? = null,
    val maxHeartRate: Int? = null,
    val restHeartRate: Int? = null,
    val language: String? = null,
    val userType: Int = 0x000,
    val sessionCount: Int? = null,
) : Parcelable {
    /**
     * User gender: [MALE], [FEMALE], [UNSPECIFIED]
     */
    enum class Gender {
        /**
         * Constants are parcelled by name and restored with valueOf, so a name the reader does not
         * know throws IllegalArgumentException.
         */
        MALE,
        FEMALE,
        UNSPECIFIED
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(this@UserData.name)
            writeString(this@UserData.surname)
            writeString(this@UserData.email)
            // For example, a height of 180 writes 1 then 180, while a null height writes only 0,
            // so the reader must check the flag before reading a value.
            if (this@UserData.height != null) {
                writeInt(1)
                writeInt(this@UserData.height)
            } else {
                writeInt(0)
            }
            // writeSerializable accepts null directly, so the date needs no presence flag.
            writeSerializable(this@UserData.birthDate)
            if (this@UserData.gender != null) {
                writeInt(1)
                writeString(this@UserData.gender.name)
            } else {
                writeInt(0)
            }
            if (this@UserData.weight != null) {
                writeInt(1)
                writeDouble(this@UserData.weight)
            } else {
                writeInt(0)
            }
            if (this@UserData.age != null) {
                writeInt(1)
                writeInt(this@UserData.age)
            } else {
                writeInt(0)
            }
            if (this@UserData.level != null) {
                writeInt(1)
                writeInt(this@UserData.level)
            } else {
                writeInt(0)
            }
            if (this@UserData.maxHeartRate != null) {
                writeInt(1)
                writeInt(this@UserData.maxHeartRate)
            } else {
                writeInt(0)
            }
            if (this@UserData.restHeartRate != null) {
                writeInt(1)
                writeInt(this@UserData.restHeartRate)
            } else {
                writeInt(0)
            }
            writeString(this@UserData.language)
            // userType is non-nullable with a default of 0, so it is written without a flag.
            writeInt(this@UserData.userType)
            if (this@UserData.sessionCount != null) {
                writeInt(1)
                writeInt(this@UserData.sessionCount)
            } else {
                writeInt(0)
            }
        }
    }

    class UserDataCreator : Parcelable.Creator<UserData> {
        override fun createFromParcel(parcel: Parcel): UserData {
            // Arguments are read left to right in writeToParcel's order: three strings, flagged
            // height, date, flagged gender, flagged weight, four flagged ints, language, userType,
            // then flagged sessionCount.
            return UserData(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readSerializable() as Date?,
                if (parcel.readInt() != 0) Gender.valueOf(parcel.readString()!!) else null,
                if (parcel.readInt() != 0) parcel.readDouble() else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readInt(),
                if (parcel.readInt() != 0) parcel.readInt() else null
            )
        }

        /**
         * Returns an all-null array of the requested size for the framework to fill.
         */
        override fun newArray(size: Int): Array<UserData?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserData> = UserDataCreator()
    }
}
