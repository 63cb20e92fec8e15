/*
 * Declares a class with no members, so it holds no state and runs nothing.
 */
package com.zeus.messengervk.ui.fragment;

public class CameraFragment {
}
