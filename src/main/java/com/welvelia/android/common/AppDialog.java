package com.welvelia.android.common;

import android.view.View;

/**
 * A message dialog with up to two buttons, as the screens show it.
 */
public interface AppDialog {

    void setTitle(int titleRes);

    void setTitle(CharSequence title);

    void setMessageRes(int messageRes);

    void setMessageText(CharSequence messageText);

    void setNegativeButtonRes(int negativeTextId);

    void setNegativeButton(int negativeTextId, View.OnClickListener listener);

    void setPositiveButton(int positiveTextId, View.OnClickListener listener);

    void setCancelable(boolean cancelable);

    void show();

    void dismiss();
}
