// Small replacement for KProgressHUD (com.kaopiz:kprogresshud), which no registry here serves (see README).
// OutputActivity only sets it up and never shows it, so its settings are not kept.
package com.kaopiz.kprogresshud;

import android.content.Context;

public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD();
    }

    public KProgressHUD setStyle(Style style) {
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        return this;
    }

    public KProgressHUD setAnimationSpeed(int animationSpeed) {
        return this;
    }
}
