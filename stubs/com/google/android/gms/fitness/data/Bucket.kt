// Stand-in for Google Fit (com.google.android.gms.fitness, not served here): one time slice of an
// aggregate read.
package com.google.android.gms.fitness.data

class Bucket(val dataSets: List<DataSet>)
