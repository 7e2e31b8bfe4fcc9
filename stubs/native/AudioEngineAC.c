/*
 * Stand-in for the vendor's native voice engine libAudioEngineAC.so, which can't be had. It is a
 * small JNI library behind com.ixlator.android.media.AudioEngineAC, built by the pom (execution
 * jni-gcc) with gcc against the JDK's jni.h into target/native, where java.library.path points.
 *
 * The natives on the app's call path do real work: G.711 (PCMU/PCMA) RTP over UDP to the remote
 * address a channel is given, carrying the microphone samples that AudioIF.audioHandler hands in
 * every 10 ms (16 kHz, resampled to 8 kHz); received packets are decoded and played back through
 * the same upcall; mute, hold, receive gain, loudspeaker (AudioIF) and DTMF, in band or as
 * RFC 2833 events. Every other native returns the engine's OK value (0). Status codes are those
 * AudioEngineAC.ErrorCodeToString names.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <stdint.h>
#include <stdlib.h>
#include <math.h>
#include <time.h>
#include <unistd.h>
#include <poll.h>
#include <netdb.h>
#include <strings.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <arpa/inet.h>

#define OK 0
#define E_NOT_INIT 2
#define E_CREATE 4
#define E_START 7
#define E_DTMF 9
#define E_SOCKET 10
#define E_AUDIO 11
#define E_PARAM 12
#define E_NO_CHANNEL 13
#define E_STARTED 15
#define E_JNI (-1)

#define MAXCH 8
#define FRAME 80		/* 10 ms at 8 kHz */
#define RING 8000		/* 1 s of received audio */
#define CODEC_PCMU 0
#define CODEC_PCMA 8
#define CODEC_EVENT (-2)
#define CODEC_NONE (-1)

typedef struct {
	int used, started, mute, hold;
	int sock;
	struct sockaddr_in remote;
	int hasRemote;
	int sendCodec, sendPt, ptime;
	int recvCodec[128];
	int dtmfMode, dtmfPt;
	/* send side */
	short txbuf[480];
	int txlen;
	uint16_t seq;
	uint32_t ts, ssrc;
	int tone, toneLeft, toneDur, toneFirst;
	uint32_t toneTs;
	double tonePhase;
	/* receive side */
	short ring[RING];
	int rhead, rcount;
	pthread_t rx;
	volatile int rxRun;
	/* counters */
	int rxPackets, rxOctets, txPackets, txOctets, lost, expected, haveSeq;
	uint16_t lastSeq;
	double jitter;
	long lastTransit;
} Chan;

static JavaVM *jvm;
static jclass clsIF, clsAC, clsLog;
static jmethodID mHandler, mAudioInit, mAudioStart, mAudioStop, mAudioTerm, mSetSpk, mIsSpk, mSetCtx;
static jmethodID mLogD, mLogI;
static jstring logTag;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static Chan chans[MAXCH];
static int initialized;
static pthread_t audioThr;
static volatile int audioRun;
static double rxGain = 1.0;
static int rxGainDb;

static const int rowHz[4] = { 697, 770, 852, 941 };
static const int colHz[4] = { 1209, 1336, 1477, 1633 };
/* event code (0-9, * = 10, # = 11, A-D = 12-15) -> keypad row and column */
static const int toneRow[16] = { 3, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 0, 1, 2, 3 };
static const int toneCol[16] = { 1, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 2, 3, 3, 3, 3 };

/* ---- G.711 ---- */

static unsigned char linear2ulaw(int s) {
	int sign = (s < 0) ? 0x80 : 0, exp = 7, mask;
	if (sign) s = -s;
	if (s > 32635) s = 32635;
	s += 0x84;
	for (mask = 0x4000; exp > 0 && !(s & mask); mask >>= 1) exp--;
	return ~(sign | (exp << 4) | ((s >> (exp + 3)) & 0x0f));
}

static int ulaw2linear(unsigned char u) {
	int t;
	u = ~u;
	t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
	return (u & 0x80) ? (0x84 - t) : (t - 0x84);
}

static unsigned char linear2alaw(int s) {
	int sign = (s >= 0) ? 0xd5 : 0x55, exp, mant;
	if (s < 0) s = -s - 1;
	if (s > 32767) s = 32767;
	if (s < 256) return (unsigned char) ((s >> 4) ^ sign);
	for (exp = 1; exp < 7 && s >= (256 << exp); exp++) ;
	mant = (s >> (exp + 3)) & 0x0f;
	return (unsigned char) (((exp << 4) | mant) ^ sign);
}

static int alaw2linear(unsigned char a) {
	int t, seg;
	a ^= 0x55;
	t = (a & 0x0f) << 4;
	seg = (a & 0x70) >> 4;
	if (seg == 0) t += 8;
	else if (seg == 1) t += 0x108;
	else t = (t + 0x108) << (seg - 1);
	return (a & 0x80) ? t : -t;
}

static int codecOf(JNIEnv *env, jstring name) {
	const char *s;
	int c = CODEC_NONE;
	if (name == NULL) return c;
	s = (*env)->GetStringUTFChars(env, name, NULL);
	if (strncasecmp(s, "PCMU", 4) == 0) c = CODEC_PCMU;
	else if (strncasecmp(s, "PCMA", 4) == 0) c = CODEC_PCMA;
	else if (strncasecmp(s, "telephone-event", 15) == 0) c = CODEC_EVENT;
	(*env)->ReleaseStringUTFChars(env, name, s);
	return c;
}

static Chan *chan(int id) {
	return (id >= 0 && id < MAXCH && chans[id].used) ? &chans[id] : NULL;
}

static int upcall(JNIEnv *env, jmethodID m) {
	int r = (*env)->CallStaticIntMethod(env, clsIF, m);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return E_JNI;
	}
	return r;
}

static int intField(JNIEnv *env, jobject o, const char *name) {
	return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

static void setInt(JNIEnv *env, jobject o, const char *name, int v) {
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"), v);
}

/* ---- RTP ---- */

static void sendRtp(Chan *c, int pt, int marker, uint32_t ts, const unsigned char *payload, int len) {
	unsigned char p[12 + 480];
	p[0] = 0x80;
	p[1] = (unsigned char) ((marker ? 0x80 : 0) | pt);
	p[2] = c->seq >> 8; p[3] = c->seq & 0xff;
	p[4] = ts >> 24; p[5] = ts >> 16; p[6] = ts >> 8; p[7] = ts;
	p[8] = c->ssrc >> 24; p[9] = c->ssrc >> 16; p[10] = c->ssrc >> 8; p[11] = c->ssrc;
	memcpy(p + 12, payload, len);
	c->seq++;
	if (sendto(c->sock, p, 12 + len, 0, (struct sockaddr *) &c->remote, sizeof c->remote) > 0) {
		c->txPackets++;
		c->txOctets += len;
	}
}

/* One RFC 2833 packet of the running tone; the last one goes out three times with the E bit. */
static void sendEvent(Chan *c, int end) {
	unsigned char e[4];
	int i, dur = c->toneDur > 0xffff ? 0xffff : c->toneDur;
	e[0] = (unsigned char) c->tone;
	e[1] = (unsigned char) ((end ? 0x80 : 0) | 10);
	e[2] = dur >> 8; e[3] = dur & 0xff;
	for (i = 0; i < (end ? 3 : 1); i++)
		sendRtp(c, c->dtmfPt, c->toneFirst, c->toneTs, e, 4);
	c->toneFirst = 0;
}

/* Takes one 10 ms frame of microphone samples (8 kHz) for a started channel. */
static void txFrame(Chan *c, const short *mic) {
	int i, n = c->ptime * 8, oob = (c->dtmfMode == 0 && c->dtmfPt > 0);
	unsigned char pay[480];

	if (c->hold == 2 || c->hold == 3 || c->sendCodec == CODEC_NONE)
		return;
	for (i = 0; i < FRAME; i++) {
		double s = c->mute ? 0 : mic[i];
		if (c->toneLeft > 0 && !oob) {
			double t = c->tonePhase++ / 8000.0;
			s = 8000 * (sin(2 * M_PI * rowHz[toneRow[c->tone]] * t) + sin(2 * M_PI * colHz[toneCol[c->tone]] * t));
			c->toneLeft--;
		}
		c->txbuf[c->txlen++] = (short) (s > 32767 ? 32767 : s < -32768 ? -32768 : s);
	}
	if (c->txlen < n)
		return;
	c->txlen = 0;
	if (oob && c->toneLeft > 0) {
		if (c->toneFirst)
			c->toneTs = c->ts;
		c->toneDur += n;
		c->toneLeft -= n;
		sendEvent(c, c->toneLeft <= 0);
	} else {
		for (i = 0; i < n; i++)
			pay[i] = c->sendCodec == CODEC_PCMU ? linear2ulaw(c->txbuf[i]) : linear2alaw(c->txbuf[i]);
		sendRtp(c, c->sendPt, 0, c->ts, pay, n);
	}
	c->ts += n;
}

static void *rxLoop(void *arg) {
	Chan *c = arg;
	unsigned char p[2048];
	struct pollfd pf;
	struct timespec now;

	pf.fd = c->sock;
	pf.events = POLLIN;
	while (c->rxRun) {
		int len, hdr, pt, codec, i;
		uint16_t seq;
		uint32_t ts;
		if (poll(&pf, 1, 50) <= 0)
			continue;
		len = (int) recv(c->sock, p, sizeof p, 0);
		if (len < 12 || (p[0] >> 6) != 2)
			continue;
		hdr = 12 + 4 * (p[0] & 0x0f);
		if ((p[0] & 0x10) && len >= hdr + 4)
			hdr += 4 + 4 * ((p[hdr + 2] << 8) | p[hdr + 3]);
		if (p[0] & 0x20)
			len -= p[len - 1];
		if (len < hdr)
			continue;
		pt = p[1] & 0x7f;
		seq = (uint16_t) ((p[2] << 8) | p[3]);
		ts = ((uint32_t) p[4] << 24) | (p[5] << 16) | (p[6] << 8) | p[7];
		codec = c->recvCodec[pt];
		clock_gettime(CLOCK_MONOTONIC, &now);

		pthread_mutex_lock(&mu);
		c->rxPackets++;
		c->rxOctets += len - hdr;
		if (!c->haveSeq) {
			c->haveSeq = c->expected = 1;
			c->lastSeq = seq;
		} else if ((uint16_t) (seq - c->lastSeq) > 0 && (uint16_t) (seq - c->lastSeq) < 3000) {
			c->expected += (uint16_t) (seq - c->lastSeq);
			c->lost += (uint16_t) (seq - c->lastSeq) - 1;
			c->lastSeq = seq;
		}
		if (codec == CODEC_PCMU || codec == CODEC_PCMA) {
			long transit = (now.tv_sec * 8000L + now.tv_nsec / 125000L) - ts;
			long d = c->lastTransit ? labs(transit - c->lastTransit) : 0;
			c->jitter += (d - c->jitter) / 16;
			c->lastTransit = transit;
			if (c->hold == 0 || c->hold == 2) {
				for (i = hdr; i < len; i++) {
					c->ring[(c->rhead + c->rcount) % RING] = (short) (codec == CODEC_PCMU ? ulaw2linear(p[i]) : alaw2linear(p[i]));
					if (c->rcount < RING) c->rcount++;
					else c->rhead = (c->rhead + 1) % RING;
				}
			}
		}
		pthread_mutex_unlock(&mu);
	}
	return NULL;
}

/* Every 10 ms: mix the received audio into the playout block, hand it and the microphone block
 * to AudioIF.audioHandler, and pass the microphone samples to every started channel. */
static void *audioLoop(void *arg) {
	JNIEnv *env;
	jshortArray in, out;
	short o[160], m[160], mic[FRAME];
	struct timespec next;
	int i, k;

	(void) arg;
	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK)
		return NULL;
	in = (*env)->NewShortArray(env, 160);
	out = (*env)->NewShortArray(env, 160);
	clock_gettime(CLOCK_MONOTONIC, &next);
	while (audioRun) {
		int mix[FRAME] = { 0 };
		pthread_mutex_lock(&mu);
		for (k = 0; k < MAXCH; k++) {
			Chan *c = &chans[k];
			if (!c->used || !c->started)
				continue;
			for (i = 0; i < FRAME && c->rcount > 0; i++, c->rcount--) {
				mix[i] += c->ring[c->rhead];
				c->rhead = (c->rhead + 1) % RING;
			}
		}
		for (i = 0; i < FRAME; i++) {
			double s = mix[i] * rxGain;
			o[2 * i] = o[2 * i + 1] = (short) (s > 32767 ? 32767 : s < -32768 ? -32768 : s);
		}
		pthread_mutex_unlock(&mu);

		(*env)->SetShortArrayRegion(env, out, 0, 160, o);
		(*env)->CallStaticIntMethod(env, clsIF, mHandler, in, out);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env);
		(*env)->GetShortArrayRegion(env, in, 0, 160, m);
		for (i = 0; i < FRAME; i++)
			mic[i] = (short) ((m[2 * i] + m[2 * i + 1]) / 2);

		pthread_mutex_lock(&mu);
		for (k = 0; k < MAXCH; k++)
			if (chans[k].used && chans[k].started)
				txFrame(&chans[k], mic);
		pthread_mutex_unlock(&mu);

		next.tv_nsec += 10000000;
		if (next.tv_nsec >= 1000000000) {
			next.tv_nsec -= 1000000000;
			next.tv_sec++;
		}
		clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
	}
	(*env)->DeleteLocalRef(env, in);
	(*env)->DeleteLocalRef(env, out);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static int startedCount(void) {
	int k, n = 0;
	for (k = 0; k < MAXCH; k++)
		n += chans[k].used && chans[k].started;
	return n;
}

/* Stops the channel's receive thread; the last stopped channel ends the audio thread. */
static void stopChan(JNIEnv *env, Chan *c) {
	if (!c->started)
		return;
	pthread_mutex_lock(&mu);
	c->started = 0;
	pthread_mutex_unlock(&mu);
	c->rxRun = 0;
	pthread_join(c->rx, NULL);
	if (startedCount() == 0 && audioRun) {
		audioRun = 0;
		pthread_join(audioThr, NULL);
		upcall(env, mAudioStop);
	}
}

static void closeSock(Chan *c) {
	if (c->sock >= 0)
		close(c->sock);
	c->sock = -1;
}

/* ---- JNI ---- */

static jclass globalClass(JNIEnv *env, const char *name) {
	jclass c = (*env)->FindClass(env, name);
	return c ? (*env)->NewGlobalRef(env, c) : NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	(void) reserved;
	jvm = vm;
	srand((unsigned) time(NULL) ^ (unsigned) getpid());
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	/* classes of the loader that loaded the library; native threads would see another copy */
	clsIF = globalClass(env, "com/ixlator/android/media/AudioIF");
	clsAC = globalClass(env, "com/ixlator/android/media/AudioEngineAC");
	clsLog = globalClass(env, "android/util/Log");
	if (!clsIF || !clsAC || !clsLog)
		return JNI_ERR;
	mHandler = (*env)->GetStaticMethodID(env, clsIF, "audioHandler", "([S[S)I");
	mAudioInit = (*env)->GetStaticMethodID(env, clsIF, "audioInit", "()I");
	mAudioStart = (*env)->GetStaticMethodID(env, clsIF, "audioStart", "()I");
	mAudioStop = (*env)->GetStaticMethodID(env, clsIF, "audioStop", "()I");
	mAudioTerm = (*env)->GetStaticMethodID(env, clsIF, "audioTerminate", "()I");
	mSetSpk = (*env)->GetStaticMethodID(env, clsIF, "audioSetLoudspeaker", "(I)I");
	mIsSpk = (*env)->GetStaticMethodID(env, clsIF, "audioIsLoudspeaker", "()I");
	mSetCtx = (*env)->GetStaticMethodID(env, clsAC, "VEsetContext", "(Landroid/content/Context;)V");
	mLogD = (*env)->GetStaticMethodID(env, clsLog, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	mLogI = (*env)->GetStaticMethodID(env, clsLog, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	logTag = (*env)->NewGlobalRef(env, (*env)->NewStringUTF(env, "ACMVE"));
	return JNI_VERSION_1_6;
}

static void logMsg(JNIEnv *env, jmethodID m, jstring msg) {
	(*env)->CallStaticIntMethod(env, clsLog, m, logTag, msg);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_ixlator_android_media_AudioEngineAC_##name

FN(void, nDebugPrint)(JNIEnv *env, jclass cls, jstring msg) { logMsg(env, mLogD, msg); }
FN(void, nInfoPrint)(JNIEnv *env, jclass cls, jstring msg) { logMsg(env, mLogI, msg); }

FN(jint, nInit)(JNIEnv *env, jclass cls, jobject ctx) {
	(*env)->CallStaticVoidMethod(env, clsAC, mSetCtx, ctx);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return E_JNI;
	}
	if (upcall(env, mAudioInit) != 0)
		return E_AUDIO;
	initialized = 1;
	return OK;
}

FN(jint, nTerminate)(JNIEnv *env, jclass cls) {
	int k;
	for (k = 0; k < MAXCH; k++) {
		if (!chans[k].used)
			continue;
		stopChan(env, &chans[k]);
		closeSock(&chans[k]);
		chans[k].used = 0;
	}
	if (initialized)
		upcall(env, mAudioTerm);
	initialized = 0;
	return OK;
}

FN(jint, nCreateAudioChannel)(JNIEnv *env, jclass cls, jobject id) {
	int k, i;
	if (!initialized)
		return E_NOT_INIT;
	for (k = 0; k < MAXCH && chans[k].used; k++) ;
	if (k == MAXCH || id == NULL)
		return E_CREATE;
	memset(&chans[k], 0, sizeof(Chan));
	chans[k].sock = -1;
	chans[k].sendCodec = CODEC_NONE;
	chans[k].ptime = 20;
	for (i = 0; i < 128; i++)
		chans[k].recvCodec[i] = CODEC_NONE;
	chans[k].used = 1;
	setInt(env, id, "value", k);
	return OK;
}

FN(jint, nDestroyAudioChannel)(JNIEnv *env, jclass cls, jint id) {
	Chan *c = chan(id);
	if (!c)
		return E_NO_CHANNEL;
	stopChan(env, c);
	closeSock(c);
	c->used = 0;
	return OK;
}

FN(jint, nSetRecvAudioCodecList)(JNIEnv *env, jclass cls, jint id, jobject codec) {
	Chan *c = chan(id);
	jfieldID f;
	if (!c || !codec)
		return c ? E_PARAM : E_NO_CHANNEL;
	f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, codec), "codecName", "Ljava/lang/String;");
	c->recvCodec[intField(env, codec, "pt") & 0x7f] = codecOf(env, (*env)->GetObjectField(env, codec, f));
	return OK;
}

FN(jint, nSetSendAudioCodec)(JNIEnv *env, jclass cls, jint id, jobject codec) {
	Chan *c = chan(id);
	jfieldID f;
	int kind, ptime;
	if (!c || !codec)
		return c ? E_PARAM : E_NO_CHANNEL;
	f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, codec), "codecName", "Ljava/lang/String;");
	kind = codecOf(env, (*env)->GetObjectField(env, codec, f));
	ptime = intField(env, codec, "maxptime");
	/* only G.711 can be sent */
	if (kind != CODEC_PCMU && kind != CODEC_PCMA)
		return E_PARAM;
	ptime = ptime < 10 ? 10 : ptime > 60 ? 60 : ptime / 10 * 10;
	pthread_mutex_lock(&mu);
	c->sendCodec = kind;
	c->sendPt = intField(env, codec, "pt") & 0x7f;
	c->ptime = ptime;
	c->txlen = 0;
	pthread_mutex_unlock(&mu);
	return OK;
}

static jstring addrIp(JNIEnv *env, jobject a) {
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, a), "ip", "Ljava/lang/String;");
	return (*env)->GetObjectField(env, a, f);
}

FN(jint, nSetLocalAddress)(JNIEnv *env, jclass cls, jint id, jobject a) {
	Chan *c = chan(id);
	struct sockaddr_in sa;
	jstring ip;
	int s, one = 1, tos;
	if (!c || !a)
		return c ? E_PARAM : E_NO_CHANNEL;
	if (c->started)
		return E_STARTED;
	memset(&sa, 0, sizeof sa);
	sa.sin_family = AF_INET;
	sa.sin_port = htons((uint16_t) intField(env, a, "port"));
	ip = addrIp(env, a);
	if (ip != NULL && (*env)->GetStringUTFLength(env, ip) > 0) {
		const char *h = (*env)->GetStringUTFChars(env, ip, NULL);
		int ok = inet_pton(AF_INET, h, &sa.sin_addr);
		(*env)->ReleaseStringUTFChars(env, ip, h);
		if (ok != 1)
			return E_PARAM;
	}
	tos = ((*env)->GetByteField(env, a, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, a), "tos", "B")) & 0x3f) << 2;
	closeSock(c);
	s = socket(AF_INET, SOCK_DGRAM, 0);
	if (s < 0)
		return E_SOCKET;
	setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	setsockopt(s, IPPROTO_IP, IP_TOS, &tos, sizeof tos);
	if (bind(s, (struct sockaddr *) &sa, sizeof sa) != 0) {
		close(s);
		return E_SOCKET;
	}
	c->sock = s;
	return OK;
}

FN(jint, nSetRemoteAddress)(JNIEnv *env, jclass cls, jint id, jobject a) {
	Chan *c = chan(id);
	struct addrinfo hints, *res = NULL;
	jstring ip;
	const char *h;
	int r;
	if (!c || !a)
		return c ? E_PARAM : E_NO_CHANNEL;
	ip = addrIp(env, a);
	if (ip == NULL)
		return E_PARAM;
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_DGRAM;
	h = (*env)->GetStringUTFChars(env, ip, NULL);
	r = getaddrinfo(h, NULL, &hints, &res);
	(*env)->ReleaseStringUTFChars(env, ip, h);
	if (r != 0 || res == NULL)
		return E_PARAM;
	pthread_mutex_lock(&mu);
	memcpy(&c->remote, res->ai_addr, sizeof c->remote);
	c->remote.sin_port = htons((uint16_t) intField(env, a, "port"));
	c->hasRemote = 1;
	pthread_mutex_unlock(&mu);
	freeaddrinfo(res);
	return OK;
}

FN(jint, nSetToneSendMode)(JNIEnv *env, jclass cls, jint id, jint mode, jint pt) {
	Chan *c = chan(id);
	if (!c)
		return E_NO_CHANNEL;
	c->dtmfMode = mode;
	c->dtmfPt = pt & 0x7f;
	return OK;
}

FN(jint, nStartAudioChannel)(JNIEnv *env, jclass cls, jint id) {
	Chan *c = chan(id);
	if (!c)
		return E_NO_CHANNEL;
	if (c->started)
		return E_STARTED;
	if (c->sock < 0 || !c->hasRemote || c->sendCodec == CODEC_NONE)
		return E_START;
	if (!audioRun && upcall(env, mAudioStart) != 0)
		return E_AUDIO;
	pthread_mutex_lock(&mu);
	c->seq = (uint16_t) rand();
	c->ts = (uint32_t) rand();
	c->ssrc = ((uint32_t) rand() << 16) ^ (uint32_t) rand() ^ (uint32_t) id;
	c->txlen = c->rhead = c->rcount = 0;
	c->toneLeft = 0;
	c->rxPackets = c->rxOctets = c->txPackets = c->txOctets = c->lost = c->expected = c->haveSeq = 0;
	c->jitter = 0;
	c->lastTransit = 0;
	c->rxRun = 1;
	c->started = 1;
	pthread_mutex_unlock(&mu);
	pthread_create(&c->rx, NULL, rxLoop, c);
	if (!audioRun) {
		audioRun = 1;
		pthread_create(&audioThr, NULL, audioLoop, NULL);
	}
	return OK;
}

FN(jint, nStopAudioChannel)(JNIEnv *env, jclass cls, jint id) {
	Chan *c = chan(id);
	if (!c)
		return E_NO_CHANNEL;
	stopChan(env, c);
	closeSock(c);
	return OK;
}

FN(jint, nHoldAudioChannel)(JNIEnv *env, jclass cls, jint id, jint mode) {
	Chan *c = chan(id);
	if (!c)
		return E_NO_CHANNEL;
	if (mode < 0 || mode > 3)
		return E_PARAM;
	c->hold = mode;
	return OK;
}

FN(jint, nGetHoldAudioChannelMode)(JNIEnv *env, jclass cls, jint id, jobject mode) {
	Chan *c = chan(id);
	if (!c || !mode)
		return c ? E_PARAM : E_NO_CHANNEL;
	setInt(env, mode, "value", c->hold);
	return OK;
}

FN(jint, nMuteAudio)(JNIEnv *env, jclass cls, jint id, jboolean mute) {
	Chan *c = chan(id);
	if (!c)
		return E_NO_CHANNEL;
	c->mute = mute;
	return OK;
}

FN(jint, nGetMuteAudioState)(JNIEnv *env, jclass cls, jint id, jobject mute) {
	Chan *c = chan(id);
	if (!c || !mute)
		return c ? E_PARAM : E_NO_CHANNEL;
	(*env)->SetBooleanField(env, mute, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, mute), "value", "Z"), (jboolean) c->mute);
	return OK;
}

FN(jint, nSendTone)(JNIEnv *env, jclass cls, jint id, jint tone, jint ms) {
	Chan *c = chan(id);
	if (!c || !c->started)
		return E_DTMF;
	if (tone < 0 || tone > 15 || ms <= 0)
		return E_PARAM;
	pthread_mutex_lock(&mu);
	c->tone = tone;
	c->toneLeft = ms * 8;
	c->toneDur = 0;
	c->toneFirst = 1;
	c->tonePhase = 0;
	pthread_mutex_unlock(&mu);
	return OK;
}

FN(jint, nSetVolumeRX)(JNIEnv *env, jclass cls, jint db) {
	rxGainDb = db;
	rxGain = pow(10.0, db / 20.0);
	return OK;
}

FN(jint, nGetVolumeRX)(JNIEnv *env, jclass cls, jobject gain) {
	if (!gain)
		return E_PARAM;
	setInt(env, gain, "value", rxGainDb);
	return OK;
}

FN(jint, nSetLoudspeaker)(JNIEnv *env, jclass cls, jboolean on) {
	int r;
	if (!initialized)
		return E_NOT_INIT;
	r = (*env)->CallStaticIntMethod(env, clsIF, mSetSpk, on ? 1 : 0);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return E_JNI;
	}
	return r == 0 ? OK : E_AUDIO;
}

FN(jint, nGetLoudspeaker)(JNIEnv *env, jclass cls, jobject on) {
	int r;
	if (!initialized)
		return E_NOT_INIT;
	if (!on)
		return E_PARAM;
	r = upcall(env, mIsSpk);
	if (r < 0)
		return E_JNI;
	(*env)->SetBooleanField(env, on, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, on), "value", "Z"), (jboolean) (r == 1));
	return OK;
}

FN(jint, nGetNetworkStatistics)(JNIEnv *env, jclass cls, jint id, jobject s) {
	Chan *c = chan(id);
	if (!c || !s)
		return c ? E_PARAM : E_NO_CHANNEL;
	pthread_mutex_lock(&mu);
	setInt(env, s, "ReceivePacketCount", c->rxPackets);
	setInt(env, s, "ReceiveOctetCount", c->rxOctets);
	setInt(env, s, "TransmitPacketCount", c->txPackets);
	setInt(env, s, "TransmitOctetCount", c->txOctets);
	setInt(env, s, "CumLost", c->lost);
	setInt(env, s, "FractionLost", c->expected ? c->lost * 256 / c->expected : 0);
	setInt(env, s, "jitter", (int) c->jitter);
	setInt(env, s, "roundTrip", 0);
	pthread_mutex_unlock(&mu);
	return OK;
}

FN(jint, nSetIntegerValue)(JNIEnv *env, jclass cls, jobject o, jint v) {
	if (!o)
		return E_PARAM;
	setInt(env, o, "value", v);
	return OK;
}

FN(jint, nSetBooleanValue)(JNIEnv *env, jclass cls, jobject o, jboolean v) {
	if (!o)
		return E_PARAM;
	(*env)->SetBooleanField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "value", "Z"), v);
	return OK;
}

FN(jint, nSetShortValue)(JNIEnv *env, jclass cls, jobject o, jshort v) {
	if (!o)
		return E_PARAM;
	(*env)->SetShortField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "value", "S"), v);
	return OK;
}

/* ---- the other natives: the engine's OK value ---- */
FN(jint, nGetVeStatistics)(JNIEnv *env, jclass cls) { return OK; }
FN(void, nRead)(JNIEnv *env, jclass cls, jint a1, jshortArray a2) { }
FN(void, nWrite)(JNIEnv *env, jclass cls, jint a1, jint a2, jshortArray a3) { }
FN(void, nVoiceEngineCall)(JNIEnv *env, jclass cls, jshortArray a1, jshortArray a2) { }
FN(jint, nStartQaSession)(JNIEnv *env, jclass cls) { return OK; }
FN(jint, nStopQaSession)(JNIEnv *env, jclass cls) { return OK; }
FN(jint, nGetLocalAddress)(JNIEnv *env, jclass cls, jint a1, jobject a2) { return OK; }
FN(jint, nGetRemoteAddress)(JNIEnv *env, jclass cls, jint a1, jobject a2) { return OK; }
FN(jint, nEnableRTCP)(JNIEnv *env, jclass cls, jint a1, jint a2) { return OK; }
FN(jint, nGetRTCPMode)(JNIEnv *env, jclass cls, jint a1, jobject a2) { return OK; }
FN(jint, nGetRecvAudioCodec)(JNIEnv *env, jclass cls, jint a1, jobject a2) { return OK; }
FN(jint, nGetSendAudioCodec)(JNIEnv *env, jclass cls, jint a1, jobject a2) { return OK; }
FN(jint, nSetConference)(JNIEnv *env, jclass cls, jint a1, jboolean a2, jobject a3) { return OK; }
FN(jint, nGetConference)(JNIEnv *env, jclass cls, jint a1, jobject a2, jobject a3) { return OK; }
FN(jint, nSetICETransaction)(JNIEnv *env, jclass cls, jint a1, jobject a2, jobject a3, jobject a4, jboolean a5) { return OK; }
FN(jint, nCloseICETransaction)(JNIEnv *env, jclass cls, jint a1, jint a2, jboolean a3) { return OK; }
FN(jint, nSendICEMessage)(JNIEnv *env, jclass cls, jint a1, jint a2, jshortArray a3, jint a4) { return OK; }
FN(jint, nSetICECandidate)(JNIEnv *env, jclass cls, jint a1, jint a2, jint a3) { return OK; }
FN(jint, nRegisterICEWrapperCallback)(JNIEnv *env, jclass cls, jobject a1) { return OK; }
FN(jint, nRemoveICEWrapperCallback)(JNIEnv *env, jclass cls) { return OK; }
FN(jint, nSetVolumeTX)(JNIEnv *env, jclass cls, jint a1) { return OK; }
FN(jint, nGetVolumeTX)(JNIEnv *env, jclass cls, jobject a1) { return OK; }
FN(jint, nSetToneFeedback)(JNIEnv *env, jclass cls, jint a1, jboolean a2) { return OK; }
FN(jint, nStopSendTone)(JNIEnv *env, jclass cls, jint a1) { return OK; }
FN(jint, nPlayTone)(JNIEnv *env, jclass cls, jint a1, jint a2) { return OK; }
FN(jint, nStopPlayTone)(JNIEnv *env, jclass cls) { return OK; }
FN(jint, nPlayFile)(JNIEnv *env, jclass cls, jstring a1, jshort a2, jshort a3, jint a4) { return OK; }
FN(jint, nPausePlayFile)(JNIEnv *env, jclass cls, jboolean a1) { return OK; }
FN(jint, nStopPlayFile)(JNIEnv *env, jclass cls) { return OK; }
FN(jint, nIsPlayFileActive)(JNIEnv *env, jclass cls, jobject a1) { return OK; }
FN(jint, nSendFile)(JNIEnv *env, jclass cls, jint a1, jstring a2, jshort a3, jshort a4, jint a5) { return OK; }
FN(jint, nPauseSendFile)(JNIEnv *env, jclass cls, jint a1, jboolean a2) { return OK; }
FN(jint, nStopSendFile)(JNIEnv *env, jclass cls, jint a1) { return OK; }
FN(jint, nIsSendFileActive)(JNIEnv *env, jclass cls, jint a1, jobject a2) { return OK; }
FN(jint, nStartRecordingPlayout)(JNIEnv *env, jclass cls, jstring a1, jshort a2, jint a3, jint a4) { return OK; }
FN(jint, nStopRecordingPlayout)(JNIEnv *env, jclass cls) { return OK; }
FN(jint, nStartRecordingMicrophone)(JNIEnv *env, jclass cls, jstring a1, jshort a2, jint a3, jint a4) { return OK; }
FN(jint, nStopRecordingMicrophone)(JNIEnv *env, jclass cls) { return OK; }
FN(jint, nStartRecordingRxRTP)(JNIEnv *env, jclass cls, jint a1, jstring a2, jint a3) { return OK; }
FN(jint, nStopRecordingRxRTP)(JNIEnv *env, jclass cls, jint a1) { return OK; }
FN(jint, nStopRecordingCallData)(JNIEnv *env, jclass cls) { return OK; }
FN(jint, nStartRecordingTxRTP)(JNIEnv *env, jclass cls, jint a1, jstring a2, jint a3) { return OK; }
FN(jint, nStartRecordingCallData)(JNIEnv *env, jclass cls, jstring a1, jint a2) { return OK; }
FN(jint, nStopRecordingTxRTP)(JNIEnv *env, jclass cls, jint a1) { return OK; }
FN(jint, nSetGainControl)(JNIEnv *env, jclass cls, jint a1) { return OK; }
FN(jint, nWriteGainCtrlData)(JNIEnv *env, jclass cls, jbyteArray a1) { return OK; }
FN(jint, nSetPredefinedGain)(JNIEnv *env, jclass cls, jint a1) { return OK; }
FN(jint, nGetQoSStatus)(JNIEnv *env, jclass cls, jint a1, jobject a2) { return OK; }
FN(jint, nSetEC)(JNIEnv *env, jclass cls, jboolean a1, jobject a2) { return OK; }
FN(jint, nGetEC)(JNIEnv *env, jclass cls, jobject a1, jobject a2) { return OK; }
FN(jint, nSetVad)(JNIEnv *env, jclass cls, jint a1, jboolean a2, jobject a3) { return OK; }
FN(jint, nGetVad)(JNIEnv *env, jclass cls, jint a1, jobject a2, jobject a3) { return OK; }
FN(jint, nSetRTCPXR)(JNIEnv *env, jclass cls, jint a1, jboolean a2, jboolean a3) { return OK; }
FN(jint, nSetRTCPXRAlerts)(JNIEnv *env, jclass cls, jint a1, jboolean a2, jobject a3) { return OK; }
FN(jint, nRegisterRtcpXrAlertWrapperCallback)(JNIEnv *env, jclass cls, jobject a1) { return OK; }
FN(jint, nRegisterRtcpXrReportWrapperCallback)(JNIEnv *env, jclass cls, jobject a1) { return OK; }
FN(jint, nRemoveRtcpXrAlertWrapperCallback)(JNIEnv *env, jclass cls) { return OK; }
FN(jint, nRemoveRtcpXrReportWrapperCallback)(JNIEnv *env, jclass cls) { return OK; }
FN(jint, nSetTxSRTP)(JNIEnv *env, jclass cls, jint a1, jobject a2, jcharArray a3) { return OK; }
FN(jint, nSetRxSRTP)(JNIEnv *env, jclass cls, jint a1, jobject a2, jcharArray a3) { return OK; }
FN(jint, nStopTxSRTP)(JNIEnv *env, jclass cls, jint a1) { return OK; }
FN(jint, nStopRxSRTP)(JNIEnv *env, jclass cls, jint a1) { return OK; }
FN(jint, nSetMLRedundancy)(JNIEnv *env, jclass cls, jint a1, jobject a2) { return OK; }
FN(jint, nGetMLRedundancy)(JNIEnv *env, jclass cls, jint a1, jobject a2) { return OK; }
FN(jint, nSetRTAConfig)(JNIEnv *env, jclass cls, jint a1, jobject a2) { return OK; }
FN(jint, nGetRTAConfig)(JNIEnv *env, jclass cls, jint a1, jobject a2) { return OK; }
FN(jint, nSetSILKConfig)(JNIEnv *env, jclass cls, jint a1, jobject a2) { return OK; }
FN(jint, nGetSILKConfig)(JNIEnv *env, jclass cls, jint a1, jobject a2) { return OK; }
FN(jint, nSetAJB)(JNIEnv *env, jclass cls, jint a1, jobject a2) { return OK; }
FN(jint, nGetAJB)(JNIEnv *env, jclass cls, jint a1, jobject a2) { return OK; }
FN(jint, nSetTxAGC)(JNIEnv *env, jclass cls, jboolean a1, jobject a2) { return OK; }
FN(jint, nSetRxAGC)(JNIEnv *env, jclass cls, jint a1, jboolean a2, jobject a3) { return OK; }
FN(jint, nGetTxAGC)(JNIEnv *env, jclass cls, jobject a1, jobject a2) { return OK; }
FN(jint, nGetRxAGC)(JNIEnv *env, jclass cls, jint a1, jobject a2, jobject a3) { return OK; }
FN(jint, nSetTxAGCConfig)(JNIEnv *env, jclass cls, jobject a1) { return OK; }
FN(jint, nSetRxAGCConfig)(JNIEnv *env, jclass cls, jint a1, jobject a2) { return OK; }
FN(jint, nGetTxAGCConfig)(JNIEnv *env, jclass cls, jobject a1) { return OK; }
FN(jint, nGetRxAGCConfig)(JNIEnv *env, jclass cls, jint a1, jobject a2) { return OK; }
FN(jint, nRegisterAudioCallback)(JNIEnv *env, jclass cls, jobject a1) { return OK; }
FN(jint, nRemoveAudioCallback)(JNIEnv *env, jclass cls) { return OK; }
FN(jint, nSetAudioCallbackStatus)(JNIEnv *env, jclass cls, jint a1, jboolean a2) { return OK; }
FN(jint, nRegisterEncryptionCallbacks)(JNIEnv *env, jclass cls, jobject a1) { return OK; }
FN(jint, nRemoveEncryptionCallbacks)(JNIEnv *env, jclass cls) { return OK; }
FN(jint, nSetEncryptionCallbacksStatus)(JNIEnv *env, jclass cls, jint a1, jboolean a2) { return OK; }
FN(jboolean, nIsQaRecordingInitialized)(JNIEnv *env, jclass cls, jint a1, jint a2) { return JNI_FALSE; }
FN(jint, nPrepareQaRecording)(JNIEnv *env, jclass cls, jint a1, jint a2, jstring a3) { return OK; }
FN(jint, nStartQaRecording)(JNIEnv *env, jclass cls, jint a1, jint a2) { return OK; }
FN(jint, nStopQaRecording)(JNIEnv *env, jclass cls, jint a1, jint a2) { return OK; }
FN(jint, nReadAcmveStats)(JNIEnv *env, jclass cls, jbyteArray a1) { return OK; }
FN(jint, nSetAdvancedJBEnable)(JNIEnv *env, jclass cls, jint a1, jboolean a2) { return OK; }
