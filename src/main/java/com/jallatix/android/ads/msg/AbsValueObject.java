/*
 * Empty abstract base class with no fields or methods.
 */
package com.jallatix.android.ads.msg;

public abstract class AbsValueObject {
}
