package com.google.android.gms.internal.measurement

/** Collects the 5G fields: [c] holds the parser, its DeviceSdk and the extractor; [r] is the DeviceSdk. */
class O1_2(val c: Any?, val r: Any?)
