/*
 * The native methods of de.norrelia.ufxloops.core.PCMMixer: the inner loops of MixEngine.
 * The Java parameter names do not tell what the callers pass; the names here follow the
 * callers (SampleUtils' wrappers and MixEngine). All buffers are interleaved stereo unless
 * a method reads mono data. Float sums are evaluated in the order Java writes them, and
 * float to int conversions truncate like Java's (int) cast.
 */
#include <jni.h>
#include <stdint.h>

/* Java's (int) cast: truncates, saturates, and NaN gives 0. */
static jint toInt(float v) {
    if (v != v) {
        return 0;
    }
    if (v >= 2147483647.0f) {
        return INT32_MAX;
    }
    if (v <= -2147483648.0f) {
        return INT32_MIN;
    }
    return (jint) v;
}

/* Java's int addition, which wraps on overflow. */
static jint addInt(jint a, jint b) {
    return (jint) ((uint32_t) a + (uint32_t) b);
}

static jshort clamp16(jint v) {
    if (v > 32767) {
        return 32767;
    }
    if (v < -32768) {
        return -32768;
    }
    return (jshort) v;
}

/* A balance above 0 turns the left channel down, one below 0 the right channel. */
static void applyBalance(float balance, float *left, float *right) {
    if (balance > 0) {
        *left *= 1.0f - balance;
    } else if (balance < 0) {
        *right *= 1.0f + balance;
    }
}

/* dst[i] += src[srcOffset + i] * gain for every value of dst. */
JNIEXPORT jint JNICALL Java_de_norrelia_ufxloops_core_PCMMixer_addNativeStereoIntArrayToStereoIntArray(
        JNIEnv *env, jobject self, jintArray srcArray, jint srcOffset, jintArray dstArray, jfloat gain) {
    jint n = (*env)->GetArrayLength(env, dstArray);
    jint srcLen = (*env)->GetArrayLength(env, srcArray);
    if (srcOffset < 0 || srcOffset > srcLen) {
        return 0;
    }
    if (n > srcLen - srcOffset) {
        n = srcLen - srcOffset;
    }
    jint *src = (*env)->GetPrimitiveArrayCritical(env, srcArray, NULL);
    jint *dst = (*env)->GetPrimitiveArrayCritical(env, dstArray, NULL);
    for (jint i = 0; i < n; i++) {
        dst[i] = addInt(dst[i], toInt(src[srcOffset + i] * gain));
    }
    (*env)->ReleasePrimitiveArrayCritical(env, dstArray, dst, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, srcArray, src, JNI_ABORT);
    return n;
}

/*
 * dst[i] += ring[pos + i] * gain for every value of dst, reading the ring from pos on and
 * wrapping at its end.
 */
JNIEXPORT jint JNICALL Java_de_norrelia_ufxloops_core_PCMMixer_addNativeStereoShortArrayToStereoIntArray(
        JNIEnv *env, jobject self, jshortArray ringArray, jint pos, jintArray dstArray, jfloat gain) {
    jint n = (*env)->GetArrayLength(env, dstArray);
    jint ringLen = (*env)->GetArrayLength(env, ringArray);
    if (ringLen == 0) {
        return 0;
    }
    jint p = pos % ringLen;
    if (p < 0) {
        p += ringLen;
    }
    jshort *ring = (*env)->GetPrimitiveArrayCritical(env, ringArray, NULL);
    jint *dst = (*env)->GetPrimitiveArrayCritical(env, dstArray, NULL);
    for (jint i = 0; i < n; i++) {
        dst[i] = addInt(dst[i], toInt(ring[p] * gain));
        if (++p == ringLen) {
            p = 0;
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, dstArray, dst, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, ringArray, ring, JNI_ABORT);
    return n;
}

/*
 * Renders one block of a voice into dst (n values, n / 2 stereo frames). The voice reads src
 * from trimStart + readOffset on, channels values per frame (mono is copied to both sides).
 * Frames before trimStart (a negative readOffset: the voice starts inside the block) are
 * silent. At trimEnd the voice jumps back to loopRestart and its volume is multiplied by
 * fadePerLoop; a loopRestart of 0 means no loop, and the rest is silent. The gain is
 * volume * noteVolume * componentVolume with the note's and then the component's balance;
 * fadeOut ramps it down to 0 across the block. add 0 overwrites dst, 1 adds to it.
 * Returns the voice volume at the end of the block.
 */
static jfloat transform(JNIEnv *env, jint channels, jfloat volume, jfloat fadePerLoop, jint fadeOut,
        jshortArray srcArray, jint loopRestart, jintArray dstArray, jint readOffset, jint dstOffset, jint n,
        jfloat noteVolume, jfloat noteBalance, jfloat componentVolume, jfloat componentBalance,
        jint trimStart, jint trimEnd, jint add) {
    jint srcLen = (*env)->GetArrayLength(env, srcArray);
    jint dstLen = (*env)->GetArrayLength(env, dstArray);
    if (dstOffset < 0 || dstOffset > dstLen) {
        return volume;
    }
    if (n > dstLen - dstOffset) {
        n = dstLen - dstOffset;
    }
    if (trimEnd > srcLen) {
        trimEnd = srcLen;
    }
    if (trimStart < 0) {
        trimStart = 0;
    }
    /* a loop point at or past the end could never be left */
    int looped = loopRestart > 0 && loopRestart + channels <= trimEnd;

    float left = noteVolume * componentVolume;
    float right = left;
    applyBalance(noteBalance, &left, &right);
    applyBalance(componentBalance, &left, &right);

    jint frames = n / 2;
    int64_t idx = (int64_t) trimStart + readOffset;
    jshort *src = (*env)->GetPrimitiveArrayCritical(env, srcArray, NULL);
    jint *dst = (*env)->GetPrimitiveArrayCritical(env, dstArray, NULL);
    jint *out = dst + dstOffset;
    for (jint k = 0; k < frames; k++) {
        while (looped && idx >= trimEnd) {
            idx = loopRestart + (idx - trimEnd);
            volume *= fadePerLoop;
        }
        float l = 0.0f;
        float r = 0.0f;
        if (idx >= trimStart && idx + channels <= trimEnd) {
            float gain = volume;
            if (fadeOut) {
                gain *= (float) (frames - k) / (float) frames;
            }
            l = src[idx] * gain * left;
            r = src[idx + channels - 1] * gain * right;
        }
        if (add) {
            out[2 * k] = addInt(out[2 * k], toInt(l));
            out[2 * k + 1] = addInt(out[2 * k + 1], toInt(r));
        } else {
            out[2 * k] = toInt(l);
            out[2 * k + 1] = toInt(r);
        }
        idx += channels;
    }
    /* a block that ends right at the loop end has passed the loop point too */
    while (looped && idx >= trimEnd) {
        idx = loopRestart + (idx - trimEnd);
        volume *= fadePerLoop;
    }
    (*env)->ReleasePrimitiveArrayCritical(env, dstArray, dst, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, srcArray, src, JNI_ABORT);
    return fadeOut ? 0.0f : volume;
}

JNIEXPORT jfloat JNICALL Java_de_norrelia_ufxloops_core_PCMMixer_transformNativeStereoShortArrayToStereoIntArray(
        JNIEnv *env, jobject self, jfloat volume, jfloat fadePerLoop, jint fadeOut, jshortArray src,
        jint loopRestart, jintArray dst, jint readOffset, jint dstOffset, jint n, jfloat noteVolume,
        jfloat noteBalance, jfloat componentVolume, jfloat componentBalance, jint trimStart, jint trimEnd,
        jint add) {
    return transform(env, 2, volume, fadePerLoop, fadeOut, src, loopRestart, dst, readOffset, dstOffset, n,
            noteVolume, noteBalance, componentVolume, componentBalance, trimStart, trimEnd, add);
}

JNIEXPORT jfloat JNICALL Java_de_norrelia_ufxloops_core_PCMMixer_transformNativeMonoShortArrayToStereoIntArray(
        JNIEnv *env, jobject self, jfloat volume, jfloat fadePerLoop, jint fadeOut, jshortArray src,
        jint loopRestart, jintArray dst, jint readOffset, jint dstOffset, jint n, jfloat noteVolume,
        jfloat noteBalance, jfloat componentVolume, jfloat componentBalance, jint trimStart, jint trimEnd,
        jint add) {
    return transform(env, 1, volume, fadePerLoop, fadeOut, src, loopRestart, dst, readOffset, dstOffset, n,
            noteVolume, noteBalance, componentVolume, componentBalance, trimStart, trimEnd, add);
}

/*
 * One tap of a delay line (MixEngine.addFxWrapped, which splits at the ring's end): for each
 * stereo frame of len values, ring[writePos + i] = clamp16(ring[writePos + i] +
 * (ring[readPos + i] * feedback + in[inIdx + i] * gain)) per channel, the formula of
 * SampleUtils.applyModulatedDelay. useFeedback 0 leaves the feedback term out (combs and
 * chorus); pingPong 1 feeds each channel back from the other one.
 */
JNIEXPORT jint JNICALL Java_de_norrelia_ufxloops_core_PCMMixer_addNativeFxIntArrayToStereoShortArray(
        JNIEnv *env, jobject self, jintArray inArray, jshortArray ringArray, jint inIdx, jint readPos,
        jint writePos, jint len, jfloat gainLeft, jfloat gainRight, jfloat feedbackLeft, jfloat feedbackRight,
        jint useFeedback, jint pingPong) {
    jint inLen = (*env)->GetArrayLength(env, inArray);
    jint ringLen = (*env)->GetArrayLength(env, ringArray);
    if (inIdx < 0 || readPos < 0 || writePos < 0 || len < 0 || inIdx > inLen - len
            || readPos > ringLen - len || writePos > ringLen - len) {
        return 0;
    }
    jint *in = (*env)->GetPrimitiveArrayCritical(env, inArray, NULL);
    jshort *ring = (*env)->GetPrimitiveArrayCritical(env, ringArray, NULL);
    for (jint i = 0; i + 1 < len; i += 2) {
        float fbL = 0.0f;
        float fbR = 0.0f;
        if (useFeedback) {
            jshort tapL = ring[readPos + i];
            jshort tapR = ring[readPos + i + 1];
            fbL = (pingPong ? tapR : tapL) * feedbackLeft;
            fbR = (pingPong ? tapL : tapR) * feedbackRight;
        }
        jint w = writePos + i;
        ring[w] = clamp16(toInt(ring[w] + (fbL + in[inIdx + i] * gainLeft)));
        ring[w + 1] = clamp16(toInt(ring[w + 1] + (fbR + in[inIdx + i + 1] * gainRight)));
    }
    (*env)->ReleasePrimitiveArrayCritical(env, ringArray, ring, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, inArray, in, JNI_ABORT);
    return len;
}

/*
 * One-pole low-pass on interleaved stereo, SampleUtils.applyStereoOnePole on ints:
 * dst[i] = (1 - b) * src[i] + b * dst[i - 2], with mem holding the last output frame.
 */
JNIEXPORT jint JNICALL Java_de_norrelia_ufxloops_core_PCMMixer_processNativeLPFilter(
        JNIEnv *env, jobject self, jintArray srcArray, jintArray dstArray, jintArray memArray, jfloat b) {
    jint n = (*env)->GetArrayLength(env, srcArray);
    if ((*env)->GetArrayLength(env, dstArray) < n) {
        n = (*env)->GetArrayLength(env, dstArray);
    }
    if (n < 2 || (*env)->GetArrayLength(env, memArray) < 2) {
        return 0;
    }
    float a = 1 - b;
    jint *x = (*env)->GetPrimitiveArrayCritical(env, srcArray, NULL);
    jint *y = (*env)->GetPrimitiveArrayCritical(env, dstArray, NULL);
    jint *y2 = (*env)->GetPrimitiveArrayCritical(env, memArray, NULL);
    y[0] = toInt(a * x[0] + b * y2[0]);
    y[1] = toInt(a * x[1] + b * y2[1]);
    for (jint i = 2; i < n; i++) {
        y[i] = toInt(a * x[i] + b * y[i - 2]);
    }
    y2[0] = y[n - 2];
    y2[1] = y[n - 1];
    (*env)->ReleasePrimitiveArrayCritical(env, memArray, y2, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, dstArray, y, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, srcArray, x, JNI_ABORT);
    return n;
}

/*
 * One-pole high-pass on interleaved stereo, SampleUtils.applyStereoFilterOrder2 on ints:
 * dst[i] = (1 + b) / 2 * src[i] - (1 + b) / 2 * src[i - 2] + b * dst[i - 2], with xMem and
 * yMem holding the last input and output frames.
 */
JNIEXPORT jint JNICALL Java_de_norrelia_ufxloops_core_PCMMixer_processNativeHPFilter(
        JNIEnv *env, jobject self, jintArray srcArray, jintArray dstArray, jintArray xMemArray,
        jintArray yMemArray, jfloat b) {
    jint n = (*env)->GetArrayLength(env, srcArray);
    if ((*env)->GetArrayLength(env, dstArray) < n) {
        n = (*env)->GetArrayLength(env, dstArray);
    }
    if (n < 2 || (*env)->GetArrayLength(env, xMemArray) < 2 || (*env)->GetArrayLength(env, yMemArray) < 2) {
        return 0;
    }
    float a = (1 + b) / 2;
    float c = -(1 + b) / 2;
    jint *x = (*env)->GetPrimitiveArrayCritical(env, srcArray, NULL);
    jint *y = (*env)->GetPrimitiveArrayCritical(env, dstArray, NULL);
    jint *x1 = (*env)->GetPrimitiveArrayCritical(env, xMemArray, NULL);
    jint *y2 = (*env)->GetPrimitiveArrayCritical(env, yMemArray, NULL);
    y[0] = toInt(a * x[0] + c * x1[0] + b * y2[0]);
    y[1] = toInt(a * x[1] + c * x1[1] + b * y2[1]);
    for (jint i = 2; i < n; i++) {
        y[i] = toInt(a * x[i] + c * x[i - 2] + b * y[i - 2]);
    }
    y2[0] = y[n - 2];
    y2[1] = y[n - 1];
    x1[0] = x[n - 2];
    x1[1] = x[n - 1];
    (*env)->ReleasePrimitiveArrayCritical(env, yMemArray, y2, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, xMemArray, x1, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, dstArray, y, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, srcArray, x, JNI_ABORT);
    return n;
}
