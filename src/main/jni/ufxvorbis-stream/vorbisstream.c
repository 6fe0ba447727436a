/*
 * The native methods of com.evritix.io.VorbisFileOutputStream: Ogg Vorbis encoding on Debian's
 * libvorbisenc. Each open file is one stream in a small table, named by its index there.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>
#include <vorbis/vorbisenc.h>

#define MAX_STREAMS 32
/* frames handed to the encoder at a time */
#define CHUNK_FRAMES 4096

typedef struct {
    FILE *file;
    int channels;
    ogg_stream_state os;
    vorbis_info vi;
    vorbis_comment vc;
    vorbis_dsp_state vd;
    vorbis_block vb;
} Stream;

static Stream *streams[MAX_STREAMS];
static pthread_mutex_t streamsLock = PTHREAD_MUTEX_INITIALIZER;

static Stream *streamAt(jint idx) {
    if (idx < 0 || idx >= MAX_STREAMS) {
        return NULL;
    }
    pthread_mutex_lock(&streamsLock);
    Stream *s = streams[idx];
    pthread_mutex_unlock(&streamsLock);
    return s;
}

static int writePage(Stream *s, ogg_page *og) {
    if (fwrite(og->header, 1, og->header_len, s->file) != (size_t) og->header_len
            || fwrite(og->body, 1, og->body_len, s->file) != (size_t) og->body_len) {
        return -1;
    }
    return 0;
}

/* Takes every finished block from the encoder and writes the pages that are full. */
static int drain(Stream *s) {
    ogg_packet op;
    ogg_page og;
    int result = 0;
    while (vorbis_analysis_blockout(&s->vd, &s->vb) == 1) {
        vorbis_analysis(&s->vb, NULL);
        vorbis_bitrate_addblock(&s->vb);
        while (vorbis_bitrate_flushpacket(&s->vd, &op)) {
            ogg_stream_packetin(&s->os, &op);
            while (ogg_stream_pageout(&s->os, &og)) {
                result |= writePage(s, &og);
            }
        }
    }
    return result;
}

static void freeStream(Stream *s) {
    ogg_stream_clear(&s->os);
    vorbis_block_clear(&s->vb);
    vorbis_dsp_clear(&s->vd);
    vorbis_comment_clear(&s->vc);
    vorbis_info_clear(&s->vi);
    fclose(s->file);
    free(s);
}

JNIEXPORT jint JNICALL Java_com_evritix_io_VorbisFileOutputStream_create(JNIEnv *env, jclass cls, jstring path,
        jint channels, jint sampleRate, jfloat quality) {
    if (path == NULL || channels < 1 || sampleRate < 1) {
        return -1;
    }
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    if (cpath == NULL) {
        return -1;
    }
    FILE *file = fopen(cpath, "wb");
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    if (file == NULL) {
        return -1;
    }
    Stream *s = calloc(1, sizeof(Stream));
    s->file = file;
    s->channels = channels;
    vorbis_info_init(&s->vi);
    if (vorbis_encode_init_vbr(&s->vi, channels, sampleRate, quality) != 0) {
        vorbis_info_clear(&s->vi);
        fclose(file);
        free(s);
        return -1;
    }
    vorbis_comment_init(&s->vc);
    vorbis_analysis_init(&s->vd, &s->vi);
    vorbis_block_init(&s->vd, &s->vb);
    ogg_stream_init(&s->os, (int) (time(NULL) ^ (long) s));

    /* the three header packets go on pages of their own, before any audio */
    ogg_packet header, comments, codebooks;
    ogg_page og;
    vorbis_analysis_headerout(&s->vd, &s->vc, &header, &comments, &codebooks);
    ogg_stream_packetin(&s->os, &header);
    ogg_stream_packetin(&s->os, &comments);
    ogg_stream_packetin(&s->os, &codebooks);
    int result = 0;
    while (ogg_stream_flush(&s->os, &og)) {
        result |= writePage(s, &og);
    }
    if (result != 0) {
        freeStream(s);
        return -1;
    }

    pthread_mutex_lock(&streamsLock);
    jint idx = -1;
    for (jint i = 0; i < MAX_STREAMS; i++) {
        if (streams[i] == NULL) {
            streams[i] = s;
            idx = i;
            break;
        }
    }
    pthread_mutex_unlock(&streamsLock);
    if (idx < 0) {
        freeStream(s);
    }
    return idx;
}

JNIEXPORT jint JNICALL Java_com_evritix_io_VorbisFileOutputStream_writeStreamIdx(JNIEnv *env, jclass cls,
        jint idx, jshortArray pcm, jint off, jint len) {
    Stream *s = streamAt(idx);
    if (s == NULL || pcm == NULL || off < 0 || len < 0 || off > (*env)->GetArrayLength(env, pcm) - len) {
        return -1;
    }
    int channels = s->channels;
    jint frames = len / channels;
    jshort chunk[CHUNK_FRAMES * 2];
    jshort *buf = channels <= 2 ? chunk : malloc(sizeof(jshort) * CHUNK_FRAMES * channels);
    int result = 0;
    for (jint done = 0; done < frames; done += CHUNK_FRAMES) {
        jint n = frames - done < CHUNK_FRAMES ? frames - done : CHUNK_FRAMES;
        (*env)->GetShortArrayRegion(env, pcm, off + done * channels, n * channels, buf);
        float **in = vorbis_analysis_buffer(&s->vd, n);
        for (jint i = 0; i < n; i++) {
            for (int c = 0; c < channels; c++) {
                in[c][i] = buf[i * channels + c] / 32768.0f;
            }
        }
        vorbis_analysis_wrote(&s->vd, n);
        result |= drain(s);
    }
    if (buf != chunk) {
        free(buf);
    }
    return result != 0 ? -1 : frames * channels;
}

JNIEXPORT jint JNICALL Java_com_evritix_io_VorbisFileOutputStream_closeStreamIdx(JNIEnv *env, jclass cls,
        jint idx) {
    if (idx < 0 || idx >= MAX_STREAMS) {
        return -1;
    }
    pthread_mutex_lock(&streamsLock);
    Stream *s = streams[idx];
    streams[idx] = NULL;
    pthread_mutex_unlock(&streamsLock);
    if (s == NULL) {
        return -1;
    }
    /* 0 frames marks the end of the stream; its last packet flushes the last page */
    vorbis_analysis_wrote(&s->vd, 0);
    int result = drain(s);
    ogg_page og;
    while (ogg_stream_flush(&s->os, &og)) {
        result |= writePage(s, &og);
    }
    if (fflush(s->file) != 0) {
        result = -1;
    }
    freeStream(s);
    return result != 0 ? -1 : 0;
}
