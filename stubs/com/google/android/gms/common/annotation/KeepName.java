// Stand-in for Play services' com.google.android.gms.common.annotation.KeepName (not served as a
// jar): tells the shrinker to keep a name.
package com.google.android.gms.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface KeepName {}
