/*
 * The native methods of de.norrelia.ufxloops.core.SoundTouch on Debian's libSoundTouch, which
 * works on float samples: shorts are scaled to -1..1 on the way in and back on the way out.
 * The handle is the address of a soundtouch::SoundTouch.
 */
#include <jni.h>
#include <soundtouch/SoundTouch.h>
#include <stdexcept>
#include <vector>

using soundtouch::SoundTouch;

static SoundTouch *st(jlong handle) {
    return reinterpret_cast<SoundTouch *>(handle);
}

static void throwJava(JNIEnv *env, const char *message) {
    env->ThrowNew(env->FindClass("java/lang/IllegalArgumentException"), message);
}

extern "C" {

JNIEXPORT jlong JNICALL Java_de_norrelia_ufxloops_core_SoundTouch_newSoundTouchJni(JNIEnv *, jobject) {
    return reinterpret_cast<jlong>(new SoundTouch());
}

JNIEXPORT void JNICALL Java_de_norrelia_ufxloops_core_SoundTouch_disposeJni(JNIEnv *, jobject, jlong handle) {
    delete st(handle);
}

JNIEXPORT void JNICALL Java_de_norrelia_ufxloops_core_SoundTouch_setRateJni(JNIEnv *, jobject, jlong handle,
        jfloat rate) {
    st(handle)->setRate(rate);
}

JNIEXPORT void JNICALL Java_de_norrelia_ufxloops_core_SoundTouch_setTempoJni(JNIEnv *, jobject, jlong handle,
        jfloat tempo) {
    st(handle)->setTempo(tempo);
}

JNIEXPORT void JNICALL Java_de_norrelia_ufxloops_core_SoundTouch_setPitchSemiTonesJni(JNIEnv *, jobject,
        jlong handle, jfloat pitch) {
    st(handle)->setPitchSemiTones((double) pitch);
}

JNIEXPORT void JNICALL Java_de_norrelia_ufxloops_core_SoundTouch_setChannelsJni(JNIEnv *env, jobject,
        jlong handle, jint channels) {
    try {
        st(handle)->setChannels(channels);
    } catch (const std::exception &e) {
        throwJava(env, e.what());
    }
}

JNIEXPORT void JNICALL Java_de_norrelia_ufxloops_core_SoundTouch_setSampleRateJni(JNIEnv *, jobject,
        jlong handle, jint sampleRate) {
    st(handle)->setSampleRate(sampleRate);
}

JNIEXPORT void JNICALL Java_de_norrelia_ufxloops_core_SoundTouch_flushJni(JNIEnv *, jobject, jlong handle) {
    st(handle)->flush();
}

JNIEXPORT void JNICALL Java_de_norrelia_ufxloops_core_SoundTouch_clearJni(JNIEnv *, jobject, jlong handle) {
    st(handle)->clear();
}

JNIEXPORT jboolean JNICALL Java_de_norrelia_ufxloops_core_SoundTouch_setSettingJni(JNIEnv *, jobject,
        jlong handle, jint settingId, jint value) {
    return st(handle)->setSetting(settingId, value) ? JNI_TRUE : JNI_FALSE;
}

/* Puts frames frames (frames * channels values) from samples[offset] on. */
JNIEXPORT void JNICALL Java_de_norrelia_ufxloops_core_SoundTouch_putSamplesJni(JNIEnv *env, jobject,
        jlong handle, jshortArray samples, jint offset, jint frames) {
    SoundTouch *s = st(handle);
    jint count = frames * (jint) s->numChannels();
    if (offset < 0 || count <= 0 || offset > env->GetArrayLength(samples) - count) {
        return;
    }
    std::vector<jshort> in(count);
    env->GetShortArrayRegion(samples, offset, count, in.data());
    std::vector<float> buf(count);
    for (jint i = 0; i < count; i++) {
        buf[i] = in[i] / 32768.0f;
    }
    try {
        s->putSamples(buf.data(), frames);
    } catch (const std::exception &e) {
        throwJava(env, e.what());
    }
}

/* Receives at most maxFrames frames into out[offset] on; returns the frames received. */
JNIEXPORT jint JNICALL Java_de_norrelia_ufxloops_core_SoundTouch_receiveSamplesJni(JNIEnv *env, jobject,
        jlong handle, jshortArray out, jint offset, jint maxFrames) {
    SoundTouch *s = st(handle);
    jint channels = (jint) s->numChannels();
    if (channels <= 0 || offset < 0) {
        return 0;
    }
    jint room = (env->GetArrayLength(out) - offset) / channels;
    if (maxFrames > room) {
        maxFrames = room;
    }
    if (maxFrames <= 0) {
        return 0;
    }
    std::vector<float> buf((size_t) maxFrames * channels);
    jint frames = (jint) s->receiveSamples(buf.data(), maxFrames);
    std::vector<jshort> result((size_t) frames * channels);
    for (size_t i = 0; i < result.size(); i++) {
        float v = buf[i] * 32768.0f;
        result[i] = (jshort) (v > 32767.0f ? 32767 : v < -32768.0f ? -32768 : v);
    }
    env->SetShortArrayRegion(out, offset, (jsize) result.size(), result.data());
    return frames;
}

}
