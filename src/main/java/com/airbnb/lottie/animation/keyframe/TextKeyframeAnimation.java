/*
 * Produces animated values for text-related keyframes, with classId choosing how. 0 returns the
 * start value as DocumentData without interpolation, 1 interpolates integers by passing clamped
 * progress to ResultKt.evaluate, and any other value interpolates integers linearly using cached
 * unboxed values. In the integer cases a value callback, when set and returning non-null, replaces
 * the computed result, and a keyframe missing its start or end value raises IllegalStateException.
 */
package com.airbnb.lottie.animation.keyframe;

import android.graphics.PointF;

import com.airbnb.lottie.model.DocumentData;
import com.airbnb.lottie.utils.MiscUtils;
import com.airbnb.lottie.value.Keyframe;
import com.airbnb.lottie.value.LottieValueCallback;

import java.util.List;

import kotlin.ResultKt;

public final class TextKeyframeAnimation extends KeyframeAnimation {
    /**
     * Fixed at construction; selects the branch in both getValue and getIntValue.
     */
    public final int classId;

    public TextKeyframeAnimation(List list, int classId) {
        super(list);
        this.classId = classId;
    }

    public int getIntValue(Keyframe keyframe, float progress) {
        LottieValueCallback callback;
        switch (this.classId) {
            case 1:
                Object startValue = keyframe.startValue;
                if (startValue != null && keyframe.endValue != null) {
                    Integer startInteger = (Integer) startValue;
                    int startInt = startInteger;
                    Integer endInteger = (Integer) keyframe.endValue;
                    int endInt = endInteger;
                    LottieValueCallback integerCallback = this.valueCallback;
                    if (integerCallback != null) {
                        getLinearCurrentKeyframeProgress();
                        Integer callbackValue = (Integer) integerCallback.getValueInternal(startInteger, endInteger);
                        if (callbackValue != null) {
                            return callbackValue.intValue();
                        }
                    }
                    // Progress is clamped to the range 0 to 1 only in this branch.
                    return ResultKt.evaluate(MiscUtils.clamp(progress, 0.0f, 1.0f), startInt, endInt);
                }
                throw new IllegalStateException("Missing values for keyframe.");
            default:
                if (keyframe.startValue != null && keyframe.endValue != null) {
                    Object startObject = keyframe.startValue;
                    callback = this.valueCallback;
                    if (callback != null) {
                        Object endObject = keyframe.endValue;
                        getLinearCurrentKeyframeProgress();
                        Integer callbackResult = (Integer) callback.getValueInternal(startObject, endObject);
                        if (callbackResult != null) {
                            return callbackResult.intValue();
                        }
                    }
                    // 784923401 marks a cached int value that has not been set yet
                    if (keyframe.startValueInt == 784923401) {
                        // Unboxing once and storing the result on the keyframe lets later frames
                        // skip the cast; a non-Integer start value fails here with
                        // ClassCastException.
                        keyframe.startValueInt = (Integer) startObject;
                    }
                    int startValueInt = keyframe.startValueInt;
                    if (keyframe.endValueInt == 784923401) {
                        keyframe.endValueInt = (Integer) keyframe.endValue;
                    }
                    int endValueInt = keyframe.endValueInt;
                    PointF pathFromDataCurrentPoint = MiscUtils.pathFromDataCurrentPoint;
                    // Linear interpolation truncated toward zero by the cast: start 10, end 20 and
                    // progress 0.33 give 13.3, returned as 13. Progress is not clamped here, so
                    // 1.5 would give 25.
                    return (int) (progress * (endValueInt - startValueInt) + startValueInt);
                }
                throw new IllegalStateException("Missing values for keyframe.");
        }
    }

    @Override
    public final Object getValue(Keyframe keyframe, float progress) {
        switch (this.classId) {
            case 0:
                // Text documents are not blended; the start document is returned for any progress.
                return (DocumentData) keyframe.startValue;
            // Case 1 and every other value return the boxed result of getIntValue, which chooses
            // its own branch from the same classId.
            case 1:
                return Integer.valueOf(getIntValue(keyframe, progress));
            default:
                return Integer.valueOf(getIntValue(keyframe, progress));
        }
    }
}
