package testing

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.Storage
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType

/** Signs in an account that granted the step scope (the library's own factory), as Google Fit's sign-in leaves it. */
fun Context.signInToGoogleFit(): GoogleSignInAccount {
    val options = FitnessOptions.builder().addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ).build()
    val account = GoogleSignInAccount.zaa("1", null, "user@example.com", null, null, null, null, 4_000_000_000L, "1", options.impliedScopes.toSet())
    Storage.getInstance(this).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN)
    return account
}
