/* Part of the native stand-ins (UrlTest.c, multi_play.c), not a stand-in itself: a fetch over plain
 * HTTP/1.0 (http:// only, IPv4) that ticks move on without ever waiting. */
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

enum { H_IDLE, H_CONNECTING, H_SENDING, H_HEAD, H_BODY, H_DONE, H_FAILED };

typedef struct {
	int state, fd, keep;	/* keep: keep the body in buf (a playlist) */
	char host[256], port[8], path[2048];
	char *buf;
	size_t len, cap, sent;
	long long body, t0, t_req, t_head, t_end;	/* body: bytes over all requests of this fetch */
} Http;

static long long now_ms(void) {
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return tv.tv_sec * 1000LL + tv.tv_usec / 1000;
}

static int http_url(Http *h, const char *url) {
	const char *s, *c;
	size_t n;
	if (strncmp(url, "http://", 7) != 0)
		return 0;
	url += 7;
	s = url + strcspn(url, "/?#");
	c = memchr(url, ':', s - url);
	n = (c ? c : s) - url;
	if (n == 0 || n >= sizeof h->host)
		return 0;
	memcpy(h->host, url, n);
	h->host[n] = 0;
	n = c ? (size_t) (s - c - 1) : 2;
	if (n == 0 || n >= sizeof h->port)
		return 0;
	memcpy(h->port, c ? c + 1 : "80", n);
	h->port[n] = 0;
	n = strcspn(s, "#");
	if (n + 2 >= sizeof h->path)
		return 0;
	snprintf(h->path, sizeof h->path, "%s%.*s", *s == '/' ? "" : "/", (int) n, s);
	return 1;
}

static void buf_add(Http *h, const char *p, size_t n) {
	if (h->len + n + 1 > h->cap) {
		h->cap = (h->len + n + 1) * 2;
		h->buf = realloc(h->buf, h->cap);
	}
	memcpy(h->buf + h->len, p, n);
	h->len += n;
	h->buf[h->len] = 0;
}

static void http_end(Http *h, int state) {
	if (h->fd >= 0)
		close(h->fd);
	h->fd = -1;
	h->state = state;
	h->t_end = now_ms();
}

static void http_begin(Http *h) {
	struct addrinfo hints, *ai;
	char req[2600];
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_STREAM;
	h->len = h->sent = 0;
	h->fd = -1;
	h->t_req = now_ms();
	if (h->t0 == 0)
		h->t0 = h->t_req;
	if (getaddrinfo(h->host, h->port, &hints, &ai) != 0) {
		http_end(h, H_FAILED);
		return;
	}
	h->fd = socket(ai->ai_family, SOCK_STREAM, 0);
	if (h->fd >= 0) {
		fcntl(h->fd, F_SETFL, O_NONBLOCK);
		if (connect(h->fd, ai->ai_addr, ai->ai_addrlen) != 0 && errno != EINPROGRESS) {
			close(h->fd);
			h->fd = -1;
		}
	}
	freeaddrinfo(ai);
	if (h->fd < 0) {
		http_end(h, H_FAILED);
		return;
	}
	snprintf(req, sizeof req, "GET %s HTTP/1.0\r\nHost: %s:%s\r\nConnection: close\r\n\r\n", h->path, h->host, h->port);
	buf_add(h, req, strlen(req));
	h->state = H_CONNECTING;
}

/* Moves the fetch on as far as it can now; limit > 0 ends it after that many body bytes. */
static void http_tick(Http *h, long long limit) {
	char b[65536], *e;
	ssize_t n;
	int i, err = 0;
	socklen_t l = sizeof err;
	struct pollfd p;
	if (h->state == H_CONNECTING) {
		p.fd = h->fd;
		p.events = POLLOUT;
		if (poll(&p, 1, 0) == 1) {
			getsockopt(h->fd, SOL_SOCKET, SO_ERROR, &err, &l);
			if (err)
				http_end(h, H_FAILED);
			else
				h->state = H_SENDING;
		}
	}
	if (h->state == H_SENDING) {
		n = send(h->fd, h->buf + h->sent, h->len - h->sent, MSG_NOSIGNAL);
		if (n < 0 && errno != EAGAIN)
			http_end(h, H_FAILED);
		else if (n > 0 && (h->sent += n) == h->len) {
			h->len = 0;
			h->state = H_HEAD;
		}
	}
	for (i = 0; i < 16 && (h->state == H_HEAD || h->state == H_BODY); i++) {
		n = recv(h->fd, b, sizeof b, 0);
		if (n < 0) {
			if (errno != EAGAIN && errno != EWOULDBLOCK)
				http_end(h, H_FAILED);
			break;
		}
		if (n == 0) {
			http_end(h, h->state == H_BODY ? H_DONE : H_FAILED);
			break;
		}
		if (h->state == H_BODY) {
			h->body += n;
			if (h->keep)
				buf_add(h, b, n);
		} else {
			buf_add(h, b, n);
			if ((e = strstr(h->buf, "\r\n\r\n")) == NULL)
				continue;
			if (strncmp(h->buf, "HTTP/1.", 7) != 0 || h->buf[9] != '2') {
				http_end(h, H_FAILED);
				break;
			}
			h->state = H_BODY;
			h->t_head = now_ms();
			h->len -= e + 4 - h->buf;
			memmove(h->buf, e + 4, h->len + 1);
			h->body += h->len;
			if (!h->keep)
				h->len = 0;
		}
		if (limit > 0 && h->body >= limit) {
			http_end(h, H_DONE);
			break;
		}
	}
	if (h->state > H_IDLE && h->state < H_BODY && now_ms() - h->t_req > 10000)
		http_end(h, H_FAILED);
}
