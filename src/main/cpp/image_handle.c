/*
 * image_handle: the JNI library of ImageHandleModule. It outlines a bitmap (PNG or JPEG bytes) or
 * SVG content (rendered to pixels) into SVG path data, in the image's pixel units:
 *   foreground = alpha >= alpha_threshold and grey < gray_threshold;
 *   blur_sigma > 0 smooths the foreground with a Gaussian and cuts it again at one half;
 *   specks of at most noise_filter_size * noise_filter_size pixels are dropped;
 *   offset grows (or, when negative, shrinks) the foreground by that many pixels;
 *   potrace traces the outlines; holes stay only with keep_internal_contours.
 * Decoding is libpng's and libjpeg's, SVG rendering librsvg's and cairo's, tracing potrace's.
 */
#include <jni.h>
#include <jpeglib.h>
#include <librsvg/rsvg.h>
#include <math.h>
#include <png.h>
#include <potracelib.h>
#include <setjmp.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { int width, height; unsigned char *rgba; } Image;

static int decode_png(const unsigned char *data, size_t len, Image *out) {
    png_image png;
    memset(&png, 0, sizeof png);
    png.version = PNG_IMAGE_VERSION;
    if (!png_image_begin_read_from_memory(&png, data, len)) return 0;
    png.format = PNG_FORMAT_RGBA;
    out->width = png.width;
    out->height = png.height;
    out->rgba = malloc(PNG_IMAGE_SIZE(png));
    if (!png_image_finish_read(&png, NULL, out->rgba, 0, NULL)) {
        free(out->rgba);
        out->rgba = NULL;
        return 0;
    }
    return 1;
}

typedef struct { struct jpeg_error_mgr base; jmp_buf jump; } JpegError;
static void jpeg_fail(j_common_ptr info) { longjmp(((JpegError *)info->err)->jump, 1); }

static int decode_jpeg(const unsigned char *data, size_t len, Image *out) {
    struct jpeg_decompress_struct info;
    JpegError error;
    unsigned char *row = NULL;
    info.err = jpeg_std_error(&error.base);
    error.base.error_exit = jpeg_fail;
    if (setjmp(error.jump)) {
        jpeg_destroy_decompress(&info);
        free(row);
        free(out->rgba);
        out->rgba = NULL;
        return 0;
    }
    jpeg_create_decompress(&info);
    jpeg_mem_src(&info, data, len);
    jpeg_read_header(&info, TRUE);
    info.out_color_space = JCS_RGB;
    jpeg_start_decompress(&info);
    out->width = info.output_width;
    out->height = info.output_height;
    out->rgba = malloc((size_t)out->width * out->height * 4);
    row = malloc((size_t)out->width * 3);
    while (info.output_scanline < info.output_height) {
        unsigned char *dst = out->rgba + (size_t)info.output_scanline * out->width * 4;
        jpeg_read_scanlines(&info, &row, 1);
        for (int x = 0; x < out->width; x++) {
            memcpy(dst + x * 4, row + x * 3, 3);
            dst[x * 4 + 3] = 255;
        }
    }
    jpeg_finish_decompress(&info);
    jpeg_destroy_decompress(&info);
    free(row);
    return 1;
}

static int render_svg(const char *svg, Image *out) {
    RsvgHandle *handle = rsvg_handle_new_from_data((const guint8 *)svg, strlen(svg), NULL);
    if (!handle) return 0;
    gdouble w = 0, h = 0;
    if (!rsvg_handle_get_intrinsic_size_in_pixels(handle, &w, &h) || w < 1 || h < 1) {
        /* no pixel size: the viewBox's size, else up to the drawing's far edges as drawn in place */
        gboolean has_width, has_height, has_viewbox;
        RsvgLength width, height;
        RsvgRectangle viewbox, ink, logical, place = { 0, 0, 1, 1 };
        rsvg_handle_get_intrinsic_dimensions(handle, &has_width, &width, &has_height, &height, &has_viewbox, &viewbox);
        if (has_viewbox) {
            w = viewbox.width;
            h = viewbox.height;
        } else if (rsvg_handle_get_geometry_for_layer(handle, NULL, &place, &ink, &logical, NULL)) {
            w = ink.x + ink.width;
            h = ink.y + ink.height;
        } else {
            g_object_unref(handle);
            return 0;
        }
    }
    out->width = (int)ceil(w);
    out->height = (int)ceil(h);
    if (out->width < 1 || out->height < 1) {
        g_object_unref(handle);
        return 0;
    }
    cairo_surface_t *surface = cairo_image_surface_create(CAIRO_FORMAT_ARGB32, out->width, out->height);
    cairo_t *cr = cairo_create(surface);
    RsvgRectangle viewport = { 0, 0, out->width, out->height };
    int ok = rsvg_handle_render_document(handle, cr, &viewport, NULL);
    cairo_surface_flush(surface);
    out->rgba = malloc((size_t)out->width * out->height * 4);
    unsigned char *src = cairo_image_surface_get_data(surface);
    int stride = cairo_image_surface_get_stride(surface);
    for (int y = 0; y < out->height; y++) {
        for (int x = 0; x < out->width; x++) {
            uint32_t argb = *(uint32_t *)(src + (size_t)y * stride + x * 4);
            unsigned a = argb >> 24, r = argb >> 16 & 0xff, g = argb >> 8 & 0xff, b = argb & 0xff;
            unsigned char *dst = out->rgba + ((size_t)y * out->width + x) * 4;
            /* cairo keeps premultiplied colour */
            dst[0] = a ? r * 255 / a : 0;
            dst[1] = a ? g * 255 / a : 0;
            dst[2] = a ? b * 255 / a : 0;
            dst[3] = a;
        }
    }
    cairo_destroy(cr);
    cairo_surface_destroy(surface);
    g_object_unref(handle);
    return ok;
}

/* ---- the foreground mask ---- */
static void blur(unsigned char *mask, int w, int h, float sigma) {
    int r = (int)ceil(sigma * 3);
    float *kernel = malloc(sizeof(float) * (2 * r + 1)), sum = 0;
    for (int i = -r; i <= r; i++) sum += kernel[i + r] = expf(-(float)(i * i) / (2 * sigma * sigma));
    float *a = malloc(sizeof(float) * w * h), *b = malloc(sizeof(float) * w * h);
    for (int i = 0; i < w * h; i++) a[i] = mask[i];
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            float v = 0;
            for (int i = -r; i <= r; i++) { int xx = x + i; if (xx >= 0 && xx < w) v += a[y * w + xx] * kernel[i + r]; }
            b[y * w + x] = v / sum;
        }
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            float v = 0;
            for (int i = -r; i <= r; i++) { int yy = y + i; if (yy >= 0 && yy < h) v += b[yy * w + x] * kernel[i + r]; }
            mask[y * w + x] = v / sum >= 0.5f;
        }
    free(kernel);
    free(a);
    free(b);
}

/* Drops 8-connected foreground parts of at most max_area pixels. */
static void drop_specks(unsigned char *mask, int w, int h, long max_area) {
    int *stack = malloc(sizeof(int) * w * h), *part = malloc(sizeof(int) * w * h);
    unsigned char *seen = calloc((size_t)w * h, 1);
    for (int start = 0; start < w * h; start++) {
        if (!mask[start] || seen[start]) continue;
        long n = 0, top = 0;
        stack[top++] = start;
        seen[start] = 1;
        while (top) {
            int i = stack[--top], x = i % w, y = i / w;
            part[n++] = i;
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++) {
                    int xx = x + dx, yy = y + dy, j = yy * w + xx;
                    if (xx >= 0 && xx < w && yy >= 0 && yy < h && mask[j] && !seen[j]) { seen[j] = 1; stack[top++] = j; }
                }
        }
        if (n <= max_area)
            for (long k = 0; k < n; k++) mask[part[k]] = 0;
    }
    free(stack);
    free(part);
    free(seen);
}

/* Grows the foreground by offset pixels (a disc), or shrinks it when offset is negative. */
static void grow(unsigned char *mask, int w, int h, int offset) {
    int r = abs(offset);
    unsigned char want = offset > 0;
    unsigned char *out = malloc((size_t)w * h);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            unsigned char v = mask[y * w + x];
            for (int dy = -r; dy <= r && v != want; dy++)
                for (int dx = -r; dx <= r && v != want; dx++) {
                    int xx = x + dx, yy = y + dy;
                    if (dx * dx + dy * dy > r * r) continue;
                    unsigned char n = (xx >= 0 && xx < w && yy >= 0 && yy < h) ? mask[yy * w + xx] : 0;
                    if (n == want) v = want;
                }
            out[y * w + x] = v;
        }
    memcpy(mask, out, (size_t)w * h);
    free(out);
}

/* ---- tracing ---- */
typedef struct { char *text; size_t len, cap; } Text;

static void append(Text *t, const char *format, ...) {
    char piece[128];
    va_list args;
    va_start(args, format);
    int n = vsnprintf(piece, sizeof piece, format, args);
    va_end(args);
    if (t->len + n + 1 > t->cap) {
        t->cap = (t->len + n + 1) * 2;
        t->text = realloc(t->text, t->cap);
    }
    memcpy(t->text + t->len, piece, n + 1);
    t->len += n;
}

static void append_curve(Text *t, const potrace_curve_t *c) {
    potrace_dpoint_t start = c->c[c->n - 1][2];
    append(t, "%sM%.2f %.2f", t->len ? " " : "", start.x, start.y);
    for (int i = 0; i < c->n; i++) {
        const potrace_dpoint_t *p = c->c[i];
        if (c->tag[i] == POTRACE_CORNER)
            append(t, " L%.2f %.2f L%.2f %.2f", p[1].x, p[1].y, p[2].x, p[2].y);
        else
            append(t, " C%.2f %.2f %.2f %.2f %.2f %.2f", p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y);
    }
    append(t, " Z");
}

static char *trace(const unsigned char *mask, int w, int h, int keep_internal) {
    int per_line = (w + 8 * (int)sizeof(potrace_word) - 1) / (8 * (int)sizeof(potrace_word));
    potrace_word *words = calloc((size_t)per_line * h, sizeof(potrace_word));
    potrace_bitmap_t bitmap = { w, h, per_line, words };
    const int bits = 8 * sizeof(potrace_word);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            if (mask[y * w + x]) words[y * per_line + x / bits] |= (potrace_word)1 << (bits - 1 - x % bits);
    potrace_param_t *param = potrace_param_default();
    param->turdsize = 0;
    potrace_state_t *state = potrace_trace(param, &bitmap);
    Text t = { 0 };
    if (state && state->status == POTRACE_STATUS_OK) {
        /* plist runs through every path; sibling links only the outermost ones */
        for (potrace_path_t *p = state->plist; p; p = keep_internal ? p->next : p->sibling) append_curve(&t, &p->curve);
    }
    potrace_state_free(state);
    potrace_param_free(param);
    free(words);
    return t.text;
}

/* ---- JNI ---- */
static jobject result(JNIEnv *env, const char *svg_path, const char *error) {
    jclass type = (*env)->FindClass(env, "com/talterel/laserEngraving/modules/ImageHandleModule$NativeResult");
    jobject r = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
    (*env)->SetBooleanField(env, r, (*env)->GetFieldID(env, type, "success", "Z"), svg_path != NULL);
    jfieldID field = (*env)->GetFieldID(env, type, svg_path ? "svgPath" : "error", "Ljava/lang/String;");
    (*env)->SetObjectField(env, r, field, (*env)->NewStringUTF(env, svg_path ? svg_path : error));
    return r;
}

static jobject outline(JNIEnv *env, Image *image, jint alpha_threshold, jint gray_threshold, jint offset,
                       jboolean keep_internal, jfloat blur_sigma, jint noise_filter_size) {
    int w = image->width, h = image->height;
    unsigned char *mask = malloc((size_t)w * h);
    long count = 0;
    for (long i = 0; i < (long)w * h; i++) {
        const unsigned char *p = image->rgba + i * 4;
        int grey = (p[0] * 299 + p[1] * 587 + p[2] * 114) / 1000;
        count += mask[i] = p[3] >= alpha_threshold && grey < gray_threshold;
    }
    free(image->rgba);
    if (count > 0 && blur_sigma > 0) blur(mask, w, h, blur_sigma);
    if (count > 0 && noise_filter_size > 0) drop_specks(mask, w, h, (long)noise_filter_size * noise_filter_size);
    if (count > 0 && offset != 0) grow(mask, w, h, offset);
    char *path = count > 0 ? trace(mask, w, h, keep_internal) : NULL;
    free(mask);
    jobject r = result(env, path, "image has no foreground");
    free(path);
    return r;
}

JNIEXPORT jobject JNICALL Java_com_talterel_laserEngraving_modules_ImageHandleModule_nativeProcessBitmap(
        JNIEnv *env, jclass cls, jbyteArray data, jint alpha_threshold, jint gray_threshold, jint offset,
        jboolean keep_internal, jfloat blur_sigma, jint noise_filter_size) {
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    Image image = { 0 };
    static const unsigned char png_sig[] = { 0x89, 'P', 'N', 'G' };
    const unsigned char *b = (const unsigned char *)bytes;
    int ok = len > 4 && memcmp(b, png_sig, 4) == 0 ? decode_png(b, len, &image)
           : len > 2 && b[0] == 0xFF && b[1] == 0xD8 ? decode_jpeg(b, len, &image) : 0;
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (!ok) return result(env, NULL, "bitmap data is not a PNG or JPEG image");
    return outline(env, &image, alpha_threshold, gray_threshold, offset, keep_internal, blur_sigma, noise_filter_size);
}

JNIEXPORT jobject JNICALL Java_com_talterel_laserEngraving_modules_ImageHandleModule_nativeProcessSvg(
        JNIEnv *env, jclass cls, jstring svg, jint alpha_threshold, jint gray_threshold, jint offset,
        jboolean keep_internal, jfloat blur_sigma, jint noise_filter_size) {
    const char *text = (*env)->GetStringUTFChars(env, svg, NULL);
    Image image = { 0 };
    int ok = render_svg(text, &image);
    (*env)->ReleaseStringUTFChars(env, svg, text);
    if (!ok) {
        free(image.rgba);
        return result(env, NULL, "svg content cannot be rendered");
    }
    return outline(env, &image, alpha_threshold, gray_threshold, offset, keep_internal, blur_sigma, noise_filter_size);
}
