/*
 * Stand-in for the vendor's native libRecorder, which can't be had here. It holds only the members
 * of com.android.VideoCodec.H264Decoder that RecordUtil calls, and hands the muxing to libavformat:
 * record type 1 writes AVI, 2 writes MP4. Built as libRecorder.so by the Maven build.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>

static uint8_t *header;
static int header_len;
static int record_type;
static int frame_rate;
static AVFormatContext *oc;
static AVStream *st;

JNIEXPORT jint JNICALL Java_com_android_VideoCodec_H264Decoder_setH264Header(JNIEnv *env, jclass cls, jbyteArray hd, jint hdlen, jint recordType)
{
    free(header);
    header = malloc(hdlen);
    header_len = hdlen;
    (*env)->GetByteArrayRegion(env, hd, 0, hdlen, (jbyte *)header);
    record_type = recordType;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_android_VideoCodec_H264Decoder_closeVideoRecorder(JNIEnv *env, jclass cls)
{
    if (oc) {
        avio_closep(&oc->pb);
        avformat_free_context(oc);
        oc = NULL;
        st = NULL;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_android_VideoCodec_H264Decoder_initRecoder(JNIEnv *env, jclass cls, jstring strSavePath, jint nWidth, jint nHeight, jint nFps)
{
    const char *path = (*env)->GetStringUTFChars(env, strSavePath, NULL);
    int ok = 0;

    Java_com_android_VideoCodec_H264Decoder_closeVideoRecorder(env, cls);
    frame_rate = nFps > 0 ? nFps : 30;
    if (avformat_alloc_output_context2(&oc, NULL, record_type == 1 ? "avi" : "mp4", path) >= 0
            && (st = avformat_new_stream(oc, NULL)) != NULL) {
        st->time_base = (AVRational){1, frame_rate};
        st->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
        st->codecpar->codec_id = AV_CODEC_ID_H264;
        st->codecpar->width = nWidth;
        st->codecpar->height = nHeight;
        if (header_len > 0) {
            st->codecpar->extradata = av_mallocz(header_len + AV_INPUT_BUFFER_PADDING_SIZE);
            memcpy(st->codecpar->extradata, header, header_len);
            st->codecpar->extradata_size = header_len;
        }
        ok = avio_open(&oc->pb, path, AVIO_FLAG_WRITE) >= 0 && avformat_write_header(oc, NULL) >= 0;
    }
    (*env)->ReleaseStringUTFChars(env, strSavePath, path);
    if (!ok)
        Java_com_android_VideoCodec_H264Decoder_closeVideoRecorder(env, cls);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_android_VideoCodec_H264Decoder_recordVideo(JNIEnv *env, jclass cls, jbyteArray pInPut, jint nLength, jint iskeyframe, jint frameNo)
{
    AVPacket *pkt;

    if (!oc || nLength <= 0 || !(pkt = av_packet_alloc()))
        return;
    if (av_new_packet(pkt, nLength) == 0) {
        (*env)->GetByteArrayRegion(env, pInPut, 0, nLength, (jbyte *)pkt->data);
        pkt->pts = pkt->dts = av_rescale_q(frameNo, (AVRational){1, frame_rate}, st->time_base);
        pkt->duration = av_rescale_q(1, (AVRational){1, frame_rate}, st->time_base);
        pkt->stream_index = st->index;
        if (iskeyframe == 1)
            pkt->flags |= AV_PKT_FLAG_KEY;
        av_write_frame(oc, pkt);
    }
    av_packet_free(&pkt);
}

JNIEXPORT jboolean JNICALL Java_com_android_VideoCodec_H264Decoder_closeRecoder(JNIEnv *env, jclass cls)
{
    if (!oc || !oc->pb)
        return JNI_FALSE;
    av_write_trailer(oc);
    avio_closep(&oc->pb);
    return JNI_TRUE;
}
