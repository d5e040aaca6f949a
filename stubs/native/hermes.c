/*
 * Stand-in for the native libraries of net.jaldanix.SDK.libUniFileTransfer (Hermes,
 * FoldersTransport and HermesProxy), which can't be had here. Built into libHermes.so,
 * it holds every native method the class declares.
 *
 * The remote computer's disk is a folder on this machine, named by the system property
 * (or environment variable) hermes.server.root; its paths are Windows-style ("\" is its
 * root). Printers are devices: each subfolder of hermes.printer.root stands for one, and
 * printing copies the file into it. HermesDDS sign-in is a sign-in service: StartServer
 * runs a local proxy on 127.0.0.1 that accepts a login naming a device and a password.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <ftw.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <unistd.h>

#define FN(name) Java_net_jaldanix_SDK_libUniFileTransfer_##name

typedef struct { char **v; int n, cap; } list;
typedef struct { char *s; size_t n, cap; } buf;

static list g_upload, g_download;   /* server or local paths of the transfer under way */
static int g_next;                  /* the next file of that transfer */
static volatile int g_broken;       /* BreakFileTransfer was called */

static int g_proxy_fd = -1;
static pthread_t g_proxy_thread;

/* ---- small helpers ---- */

static void list_push(list *l, char *s)
{
	if (l->n == l->cap) {
		l->cap = l->cap ? l->cap * 2 : 16;
		l->v = realloc(l->v, l->cap * sizeof(char *));
	}
	l->v[l->n++] = s;
}

static void list_clear(list *l)
{
	for (int i = 0; i < l->n; i++)
		free(l->v[i]);
	l->n = 0;
}

static void put(buf *b, const char *s)
{
	size_t len = strlen(s);
	if (b->n + len + 1 > b->cap) {
		b->cap = (b->n + len + 1) * 2;
		b->s = realloc(b->s, b->cap);
	}
	memcpy(b->s + b->n, s, len + 1);
	b->n += len;
}

static void putf(buf *b, const char *fmt, ...)
{
	char tmp[64];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(tmp, sizeof tmp, fmt, ap);
	va_end(ap);
	put(b, tmp);
}

static void put_escaped(buf *b, const char *s)
{
	char c[2] = { 0, 0 };
	for (; *s; s++) {
		if (*s == '&') put(b, "&amp;");
		else if (*s == '<') put(b, "&lt;");
		else if (*s == '>') put(b, "&gt;");
		else { c[0] = *s; put(b, c); }
	}
}

static jstring result(JNIEnv *env, buf *b)
{
	jstring s = (*env)->NewStringUTF(env, b->s ? b->s : "");
	free(b->s);
	return s;
}

static char *jstr(JNIEnv *env, jstring js)
{
	if (js == NULL)
		return strdup("");
	const char *c = (*env)->GetStringUTFChars(env, js, NULL);
	char *s = strdup(c);
	(*env)->ReleaseStringUTFChars(env, js, c);
	return s;
}

/* A setting: the Java system property, else the environment variable of the same name. */
static char *setting(JNIEnv *env, const char *key)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, key));
	if (value != NULL)
		return jstr(env, value);
	const char *e = getenv(key);
	return strdup(e ? e : ".");
}

/* The local path of a Windows-style server path, joined to an optional name under it. */
static char *server_path(JNIEnv *env, const char *path, const char *name)
{
	char *root = setting(env, "hermes.server.root");
	size_t len = strlen(root) + strlen(path) + (name ? strlen(name) : 0) + 3;
	char *s = malloc(len);
	snprintf(s, len, "%s/%s%s%s", root, path, name ? "/" : "", name ? name : "");
	for (char *p = s; *p; p++)
		if (*p == '\\')
			*p = '/';
	free(root);
	return s;
}

static const char *entities[] = { "&amp;", "&lt;", "&gt;", "&quot;", "&apos;" };

/* Whether the server's XML parser refuses a request: an & that starts no entity, a < that starts no tag. */
static int refused(JNIEnv *env, jstring jxml)
{
	char *xml = jstr(env, jxml);
	int bad = 0;
	for (const char *p = xml; *p && !bad; p++) {
		bad = *p == '&';
		for (int i = 0; bad && i < 5; i++)
			bad = strncmp(p, entities[i], strlen(entities[i])) != 0;
		bad |= *p == '<' && !isalpha((unsigned char) p[1]) && p[1] != '/' && p[1] != '?';
	}
	free(xml);
	return bad;
}

/* Replaces the XML entities of s, a new string, by their characters. */
static char *unescaped(char *s)
{
	char *out = s;
	for (const char *p = s; *p;) {
		int i = 0;
		while (i < 5 && strncmp(p, entities[i], strlen(entities[i])) != 0)
			i++;
		*out++ = i < 5 ? "&<>\"'"[i] : *p;
		p += i < 5 ? strlen(entities[i]) : 1;
	}
	*out = 0;
	return s;
}

/* The text of <name>...</name> in xml, or "" when it has none. */
static char *tag(const char *xml, const char *name)
{
	char open[64], close[64];
	snprintf(open, sizeof open, "<%s>", name);
	snprintf(close, sizeof close, "</%s>", name);
	const char *a = strstr(xml, open), *z;
	if (a == NULL || (z = strstr(a += strlen(open), close)) == NULL)
		return strdup("");
	return unescaped(strndup(a, z - a));
}

/* The texts of the <Line> elements inside <section>...</section>. */
static void lines(const char *xml, const char *section, list *out)
{
	char *body = tag(xml, section);
	for (const char *p = body; (p = strstr(p, "<Line")) != NULL;) {
		const char *a = strchr(p, '>'), *z;
		if (a == NULL || (z = strstr(++a, "</Line>")) == NULL)
			break;
		list_push(out, unescaped(strndup(a, z - a)));
		p = z;
	}
	free(body);
}

static int is_dir(const char *path)
{
	struct stat st;
	return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static void make_dirs(const char *path)
{
	char *s = strdup(path);
	for (char *p = s + 1; *p; p++) {
		if (*p == '/') {
			*p = 0;
			mkdir(s, 0777);
			*p = '/';
		}
	}
	mkdir(s, 0777);
	free(s);
}

static void make_parent(const char *path)
{
	char *s = strdup(path), *slash = strrchr(s, '/');
	if (slash != NULL && slash != s) {
		*slash = 0;
		make_dirs(s);
	}
	free(s);
}

static int copy_file(const char *from, const char *to)
{
	int in = open(from, O_RDONLY), out, rc = 0;
	if (in < 0)
		return 1;
	make_parent(to);
	out = open(to, O_WRONLY | O_CREAT | O_TRUNC, 0666);
	if (out < 0) {
		close(in);
		return 1;
	}
	char chunk[65536];
	ssize_t n;
	while ((n = read(in, chunk, sizeof chunk)) > 0)
		if (write(out, chunk, n) != n) {
			rc = 1;
			break;
		}
	if (n < 0)
		rc = 1;
	close(in);
	close(out);
	return rc;
}

/* ---- session ---- */

JNIEXPORT void JNICALL FN(CreateClient)(JNIEnv *env, jobject self)
{
	list_clear(&g_upload);
	list_clear(&g_download);
	g_next = 0;
	g_broken = 0;
}

JNIEXPORT void JNICALL FN(ReleaseClient)(JNIEnv *env, jobject self)
{
	list_clear(&g_upload);
	list_clear(&g_download);
	free(g_upload.v);
	free(g_download.v);
	memset(&g_upload, 0, sizeof g_upload);
	memset(&g_download, 0, sizeof g_download);
}

static int has_credentials(JNIEnv *env, jstring user, jstring pwd)
{
	char *u = jstr(env, user), *p = jstr(env, pwd);
	int ok = *u && *p;
	free(u);
	free(p);
	return ok;
}

JNIEXPORT jint JNICALL FN(LoginViaIP)(JNIEnv *env, jobject self, jstring ip, jint port, jstring user, jstring pwd)
{
	return has_credentials(env, user, pwd) ? 0 : 1;
}

JNIEXPORT jstring JNICALL FN(SubmitHermes)(JNIEnv *env, jobject self, jstring host, jstring user, jstring pwd,
		jint port, jstring srId, jstring srPwd, jstring drId, jstring drName)
{
	char *h = jstr(env, host);
	int reached = *h;   /* no host: no connection, so no answer */
	free(h);
	if (!reached)
		return (*env)->NewStringUTF(env, "");
	return (*env)->NewStringUTF(env, has_credentials(env, user, pwd)
			? "<UniMSG><LOGIN>OK</LOGIN></UniMSG>" : "<UniMSG><LOGIN>NG</LOGIN></UniMSG>");
}

JNIEXPORT jstring JNICALL FN(MD5Encode)(JNIEnv *env, jobject self, jstring pwd)
{
	jclass md = (*env)->FindClass(env, "java/security/MessageDigest");
	jmethodID getInstance = (*env)->GetStaticMethodID(env, md, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;");
	jobject digest = (*env)->CallStaticObjectMethod(env, md, getInstance, (*env)->NewStringUTF(env, "MD5"));
	jclass str = (*env)->FindClass(env, "java/lang/String");
	jmethodID getBytes = (*env)->GetMethodID(env, str, "getBytes", "(Ljava/lang/String;)[B");
	jobject bytes = (*env)->CallObjectMethod(env, pwd, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
	jmethodID run = (*env)->GetMethodID(env, md, "digest", "([B)[B");
	jbyteArray hash = (*env)->CallObjectMethod(env, digest, run, bytes);
	jbyte b[16];
	(*env)->GetByteArrayRegion(env, hash, 0, 16, b);
	char hex[33];
	for (int i = 0; i < 16; i++)
		sprintf(hex + 2 * i, "%02x", (unsigned char) b[i]);
	return (*env)->NewStringUTF(env, hex);
}

/* ---- the server's disk ---- */

static void put_line(buf *b, const char *name, long long size)
{
	if (size < 0)
		put(b, "<Line>");
	else
		putf(b, "<Line Size=\"%lld\">", size);
	put_escaped(b, name);
	put(b, "</Line>");
}

/* Lists dir's folders and files under the Windows-style prefix; recursive also walks the folders. */
static void walk(const char *dir, const char *prefix, buf *folders, buf *files, int recursive)
{
	struct dirent **names;
	int n = scandir(dir, &names, NULL, alphasort);
	for (int i = 0; i < n; i++) {
		const char *name = names[i]->d_name;
		if (strcmp(name, ".") != 0 && strcmp(name, "..") != 0) {
			size_t len = strlen(dir) + strlen(prefix) + strlen(name) + 3;
			char *path = malloc(len), *rel = malloc(len);
			struct stat st;
			snprintf(path, len, "%s/%s", dir, name);
			snprintf(rel, len, "%s%s%s", prefix, *prefix ? "\\" : "", name);
			if (stat(path, &st) == 0 && S_ISDIR(st.st_mode)) {
				put_line(folders, rel, -1);
				if (recursive)
					walk(path, rel, folders, files, 1);
			} else if (stat(path, &st) == 0) {
				put_line(files, rel, (long long) st.st_size);
			}
			free(path);
			free(rel);
		}
		free(names[i]);
	}
	if (n >= 0)
		free(names);
}

static jstring directory_answer(JNIEnv *env, const char *source, buf *folders, buf *files)
{
	buf out = { 0 };
	put(&out, "<UniMSG><SourcePath>");
	put_escaped(&out, source);
	put(&out, "</SourcePath><Folders>");
	put(&out, folders->s ? folders->s : "");
	put(&out, "</Folders><Files>");
	put(&out, files->s ? files->s : "");
	put(&out, "</Files></UniMSG>");
	free(folders->s);
	free(files->s);
	return result(env, &out);
}

JNIEXPORT jstring JNICALL FN(QueryServerDirectory)(JNIEnv *env, jobject self, jstring jpath)
{
	char *path = jstr(env, jpath), *dir = server_path(env, path, NULL);
	buf folders = { 0 }, files = { 0 };
	walk(dir, "", &folders, &files, 0);
	jstring s = directory_answer(env, path, &folders, &files);
	free(dir);
	free(path);
	return s;
}

JNIEXPORT jint JNICALL FN(CheckServerDiskFreeSpace)(JNIEnv *env, jobject self, jstring jxml)
{
	if (refused(env, jxml))
		return 1;
	char *xml = jstr(env, jxml), *target = tag(xml, "TargetPath"), *total = tag(xml, "TotalSize");
	char *dir = server_path(env, target, NULL);
	struct statvfs vfs;
	int rc = statvfs(dir, &vfs) != 0 || (unsigned long long) vfs.f_bavail * vfs.f_frsize < strtoull(total, NULL, 10);
	free(dir);
	free(total);
	free(target);
	free(xml);
	return rc;
}

JNIEXPORT jint JNICALL FN(RequestUpload)(JNIEnv *env, jobject self, jstring jxml)
{
	if (refused(env, jxml))
		return 1;
	char *xml = jstr(env, jxml), *target = tag(xml, "TargetPath");
	list folders = { 0 }, files = { 0 };
	int rc = 0;
	lines(xml, "Folders", &folders);
	lines(xml, "Files", &files);
	for (int i = 0; i < folders.n; i++) {
		char *dir = server_path(env, target, folders.v[i]);
		make_dirs(dir);
		rc |= !is_dir(dir);
		free(dir);
	}
	list_clear(&g_upload);
	for (int i = 0; i < files.n; i++)
		list_push(&g_upload, server_path(env, target, files.v[i]));
	g_next = 0;
	g_broken = 0;
	list_clear(&folders);
	list_clear(&files);
	free(folders.v);
	free(files.v);
	free(target);
	free(xml);
	return rc;
}

/* Copies the next file of the transfer under way: to the server (upload) or from it. */
static jint next_file(JNIEnv *env, list *transfer, jstring jlocal, int upload)
{
	if (g_broken || g_next >= transfer->n)
		return 1;
	char *local = jstr(env, jlocal);
	const char *remote = transfer->v[g_next++];
	int rc = upload ? copy_file(local, remote) : copy_file(remote, local);
	free(local);
	return rc;
}

JNIEXPORT jint JNICALL FN(FileUpload)(JNIEnv *env, jobject self, jstring path)
{
	return next_file(env, &g_upload, path, 1);
}

JNIEXPORT jstring JNICALL FN(RequestDownLoad)(JNIEnv *env, jobject self, jstring jxml)
{
	if (refused(env, jxml))
		return (*env)->NewStringUTF(env, "");
	char *xml = jstr(env, jxml), *source = tag(xml, "SourcePath");
	list named_folders = { 0 }, named_files = { 0 };
	buf folders = { 0 }, files = { 0 };
	int missing = 0;
	lines(xml, "Folders", &named_folders);
	lines(xml, "Files", &named_files);
	for (int i = 0; i < named_folders.n; i++) {
		char *dir = server_path(env, source, named_folders.v[i]);
		missing |= !is_dir(dir);
		put_line(&folders, named_folders.v[i], -1);
		walk(dir, named_folders.v[i], &folders, &files, 1);
		free(dir);
	}
	for (int i = 0; i < named_files.n; i++) {
		char *file = server_path(env, source, named_files.v[i]);
		struct stat st;
		if (stat(file, &st) == 0 && S_ISREG(st.st_mode))
			put_line(&files, named_files.v[i], (long long) st.st_size);
		else
			missing = 1;
		free(file);
	}
	jstring s;
	if (missing) {
		free(folders.s);
		free(files.s);
		s = (*env)->NewStringUTF(env, "");
	} else {
		s = directory_answer(env, source, &folders, &files);
	}
	list_clear(&named_folders);
	list_clear(&named_files);
	free(named_folders.v);
	free(named_files.v);
	free(source);
	free(xml);
	return s;
}

JNIEXPORT jint JNICALL FN(StartFileDownLoad)(JNIEnv *env, jobject self, jstring jxml)
{
	if (refused(env, jxml))
		return 1;
	char *xml = jstr(env, jxml), *source = tag(xml, "SourcePath");
	list files = { 0 };
	int rc = 0;
	lines(xml, "Files", &files);
	list_clear(&g_download);
	for (int i = 0; i < files.n; i++) {
		char *file = server_path(env, source, files.v[i]);
		rc |= access(file, R_OK) != 0;
		list_push(&g_download, file);
	}
	g_next = 0;
	g_broken = 0;
	list_clear(&files);
	free(files.v);
	free(source);
	free(xml);
	return rc;
}

JNIEXPORT jint JNICALL FN(FileDownLoad)(JNIEnv *env, jobject self, jstring path, jstring size)
{
	return next_file(env, &g_download, path, 0);
}

JNIEXPORT jint JNICALL FN(BreakFileTransfer)(JNIEnv *env, jobject self)
{
	g_broken = 1;
	return 0;
}

static int remove_entry(const char *path, const struct stat *st, int flag, struct FTW *ftw)
{
	return remove(path);
}

JNIEXPORT jint JNICALL FN(DeleteServerObj)(JNIEnv *env, jobject self, jstring jxml)
{
	if (refused(env, jxml))
		return 1;
	char *xml = jstr(env, jxml), *target = tag(xml, "TargetPath");
	list objects = { 0 };
	int rc = 0;
	lines(xml, "Folders", &objects);
	lines(xml, "Files", &objects);
	for (int i = 0; i < objects.n; i++) {
		char *path = server_path(env, target, objects.v[i]);
		rc |= access(path, F_OK) != 0 || nftw(path, remove_entry, 16, FTW_DEPTH | FTW_PHYS) != 0;
		free(path);
	}
	list_clear(&objects);
	free(objects.v);
	free(target);
	free(xml);
	return rc;
}

/* ---- printers ---- */

JNIEXPORT jstring JNICALL FN(GetPrinter)(JNIEnv *env, jobject self)
{
	char *root = setting(env, "hermes.printer.root");
	buf out = { 0 };
	struct dirent **names;
	int n = scandir(root, &names, NULL, alphasort);
	put(&out, "<UniMSG>");
	for (int i = 0; i < n; i++) {
		char path[4096];
		snprintf(path, sizeof path, "%s/%s", root, names[i]->d_name);
		if (names[i]->d_name[0] != '.' && is_dir(path)) {
			put(&out, "<PrinterName>");
			put_escaped(&out, names[i]->d_name);
			put(&out, "</PrinterName>");
		}
		free(names[i]);
	}
	if (n >= 0)
		free(names);
	put(&out, "</UniMSG>");
	free(root);
	return result(env, &out);
}

JNIEXPORT jint JNICALL FN(PrintFile)(JNIEnv *env, jobject self, jstring jname, jstring jpath, jint length, jstring jprinter)
{
	char *root = setting(env, "hermes.printer.root"), *name = jstr(env, jname);
	char *path = jstr(env, jpath), *printer = jstr(env, jprinter);
	char dir[4096], dest[8192];
	snprintf(dir, sizeof dir, "%s/%s", root, printer);
	snprintf(dest, sizeof dest, "%s/%s", dir, name);
	int rc = !*printer || !is_dir(dir) || copy_file(path, dest);
	free(root);
	free(name);
	free(path);
	free(printer);
	return rc;
}

/* ---- the HermesDDS proxy ---- */

static void *proxy_loop(void *arg)
{
	int fd = (int) (long) arg, c;
	while ((c = accept(fd, NULL, NULL)) >= 0) {
		char msg[8192];
		size_t len = 0;
		ssize_t n;
		while (len < sizeof msg - 1 && (n = read(c, msg + len, sizeof msg - 1 - len)) > 0) {
			msg[len += n] = 0;
			if (strstr(msg, "</UniMSG>"))
				break;
		}
		msg[len] = 0;
		char *type = tag(msg, "CmdType"), *device = tag(msg, "RoleName"), *pwd = tag(msg, "Pwd");
		const char *step = strcmp(type, "4") == 0 && *device && *pwd ? "100" : "101";
		char answer[128];
		snprintf(answer, sizeof answer, "<UniMSG><CmdType>4</CmdType><Step>%s</Step></UniMSG>", step);
		if (write(c, answer, strlen(answer)) < 0)
			perror("HermesProxy stand-in");
		close(c);
		free(type);
		free(device);
		free(pwd);
	}
	return NULL;
}

JNIEXPORT jint JNICALL FN(StartServer)(JNIEnv *env, jobject self, jstring info, jstring remotePort,
		jstring localPort, jstring localPort1, jstring localPort2)
{
	if (g_proxy_fd >= 0)
		return 0;
	char *port = jstr(env, localPort1);
	struct sockaddr_in addr = { 0 };
	addr.sin_family = AF_INET;
	addr.sin_port = htons((unsigned short) atoi(port));
	addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	free(port);
	int fd = socket(AF_INET, SOCK_STREAM, 0), on = 1;
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
	if (fd < 0 || bind(fd, (struct sockaddr *) &addr, sizeof addr) != 0 || listen(fd, 8) != 0
			|| pthread_create(&g_proxy_thread, NULL, proxy_loop, (void *) (long) fd) != 0) {
		if (fd >= 0)
			close(fd);
		return 1;
	}
	g_proxy_fd = fd;
	return 0;
}

JNIEXPORT jboolean JNICALL FN(StopServer)(JNIEnv *env, jobject self)
{
	if (g_proxy_fd < 0)
		return JNI_FALSE;
	shutdown(g_proxy_fd, SHUT_RDWR);
	pthread_join(g_proxy_thread, NULL);
	close(g_proxy_fd);
	g_proxy_fd = -1;
	return JNI_TRUE;
}
