/*
 * Replacement of the native core "lasercore" (the real one is not to be had): a small working
 * core, written from the calls that Lasercore makes through JnaLasercore. Every byte for the
 * engraver leaves through the write callback; every byte from it arrives through onRecvData.
 *
 * Frames, both ways: 0xA5 0x5A, command (1 byte), payload length (4 bytes little-endian), payload.
 * Integers in payloads are 4 bytes little-endian.
 *   core -> engraver                         engraver -> core
 *   0x01 hardware info?                      0x81 hardware info (UTF-8 text)
 *   0x02 Wi-Fi access point?                 0x82 Wi-Fi access point (UTF-8 "ssid,password")
 *   0x03 set Wi-Fi AP: ssid NUL password     0x84 fault (int; 0 none)
 *   0x04 fault?                              0x90 mark status (int, LaserDef.DevMarkStatus)
 *   0x05 fault-check mask (int)              0x91 mark progress (int percent, int seconds marked)
 *   0x06 switch code (int)                   0xA1 firmware update progress (int percent, -1 failed)
 *   0x07 mark mode (int)
 *   0x08 mark range (4 ints)
 *   0x09 motor parameters (5 ints, float)
 *   0x10 job header: total body bytes, object count, estimated seconds, transmit mode, mark mode
 *   0x11 job body chunk
 *   0x12 mark the loaded job      0x13 stop     0x14 pause     0x15 resume     0x16 boot (mark again)
 *   0x17 preview: mode, 5 ints, then a job body   0x18 stop preview
 *   0x20 firmware header (the package's 44-byte header)   0x21 firmware chunk   0x22 firmware end
 *
 * Job body, per object: type (1 byte), the 17 common parameters (ints and floats, 4 bytes each, in
 * LaserObject's order), then for a path: polygon count, per polygon point count and x, y pairs;
 * for SVG: byte count and the bytes; for an image: the 11 header ints and imgWidth*imgHeight ARGB
 * pixels.
 *
 * Firmware package (this replacement's own format): "LFW1", version (16 bytes, NUL padded), model
 * (16 bytes, NUL padded), payload length (int), payload checksum (int: byte sum), then the payload.
 *
 * Estimated time: object coordinates are tenths of a millimetre, markSpeed and jumpSpeed mm/s,
 * delays and markPoint microseconds; an image marks each pixel darker than mid-grey for markPoint
 * and jumps once a row; all of it markCount times.
 */
#define _GNU_SOURCE
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { int x, y; } LaserPoint;
typedef struct { LaserPoint *pts; int ptNum; } LaserPolygon;
typedef struct { LaserPolygon *polygons; int polygonNum; } LaserPath;
typedef struct {
    int finalMode, light, contrast, dpi, inverse, markX, markY, markWidth, markHeight, imgWidth, imgHeight;
    uint32_t *imgPixels;
} LaserImage;
typedef struct { const char *svgContent; int svgContentLen; } LaserSVG;
typedef struct {
    int type;
    float markSpeed;
    int laserOnDelay, laserOffDelay, jumpSpeed, jumpDelay, markEndDelay, markPoint;
    float freq, power;
    int polygonDelay, markCount, previewSpeed, iFillMode;
    float fFillSpace, fFillOffset, fFillAngle;
    int iFillLineType;
    union { LaserPath path; LaserSVG svg; LaserImage image; } obj;
} LaserObject;

typedef void (*StatusChangedCB)(int statusType, int status);
typedef void (*WriteDataCB)(const uint8_t *data, int len);
typedef void (*DevFaultChangedCB)(int faultCode);

enum { STATUS_MARK = 1, STATUS_SEND_PROGRESS = 2, STATUS_MARK_PROGRESS = 3 };
enum { OBJECT_PATH = 0, OBJECT_IMAGE = 1, OBJECT_SVG = 2 };
enum { TRANS_UNITE_MARK = 0, FIRST_TRANS_LAST_MARK = 1, ONLY_TRANS_NO_MARK = 2, ONLY_CALC_MARKTIME = 3 };
#define CHUNK 4096
#define FIRMWARE_HEADER 44

static pthread_mutex_t lock;
static StatusChangedCB status_cb;
static WriteDataCB write_cb;
static DevFaultChangedCB fault_cb;

static int in_session;
static int mark_range[4];
static int motor_ints[5];
static float motor_scale;
static int mark_mode, switch_code, fault_mask;
static char hw_info[1024], wifi_ap[1024];
static int mark_status, send_progress, mark_progress, estimate_time, actual_time, ota_progress;

/* ---- growing byte buffer ---- */
typedef struct { uint8_t *data; size_t len, cap; } Buf;
static Buf rx;

static void put(Buf *b, const void *p, size_t n) {
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2 + 64;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, p, n);
    b->len += n;
}
static void put_int(Buf *b, int32_t v) {
    uint8_t le[4] = { v & 0xff, (v >> 8) & 0xff, (v >> 16) & 0xff, (v >> 24) & 0xff };
    put(b, le, 4);
}
static void put_float(Buf *b, float f) {
    int32_t v;
    memcpy(&v, &f, 4);
    put_int(b, v);
}
static int32_t get_int(const uint8_t *p) {
    return (int32_t)((uint32_t)p[0] | (uint32_t)p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24);
}

static void send_frame(int cmd, const void *payload, size_t len) {
    uint8_t head[7] = { 0xA5, 0x5A, (uint8_t)cmd, len & 0xff, (len >> 8) & 0xff, (len >> 16) & 0xff, (len >> 24) & 0xff };
    Buf b = { 0 };
    put(&b, head, 7);
    if (len) put(&b, payload, len);
    if (write_cb) write_cb(b.data, (int)b.len);
    free(b.data);
}
static void send_ints(int cmd, int n, const int *v) {
    Buf b = { 0 };
    for (int i = 0; i < n; i++) put_int(&b, v[i]);
    send_frame(cmd, b.data, b.len);
    free(b.data);
}
static void send_int(int cmd, int v) { send_ints(cmd, 1, &v); }
static void report(int type, int value) { if (status_cb) status_cb(type, value); }

static void send_motor(void) {
    Buf b = { 0 };
    for (int i = 0; i < 5; i++) put_int(&b, motor_ints[i]);
    put_float(&b, motor_scale);
    send_frame(0x09, b.data, b.len);
    free(b.data);
}
/* What the engraver must know, sent when a session starts; each is also sent when set during one. */
static void send_settings(void) {
    send_ints(0x08, 4, mark_range);
    send_motor();
    send_int(0x07, mark_mode);
    send_int(0x06, switch_code);
    send_int(0x05, fault_mask);
}

/* ---- estimated time ---- */
typedef struct { double length, jumps, jump_length, polygons, dwell_us; double minx, miny, maxx, maxy; double lastx, lasty; int has_point; } Walk;

static void walk_point(Walk *w, double x, double y, int draw) {
    if (w->has_point) {
        double d = hypot(x - w->lastx, y - w->lasty);
        if (draw) w->length += d; else { w->jumps++; w->jump_length += d; }
    } else if (!draw) {
        w->jumps++;
    }
    w->lastx = x; w->lasty = y; w->has_point = 1;
    if (x < w->minx) w->minx = x;
    if (y < w->miny) w->miny = y;
    if (x > w->maxx) w->maxx = x;
    if (y > w->maxy) w->maxy = y;
}

static const char *skip_sep(const char *s, const char *end) {
    while (s < end && (*s == ' ' || *s == ',' || *s == '\n' || *s == '\r' || *s == '\t')) s++;
    return s;
}

/* Walks the d attributes of an SVG's paths: lines exactly, curves in 16 steps, arcs as chords. */
static void walk_svg(Walk *w, const char *svg, int len) {
    const char *end = svg + len, *p = svg;
    while (p < end && (p = memmem(p, end - p, " d=\"", 4)) != NULL) {
        p += 4;
        const char *q = memchr(p, '"', end - p);
        if (!q) return;
        double cx = 0, cy = 0, sx = 0, sy = 0;
        char cmd = 'M';
        const char *s = p;
        while ((s = skip_sep(s, q)) < q) {
            if ((*s >= 'A' && *s <= 'Z') || (*s >= 'a' && *s <= 'z')) {
                cmd = *s++;
                if (cmd == 'Z' || cmd == 'z') { walk_point(w, sx, sy, 1); cx = sx; cy = sy; w->polygons++; }
                continue;
            }
            static const int argc_of[26] = { ['A' - 'A'] = 7, ['C' - 'A'] = 6, ['H' - 'A'] = 1, ['L' - 'A'] = 2, ['M' - 'A'] = 2,
                                             ['Q' - 'A'] = 4, ['S' - 'A'] = 4, ['T' - 'A'] = 2, ['V' - 'A'] = 1 };
            int rel = cmd >= 'a', up = (rel ? cmd - 32 : cmd) - 'A';
            int n = (up >= 0 && up < 26) ? argc_of[up] : 0;
            if (n == 0) return;
            double a[7];
            for (int i = 0; i < n; i++) {
                s = skip_sep(s, q);
                char *next;
                a[i] = strtod(s, &next);
                if (next == s) return;
                s = next;
            }
            double ox = rel ? cx : 0, oy = rel ? cy : 0, x = cx, y = cy;
            switch (up + 'A') {
            case 'M': x = ox + a[0]; y = oy + a[1]; walk_point(w, x, y, 0); sx = x; sy = y; cmd = rel ? 'l' : 'L'; break;
            case 'L': case 'T': x = ox + a[0]; y = oy + a[1]; walk_point(w, x, y, 1); break;
            case 'H': x = ox + a[0]; walk_point(w, x, y, 1); break;
            case 'V': y = oy + a[0]; walk_point(w, x, y, 1); break;
            case 'A': x = ox + a[5]; y = oy + a[6]; walk_point(w, x, y, 1); break;
            default: {
                int last = n - 2;
                double px[4] = { cx, ox + a[0], n == 6 ? ox + a[2] : ox + a[0], ox + a[last] };
                double py[4] = { cy, oy + a[1], n == 6 ? oy + a[3] : oy + a[1], oy + a[last + 1] };
                for (int i = 1; i <= 16; i++) {
                    double t = i / 16.0, u = 1 - t;
                    walk_point(w, u * u * u * px[0] + 3 * u * u * t * px[1] + 3 * u * t * t * px[2] + t * t * t * px[3],
                               u * u * u * py[0] + 3 * u * u * t * py[1] + 3 * u * t * t * py[2] + t * t * t * py[3], 1);
                }
                x = px[3]; y = py[3];
            }
            }
            cx = x; cy = y;
        }
        p = q;
    }
}

static double object_seconds(const LaserObject *o) {
    Walk w = { 0 };
    w.minx = w.miny = 1e18; w.maxx = w.maxy = -1e18;
    if (o->type == OBJECT_PATH) {
        for (int i = 0; i < o->obj.path.polygonNum; i++) {
            const LaserPolygon *pg = &o->obj.path.polygons[i];
            for (int k = 0; k < pg->ptNum; k++) walk_point(&w, pg->pts[k].x, pg->pts[k].y, k > 0);
            w.polygons++;
        }
    } else if (o->type == OBJECT_SVG) {
        walk_svg(&w, o->obj.svg.svgContent, o->obj.svg.svgContentLen);
    } else if (o->type == OBJECT_IMAGE) {
        const LaserImage *im = &o->obj.image;
        long dark = 0;
        for (long i = 0; i < (long)im->imgWidth * im->imgHeight; i++) {
            uint32_t c = im->imgPixels[i];
            int grey = ((c >> 16 & 0xff) * 299 + (c >> 8 & 0xff) * 587 + (c & 0xff) * 114) / 1000;
            int opaque = (c >> 24) >= 128;
            if (opaque && (grey < 128) != (im->inverse != 0)) dark++;
        }
        w.dwell_us = (double)dark * o->markPoint;
        w.jumps = im->imgHeight;
    }
    /* filling (mode bits 2 and 1 with 3): lines fFillSpace apart over the bounding box */
    int fill = o->iFillMode & 3;
    if ((fill == 2 || fill == 3) && o->fFillSpace > 0 && w.maxx > w.minx) {
        double lines = (w.maxy - w.miny) / o->fFillSpace;
        w.length += lines * (w.maxx - w.minx);
        w.jumps += lines;
    }
    double mm = 0.1;
    double seconds = 0;
    if (o->markSpeed > 0) seconds += w.length * mm / o->markSpeed;
    if (o->jumpSpeed > 0) seconds += w.jump_length * mm / o->jumpSpeed;
    seconds += (w.jumps * (o->jumpDelay + o->laserOnDelay + o->laserOffDelay) + w.polygons * (o->polygonDelay + o->markEndDelay) + w.dwell_us) / 1e6;
    return seconds * (o->markCount > 0 ? o->markCount : 1);
}

/* ---- job encoding ---- */
static void encode_objects(Buf *b, const LaserObject *objs, int count) {
    for (int i = 0; i < count; i++) {
        const LaserObject *o = &objs[i];
        uint8_t type = (uint8_t)o->type;
        put(b, &type, 1);
        put_float(b, o->markSpeed);
        put_int(b, o->laserOnDelay); put_int(b, o->laserOffDelay); put_int(b, o->jumpSpeed);
        put_int(b, o->jumpDelay); put_int(b, o->markEndDelay); put_int(b, o->markPoint);
        put_float(b, o->freq); put_float(b, o->power);
        put_int(b, o->polygonDelay); put_int(b, o->markCount); put_int(b, o->previewSpeed); put_int(b, o->iFillMode);
        put_float(b, o->fFillSpace); put_float(b, o->fFillOffset); put_float(b, o->fFillAngle);
        put_int(b, o->iFillLineType);
        if (o->type == OBJECT_PATH) {
            put_int(b, o->obj.path.polygonNum);
            for (int k = 0; k < o->obj.path.polygonNum; k++) {
                const LaserPolygon *pg = &o->obj.path.polygons[k];
                put_int(b, pg->ptNum);
                for (int j = 0; j < pg->ptNum; j++) { put_int(b, pg->pts[j].x); put_int(b, pg->pts[j].y); }
            }
        } else if (o->type == OBJECT_SVG) {
            put_int(b, o->obj.svg.svgContentLen);
            put(b, o->obj.svg.svgContent, o->obj.svg.svgContentLen);
        } else if (o->type == OBJECT_IMAGE) {
            const LaserImage *im = &o->obj.image;
            int head[11] = { im->finalMode, im->light, im->contrast, im->dpi, im->inverse, im->markX, im->markY,
                             im->markWidth, im->markHeight, im->imgWidth, im->imgHeight };
            for (int k = 0; k < 11; k++) put_int(b, head[k]);
            for (long k = 0; k < (long)im->imgWidth * im->imgHeight; k++) put_int(b, (int32_t)im->imgPixels[k]);
        }
    }
}

/* ---- exported: set-up ---- */
static pthread_once_t lock_once = PTHREAD_ONCE_INIT;
static void init_lock(void) {
    pthread_mutexattr_t attr;
    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&lock, &attr);
}

int initLaserCore(void) {
    pthread_once(&lock_once, init_lock);
    return 1;
}

int releaseLaserCore(void) {
    pthread_mutex_lock(&lock);
    in_session = 0;
    free(rx.data);
    rx = (Buf){ 0 };
    pthread_mutex_unlock(&lock);
    return 1;
}

void setStatusChangedCB(StatusChangedCB cb) { status_cb = cb; }
void setWriteDataCB(WriteDataCB cb) { write_cb = cb; }
void setDevFaultChangedCB(DevFaultChangedCB cb) { fault_cb = cb; }
void setCommniType(int type) {}
void setLogLevel(int level) {}

void setCurDev(const char *name, const char *addr) {}

/* 1: the link to the engraver is up, a session starts; 0: it is down. */
void setStatus(int status) {
    pthread_mutex_lock(&lock);
    in_session = status == 1;
    rx.len = 0;
    if (in_session) {
        hw_info[0] = wifi_ap[0] = 0;
        send_settings();
        send_frame(0x01, NULL, 0);
        send_frame(0x02, NULL, 0);
        send_frame(0x04, NULL, 0);
    }
    pthread_mutex_unlock(&lock);
}

void disConnectCurDev(void) {
    pthread_mutex_lock(&lock);
    in_session = 0;
    rx.len = 0;
    pthread_mutex_unlock(&lock);
}

/* ---- exported: settings kept and sent ---- */
#define SETTING(assign, send) do { pthread_mutex_lock(&lock); assign; if (in_session) send; pthread_mutex_unlock(&lock); } while (0)

void setDevMarkRange(int xOffset, int yOffset, int xRange, int yRange) {
    SETTING((mark_range[0] = xOffset, mark_range[1] = yOffset, mark_range[2] = xRange, mark_range[3] = yRange), send_ints(0x08, 4, mark_range));
}
void setMotorParam(int a, int b, int c, int d, int e, float scale) {
    SETTING((motor_ints[0] = a, motor_ints[1] = b, motor_ints[2] = c, motor_ints[3] = d, motor_ints[4] = e, motor_scale = scale), send_motor());
}
void setMarkMode(int mode) { SETTING(mark_mode = mode, send_int(0x07, mode)); }
int getMarkMode(void) { return mark_mode; }
void setSwitchCode(int code) { SETTING(switch_code = code, send_int(0x06, code)); }
int getSwitchCode(void) { return switch_code; }
void enableDevFaultCheck(int mask) { SETTING(fault_mask = mask, send_int(0x05, mask)); }
int getEnableDevFaultCheck(void) { return fault_mask; }
void getDevFault(void) { SETTING((void)0, send_frame(0x04, NULL, 0)); }

void setCurDevWifiAP(const char *ssid, const char *password) {
    Buf b = { 0 };
    put(&b, ssid, strlen(ssid) + 1);
    put(&b, password, strlen(password));
    SETTING((void)0, send_frame(0x03, b.data, b.len));
    free(b.data);
}

static int copy_text(const char *text, uint8_t *buffer, int len) {
    int n = (int)strlen(text);
    if (n > len) n = len;
    memcpy(buffer, text, n);
    return n;
}
/* hw_info and wifi_ap are written by onRecvData, under the lock */
static int copy_kept(const char *text, uint8_t *buffer, int len) {
    pthread_mutex_lock(&lock);
    int n = copy_text(text, buffer, len);
    pthread_mutex_unlock(&lock);
    return n;
}
int getCurDevHWInfo(uint8_t *buffer, int len) { return copy_kept(hw_info, buffer, len); }
int getCurDevWifiAP(uint8_t *buffer, int len) { return copy_kept(wifi_ap, buffer, len); }

/* ---- exported: marking ---- */
int getCurDevMarkStatus(void) { return mark_status; }
int getSendMarkDataProgress(void) { return send_progress; }
int getMarkProgress(void) { return mark_progress; }
int getEstimateMarkTime(void) { return estimate_time; }
int getActualMarkTime(void) { return actual_time; }

static int estimate_seconds(const LaserObject *objs, int count) {
    double seconds = 0;
    for (int i = 0; i < count; i++) seconds += object_seconds(&objs[i]);
    return (int)ceil(seconds);
}

void sendMarkData(int transmitMode, int markMode, const LaserObject *objs, int count) {
    pthread_mutex_lock(&lock);
    estimate_time = estimate_seconds(objs, count);
    if (transmitMode == ONLY_CALC_MARKTIME || !in_session) {
        pthread_mutex_unlock(&lock);
        return;
    }
    Buf body = { 0 };
    encode_objects(&body, objs, count);
    mark_progress = actual_time = send_progress = 0;
    pthread_mutex_unlock(&lock);

    int head[5] = { (int)body.len, count, estimate_time, transmitMode, markMode };
    send_ints(0x10, 5, head);
    report(STATUS_SEND_PROGRESS, 0);
    for (size_t off = 0; off < body.len; off += CHUNK) {
        size_t n = body.len - off < CHUNK ? body.len - off : CHUNK;
        send_frame(0x11, body.data + off, n);
        send_progress = (int)((off + n) * 100 / body.len);
        report(STATUS_SEND_PROGRESS, send_progress);
    }
    if (body.len == 0) {
        send_progress = 100;
        report(STATUS_SEND_PROGRESS, 100);
    }
    free(body.data);
    if (transmitMode != ONLY_TRANS_NO_MARK) send_frame(0x12, NULL, 0);
}

void stopMark(void) { SETTING((void)0, send_frame(0x13, NULL, 0)); }
void pauseMark(void) { SETTING((void)0, send_frame(0x14, NULL, 0)); }
void resumeMark(void) { SETTING((void)0, send_frame(0x15, NULL, 0)); }
void bootMark(void) { SETTING((void)0, send_frame(0x16, NULL, 0)); }
void stopPreview(void) { SETTING((void)0, send_frame(0x18, NULL, 0)); }

void startPreview(int previewMode, int x1, int y1, int x2, int y2, int interval, const LaserObject *objs, int count) {
    Buf b = { 0 };
    int head[6] = { previewMode, x1, y1, x2, y2, interval };
    for (int i = 0; i < 6; i++) put_int(&b, head[i]);
    encode_objects(&b, objs, count);
    SETTING((void)0, send_frame(0x17, b.data, b.len));
    free(b.data);
}

/* ---- exported: firmware ---- */
static int firmware_valid(const uint8_t *p, int len) {
    if (len < FIRMWARE_HEADER || memcmp(p, "LFW1", 4) != 0) return 0;
    int size = get_int(p + 36);
    return size >= 0 && size <= len - FIRMWARE_HEADER;
}

int otaGetFirmwareInfo(const uint8_t *p, int len, uint8_t *json, int jsonLen) {
    if (!firmware_valid(p, len)) return 0;
    char version[17] = { 0 }, model[17] = { 0 }, text[256];
    memcpy(version, p + 4, 16);
    memcpy(model, p + 20, 16);
    uint32_t sum = 0;
    int size = get_int(p + 36);
    for (int i = 0; i < size; i++) sum += p[FIRMWARE_HEADER + i];
    snprintf(text, sizeof text, "{\"version\":\"%s\",\"model\":\"%s\",\"size\":%d,\"checksumOk\":%s}",
             version, model, size, sum == (uint32_t)get_int(p + 40) ? "true" : "false");
    return copy_text(text, json, jsonLen);
}

void otaExecute(const uint8_t *p, int len) {
    pthread_mutex_lock(&lock);
    int ok = in_session && firmware_valid(p, len);
    ota_progress = ok ? 0 : -1;
    pthread_mutex_unlock(&lock);
    if (!ok) return;
    int size = get_int(p + 36);
    send_frame(0x20, p, FIRMWARE_HEADER);
    for (int off = 0; off < size; off += CHUNK) send_frame(0x21, p + FIRMWARE_HEADER + off, size - off < CHUNK ? size - off : CHUNK);
    send_frame(0x22, NULL, 0);
}

int otaGetExecuteProgress(void) { return ota_progress; }

/* ---- exported: what the engraver says ---- */
static void handle_frame(int cmd, const uint8_t *p, int len) {
    switch (cmd) {
    case 0x81: case 0x82: {
        char *text = cmd == 0x81 ? hw_info : wifi_ap;
        int n = len < 1023 ? len : 1023;
        memcpy(text, p, n);
        text[n] = 0;
        break;
    }
    case 0x84:
        if (len >= 4 && get_int(p) != 0 && fault_cb) fault_cb(get_int(p));
        break;
    case 0x90:
        if (len >= 4) { mark_status = get_int(p); report(STATUS_MARK, mark_status); }
        break;
    case 0x91:
        if (len >= 8) { mark_progress = get_int(p); actual_time = get_int(p + 4); report(STATUS_MARK_PROGRESS, mark_progress); }
        break;
    case 0xA1:
        if (len >= 4) ota_progress = get_int(p);
        break;
    }
}

void onRecvData(const uint8_t *data, int len) {
    pthread_mutex_lock(&lock);
    put(&rx, data, len);
    size_t at = 0;
    while (rx.len - at >= 7) {
        if (rx.data[at] != 0xA5 || rx.data[at + 1] != 0x5A) { at++; continue; }
        size_t n = (size_t)get_int(rx.data + at + 3);
        if (rx.len - at < 7 + n) break;
        handle_frame(rx.data[at + 2], rx.data + at + 7, (int)n);
        at += 7 + n;
    }
    memmove(rx.data, rx.data + at, rx.len - at);
    rx.len -= at;
    pthread_mutex_unlock(&lock);
}
