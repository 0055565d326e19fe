// Stand-in for Google Fit (com.google.android.gms.fitness, not served here): where points come from;
// a stream named "user_input" holds what the user entered by hand.
package com.google.android.gms.fitness.data

data class DataSource(val dataType: DataType, val streamName: String)
