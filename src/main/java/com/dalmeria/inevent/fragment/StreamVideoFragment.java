/*
 * Empty subclass of the framework android.app.Fragment with no view or behaviour of its own.
 */
package com.dalmeria.inevent.fragment;

import android.app.Fragment;

public class StreamVideoFragment extends Fragment {
}
