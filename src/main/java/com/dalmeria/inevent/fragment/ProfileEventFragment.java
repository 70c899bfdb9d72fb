/*
 * Empty fragment with no layout or behavior of its own.
 */
package com.dalmeria.inevent.fragment;

import android.support.v4.app.Fragment;

public class ProfileEventFragment extends Fragment {

}
