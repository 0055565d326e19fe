// Stand-in for Google Fit (com.google.android.gms.fitness, not served here).
package com.google.android.gms.fitness.data

class DataSet(val dataPoints: List<DataPoint>)
