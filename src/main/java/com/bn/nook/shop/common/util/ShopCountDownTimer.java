/*
 * Adapts Android's CountDownTimer to a single timeout: the constructor uses the full duration as
 * the tick interval, onTick does nothing, and subclasses supply onFinish.
 */
package com.bn.nook.shop.common.util;

import android.os.CountDownTimer;

/**
 *
 * Wrapper to be used for general count down timer
 *
 */
@SuppressWarnings("PMD.SignatureDeclareThrowsException")
public abstract class ShopCountDownTimer extends CountDownTimer {

    public ShopCountDownTimer(long timeToCompletion) {
        super(timeToCompletion, timeToCompletion);
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public abstract void onFinish();
}
