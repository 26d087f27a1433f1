/*
 * Stand-in for the app's native archive engine (libzarchiver.so), which can't be had.
 * A small JNI library with only the natives that the Java side declares and calls
 * (archiver.NArc, archiver.C2JBridge, media.MimeLib). The archive work is handed to libarchive;
 * progress, overwrite questions and errors go back through C2JBridge.j* and
 * TaskRegistry.addMessage on the calling thread.
 * Reads what libarchive reads (zip, 7z, tar, tar.gz/.bz2/.xz, rar, cpio, iso, ...) and writes
 * zip, 7z, tar and tar.gz/.bz2/.xz, in one file or in volumes (-v). Encrypted zip (traditional
 * and AES) is read and written; a 7z with a password, which libarchive can't read or write, is
 * handed to Debian's 7-Zip (its `7z` command).
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o libzarchiver.so engine.c -pthread -larchive
 */
#define _GNU_SOURCE
#include <jni.h>
#include <archive.h>
#include <archive_entry.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <ftw.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#define MAX_TASKS 64
#define CANCEL 15

static volatile int task_status[MAX_TASKS];
static int lib_options[16];

static int cancelled(int task) {
	return task >= 0 && task < MAX_TASKS && task_status[task] == CANCEL;
}

/* ---------- strings ---------- */

/* Java string to malloc'd UTF-8 (real UTF-8, not JNI's modified form); NULL for null. */
static char *jutf8(JNIEnv *env, jstring s) {
	if (!s) return NULL;
	jsize n = (*env)->GetStringLength(env, s);
	const jchar *c = (*env)->GetStringChars(env, s, NULL);
	unsigned char *out = malloc((size_t) n * 3 + 1), *p = out;
	for (jsize i = 0; i < n; i++) {
		uint32_t u = c[i];
		if (u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
			u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
		if (u < 0x80) *p++ = u;
		else if (u < 0x800) { *p++ = 0xC0 | u >> 6; *p++ = 0x80 | (u & 0x3F); }
		else if (u < 0x10000) { *p++ = 0xE0 | u >> 12; *p++ = 0x80 | (u >> 6 & 0x3F); *p++ = 0x80 | (u & 0x3F); }
		else { *p++ = 0xF0 | u >> 18; *p++ = 0x80 | (u >> 12 & 0x3F); *p++ = 0x80 | (u >> 6 & 0x3F); *p++ = 0x80 | (u & 0x3F); }
	}
	*p = 0;
	(*env)->ReleaseStringChars(env, s, c);
	return (char *) out;
}

/* UTF-8 to a Java string; bytes that aren't UTF-8 become U+FFFD. */
static jstring jstr(JNIEnv *env, const char *s) {
	if (!s) return NULL;
	size_t len = strlen(s), n = 0;
	jchar *buf = malloc((len + 1) * sizeof(jchar));
	const unsigned char *p = (const unsigned char *) s, *end = p + len;
	while (p < end) {
		uint32_t u; int k, ok = 1;
		if (*p < 0x80) { u = *p; k = 0; }
		else if ((*p & 0xE0) == 0xC0) { u = *p & 0x1F; k = 1; }
		else if ((*p & 0xF0) == 0xE0) { u = *p & 0x0F; k = 2; }
		else if ((*p & 0xF8) == 0xF0) { u = *p & 0x07; k = 3; }
		else { buf[n++] = 0xFFFD; p++; continue; }
		for (int j = 1; j <= k; j++)
			if (p + j >= end || (p[j] & 0xC0) != 0x80) ok = 0;
		if (!ok) { buf[n++] = 0xFFFD; p++; continue; }
		for (int j = 1; j <= k; j++) u = u << 6 | (p[j] & 0x3F);
		p += k + 1;
		if (u >= 0x10000) { u -= 0x10000; buf[n++] = 0xD800 + (u >> 10); buf[n++] = 0xDC00 + (u & 0x3FF); }
		else buf[n++] = u;
	}
	jstring r = (*env)->NewString(env, buf, n);
	free(buf);
	return r;
}

static const char *entry_name(struct archive_entry *e) {
	const char *s = archive_entry_pathname_utf8(e);
	return s ? s : archive_entry_pathname(e);
}

/* Inner path without leading '/' or "./", "." and ".." parts or a trailing '/'. malloc'd. */
static char *norm(const char *s) {
	char *out = malloc(strlen(s ? s : "") + 1);
	size_t n = 0;
	while (s && *s) {
		while (*s == '/') s++;
		const char *t = s;
		while (*t && *t != '/') t++;
		size_t l = t - s;
		if (l && !(l == 1 && s[0] == '.') && !(l == 2 && s[0] == '.' && s[1] == '.')) {
			if (n) out[n++] = '/';
			memcpy(out + n, s, l);
			n += l;
		}
		s = t;
	}
	out[n] = 0;
	return out;
}

static char *join(const char *a, const char *b) {
	char *r = malloc(strlen(a) + strlen(b) + 2);
	sprintf(r, *a && *b ? "%s/%s" : "%s%s", a, b);
	return r;
}

static int has_prefix_dir(const char *name, const char *dir) {
	size_t l = strlen(dir);
	return strncmp(name, dir, l) == 0 && name[l] == '/';
}

/* Backslash-joined list ("\a\b") to a NULL-terminated array of malloc'd names. */
static char **split_list(const char *s, int *count) {
	char **v = calloc(strlen(s ? s : "") / 2 + 2, sizeof(char *));
	int n = 0;
	while (s && *s) {
		const char *t = strchr(s, '\\');
		size_t l = t ? (size_t) (t - s) : strlen(s);
		if (l) v[n++] = strndup(s, l);
		s += l + (t ? 1 : 0);
	}
	*count = n;
	return v;
}

static void free_list(char **v) {
	for (int i = 0; v && v[i]; i++) free(v[i]);
	free(v);
}

/* ---------- options: 7-Zip style switches joined by backslashes ---------- */

struct opts {
	char *password, *zdir, *spp, *type, *em;
	int yes, level;
	int64_t volume;
};

static void parse_opts(const char *s, struct opts *o) {
	memset(o, 0, sizeof *o);
	o->level = -1;
	int n;
	char **v = split_list(s, &n);
	for (int i = 0; i < n; i++) {
		char *t = v[i];
		if (*t++ != '-') continue;
		if (!strncmp(t, "spp", 3)) o->spp = strdup(t + 3);
		else if (!strncmp(t, "mx", 2)) o->level = atoi(t + (t[2] == '=' ? 3 : 2));
		else if (!strncmp(t, "mem=", 4)) o->em = strdup(t + 4);
		else if (t[0] == 'p') o->password = strdup(t + 1);
		else if (t[0] == 'z') o->zdir = strdup(t + 1);
		else if (t[0] == 't') o->type = strdup(t + 1);
		else if (!strcmp(t, "y")) o->yes = 1;
		else if (t[0] == 'v') { /* -v<size>[b|k|m|g] */
			char *u;
			o->volume = strtoll(t + 1, &u, 10);
			o->volume <<= (*u | 32) == 'k' ? 10 : (*u | 32) == 'm' ? 20 : (*u | 32) == 'g' ? 30 : 0;
		}
	}
	free_list(v);
}

static void free_opts(struct opts *o) {
	free(o->password); free(o->zdir); free(o->spp); free(o->type); free(o->em);
}

/* ---------- calls back into Java ---------- */

struct job {
	JNIEnv *env;
	jclass bridge;
	jmethodID text, percent, ask;
	int task, all_answer, pct;
	int64_t total, base;
};

static void job_init(struct job *j, JNIEnv *env, jclass bridge, int task) {
	memset(j, 0, sizeof *j);
	j->env = env;
	j->bridge = bridge;
	j->task = task;
	j->pct = -1;
	j->text = (*env)->GetStaticMethodID(env, bridge, "jSetProcessText", "(ILjava/lang/String;)V");
	j->percent = (*env)->GetStaticMethodID(env, bridge, "jSetProcessPercent", "(II)V");
	j->ask = (*env)->GetStaticMethodID(env, bridge, "jAskOverwrite", "(ILjava/lang/String;JILjava/lang/String;JI)I");
	(*env)->ExceptionClear(env);
}

static void set_text(struct job *j, const char *name) {
	JNIEnv *env = j->env;
	if (!j->text) return;
	jstring s = jstr(env, name);
	(*env)->CallStaticVoidMethod(env, j->bridge, j->text, j->task, s);
	(*env)->DeleteLocalRef(env, s);
	(*env)->ExceptionClear(env);
}

static void set_progress(struct job *j, int64_t done) {
	int pct = j->total > 0 ? (int) (done * 100 / j->total) : 0;
	if (pct > 100) pct = 100;
	if (pct == j->pct || !j->percent) return;
	j->pct = pct;
	(*j->env)->CallStaticVoidMethod(j->env, j->bridge, j->percent, j->task, pct);
	(*j->env)->ExceptionClear(j->env);
}

/* Answer bits: 1 replace, 2 skip, 4 rename, 8 cancel, 16 all. */
static int ask_overwrite(struct job *j, const char *name, struct archive_entry *e, const char *dest, struct stat *st) {
	JNIEnv *env = j->env;
	if (!j->ask) return 8;
	jstring a = jstr(env, name), b = jstr(env, dest);
	int r = (*env)->CallStaticIntMethod(env, j->bridge, j->ask, j->task, a, (jlong) archive_entry_size(e),
			(jint) archive_entry_mtime(e), b, (jlong) st->st_size, (jint) st->st_mtime);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		r = 8;
	}
	(*env)->DeleteLocalRef(env, a);
	(*env)->DeleteLocalRef(env, b);
	return r;
}

/* TaskRegistry.addMessage(task, code, name): the code picks the message (2 wrong password,
 * 3 not an archive, 5 CRC, 6 data, 7 unsupported method, 8 no edit, 9 unexpected end,
 * 10 disk full, 200 access denied; 0 shows the text itself). */
static void report(JNIEnv *env, int task, int code, const char *name) {
	jclass c = (*env)->FindClass(env, "app/archive/TaskRegistry");
	if (c) {
		jmethodID m = (*env)->GetStaticMethodID(env, c, "addMessage", "(IILjava/lang/String;)Z");
		if (m) {
			jstring s = jstr(env, name);
			(*env)->CallStaticBooleanMethod(env, c, m, task, code, s);
			(*env)->DeleteLocalRef(env, s);
		}
		(*env)->DeleteLocalRef(env, c);
	}
	(*env)->ExceptionClear(env);
}

static int errno_code(int e) {
	return e == ENOSPC ? 10 : (e == EACCES || e == EPERM || e == EROFS) ? 200 : 6;
}

static int err_code(struct archive *a) {
	const char *m = archive_error_string(a);
	int e = archive_errno(a);
	if (e == ENOSPC || e == EACCES || e == EPERM || e == EROFS) return errno_code(e);
	if (m) {
		if (strcasestr(m, "passphrase") || strcasestr(m, "password")) return 2;
		if (strcasestr(m, "crc")) return 5;
		if (strcasestr(m, "truncat") || strcasestr(m, "premature") || strcasestr(m, "unexpected end")) return 9;
		if (strcasestr(m, "unrecognized archive") || strcasestr(m, "no such file")) return 3;
		if (strcasestr(m, "unsupported") || strcasestr(m, "not supported")) return 7;
	}
	return e == ENOENT ? 3 : 6;
}

/* ---------- names the engine can't open itself: /SAF/... and /uri/... ---------- */

static int is_virtual(const char *path) {
	return path && (!strncmp(path, "/SAF/", 5) || !strncmp(path, "/uri/", 5));
}

static jmethodID static_method(JNIEnv *env, jclass *c, const char *cls, const char *name, const char *sig) {
	*c = (*env)->FindClass(env, cls);
	return *c ? (*env)->GetStaticMethodID(env, *c, name, sig) : NULL;
}

/* A descriptor of path that the caller owns. The app's Java side opens the names the engine
 * can't: SAF.open for a /SAF/ name, ZAIO's content URI for a /uri/ name (its descriptor
 * detached); -1 (errno set) when it can't be opened. */
static int open_fd(JNIEnv *env, const char *path, int flags) {
	if (!is_virtual(path)) return open(path, flags | O_CLOEXEC, 0666);
	jclass c;
	jmethodID m;
	jstring jpath = jstr(env, path);
	int fd = -1;
	if (path[1] == 'S') {
		if ((m = static_method(env, &c, "ru/dornezo/zarchiver/io/SAF", "open", "(Ljava/lang/String;I)I")))
			fd = (*env)->CallStaticIntMethod(env, c, m, jpath, flags);
	} else if ((m = static_method(env, &c, "ru/dornezo/zarchiver/io/ZAIO", "toUri", "(Ljava/lang/String;)Landroid/net/Uri;"))) {
		jobject uri = (*env)->CallStaticObjectMethod(env, c, m, jpath);
		jmethodID mode = (*env)->GetStaticMethodID(env, c, "toOpenMode", "(I)Ljava/lang/String;");
		jmethodID open = (*env)->GetStaticMethodID(env, c, "openDescriptor",
				"(Landroid/net/Uri;Ljava/lang/String;)Landroid/os/ParcelFileDescriptor;");
		jobject jmode = uri && mode ? (*env)->CallStaticObjectMethod(env, c, mode, flags) : NULL;
		jobject pfd = jmode && open ? (*env)->CallStaticObjectMethod(env, c, open, uri, jmode) : NULL;
		jclass pc = pfd ? (*env)->GetObjectClass(env, pfd) : NULL;
		jmethodID detach = pc ? (*env)->GetMethodID(env, pc, "detachFd", "()I") : NULL;
		if (detach) fd = (*env)->CallIntMethod(env, pfd, detach);
		jobject refs[] = {uri, jmode, pfd, pc};
		for (int i = 0; i < 4; i++)
			if (refs[i]) (*env)->DeleteLocalRef(env, refs[i]);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		fd = -1;
	}
	if (c) (*env)->DeleteLocalRef(env, c);
	(*env)->DeleteLocalRef(env, jpath);
	if (fd < 0) errno = ENOENT;
	return fd;
}

/* lstat, for a /SAF/ name through SAF.stat (size, time in ms, file type). */
static int vstat(JNIEnv *env, const char *path, struct stat *st) {
	if (strncmp(path, "/SAF/", 5)) return lstat(path, st);
	jclass c;
	jmethodID m = static_method(env, &c, "ru/dornezo/zarchiver/io/SAF", "stat", "(Ljava/lang/String;)Lru/dornezo/zarchiver/io/SAF$STAT;");
	jstring jpath = jstr(env, path);
	jobject s = m ? (*env)->CallStaticObjectMethod(env, c, m, jpath) : NULL;
	(*env)->ExceptionClear(env);
	if (c) (*env)->DeleteLocalRef(env, c);
	(*env)->DeleteLocalRef(env, jpath);
	if (!s) {
		errno = ENOENT;
		return -1;
	}
	jclass sc = (*env)->GetObjectClass(env, s);
	memset(st, 0, sizeof *st);
	st->st_size = (*env)->GetLongField(env, s, (*env)->GetFieldID(env, sc, "size", "J"));
	st->st_mtime = (*env)->GetLongField(env, s, (*env)->GetFieldID(env, sc, "date", "J")) / 1000;
	st->st_mode = (*env)->GetIntField(env, s, (*env)->GetFieldID(env, sc, "perm", "I"));
	st->st_mode |= S_ISDIR(st->st_mode) ? 0755 : 0644;
	(*env)->DeleteLocalRef(env, sc);
	(*env)->DeleteLocalRef(env, s);
	return 0;
}

/* The size of an archive file; -1 when there is none. */
static int64_t arc_size(JNIEnv *env, const char *path) {
	struct stat st;
	int fd = is_virtual(path) ? open_fd(env, path, O_RDONLY) : -1;
	int ok = (fd >= 0 ? fstat(fd, &st) : stat(path, &st)) == 0 && S_ISREG(st.st_mode);
	if (fd >= 0) close(fd);
	return ok ? st.st_size : -1;
}

/* libarchive reads an opened descriptor through these; seeking only where the descriptor can. */
struct fdsrc { int fd; char buf[65536]; };

static la_ssize_t fd_read(struct archive *a, void *data, const void **buf) {
	struct fdsrc *s = data;
	la_ssize_t n;
	while ((n = read(s->fd, s->buf, sizeof s->buf)) < 0 && errno == EINTR);
	if (n < 0) archive_set_error(a, errno, "Read error");
	*buf = s->buf;
	return n;
}

static la_int64_t fd_seek(struct archive *a, void *data, la_int64_t offset, int whence) {
	off_t r = lseek(((struct fdsrc *) data)->fd, offset, whence);
	return r < 0 ? ARCHIVE_FATAL : r;
}

static int fd_close(struct archive *a, void *data) {
	close(((struct fdsrc *) data)->fd);
	free(data);
	return ARCHIVE_OK;
}

static int read_open_fd(struct archive *a, int fd) {
	struct stat st;
	struct fdsrc *s = malloc(sizeof *s);
	s->fd = fd;
	archive_read_set_read_callback(a, fd_read);
	if (fstat(fd, &st) == 0 && S_ISREG(st.st_mode)) archive_read_set_seek_callback(a, fd_seek);
	archive_read_set_close_callback(a, fd_close);
	archive_read_set_callback_data(a, s);
	return archive_read_open1(a);
}

/* ---------- reading ---------- */

static struct archive *open_reader(JNIEnv *env, const char *path, const char *password, int *code) {
	struct archive *a = archive_read_new();
	archive_read_support_filter_all(a);
	archive_read_support_format_zip(a);
	archive_read_support_format_7zip(a);
	archive_read_support_format_tar(a);
	archive_read_support_format_rar(a);
	archive_read_support_format_rar5(a);
	archive_read_support_format_cpio(a);
	archive_read_support_format_iso9660(a);
	archive_read_support_format_cab(a);
	archive_read_support_format_lha(a);
	archive_read_support_format_ar(a);
	archive_read_support_format_xar(a);
	char cp[16];
	/* switch 1: the code page of zip names not flagged as UTF-8 (0: libarchive's own choice) */
	snprintf(cp, sizeof cp, "CP%d", lib_options[1]);
	if (lib_options[1] > 0) archive_read_set_format_option(a, "zip", "hdrcharset", cp);
	if (password && *password) archive_read_add_passphrase(a, password);
	int fd = is_virtual(path) ? open_fd(env, path, O_RDONLY) : -1;
	if (is_virtual(path) && fd < 0) {
		*code = 3;
		archive_read_free(a);
		return NULL;
	}
	if ((fd >= 0 ? read_open_fd(a, fd) : archive_read_open_filename(a, path, 65536)) != ARCHIVE_OK) {
		*code = err_code(a);
		archive_read_free(a);
		return NULL;
	}
	return a;
}

static const char *format_name(struct archive *a) {
	static const char *names[] = {"zip", "7z", "tar", "rar", "cpio", "iso", "cab", "lha", "ar", "xar"};
	static const int codes[] = {ARCHIVE_FORMAT_ZIP, ARCHIVE_FORMAT_7ZIP, ARCHIVE_FORMAT_TAR, ARCHIVE_FORMAT_RAR,
			ARCHIVE_FORMAT_CPIO, ARCHIVE_FORMAT_ISO9660, ARCHIVE_FORMAT_CAB, ARCHIVE_FORMAT_LHA,
			ARCHIVE_FORMAT_AR, ARCHIVE_FORMAT_XAR};
	int f = archive_format(a) & ARCHIVE_FORMAT_BASE_MASK;
	if (f == ARCHIVE_FORMAT_RAR_V5) return "rar5";
	for (int i = 0; i < 10; i++)
		if (codes[i] == f) return names[i];
	return "";
}

/* ---------- writing: zip, 7z, tar with gzip/bzip2/xz ---------- */

struct wfmt { int format, filter; };

static int ends_with(const char *s, const char *suffix) {
	size_t a = strlen(s), b = strlen(suffix);
	return a >= b && strcasecmp(s + a - b, suffix) == 0;
}

static void fmt_from_name(const char *path, const char *type, struct wfmt *f) {
	static const char *suffix[] = {".tar.gz", ".tgz", ".tar.bz2", ".tbz2", ".tbz", ".tar.xz", ".txz", ".tar", ".7z", ".zip"};
	static const int fmt[] = {3, 3, 3, 3, 3, 3, 3, 3, 2, 1}, flt[] = {1, 1, 2, 2, 2, 3, 3, 0, 0, 0};
	static const char *types[] = {"gzip", "gz", "tgz", "bzip2", "bz2", "xz", "tar", "7z", "zip"};
	static const int tfmt[] = {3, 3, 3, 3, 3, 3, 3, 2, 1}, tflt[] = {1, 1, 1, 2, 2, 3, 0, 0, 0};
	f->format = 1;
	f->filter = 0;
	for (int i = 0; i < 10; i++)
		if (ends_with(path, suffix[i])) { f->format = fmt[i]; f->filter = flt[i]; return; }
	for (int i = 0; type && i < 9; i++)
		if (!strcasecmp(type, types[i])) { f->format = tfmt[i]; f->filter = tflt[i]; return; }
}

/* The existing archive's own format; 0 when it can't be written back (code 8). */
static int fmt_from_reader(struct archive *a, struct wfmt *f) {
	int fm = archive_format(a) & ARCHIVE_FORMAT_BASE_MASK, fl = archive_filter_code(a, 0);
	f->format = fm == ARCHIVE_FORMAT_ZIP ? 1 : fm == ARCHIVE_FORMAT_7ZIP ? 2 : fm == ARCHIVE_FORMAT_TAR ? 3 : 0;
	f->filter = fl == ARCHIVE_FILTER_NONE ? 0 : fl == ARCHIVE_FILTER_GZIP ? 1 : fl == ARCHIVE_FILTER_BZIP2 ? 2
			: fl == ARCHIVE_FILTER_XZ ? 3 : -1;
	return f->format && f->filter >= 0 && (f->format == 3 || f->filter == 0);
}

static struct archive *open_writer(const char *path, struct wfmt *f, struct opts *o, int *code) {
	struct archive *w = archive_write_new();
	char level[16];
	snprintf(level, sizeof level, "%d", o->level > 9 ? 9 : o->level);
	int pw = o->password && *o->password;
	*code = 7;
	if (f->format == 1) {
		archive_write_set_format_zip(w);
		/* switch 4: names flagged as UTF-8; else in switch 1's code page when one is set */
		char cp[16];
		snprintf(cp, sizeof cp, "CP%d", lib_options[1]);
		if (lib_options[4] || lib_options[1] > 0)
			archive_write_set_format_option(w, "zip", "hdrcharset", lib_options[4] ? "UTF-8" : cp);
		if (o->level == 0) archive_write_set_format_option(w, "zip", "compression", "store");
		else if (o->level > 0) archive_write_set_format_option(w, "zip", "compression-level", level);
		if (pw) {
			const char *enc = !o->em || strncasecmp(o->em, "aes", 3) ? "traditional"
					: strstr(o->em, "128") ? "aes128" : "aes256";
			if (archive_write_set_format_option(w, "zip", "encryption", enc) != ARCHIVE_OK
					|| archive_write_set_passphrase(w, o->password) != ARCHIVE_OK)
				goto fail;
		}
	} else if (pw) {
		goto fail; /* only zip is written encrypted */
	} else if (f->format == 2) {
		archive_write_set_format_7zip(w);
		if (o->level == 0) archive_write_set_format_option(w, "7zip", "compression", "copy");
		else if (o->level > 0) archive_write_set_format_option(w, "7zip", "compression-level", level);
	} else {
		archive_write_set_format_pax_restricted(w);
		if (f->filter == 1) archive_write_add_filter_gzip(w);
		else if (f->filter == 2) archive_write_add_filter_bzip2(w);
		else if (f->filter == 3) archive_write_add_filter_xz(w);
		if (f->filter && o->level > 0) archive_write_set_filter_option(w, NULL, "compression-level", level);
	}
	if (archive_write_open_filename(w, path) != ARCHIVE_OK) {
		*code = err_code(w);
		goto fail;
	}
	return w;
fail:
	archive_write_free(w);
	return NULL;
}

/* Files to add from disk, directories walked. */
struct add { char *src, *name; struct stat st; };
struct adds { struct add *v; int n, cap; int64_t bytes; };

static void collect_saf_dir(JNIEnv *env, int task, struct adds *l, const char *src, const char *name);

static void collect(JNIEnv *env, int task, struct adds *l, const char *src, const char *name) {
	struct stat st;
	if (vstat(env, src, &st) != 0) {
		report(env, task, errno == EACCES ? 200 : 0, src);
		return;
	}
	if (l->n == l->cap) l->v = realloc(l->v, (l->cap = l->cap * 2 + 16) * sizeof *l->v);
	l->v[l->n].src = strdup(src);
	l->v[l->n].name = strdup(name);
	l->v[l->n++].st = st;
	if (S_ISREG(st.st_mode)) l->bytes += st.st_size;
	if (!S_ISDIR(st.st_mode)) return;
	if (is_virtual(src)) {
		collect_saf_dir(env, task, l, src, name);
		return;
	}
	DIR *d = opendir(src);
	struct dirent *de;
	while (d && (de = readdir(d)) != NULL) {
		if (!strcmp(de->d_name, ".") || !strcmp(de->d_name, "..")) continue;
		char *s = join(src, de->d_name), *n = join(name, de->d_name);
		collect(env, task, l, s, n);
		free(s);
		free(n);
	}
	if (d) closedir(d);
}

/* The children of a /SAF/ folder, by SAF.opendir. */
static void collect_saf_dir(JNIEnv *env, int task, struct adds *l, const char *src, const char *name) {
	jclass c;
	jmethodID m = static_method(env, &c, "ru/dornezo/zarchiver/io/SAF", "opendir", "(Ljava/lang/String;)[Lru/dornezo/zarchiver/io/SAF$DIR;");
	jstring jpath = jstr(env, src);
	jobjectArray v = m ? (*env)->CallStaticObjectMethod(env, c, m, jpath) : NULL;
	(*env)->ExceptionClear(env);
	jclass dc = (*env)->FindClass(env, "ru/dornezo/zarchiver/io/SAF$DIR");
	jfieldID fname = dc ? (*env)->GetFieldID(env, dc, "name", "Ljava/lang/String;") : NULL;
	(*env)->ExceptionClear(env);
	for (jsize i = 0, n = v && fname ? (*env)->GetArrayLength(env, v) : 0; i < n; i++) {
		jobject d = (*env)->GetObjectArrayElement(env, v, i);
		jstring jn = (*env)->GetObjectField(env, d, fname);
		char *child = jutf8(env, jn), *s = join(src, child), *cn = join(name, child);
		collect(env, task, l, s, cn);
		free(child); free(s); free(cn);
		(*env)->DeleteLocalRef(env, jn);
		(*env)->DeleteLocalRef(env, d);
	}
	jobject refs[] = {c, v, dc};
	for (int i = 0; i < 3; i++)
		if (refs[i]) (*env)->DeleteLocalRef(env, refs[i]);
	(*env)->DeleteLocalRef(env, jpath);
}

static void free_adds(struct adds *l) {
	for (int i = 0; i < l->n; i++) { free(l->v[i].src); free(l->v[i].name); }
	free(l->v);
}

static int add_file(struct job *j, struct archive *w, struct add *a, int64_t *done) {
	struct archive_entry *e = archive_entry_new();
	char buf[65536];
	int fd = -1, ok = 1;
	archive_entry_copy_stat(e, &a->st);
	archive_entry_set_pathname_utf8(e, a->name);
	if (S_ISLNK(a->st.st_mode)) {
		ssize_t n = readlink(a->src, buf, sizeof buf - 1);
		buf[n > 0 ? n : 0] = 0;
		archive_entry_set_symlink_utf8(e, buf);
	}
	if (!S_ISREG(a->st.st_mode)) archive_entry_set_size(e, 0);
	else if ((fd = open_fd(j->env, a->src, O_RDONLY)) < 0) {
		report(j->env, j->task, errno == EACCES ? 200 : 0, a->src);
		archive_entry_free(e);
		return 0;
	}
	set_text(j, a->name);
	if (archive_write_header(w, e) < ARCHIVE_WARN) ok = 0;
	ssize_t n;
	while (ok && fd >= 0 && (n = read(fd, buf, sizeof buf)) > 0) {
		if (archive_write_data(w, buf, n) < 0) ok = 0;
		*done += n;
		set_progress(j, j->base + *done);
		if (cancelled(j->task)) ok = 0;
	}
	if (!ok && !cancelled(j->task)) report(j->env, j->task, err_code(w), a->name);
	if (fd >= 0) close(fd);
	archive_entry_free(e);
	return ok;
}

static int write_all(int fd, const char *p, size_t n);

/* Copies the local file from to the name to (created or truncated); 0 on an error (errno). */
static int copy_to(JNIEnv *env, const char *from, const char *to) {
	char buf[65536];
	int in = open(from, O_RDONLY | O_CLOEXEC), out = open_fd(env, to, O_WRONLY | O_CREAT | O_TRUNC), ok = in >= 0 && out >= 0;
	ssize_t n;
	while (ok && (n = read(in, buf, sizeof buf)) != 0)
		ok = n > 0 && write_all(out, buf, n) == 0;
	if (in >= 0) close(in);
	if (out >= 0 && close(out) != 0) ok = 0;
	return ok;
}

/*
 * Rewrites the archive through a temporary file: the old entries (less those deleted or
 * replaced, renamed ones under their new names), then the added files. A missing archive is
 * created in the format its name or -t gives.
 */
static jboolean update_archive(struct job *j, const char *arc, struct opts *o, struct adds *adds,
		char **del, const char *old_name, const char *new_name) {
	JNIEnv *env = j->env;
	struct archive *rd = NULL, *w;
	struct archive_entry *e = NULL;
	struct wfmt f;
	int r = ARCHIVE_EOF, code, ok = 1;
	int64_t done = 0, size = arc_size(env, arc);
	if (size > 0) {
		if (!(rd = open_reader(env, arc, o->password, &code))) {
			report(env, j->task, code, arc);
			return JNI_FALSE;
		}
		r = archive_read_next_header(rd, &e);
		if (r < ARCHIVE_WARN && r != ARCHIVE_EOF) {
			report(env, j->task, err_code(rd), arc);
			archive_read_free(rd);
			return JNI_FALSE;
		}
		if (r == ARCHIVE_EOF) fmt_from_name(arc, o->type, &f);
		else if (!fmt_from_reader(rd, &f)) {
			report(env, j->task, 8, arc);
			archive_read_free(rd);
			return JNI_FALSE;
		}
	} else {
		size = 0;
		fmt_from_name(arc, o->type, &f);
	}
	/* a /SAF/ or /uri/ archive is written to a local file, then copied over */
	char *tmp = malloc(strlen(arc) + 32);
	if (is_virtual(arc)) {
		strcpy(tmp, P_tmpdir "/zatmpXXXXXX");
		close(mkstemp(tmp));
	} else sprintf(tmp, "%s.zatmp", arc);
	if (!(w = open_writer(tmp, &f, o, &code))) {
		report(env, j->task, code, arc);
		if (rd) archive_read_free(rd);
		free(tmp);
		return JNI_FALSE;
	}
	j->total = size + adds->bytes;
	char *on = old_name ? norm(old_name) : NULL, *nn = new_name ? norm(new_name) : NULL;
	for (; ok && (r == ARCHIVE_OK || r == ARCHIVE_WARN); r = archive_read_next_header(rd, &e)) {
		char *name = norm(entry_name(e)), *renamed = NULL;
		int skip = !*name;
		for (int i = 0; !skip && del && del[i]; i++) {
			char *d = norm(del[i]);
			skip = !strcmp(name, d) || has_prefix_dir(name, d);
			free(d);
		}
		for (int i = 0; !skip && i < adds->n; i++)
			skip = !strcmp(name, adds->v[i].name);
		if (!skip && on && (!strcmp(name, on) || has_prefix_dir(name, on)))
			renamed = join(nn, name + strlen(on) + (name[strlen(on)] == '/'));
		if (!skip) {
			archive_entry_set_pathname_utf8(e, renamed ? renamed : name);
			set_text(j, renamed ? renamed : name);
			if (archive_write_header(w, e) < ARCHIVE_WARN) {
				report(env, j->task, err_code(w), name);
				ok = 0;
			}
			char buf[65536];
			la_ssize_t n;
			while (ok && (n = archive_read_data(rd, buf, sizeof buf)) != 0) {
				if (n < 0) {
					report(env, j->task, err_code(rd), name);
					ok = 0;
				} else if (archive_write_data(w, buf, n) < 0) {
					report(env, j->task, err_code(w), name);
					ok = 0;
				}
				set_progress(j, archive_filter_bytes(rd, -1));
				if (cancelled(j->task)) ok = 0;
			}
		}
		free(name);
		free(renamed);
	}
	if (ok && r < ARCHIVE_WARN) {
		report(env, j->task, err_code(rd), arc);
		ok = 0;
	}
	j->base = size;
	for (int i = 0; ok && i < adds->n; i++)
		ok = add_file(j, w, &adds->v[i], &done);
	if (archive_write_close(w) != ARCHIVE_OK && ok) {
		report(env, j->task, err_code(w), arc);
		ok = 0;
	}
	archive_write_free(w);
	if (rd) archive_read_free(rd);
	if (ok && (is_virtual(arc) ? !copy_to(env, tmp, arc) : rename(tmp, arc) != 0)) {
		report(env, j->task, errno_code(errno), arc);
		ok = 0;
	}
	if (!ok || is_virtual(arc)) unlink(tmp);
	free(tmp);
	free(on);
	free(nn);
	return ok && !cancelled(j->task);
}

/* ---------- extracting and testing ---------- */

/* A /SAF/ folder through SAF.mkdirs, a /SAF/ file removed through SAF.remove. */
static void saf_call(JNIEnv *env, const char *name, const char *path) {
	jclass c;
	int mk = !strcmp(name, "mkdirs");
	jmethodID m = static_method(env, &c, "ru/dornezo/zarchiver/io/SAF", name, mk ? "(Ljava/lang/String;I)I" : "(Ljava/lang/String;)I");
	jstring jpath = jstr(env, path);
	if (m && mk) (*env)->CallStaticIntMethod(env, c, m, jpath, 0);
	else if (m) (*env)->CallStaticIntMethod(env, c, m, jpath);
	(*env)->ExceptionClear(env);
	if (c) (*env)->DeleteLocalRef(env, c);
	(*env)->DeleteLocalRef(env, jpath);
}

static void vunlink(JNIEnv *env, const char *path) {
	if (is_virtual(path)) saf_call(env, "remove", path);
	else unlink(path);
}

static void mkdirs(JNIEnv *env, const char *path) {
	if (is_virtual(path)) {
		saf_call(env, "mkdirs", path);
		return;
	}
	char *p = strdup(path);
	for (char *s = strchr(p + 1, '/'); s; s = strchr(s + 1, '/')) {
		*s = 0;
		mkdir(p, 0755);
		*s = '/';
	}
	mkdir(p, 0755);
	free(p);
}

static int write_all(int fd, const char *p, size_t n) {
	while (n) {
		ssize_t w = write(fd, p, n);
		if (w < 0 && errno == EINTR) continue;
		if (w <= 0) return -1;
		p += w;
		n -= w;
	}
	return 0;
}

/* The written archive cut into volumes of size bytes, path.001, path.002, ... as 7-Zip's -v
 * writes them; the whole file is removed. 0 on a read or write error (errno). */
static int split_volumes(const char *arc, int64_t size) {
	char *name = malloc(strlen(arc) + 16), *buf = malloc(65536);
	int in = open(arc, O_RDONLY | O_CLOEXEC), ok = in >= 0;
	ssize_t r = 1;
	for (int n = 1; ok && r > 0; n++) {
		int out = -1;
		sprintf(name, "%s.%03d", arc, n);
		for (int64_t left = size; ok && left > 0 && (r = read(in, buf, left < 65536 ? left : 65536)) > 0; left -= r)
			if ((out < 0 && (out = open(name, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0666)) < 0) || write_all(out, buf, r) != 0)
				ok = 0;
		if (out >= 0) close(out);
		if (r < 0) ok = 0;
	}
	if (in >= 0) close(in);
	if (ok) unlink(arc);
	free(name);
	free(buf);
	return ok;
}

/* "a/b.txt" -> "a/b_1.txt", the first name that doesn't exist. */
static char *free_name(const char *path) {
	const char *slash = strrchr(path, '/'), *dot = strrchr(path, '.');
	if (!dot || (slash && dot < slash) || dot == (slash ? slash + 1 : path)) dot = path + strlen(path);
	char *r = malloc(strlen(path) + 16);
	struct stat st;
	for (int i = 1; i < 100000; i++) {
		sprintf(r, "%.*s_%d%s", (int) (dot - path), path, i, dot);
		if (lstat(r, &st) != 0) break;
	}
	return r;
}

/* Selected when there is no list, or the entry is a listed name (or lies in a listed folder),
 * the names read as full inner paths or as paths under -z. */
static int selected(const char *name, char **sel, const char *z) {
	if (!sel || !sel[0]) return 1;
	for (int i = 0; sel[i]; i++) {
		char *s = norm(sel[i]), *zs = z && *z ? join(z, s) : NULL;
		int hit = !strcmp(name, s) || has_prefix_dir(name, s) || (zs && (!strcmp(name, zs) || has_prefix_dir(name, zs)));
		free(s);
		free(zs);
		if (hit) return 1;
	}
	return 0;
}

/* The name under the destination: -z strips its folder (or, when -z names the entry itself,
 * the entry's folder). */
static const char *out_name(const char *name, const char *z) {
	if (z && *z && has_prefix_dir(name, z)) return name + strlen(z) + 1;
	if (z && *z && !strcmp(name, z)) {
		const char *s = strrchr(name, '/');
		return s ? s + 1 : name;
	}
	return name;
}

/* Makes the folder of *out and, where *out stands already, settles it as the overwrite answer
 * says: 2 to write (*out may now be a free name), 1 to skip the entry, 0 when the task is cancelled. */
static int settle_out(struct job *j, struct opts *o, const char *name, struct archive_entry *e, char **out) {
	JNIEnv *env = j->env;
	struct stat st;
	char *slash = strrchr(*out, '/');
	if (slash && slash != *out) {
		*slash = 0;
		mkdirs(env, *out);
		*slash = '/';
	}
	if (vstat(env, *out, &st) != 0) return 2;
	int a = o->yes ? 1 : j->all_answer;
	if (!a) {
		a = ask_overwrite(j, name, e, *out, &st);
		if (a & 16) j->all_answer = a & 15;
	}
	if (a & 8) {
		task_status[j->task] = CANCEL;
		return 0;
	}
	if (a & 4) {
		char *n = free_name(*out);
		free(*out);
		*out = n;
	} else if (!(a & 1) || S_ISDIR(st.st_mode)) return 1;
	else vunlink(env, *out);
	return 2;
}

static int extract_entry(struct job *j, struct archive *rd, struct archive_entry *e, const char *name,
		const char *dest, struct opts *o) {
	JNIEnv *env = j->env;
	char *out = join(dest, name), buf[65536];
	int ok = 1, fd = -1, type = archive_entry_filetype(e);
	if (type == AE_IFDIR) {
		mkdirs(env, out);
		free(out);
		return 1;
	}
	int settled = settle_out(j, o, name, e, &out);
	if (settled < 2) {
		free(out);
		return settled;
	}
	const char *hard = archive_entry_hardlink_utf8(e) ? archive_entry_hardlink_utf8(e) : archive_entry_hardlink(e);
	if (hard) {
		char *ln = norm(hard), *z = norm(o->zdir), *target = join(dest, out_name(ln, z));
		ok = link(target, out) == 0;
		free(ln);
		free(z);
		free(target);
	} else if (type == AE_IFLNK) {
		const char *t = archive_entry_symlink_utf8(e);
		ok = symlink(t ? t : archive_entry_symlink(e), out) == 0;
	} else if ((fd = is_virtual(out) ? open_fd(env, out, O_WRONLY | O_CREAT | O_TRUNC) : open(out, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC,
			archive_entry_perm(e) & 0777 ? (archive_entry_perm(e) & 0777) | 0600 : 0666)) < 0) {
		ok = 0;
	} else {
		la_ssize_t n;
		while ((n = archive_read_data(rd, buf, sizeof buf)) != 0) {
			if (n < 0) {
				report(env, j->task, err_code(rd), name);
				close(fd);
				vunlink(env, out);
				free(out);
				return -1;
			}
			if (write_all(fd, buf, n) != 0) {
				ok = 0;
				break;
			}
			set_progress(j, archive_filter_bytes(rd, -1));
			if (cancelled(j->task)) break;
		}
		struct timespec ts[2] = {{0, UTIME_OMIT}, {archive_entry_mtime(e), 0}};
		futimens(fd, ts);
		close(fd);
		if (cancelled(j->task)) vunlink(env, out);
	}
	if (!ok) {
		report(env, j->task, errno_code(errno), name);
		if (fd >= 0) vunlink(env, out);
	}
	free(out);
	return ok ? 1 : -2;
}

/* A tested archive's format (with its filter), file count and unpacked size go to
 * C2JBridge.jSetArchiveInfo. */
static void set_info(struct job *j, struct archive *rd, int files, int64_t size) {
	JNIEnv *env = j->env;
	char type[64];
	jmethodID m = (*env)->GetStaticMethodID(env, j->bridge, "jSetArchiveInfo", "(ILjava/lang/String;IJ)V");
	if (archive_filter_code(rd, 0) == ARCHIVE_FILTER_NONE) snprintf(type, sizeof type, "%s", format_name(rd));
	else snprintf(type, sizeof type, "%s (%s)", format_name(rd), archive_filter_name(rd, 0));
	if (m) {
		jstring s = jstr(env, type);
		(*env)->CallStaticVoidMethod(env, j->bridge, m, j->task, s, files, (jlong) size);
		(*env)->DeleteLocalRef(env, s);
	}
	(*env)->ExceptionClear(env);
}

/* Extracts (dest) or tests (dest NULL) the selected entries. */
static jboolean run_extract(struct job *j, const char *arc, struct opts *o, char **sel, const char *dest) {
	JNIEnv *env = j->env;
	struct archive_entry *e;
	char buf[65536];
	int code, ok = 1, r, files = 0;
	int64_t size = 0;
	struct archive *rd = open_reader(env, arc, o->password, &code);
	if (!rd) {
		report(env, j->task, code, arc);
		return JNI_FALSE;
	}
	j->total = arc_size(env, arc);
	char *z = o->zdir ? norm(o->zdir) : NULL;
	while (!cancelled(j->task) && ((r = archive_read_next_header(rd, &e)) == ARCHIVE_OK || r == ARCHIVE_WARN)) {
		char *name = norm(entry_name(e));
		int res = 1;
		if (*name && selected(name, sel, z) && *out_name(name, z)) {
			set_text(j, name);
			if (dest) {
				res = extract_entry(j, rd, e, out_name(name, z), dest, o);
			} else {
				la_ssize_t n;
				while ((n = archive_read_data(rd, buf, sizeof buf)) > 0 && !cancelled(j->task))
					set_progress(j, archive_filter_bytes(rd, -1));
				if (n < 0) {
					report(env, j->task, err_code(rd), name);
					res = -1;
				}
				if (archive_entry_filetype(e) != AE_IFDIR) { files++; size += archive_entry_size(e); }
			}
		}
		free(name);
		if (res <= 0) ok = 0;
		if (res == 0 || res == -2) break;
	}
	if (ok && !cancelled(j->task) && r != ARCHIVE_EOF && r < ARCHIVE_WARN) {
		report(env, j->task, err_code(rd), arc);
		ok = 0;
	}
	if (ok) set_progress(j, j->total);
	if (ok && !dest) set_info(j, rd, files, size);
	archive_read_free(rd);
	free(z);
	return ok && !cancelled(j->task);
}

/* ---------- encrypted 7z: handed to 7-Zip's `7z` command, which libarchive can't stand in for ---------- */

struct sz { pid_t pid; int out, err; };

/* Starts 7z with args (argv[0] "7z"), in cwd when given: its stdout is the pipe s->out, its
 * stderr a temp file s->err, its stdin /dev/null. TZ and LC_ALL make dates UTC and names UTF-8. */
static int sz_start(struct sz *s, const char **args, const char *cwd) {
	extern char **environ;
	char tmp[] = P_tmpdir "/zaerrXXXXXX";
	int p[2], n = 0, k = 0;
	s->pid = 0;
	if ((s->err = mkostemp(tmp, O_CLOEXEC)) < 0) return -1;
	unlink(tmp);
	if (pipe2(p, O_CLOEXEC) != 0) { close(s->err); return -1; }
	while (environ[n]) n++;
	char **env = calloc(n + 3, sizeof *env);
	for (int i = 0; i < n; i++)
		if (strncmp(environ[i], "TZ=", 3) && strncmp(environ[i], "LC_ALL=", 7)) env[k++] = environ[i];
	env[k++] = "TZ=UTC0";
	env[k] = "LC_ALL=C.UTF-8";
	posix_spawn_file_actions_t fa;
	posix_spawnattr_t at;
	sigset_t none;
	sigemptyset(&none);
	posix_spawnattr_init(&at);
	posix_spawnattr_setsigmask(&at, &none);
	posix_spawnattr_setflags(&at, POSIX_SPAWN_SETSIGMASK);
	posix_spawn_file_actions_init(&fa);
	posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
	posix_spawn_file_actions_adddup2(&fa, p[1], 1);
	posix_spawn_file_actions_adddup2(&fa, s->err, 2);
	if (cwd) posix_spawn_file_actions_addchdir_np(&fa, cwd);
	int r = posix_spawnp(&s->pid, "7z", &fa, &at, (char **) args, env);
	posix_spawn_file_actions_destroy(&fa);
	posix_spawnattr_destroy(&at);
	free(env);
	close(p[1]);
	s->out = p[0];
	if (r != 0) {
		s->pid = 0;
		close(p[0]);
		close(s->err);
		return -1;
	}
	return 0;
}

/* The engine's code for 7z's error text (as err_code reads libarchive's). */
static int sz_code(const char *m) {
	if (strcasestr(m, "password")) return 2;
	if (strcasestr(m, "crc failed")) return 5;
	if (strcasestr(m, "unexpected end")) return 9;
	if (strcasestr(m, "as archive") || strcasestr(m, "is not archive")) return 3;
	if (strcasestr(m, "unsupported")) return 7;
	if (strcasestr(m, "no space")) return 10;
	if (strcasestr(m, "denied") || strcasestr(m, "not permitted")) return 200;
	return 6;
}

/* Waits for 7z (killed first when asked); 0 when it ended well, else the code of its errors. */
static int sz_end(struct sz *s, int kill_it) {
	char m[4096];
	int status = -1;
	if (s->pid <= 0) return 7;
	if (kill_it) kill(s->pid, SIGKILL);
	if (s->out >= 0) close(s->out);
	while (waitpid(s->pid, &status, 0) < 0 && errno == EINTR);
	s->pid = 0;
	ssize_t n = pread(s->err, m, sizeof m - 1, 0);
	close(s->err);
	m[n > 0 ? n : 0] = 0;
	return WIFEXITED(status) && WEXITSTATUS(status) == 0 ? 0 : sz_code(m);
}

/* "-p<password>": 7z is always given one (an empty one where none is known), so it never asks. */
static char *sz_pw(const char *password) {
	char *s = malloc(strlen(password ? password : "") + 3);
	sprintf(s, "-p%s", password ? password : "");
	return s;
}

/* A local 7z that libarchive finds encrypted: its names, or an entry's data. */
static int sz_encrypted(JNIEnv *env, const char *path) {
	struct archive_entry *e;
	char sig[6];
	int code, r = ARCHIVE_OK, enc = 0, fd = is_virtual(path) ? -1 : open(path, O_RDONLY | O_CLOEXEC);
	int is7z = fd >= 0 && pread(fd, sig, 6, 0) == 6 && !memcmp(sig, "7z\xBC\xAF\x27\x1C", 6);
	if (fd >= 0) close(fd);
	struct archive *a = is7z ? open_reader(env, path, NULL, &code) : NULL;
	if (!a) return 0;
	while (!enc && (r = archive_read_next_header(a, &e)) >= ARCHIVE_WARN && r != ARCHIVE_EOF)
		enc = archive_entry_is_encrypted(e);
	if (r < ARCHIVE_WARN && archive_error_string(a) && strcasestr(archive_error_string(a), "encrypted")) enc = 1;
	archive_read_free(a);
	return enc;
}

struct sz_item { char *path; int64_t size, mtime; int flags; }; /* flags 1 dir, 2 encrypted, 4 link */

static void sz_free(struct sz_item *v, int n) {
	for (int i = 0; i < n; i++) free(v[i].path);
	free(v);
}

/* The entries of `7z l -slt`, in the archive's order; 0, or the code of 7z's errors. */
static int sz_list(const char *arc, const char *password, struct sz_item **v, int *n) {
	struct sz s;
	char *pw = sz_pw(password), *line = NULL;
	const char *args[] = {"7z", "l", "-slt", "-bd", pw, "--", arc, NULL};
	size_t cap = 0;
	int started = 0, room = 0;
	struct sz_item *it = NULL;
	*v = NULL;
	*n = 0;
	if (sz_start(&s, args, NULL) != 0) { free(pw); return 7; }
	FILE *f = fdopen(s.out, "r");
	if (f) s.out = -1;
	while (f && getline(&line, &cap, f) > 0) {
		line[strcspn(line, "\r\n")] = 0;
		if (!strcmp(line, "----------")) started = 1;
		else if (started && !strncmp(line, "Path = ", 7)) {
			if (*n == room) *v = realloc(*v, (room = room * 2 + 16) * sizeof **v);
			it = &(*v)[(*n)++];
			memset(it, 0, sizeof *it);
			it->path = norm(line + 7);
		} else if (!it) continue;
		else if (!strncmp(line, "Size = ", 7)) it->size = strtoll(line + 7, NULL, 10);
		else if (!strcmp(line, "Encrypted = +")) it->flags |= 2;
		else if (!strncmp(line, "Modified = ", 11)) {
			struct tm tm = {0};
			if (strptime(line + 11, "%Y-%m-%d %H:%M:%S", &tm)) it->mtime = timegm(&tm);
		} else if (!strncmp(line, "Attributes = ", 13)) {
			const char *a = line + 13, *sp = strchr(a, ' ');
			if (memchr(a, 'D', sp ? (size_t) (sp - a) : strlen(a))) it->flags |= 1;
			if (sp && sp[1] == 'l') it->flags |= 4;
		}
	}
	if (f) fclose(f);
	free(line);
	free(pw);
	return sz_end(&s, 0);
}

/* Runs 7z to its end; with a job, its progress ("NN% k + name" between backspaces) goes to the
 * job's callbacks and a cancel stops it. 0, or the code of its errors. */
static int sz_run(struct job *j, const char **args, const char *cwd) {
	struct sz s;
	char buf[4096], seg[1024];
	size_t len = 0;
	ssize_t n;
	if (sz_start(&s, args, cwd) != 0) return 7;
	for (;;) {
		struct pollfd pf = {s.out, POLLIN, 0};
		if (j && cancelled(j->task)) {
			sz_end(&s, 1);
			return 13;
		}
		if (poll(&pf, 1, 100) == 0) continue;
		if ((n = read(s.out, buf, sizeof buf)) <= 0) break;
		for (ssize_t i = 0; j && i < n; i++) {
			if (buf[i] != '\b' && buf[i] != '\r' && buf[i] != '\n') {
				if (len < sizeof seg - 1) seg[len++] = buf[i];
				continue;
			}
			seg[len] = 0;
			char *pct = strchr(seg, '%'), *name = strstr(seg, " + ");
			if (pct && len) {
				set_progress(j, atoi(seg));
				if (name) set_text(j, name + 3);
			}
			len = 0;
		}
	}
	return sz_end(&s, 0);
}

static int sz_unstage(const char *path, const struct stat *st, int flag, struct FTW *f) {
	return remove(path);
}

/* Compress or add into a 7z with a password: the files are staged under their names in the
 * archive (hard links, else copies) in a temp folder, whose contents `7z a` adds. */
static jboolean sz_add(struct job *j, const char *arc, struct opts *o, struct adds *l) {
	char stage[] = P_tmpdir "/zastageXXXXXX", *pw = sz_pw(o->password), level[16], buf[4096];
	const char *args[] = {"7z", "a", "-t7z", "-bso0", "-bsp1", "-spd", pw, level, "--", arc, ".", NULL};
	int code = mkdtemp(stage) ? 0 : -1;
	if (code) report(j->env, j->task, errno_code(errno), arc);
	snprintf(level, sizeof level, "-mx=%d", o->level < 0 ? 5 : o->level > 9 ? 9 : o->level);
	for (int i = 0; !code && i < l->n; i++) {
		struct add *a = &l->v[i];
		char *to = join(stage, a->name), *slash = strrchr(to, '/');
		ssize_t n = S_ISLNK(a->st.st_mode) ? readlink(a->src, buf, sizeof buf - 1) : 0;
		buf[n > 0 ? n : 0] = 0;
		*slash = 0;
		mkdirs(j->env, to);
		*slash = '/';
		if (S_ISDIR(a->st.st_mode) ? mkdir(to, 0755) != 0 && errno != EEXIST : S_ISLNK(a->st.st_mode) ? symlink(buf, to) != 0
				: link(a->src, to) != 0 && !copy_to(j->env, a->src, to)) {
			report(j->env, j->task, errno_code(errno), a->src);
			code = -1;
		}
		free(to);
	}
	for (int i = l->n - 1; !code && i >= 0; i--) { /* folders after what they hold */
		char *to = join(stage, l->v[i].name);
		struct timespec ts[2] = {{0, UTIME_OMIT}, l->v[i].st.st_mtim};
		utimensat(AT_FDCWD, to, ts, AT_SYMLINK_NOFOLLOW);
		free(to);
	}
	j->total = 100;
	set_text(j, arc);
	if (!code && (code = sz_run(j, args, stage)) && code != 13) report(j->env, j->task, code, arc);
	nftw(stage, sz_unstage, 16, FTW_DEPTH | FTW_PHYS);
	free(pw);
	return !code;
}

/* The next size bytes of the 7z's stream, written to dest/name (asking before one is replaced,
 * as extract_entry does) or, with no dest, only read. 1 done or skipped, 0 cancelled, -1 the
 * stream ended (7z failed), -2 a write failed (reported). */
static int sz_entry(struct job *j, int in, struct sz_item *it, const char *name, const char *dest,
		struct opts *o, int64_t *done) {
	JNIEnv *env = j->env;
	char *out = dest ? join(dest, name) : NULL, buf[65536];
	int fd = -1, res = 1, keep = dest != NULL;
	if (out) {
		struct archive_entry *e = archive_entry_new();
		archive_entry_set_size(e, it->size);
		archive_entry_set_mtime(e, it->mtime, 0);
		keep = settle_out(j, o, name, e, &out);
		archive_entry_free(e);
		if (!keep) {
			free(out);
			return 0;
		}
		keep = keep == 2;
	}
	int link = (it->flags & 4) && it->size < (int64_t) sizeof buf;
	size_t pos = 0;
	if (keep && !link && (fd = is_virtual(out) ? open_fd(env, out, O_WRONLY | O_CREAT | O_TRUNC)
			: open(out, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0666)) < 0) {
		report(env, j->task, errno_code(errno), name);
		res = -2;
	}
	for (int64_t left = it->size; res > 0 && left > 0; ) {
		ssize_t r = read(in, buf + pos, link || left < (int64_t) sizeof buf ? (size_t) left : sizeof buf);
		if (r <= 0) { /* 7z stopped: its errors tell why */
			res = -1;
			break;
		}
		left -= r;
		*done += r;
		if (link) pos += r;
		else if (fd >= 0 && write_all(fd, buf, r) != 0) {
			report(env, j->task, errno_code(errno), name);
			res = -2;
		}
		set_progress(j, *done);
		if (cancelled(j->task)) res = 0;
	}
	buf[pos] = 0;
	if (link && keep && res > 0 && symlink(buf, out) != 0) {
		report(env, j->task, errno_code(errno), name);
		res = -2;
	}
	if (fd >= 0) {
		struct timespec ts[2] = {{0, UTIME_OMIT}, {it->mtime, 0}};
		futimens(fd, ts);
		close(fd);
		if (res <= 0) vunlink(env, out);
	}
	free(out);
	return res;
}

/* Extracts (dest) or tests (dest NULL) the selected entries: the listing, then the data of all
 * of them from `7z x -so` in the listing's order. A wrong password is reported for the archive. */
static jboolean sz_extract(struct job *j, const char *arc, struct opts *o, char **sel, const char *dest) {
	JNIEnv *env = j->env;
	struct sz_item *v;
	struct sz s;
	int n, files = 0, res = 1, code = sz_list(arc, o->password, &v, &n);
	int64_t size = 0, done = 0;
	char *pw = sz_pw(o->password), *z = o->zdir ? norm(o->zdir) : NULL;
	const char *args[] = {"7z", "x", "-so", "-bd", pw, "--", arc, NULL};
	if (!code && sz_start(&s, args, NULL) != 0) code = 7;
	for (int i = 0; i < n; i++)
		if (!(v[i].flags & 1)) j->total += v[i].size;
	for (int i = 0; !code && res > 0 && i < n; i++) {
		struct sz_item *it = &v[i];
		int want = *it->path && selected(it->path, sel, z) && *out_name(it->path, z);
		if (want) set_text(j, it->path);
		if (it->flags & 1) {
			char *d = want && dest ? join(dest, out_name(it->path, z)) : NULL;
			if (d) mkdirs(env, d);
			free(d);
			continue;
		}
		res = sz_entry(j, s.out, it, out_name(it->path, z), want ? dest : NULL, o, &done);
		if (want && !dest) { files++; size += it->size; }
	}
	if (!code) {
		int end = sz_end(&s, res == 0 || res == -2);
		code = res == -1 && !end ? 6 : res == -1 || res > 0 ? end : 0;
	}
	if (code) report(env, j->task, code, arc);
	if (!code && res > 0) set_progress(j, j->total);
	if (!code && res > 0 && !dest) {
		jmethodID m = (*env)->GetStaticMethodID(env, j->bridge, "jSetArchiveInfo", "(ILjava/lang/String;IJ)V");
		jstring t = (*env)->NewStringUTF(env, "7z");
		if (m) (*env)->CallStaticVoidMethod(env, j->bridge, m, j->task, t, files, (jlong) size);
		(*env)->DeleteLocalRef(env, t);
		(*env)->ExceptionClear(env);
	}
	sz_free(v, n);
	free(pw);
	free(z);
	return !code && res > 0 && !cancelled(j->task);
}

/* A 7z with a password goes to 7z when the archive and its sources are local files. */
static int sz_writes(const char *arc, const char *dir, struct opts *o) {
	struct wfmt f;
	fmt_from_name(arc, o->type, &f);
	return o->password && *o->password && f.format == 2 && !is_virtual(arc) && !(dir && is_virtual(dir));
}

/* cList of an encrypted 7z: 7z's listing, a given password checked on the first encrypted file
 * (`7z t`). The cList result, or -1 when the archive isn't one. */
static int sz_listed(JNIEnv *env, jint task, jstring jarc, jstring jopts, jobject cache, jmethodID add, jmethodID info) {
	struct opts o;
	struct sz_item *v = NULL;
	char *arc = jutf8(env, jarc), *opts = jutf8(env, jopts);
	int n = 0, files = 0, code = -1;
	int64_t total = 0;
	parse_opts(opts, &o);
	if (arc && sz_encrypted(env, arc)) code = sz_list(arc, o.password, &v, &n);
	for (int i = 0; !code && o.password && *o.password && i < n; i++) {
		if ((v[i].flags & 3) != 2 || v[i].size <= 0) continue;
		char *pw = sz_pw(o.password);
		const char *args[] = {"7z", "t", "-bd", "-spd", pw, "--", arc, v[i].path, NULL};
		code = sz_run(NULL, args, NULL);
		free(pw);
		break;
	}
	for (int i = 0; !code && i < n && !cancelled(task); i++) {
		if (!*v[i].path) continue;
		jstring s = jstr(env, v[i].path);
		(*env)->CallVoidMethod(env, cache, add, s, (jlong) v[i].size, (jint) v[i].mtime, v[i].flags);
		(*env)->DeleteLocalRef(env, s);
		if (!(v[i].flags & 1)) { files++; total += v[i].size; }
	}
	if (!code) {
		jstring fmt = (*env)->NewStringUTF(env, "7z");
		(*env)->CallVoidMethod(env, cache, info, fmt, jarc, files, (jlong) total, 100);
		(*env)->DeleteLocalRef(env, fmt);
	}
	(*env)->ExceptionClear(env);
	if (code > 0) code = code == 2 || code == 200 ? code : 3;
	if (code >= 0 && cancelled(task)) code = 13;
	sz_free(v, n);
	free_opts(&o);
	free(arc);
	free(opts);
	return code;
}

/* ---------- C2JBridge ---------- */

JNIEXPORT void JNICALL Java_ru_dornezo_zarchiver_archiver_C2JBridge_cSetStatus(JNIEnv *env, jclass cls, jint task, jint status) {
	if (task >= 0 && task < MAX_TASKS) task_status[task] = status;
}

/* The engine's switches: 1 the code page of zip names (0 automatic), 4 zip names written as UTF-8. */
JNIEXPORT void JNICALL Java_ru_dornezo_zarchiver_archiver_C2JBridge_cSetOption(JNIEnv *env, jclass cls, jint key, jint value) {
	if (key >= 0 && key < 16) lib_options[key] = value;
}

JNIEXPORT jint JNICALL Java_ru_dornezo_zarchiver_archiver_C2JBridge_cSetMTime(JNIEnv *env, jclass cls, jint fd, jint time) {
	struct timespec ts[2] = {{0, UTIME_OMIT}, {(unsigned int) time, 0}};
	return futimens(fd, ts) == 0 ? 0 : errno;
}

/* Files named relative to dir keep their relative path; absolute ones are stored by name. */
static void collect_list(JNIEnv *env, int task, struct adds *l, const char *files, const char *dir, const char *spp) {
	int n;
	char **v = split_list(files, &n), *prefix = norm(spp);
	for (int i = 0; i < n; i++) {
		const char *base = strrchr(v[i], '/');
		char *src = v[i][0] == '/' ? strdup(v[i]) : join(dir ? dir : "", v[i]);
		char *rel = norm(v[i][0] == '/' ? base + 1 : v[i]), *name = join(prefix, rel);
		if (*rel) collect(env, task, l, src, name);
		free(src);
		free(rel);
		free(name);
	}
	free(prefix);
	free_list(v);
}

static jboolean add_files(JNIEnv *env, jclass cls, jint task, jstring jarc, jstring jopts, jstring jfiles, jstring jdir) {
	struct job j;
	struct opts o;
	struct adds l = {0};
	job_init(&j, env, cls, task);
	char *arc = jutf8(env, jarc), *opts = jutf8(env, jopts), *files = jutf8(env, jfiles), *dir = jutf8(env, jdir);
	parse_opts(opts, &o);
	collect_list(env, task, &l, files, dir, o.spp);
	jboolean ok = arc && (sz_writes(arc, dir, &o) ? sz_add(&j, arc, &o, &l) : update_archive(&j, arc, &o, &l, NULL, NULL, NULL));
	if (ok && o.volume > 0 && !split_volumes(arc, o.volume)) {
		report(env, task, errno_code(errno), arc);
		ok = JNI_FALSE;
	}
	free_adds(&l);
	free_opts(&o);
	free(arc); free(opts); free(files); free(dir);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_ru_dornezo_zarchiver_archiver_C2JBridge_cCompress(JNIEnv *env, jclass cls, jint task,
		jstring arc, jstring opts, jstring files, jstring dir) {
	return add_files(env, cls, task, arc, opts, files, dir);
}

JNIEXPORT jboolean JNICALL Java_ru_dornezo_zarchiver_archiver_C2JBridge_cAddFiles(JNIEnv *env, jclass cls, jint task,
		jstring arc, jstring opts, jstring files, jstring dir) {
	return add_files(env, cls, task, arc, opts, files, dir);
}

JNIEXPORT jboolean JNICALL Java_ru_dornezo_zarchiver_archiver_C2JBridge_cRename(JNIEnv *env, jclass cls, jint task,
		jstring jarc, jstring jopts, jstring jold, jstring jnew) {
	struct job j;
	struct opts o;
	struct adds l = {0};
	job_init(&j, env, cls, task);
	char *arc = jutf8(env, jarc), *opts = jutf8(env, jopts), *old = jutf8(env, jold), *new = jutf8(env, jnew);
	parse_opts(opts, &o);
	jboolean ok = arc && old && new && update_archive(&j, arc, &o, &l, NULL, old, new);
	free_opts(&o);
	free(arc); free(opts); free(old); free(new);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_ru_dornezo_zarchiver_archiver_C2JBridge_cDelete(JNIEnv *env, jclass cls, jint task,
		jstring jarc, jstring jopts, jstring jfiles) {
	struct job j;
	struct opts o;
	struct adds l = {0};
	int n;
	job_init(&j, env, cls, task);
	char *arc = jutf8(env, jarc), *opts = jutf8(env, jopts), *files = jutf8(env, jfiles);
	char **del = split_list(files, &n);
	parse_opts(opts, &o);
	jboolean ok = arc && n > 0 && update_archive(&j, arc, &o, &l, del, NULL, NULL);
	free_list(del);
	free_opts(&o);
	free(arc); free(opts); free(files);
	return ok;
}

static jboolean extract_or_test(JNIEnv *env, jclass cls, jint task, jstring jarc, jstring jopts, jstring jfiles, jstring jdest) {
	struct job j;
	struct opts o;
	int n;
	job_init(&j, env, cls, task);
	char *arc = jutf8(env, jarc), *opts = jutf8(env, jopts), *files = jutf8(env, jfiles), *dest = jutf8(env, jdest);
	char **sel = split_list(files, &n);
	parse_opts(opts, &o);
	if (dest) mkdirs(env, dest);
	jboolean ok = arc && (sz_encrypted(env, arc) ? sz_extract(&j, arc, &o, sel, dest) : run_extract(&j, arc, &o, sel, dest));
	free_list(sel);
	free_opts(&o);
	free(arc); free(opts); free(files); free(dest);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_ru_dornezo_zarchiver_archiver_C2JBridge_cExtract(JNIEnv *env, jclass cls, jint task,
		jstring arc, jstring opts, jstring files, jstring dest) {
	if (!dest) return JNI_FALSE;
	return extract_or_test(env, cls, task, arc, opts, files, dest);
}

JNIEXPORT jboolean JNICALL Java_ru_dornezo_zarchiver_archiver_C2JBridge_cTest(JNIEnv *env, jclass cls, jint task,
		jstring arc, jstring opts, jstring files) {
	return extract_or_test(env, cls, task, arc, opts, files, NULL);
}

/* Fills C2JBridge.activeArchive: addEntry(path, size, mtime seconds, flags 1 dir | 2 encrypted
 * | 4 link), then setArchiveInfo. A given password is checked on the first encrypted entry. */
JNIEXPORT jint JNICALL Java_ru_dornezo_zarchiver_archiver_C2JBridge_cList(JNIEnv *env, jclass cls, jint task,
		jstring jarc, jstring jopts) {
	jfieldID fid = (*env)->GetStaticFieldID(env, cls, "activeArchive", "Larchive/cache/ArchiveCache;");
	jobject cache = fid ? (*env)->GetStaticObjectField(env, cls, fid) : NULL;
	jclass cc = (*env)->FindClass(env, "archive/cache/ArchiveCache");
	jmethodID add = cc ? (*env)->GetMethodID(env, cc, "addEntry", "(Ljava/lang/String;JII)V") : NULL;
	jmethodID info = cc ? (*env)->GetMethodID(env, cc, "setArchiveInfo", "(Ljava/lang/String;Ljava/lang/String;IJI)V") : NULL;
	(*env)->ExceptionClear(env);
	if (!cache || !add || !info) return 13;
	if (task >= 0 && task < MAX_TASKS) task_status[task] = 0;
	int szc = sz_listed(env, task, jarc, jopts, cache, add, info);
	if (szc >= 0) return szc;
	struct opts o;
	struct archive_entry *e;
	char *arc = jutf8(env, jarc), *opts = jutf8(env, jopts), buf[4096];
	int code = 3, r = ARCHIVE_FATAL, files = 0, checked = 0, seen = 0;
	int64_t total = 0;
	parse_opts(opts, &o);
	struct archive *rd = arc ? open_reader(env, arc, o.password, &code) : NULL;
	if (!rd) goto done;
	code = 0;
	while ((r = archive_read_next_header(rd, &e)) == ARCHIVE_OK || r == ARCHIVE_WARN) {
		jobject now = (++seen & 63) == 0 ? (*env)->GetStaticObjectField(env, cls, fid) : cache;
		int same = (*env)->IsSameObject(env, cache, now);
		if (now != cache) (*env)->DeleteLocalRef(env, now);
		if (cancelled(task) || !same) {
			code = 13;
			goto done;
		}
		int type = archive_entry_filetype(e), enc = archive_entry_is_encrypted(e);
		int flags = (type == AE_IFDIR ? 1 : 0) | (enc ? 2 : 0) | (type == AE_IFLNK ? 4 : 0);
		int64_t size = type == AE_IFDIR ? 0 : archive_entry_size(e);
		if (enc && !checked && o.password && *o.password && size > 0 && type == AE_IFREG) {
			checked = 1;
			if (archive_read_data(rd, buf, sizeof buf) < 0 && err_code(rd) == 2) {
				code = 2;
				goto done;
			}
		}
		char *name = norm(entry_name(e));
		if (*name) {
			jstring s = jstr(env, name);
			(*env)->CallVoidMethod(env, cache, add, s, (jlong) size, (jint) archive_entry_mtime(e), flags);
			(*env)->DeleteLocalRef(env, s);
			if (type != AE_IFDIR) { files++; total += size; }
		}
		free(name);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env);
			code = 3;
			goto done;
		}
	}
	if (r != ARCHIVE_EOF) {
		code = err_code(rd);
		code = code == 2 || code == 200 ? code : 3;
	}
	jstring fmt = (*env)->NewStringUTF(env, format_name(rd));
	(*env)->CallVoidMethod(env, cache, info, fmt, jarc, files, (jlong) total, 100);
	(*env)->ExceptionClear(env);
done:
	if (rd) archive_read_free(rd);
	free_opts(&o);
	free(arc);
	free(opts);
	return code;
}

/* ---------- NArc: one open archive, entries by index, one entry streamed through a pipe ---------- */

struct item { char *path; int64_t size, mtime; };

struct narc {
	char *path, *password;
	struct item *items;
	int count, cap;
	struct archive *rd; /* forward-only reader for streams */
	int next;           /* index of the header rd reads next */
	pthread_mutex_t mu;
	pthread_cond_t cv;
	int active, fd;
	volatile int cancel;
	jlong token, last_token;
	char *pre;
	size_t pre_len;
	int sz;            /* an encrypted 7z: entries streamed by 7z (child) */
	struct sz child;
};

static void throw_new(JNIEnv *env, const char *cls) {
	jclass c = (*env)->FindClass(env, cls);
	jmethodID m = c ? (*env)->GetMethodID(env, c, "<init>", "()V") : NULL;
	jobject ex = m ? (*env)->NewObject(env, c, m) : NULL;
	if (ex) (*env)->Throw(env, ex);
}

/* An open archive's handle, owning path and password. */
static struct narc *narc_new(char *path, char *password) {
	struct narc *h = calloc(1, sizeof *h);
	h->path = path;
	h->password = password;
	h->fd = -1;
	pthread_mutex_init(&h->mu, NULL);
	pthread_cond_init(&h->cv, NULL);
	return h;
}

/* An encrypted 7z's entries from 7z's listing; a wrong password throws NArcPasswordException. */
static jlong sz_open(JNIEnv *env, char *path, char *password) {
	struct sz_item *v;
	int n, code = sz_list(path, password, &v, &n);
	if (code) {
		if (code == 2) throw_new(env, "ru/dornezo/zarchiver/archiver/NArc$NArcPasswordException");
		sz_free(v, n);
		free(path);
		free(password);
		return 0;
	}
	struct narc *h = narc_new(path, password);
	h->sz = 1;
	h->items = calloc(n + 1, sizeof *h->items);
	for (int i = 0; i < n; i++) {
		h->items[i].path = v[i].path;
		h->items[i].size = v[i].flags & 1 ? -2 : v[i].size;
		h->items[i].mtime = v[i].mtime * 1000;
	}
	h->count = h->cap = n;
	free(v);
	return (jlong) (intptr_t) h;
}

JNIEXPORT jlong JNICALL Java_ru_dornezo_zarchiver_archiver_NArc_cArchiveOpen(JNIEnv *env, jclass cls, jstring jpath,
		jstring format, jstring jpassword) {
	int code, r;
	struct archive_entry *e;
	char *path = jutf8(env, jpath), *password = jutf8(env, jpassword);
	if (path && sz_encrypted(env, path)) return sz_open(env, path, password);
	struct archive *a = path ? open_reader(env, path, password, &code) : NULL;
	if (!a || ((r = archive_read_next_header(a, &e)) < ARCHIVE_WARN && r != ARCHIVE_EOF)) {
		if (a) archive_read_free(a);
		free(path);
		free(password);
		return 0;
	}
	struct narc *h = narc_new(path, password);
	for (; r == ARCHIVE_OK || r == ARCHIVE_WARN; r = archive_read_next_header(a, &e)) {
		if (h->count == h->cap) h->items = realloc(h->items, (h->cap = h->cap * 2 + 64) * sizeof *h->items);
		struct item *it = &h->items[h->count++];
		it->path = norm(entry_name(e));
		it->size = archive_entry_filetype(e) == AE_IFDIR ? -2 : archive_entry_size(e);
		it->mtime = (int64_t) archive_entry_mtime(e) * 1000;
	}
	archive_read_free(a);
	return (jlong) (intptr_t) h;
}

JNIEXPORT jint JNICALL Java_ru_dornezo_zarchiver_archiver_NArc_cGetItemCount(JNIEnv *env, jclass cls, jlong handle) {
	return ((struct narc *) (intptr_t) handle)->count;
}

static int find_item(JNIEnv *env, struct narc *h, jint index, jstring jpath) {
	if (index >= 0) return index < h->count ? index : -1;
	char *p = jutf8(env, jpath), *n = p ? norm(p) : NULL;
	int found = -1;
	for (int i = 0; n && i < h->count && found < 0; i++)
		if (!strcmp(h->items[i].path, n)) found = i;
	free(p);
	free(n);
	return found;
}

JNIEXPORT jobject JNICALL Java_ru_dornezo_zarchiver_archiver_NArc_cGetItem(JNIEnv *env, jclass cls, jlong handle,
		jint index, jstring path) {
	struct narc *h = (struct narc *) (intptr_t) handle;
	int i = find_item(env, h, index, path);
	if (i < 0) return NULL;
	jclass c = (*env)->FindClass(env, "ru/dornezo/zarchiver/archiver/NArc$NArcItem");
	jmethodID m = c ? (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;JJ)V") : NULL;
	if (!m) return NULL;
	jstring s = jstr(env, h->items[i].path);
	return (*env)->NewObject(env, c, m, s, (jlong) h->items[i].size, (jlong) h->items[i].mtime);
}

/* Writes the entry into the pipe; the reader closing its end, or cCancel, ends it. */
static int pipe_write(struct narc *h, const char *p, size_t n) {
	while (n) {
		ssize_t w = write(h->fd, p, n);
		if (w > 0) { p += w; n -= w; continue; }
		if (w < 0 && errno != EAGAIN && errno != EINTR) return -1;
		struct pollfd pf = {h->fd, POLLOUT, 0};
		poll(&pf, 1, 100);
		if (h->cancel) return -1;
	}
	return 0;
}

static void *stream_writer(void *arg) {
	struct narc *h = arg;
	char buf[65536];
	sigset_t set;
	sigemptyset(&set);
	sigaddset(&set, SIGPIPE);
	pthread_sigmask(SIG_BLOCK, &set, NULL);
	int ok = pipe_write(h, h->pre, h->pre_len) == 0;
	la_ssize_t n;
	while (ok && !h->cancel && (n = !h->sz ? archive_read_data(h->rd, buf, sizeof buf)
			: h->child.pid > 0 ? read(h->child.out, buf, sizeof buf) : 0) > 0)
		ok = pipe_write(h, buf, n) == 0;
	if (h->child.pid > 0) sz_end(&h->child, 1);
	close(h->fd);
	pthread_mutex_lock(&h->mu);
	h->fd = -1;
	h->active = 0;
	pthread_cond_broadcast(&h->cv);
	pthread_mutex_unlock(&h->mu);
	return NULL;
}

static void stop_writer(struct narc *h) {
	pthread_mutex_lock(&h->mu);
	h->cancel = 1;
	while (h->active) pthread_cond_wait(&h->cv, &h->mu);
	h->cancel = 0;
	pthread_mutex_unlock(&h->mu);
}

/* The first 64 KiB of an encrypted 7z's entry from `7z x -so`; 7z is left running in h->child
 * for the writer when more follows. A wrong password throws NArcPasswordException. */
static int sz_pre(JNIEnv *env, struct narc *h, int i) {
	char *pw = sz_pw(h->password);
	const char *args[] = {"7z", "x", "-so", "-bd", "-spd", pw, "--", h->path, h->items[i].path, NULL};
	ssize_t n = 0;
	int code = sz_start(&h->child, args, NULL);
	free(pw);
	if (code) return 0;
	free(h->pre);
	h->pre = malloc(65536);
	h->pre_len = 0;
	while (h->pre_len < 65536 && (n = read(h->child.out, h->pre + h->pre_len, 65536 - h->pre_len)) > 0)
		h->pre_len += n;
	if (n > 0) return 1;
	if ((code = sz_end(&h->child, 0)) == 2) throw_new(env, "ru/dornezo/zarchiver/archiver/NArc$NArcPasswordException");
	return !code;
}

/* {read fd of a pipe a thread fills with the entry, size, token for cWaitEndStream}. The
 * reader only goes forward: an entry behind it throws NArcStreamOutsidePipePosition. */
JNIEXPORT jlongArray JNICALL Java_ru_dornezo_zarchiver_archiver_NArc_cGetStream(JNIEnv *env, jclass cls, jlong handle,
		jint index, jstring path) {
	struct narc *h = (struct narc *) (intptr_t) handle;
	struct archive_entry *e = NULL;
	int i = find_item(env, h, index, path), code, fds[2];
	if (i < 0 || h->items[i].size == -2) return NULL;
	stop_writer(h);
	if (h->sz) {
		if (!sz_pre(env, h, i)) return NULL;
		goto stream;
	}
	if (!h->rd) {
		if (!(h->rd = open_reader(env, h->path, h->password, &code))) return NULL;
		h->next = 0;
	}
	if (i < h->next) {
		throw_new(env, "ru/dornezo/zarchiver/archiver/NArc$NArcStreamOutsidePipePosition");
		return NULL;
	}
	while (h->next <= i) {
		int r = archive_read_next_header(h->rd, &e);
		if (r < ARCHIVE_WARN) return NULL;
		h->next++;
	}
	free(h->pre);
	h->pre = malloc(65536);
	la_ssize_t n = archive_read_data(h->rd, h->pre, 65536);
	if (n < 0) {
		if (err_code(h->rd) == 2) throw_new(env, "ru/dornezo/zarchiver/archiver/NArc$NArcPasswordException");
		return NULL;
	}
	h->pre_len = n;
stream:
	if (pipe2(fds, O_CLOEXEC) != 0) return NULL;
	fcntl(fds[1], F_SETFL, O_NONBLOCK);
	h->fd = fds[1];
	h->token = ++h->last_token;
	h->active = 1;
	pthread_t t;
	if (pthread_create(&t, NULL, stream_writer, h) != 0) {
		h->active = 0;
		close(fds[0]);
		close(fds[1]);
		return NULL;
	}
	pthread_detach(t);
	jlong v[3] = {fds[0], h->items[i].size, h->token};
	jlongArray arr = (*env)->NewLongArray(env, 3);
	(*env)->SetLongArrayRegion(env, arr, 0, 3, v);
	return arr;
}

JNIEXPORT void JNICALL Java_ru_dornezo_zarchiver_archiver_NArc_cCancel(JNIEnv *env, jclass cls, jlong handle) {
	((struct narc *) (intptr_t) handle)->cancel = 1;
}

JNIEXPORT void JNICALL Java_ru_dornezo_zarchiver_archiver_NArc_cWaitEndStream(JNIEnv *env, jclass cls, jlong handle, jlong token) {
	struct narc *h = (struct narc *) (intptr_t) handle;
	pthread_mutex_lock(&h->mu);
	while (h->active && h->token == token) pthread_cond_wait(&h->cv, &h->mu);
	pthread_mutex_unlock(&h->mu);
}

JNIEXPORT void JNICALL Java_ru_dornezo_zarchiver_archiver_NArc_cClose(JNIEnv *env, jclass cls, jlong handle) {
	struct narc *h = (struct narc *) (intptr_t) handle;
	stop_writer(h);
	if (h->child.pid > 0) sz_end(&h->child, 1);
	if (h->rd) archive_read_free(h->rd);
	for (int i = 0; i < h->count; i++) free(h->items[i].path);
	free(h->items);
	free(h->pre);
	free(h->path);
	free(h->password);
	pthread_mutex_destroy(&h->mu);
	pthread_cond_destroy(&h->cv);
	free(h);
}

/* Replaces the comment of a zip archive (its end-of-central-directory record); -1 otherwise. */
JNIEXPORT jint JNICALL Java_ru_dornezo_zarchiver_archiver_NArc_cSetComment(JNIEnv *env, jclass cls, jlong handle, jstring jcomment) {
	struct narc *h = (struct narc *) (intptr_t) handle;
	char *comment = jutf8(env, jcomment);
	size_t len = comment ? strlen(comment) : 0;
	int fd = open_fd(env, h->path, O_RDWR), res = -1;
	struct stat st;
	if (fd >= 0 && len <= 0xFFFF && fstat(fd, &st) == 0 && st.st_size >= 22) {
		off_t from = st.st_size > 22 + 0xFFFF ? st.st_size - 22 - 0xFFFF : 0;
		size_t n = st.st_size - from;
		unsigned char *buf = malloc(n);
		if (pread(fd, buf, n, from) == (ssize_t) n) {
			for (ssize_t i = n - 22; i >= 0; i--) {
				if (memcmp(buf + i, "PK\5\6", 4) || (size_t) (i + 22 + buf[i + 20] + (buf[i + 21] << 8)) != n) continue;
				unsigned char l[2] = {len & 0xFF, len >> 8};
				off_t at = from + i + 20;
				if (pwrite(fd, l, 2, at) == 2 && pwrite(fd, comment ? comment : "", len, at + 2) == (ssize_t) len
						&& ftruncate(fd, at + 2 + len) == 0)
					res = 0;
				break;
			}
		}
		free(buf);
	}
	if (fd >= 0) close(fd);
	free(comment);
	return res;
}

/* ---------- MimeLib: a file's type by its content ---------- */

static int starts(const unsigned char *b, size_t n, size_t at, const char *sig, size_t len) {
	return n >= at + len && memcmp(b + at, sig, len) == 0;
}

static int is_text(const unsigned char *b, size_t n) {
	for (size_t i = 0; i < n; i++) {
		unsigned char c = b[i];
		if (c < 0x20 && c != '\t' && c != '\n' && c != '\r' && c != '\f') return 0;
		int k = c < 0x80 ? 0 : (c & 0xE0) == 0xC0 ? 1 : (c & 0xF0) == 0xE0 ? 2 : (c & 0xF8) == 0xF0 ? 3 : -1;
		if (k < 0) return 0;
		for (int j = 1; j <= k; j++)
			if (i + j < n && (b[i + j] & 0xC0) != 0x80) return 0;
		i += k;
	}
	return 1;
}

/* Codes as BitFlags.getFileType's (FileIconCache's slots): 1 archive, 2 disc image, 5 document,
 * 6 apk, 7 audio, 8 sheet, 9 picture, 10 slides, 11 text, 12 web, 13 pdf, 14 video, 15 book,
 * 16 xml, 17 rar, 18 zip, 19 7z; 0 unknown. */
static int content_type(const unsigned char *b, size_t n) {
	if (starts(b, n, 0, "PK\3\4", 4)) {
		if (starts(b, n, 30, "mimetypeapplication/epub+zip", 28)) return 15;
		if (memmem(b, n, "AndroidManifest.xml", 19) || memmem(b, n, "classes.dex", 11)) return 6;
		if (memmem(b, n, "word/", 5)) return 5;
		if (memmem(b, n, "xl/", 3)) return 8;
		if (memmem(b, n, "ppt/", 4)) return 10;
		return 18;
	}
	if (starts(b, n, 0, "7z\xBC\xAF\x27\x1C", 6)) return 19;
	if (starts(b, n, 0, "Rar!\x1A\x07", 6)) return 17;
	if (starts(b, n, 0, "\x1F\x8B", 2)
			|| starts(b, n, 0, "BZh", 3) || starts(b, n, 0, "\xFD" "7zXZ", 6) || starts(b, n, 0, "\x28\xB5\x2F\xFD", 4)
			|| starts(b, n, 0, "MSCF", 4) || starts(b, n, 257, "ustar", 5))
		return 1;
	if (starts(b, n, 0, "\x89PNG", 4) || starts(b, n, 0, "\xFF\xD8\xFF", 3) || starts(b, n, 0, "GIF8", 4)
			|| starts(b, n, 0, "BM", 2) || (starts(b, n, 0, "RIFF", 4) && starts(b, n, 8, "WEBP", 4))
			|| starts(b, n, 4, "ftypheic", 8) || starts(b, n, 4, "ftypmif1", 8) || starts(b, n, 0, "\0\0\1\0", 4))
		return 9;
	if (starts(b, n, 0, "%PDF", 4)) return 13;
	if (starts(b, n, 0, "ID3", 3) || starts(b, n, 0, "OggS", 4) || starts(b, n, 0, "fLaC", 4)
			|| (starts(b, n, 0, "RIFF", 4) && starts(b, n, 8, "WAVE", 4)) || starts(b, n, 4, "ftypM4A", 7)
			|| starts(b, n, 0, "#!AMR", 5) || starts(b, n, 0, "MThd", 4) || (n > 1 && b[0] == 0xFF && (b[1] & 0xE0) == 0xE0))
		return 7;
	if (starts(b, n, 4, "ftyp", 4) || starts(b, n, 0, "\x1A\x45\xDF\xA3", 4) || starts(b, n, 0, "FLV", 3)
			|| (starts(b, n, 0, "RIFF", 4) && starts(b, n, 8, "AVI ", 4)) || starts(b, n, 0, "\0\0\1\xBA", 4))
		return 14;
	if (starts(b, n, 60, "BOOKMOBI", 8) || starts(b, n, 0, "AT&TFORM", 8)) return 15;
	if (starts(b, n, 0, "{\\rtf", 5)) return 5;
	size_t s = starts(b, n, 0, "\xEF\xBB\xBF", 3) ? 3 : 0;
	while (s < n && (b[s] == ' ' || b[s] == '\t' || b[s] == '\r' || b[s] == '\n')) s++;
	if ((n - s >= 14 && !strncasecmp((const char *) b + s, "<!doctype html", 14))
			|| (n - s >= 5 && !strncasecmp((const char *) b + s, "<html", 5)))
		return 12;
	if (starts(b, n, s, "<?xml", 5)) return memmem(b, n, "<FictionBook", 12) ? 15 : 16;
	return n > 0 && is_text(b, n - (n == 4096 ? 4 : 0)) ? 11 : 0;
}

JNIEXPORT jint JNICALL Java_ru_dornezo_zarchiver_media_MimeLib_cGetType(JNIEnv *env, jclass cls, jstring jpath) {
	char *path = jutf8(env, jpath);
	unsigned char buf[4096];
	int fd = path ? open(path, O_RDONLY | O_CLOEXEC) : -1;
	ssize_t n = fd >= 0 ? pread(fd, buf, sizeof buf, 0) : -1;
	if (fd >= 0) close(fd);
	free(path);
	return n > 0 ? content_type(buf, n) : 0;
}
