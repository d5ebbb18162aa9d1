/*
 * Fragment base class that makes each subclass answer a back press with a boolean.
 */
package com.miraro.chatbot.view;

import android.app.Fragment;

public abstract class BaseFragment extends Fragment {

    public abstract boolean onBackPressed();
}
