// Stand-in for Google Fit (com.google.android.gms.fitness, not served here): the data types an app
// asks to read, as a sign-in extension whose scopes GoogleSignIn checks.
package com.google.android.gms.fitness

import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.data.DataType

class FitnessOptions private constructor(private val scopes: List<Scope>) : GoogleSignInOptionsExtension {
    override fun getExtensionType() = GoogleSignInOptionsExtension.FITNESS

    override fun toBundle() = Bundle()

    override fun getImpliedScopes() = scopes

    class Builder {
        private val scopes = linkedSetOf<Scope>()

        fun addDataType(dataType: DataType, access: Int) = apply { scopes.add(Scope(dataType.readScope)) }

        fun build() = FitnessOptions(scopes.toList())
    }

    companion object {
        const val ACCESS_READ = 0

        @JvmStatic
        fun builder() = Builder()
    }
}
