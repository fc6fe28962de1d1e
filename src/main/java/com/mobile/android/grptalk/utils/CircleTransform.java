package com.mobile.android.grptalk.utils;

/**
 * The circular crop the screens ask for under this name; it is ProfileTransform's drawing.
 */
public class CircleTransform extends ProfileTransform {
}
