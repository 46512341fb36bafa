#!/usr/bin/env python3
# Stand-in for the remote manga sites and the maker's servers (not the real sites): one small HTTP/HTTPS
# proxy target on loopback that renders every page from catalogue.json per request and makes PNGs on request.
#   python3 stubs/sites/server.py --make-cert DIR
#       makes DIR/site.key, DIR/site.crt (self-signed for every host below) and DIR/truststore.p12 (sitespass), exits.
#   python3 stubs/sites/server.py --port 18765 --certdir DIR --data DIR
#       serves 127.0.0.1:PORT; the JVM reaches it through -Dhttp(s).proxyHost/-Dhttp(s).proxyPort (CONNECT + TLS for
#       https). Writes only the sync store under --data.
# Hosts: www.dm5.com (zh source), play.google.com (store page without a version), the maker's hosts (licence file
# absent, e-mail lists empty, no update message, sync backup stored for real). Each other source is a module here,
# site_<package>.py, with HOSTS (its hosts) and handle(req) -> reply or None; it imports its helpers from server.
import argparse, hashlib, html, importlib, json, os, re, ssl, struct, subprocess, sys, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'catalogue.json'), encoding='utf-8') as f:
    CATALOGUE = json.load(f)  # language -> list of manga ("_about" says what the file is)
MAKER_HOSTS = ['appserver.example', 'settings.example', 'config.example', 'vendor.example', 'accounts.example',
               'manga-data.example']
SOURCE_HOSTS = {'zh': ['www.dm5.com', 'dm5.com'], 'ar': ['www.manga.ae', 'manga.ae'], 'de': ['de.ninemanga.com',
                'www.wiemanga.com', 'm.taadd.com'], 'en': ['mangafox.me', 'm.mangafox.me'], 'es': ['tumangaonline.com',
                'img1.tumangaonline.com'], 'fr': ['www.mangakawaii.com', 'mangakawaii.com'], 'id': ['www.komikid.com',
                'komikid.com'], 'it': ['www.mangaeden.com'], 'pl': ['manga-skan.pl'], 'pt': ['mangahost.net'],
                'ru': ['readmanga.me'], 'th': ['www.niceoppai.net'], 'tr': ['puzzmos.com', 'www.puzzmos.com'],
                'vi': ['blogtruyen.com', 'm.blogtruyen.com']}
ALL_HOSTS = sorted({h for hs in SOURCE_HOSTS.values() for h in hs} | set(MAKER_HOSTS) | {'play.google.com'})
DATA = None  # --data folder (sync store)


class Req:
    def __init__(self, method, host, path, query, headers, body):
        self.method, self.host, self.path, self.headers, self.body = method, host, path, headers, body
        self.q = {k: v[0] for k, v in parse_qs(query, keep_blank_values=True).items()}
        self.cookies = dict(c.strip().split('=', 1) for c in headers.get('Cookie', '').split(';') if '=' in c)

    def arg(self, name, default=''):
        return self.q.get(name, default)


def reply(code, body=b'', ctype='text/html; charset=utf-8'):
    return code, ctype, body if isinstance(body, bytes) else body.encode('utf-8')


def page(title, body):
    return reply(200, '<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head><body>%s</body></html>'
                 % (html.escape(title), body))


def png(key, n=0, w=48, h=64):
    """A small PNG: colour from a hash of key, n white stripes on the left half (the page number)."""
    c = bytes(hashlib.md5(key.encode('utf-8')).digest()[:3])
    plain, marked = b'\0' + c * w, b'\0' + b'\xff\xff\xff' * (w // 2) + c * (w - w // 2)
    raw = b''.join(marked if y // 6 < n and y % 6 < 3 else plain for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return reply(200, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                 + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''), 'image/png')


def paged(items, n, size=20):
    """Page n (from 1) of items and the number of pages."""
    return items[(n - 1) * size:n * size], max(1, -(-len(items) // size))


def esc(s):
    return html.escape(str(s))


# ---- www.dm5.com (chinese source; selectors of com.quavilia.chinese) ----
DM5 = 'http://www.dm5.com'
DM5_GENRES = ['热血', '恋爱', '校园', '冒险', '奇幻', '搞笑', '科幻', '悬疑']  # genre id -tag<n> = DM5_GENRES[n-1]
DM5_STATUS = {'1': '连载中', '2': '已完结'}  # -st1, -st2
DM5_SORTS = {'s2': lambda m: m['updated'], 's4': lambda m: m['views']}  # update time, popular; newest/most first


def dm5_all(req):
    """(chapter id base, manga) for the titles the request may see; adult ones need isAdult=1 or Accept-Language."""
    adult = req.cookies.get('isAdult') == '1' or 'Accept-Language' in req.headers
    return [(10000 + i * 100, m) for i, m in enumerate(CATALOGUE['zh']) if adult or not m.get('adult')]


def dm5_cover(m):
    return '%s/cover/%s.png' % (DM5, m['slug'])


def dm5_genre(token):
    """Genre name for "1", "tag1" or "-tag1"; None when unknown."""
    g = re.fullmatch(r'-?(?:tag)?(\d+)', token)
    return DM5_GENRES[int(g.group(1)) - 1] if g and 0 < int(g.group(1)) <= len(DM5_GENRES) else None


def dm5_author_link(m):
    return '/search?title=%s&language=1&f=2&page=1' % quote(m['author'])


def dm5_list(req, filt, sort, n):
    items = dm5_all(req)
    if filt.startswith('-st'):
        if filt[3:] not in DM5_STATUS:
            return None
        items = [x for x in items if x[1]['status'] == DM5_STATUS[filt[3:]]]
    elif filt:
        g = dm5_genre(filt)
        if g is None:
            return None
        items = [x for x in items if g in x[1]['genres']]
    if sort not in DM5_SORTS:
        return None
    items.sort(key=lambda x: DM5_SORTS[sort](x[1]), reverse=True)
    shown, pages = paged(items, n)
    out = ['<div id="search_fy">'] + ['<a href="/manhua-list%s-lm2-%s-size20-p%d?app=1">%d</a>' % (filt, sort, p, p)
                                      for p in range(1, pages + 1)] + ['<a href="#">下一页</a></div>']
    for _, m in shown:
        out.append('<div class="list_nr"><a href="/manhua-%s/" title="%s"><img src="%s"></a>'
                   '<p class="list_about">简介：%s</p><span class="redzi">%s</span><div class="list_xx">'
                   '<p class="list_xxx">作者：<a href="%s">%s</a></p><p class="list_xxx">状态：%s</p>'
                   '<p class="list_xxx">人气：%d</p><p class="list_xxx">更新：%s</p>'
                   '<p class="list_xxx">类型：<a href="#">%s</a></p></div></div>'
                   % (m['slug'], esc(m['title']), dm5_cover(m), esc(m['description']), esc(m['status']),
                      esc(dm5_author_link(m)), esc(m['author']), esc(m['status']), m['views'], m['updated'],
                      esc(' '.join(m['genres']))))
    return page('漫画列表', ''.join(out))


def dm5_search(req):
    text, by_author = req.arg('title').strip().lower(), req.arg('f') == '2'
    items = [x for x in dm5_all(req) if text in (x[1]['author'] if by_author else x[1]['title']).lower()]
    g = dm5_genre(req.arg('cg')) if req.arg('cg') else None
    if req.arg('cg') and not by_author:
        items = [x for x in items if g in x[1]['genres']]
    n = req.arg('page')
    shown, pages = paged(items, int(n) if n.isdigit() else 1)
    accept, agent = req.headers.get('Accept', '').lower(), req.headers.get('User-Agent', '').lower()
    if 'json' in accept or 'mozilla' not in agent:  # SearchActivity's plain URL read asks the JSON form
        return reply(200, json.dumps([['/cover/%s.png' % m['slug'], m['title'], m['slug'], m['author']]
                                      for _, m in shown], ensure_ascii=False), 'application/json; charset=utf-8')
    out = ['<div class="pager">'] + ['<a href="#">%d</a>' % p for p in range(1, pages + 1)] + ['</div><div class="midBar">']
    for base, m in shown:
        chs = m['chapters']
        last = ('/m%d/' % (base + len(chs)), chs[-1]['title']) if chs else ('/manhua-%s/' % m['slug'], '')
        out.append('<div class="item"><a href="/manhua-%s/"><img src="%s"></a><a class="title" href="/manhua-%s/">%s</a>'
                   '<p>类型：<span class="value">%s</span></p><p>状态：<span class="value">%s</span></p>'
                   '<p>作者：<span class="value">%s</span></p><p>%s：<span class="value">%d</span></p>'
                   '<p class="info">内容简介：%s</p><p>最新：<a class="value red" href="%s">%s</a></p></div>'
                   % (m['slug'], dm5_cover(m), m['slug'], esc(m['title']), esc(' '.join(m['genres'])),
                      esc(m['status']), esc(m['author']), '评分' if by_author else '人气',
                      m['rating'] if by_author else m['views'], esc(m['description']), last[0], esc(last[1])))
    return page('搜索', ''.join(out) + '</div>')


def dm5_detail(req, slug):
    adult = req.cookies.get('isAdult') == '1' or 'Accept-Language' in req.headers
    for i, m in enumerate(CATALOGUE['zh']):
        if m['slug'] == slug:
            chs = [] if m.get('adult') and not adult else list(enumerate(m['chapters'], 1))[::-1]
            return page(m['title'], '<div class="banner_detail"><img src="%s"><h1>%s</h1></div><div class="innr92">'
                        '<p class="innr92_m">漫画作者：<a href="%s">%s</a></p><p class="innr92_m">漫画状态：%s</p>'
                        '<p class="innr92_m">漫画类型：%s</p><p class="innr92_l">人气：%d</p><p class="innr92_l">评分：%d</p>'
                        '<p class="innr92_l">更新时间：%s</p></div><div class="mhjj"><b>漫画简介</b> %s <a href="#">[+展开]</a>'
                        '</div><ul>%s</ul>'
                        % (dm5_cover(m), esc(m['title']), esc(dm5_author_link(m)), esc(m['author']), esc(m['status']),
                           esc(' '.join(m['genres'])), m['views'], m['rating'], m['updated'], esc(m['description']),
                           ''.join('<li><a class="tg" href="/m%d/" title="%s">%s</a></li>'
                                   % (10000 + i * 100 + k, esc(c['title']), esc(c['title'])) for k, c in chs)))
    return None


def dm5_chapter(cid):
    """(manga, chapter) for a chapter id, or (None, None)."""
    i, k = divmod(cid - 10000, 100)
    ms = CATALOGUE['zh']
    if cid >= 10000 and i < len(ms) and 0 < k <= len(ms[i]['chapters']):
        return ms[i], ms[i]['chapters'][k - 1]
    return None, None


def dm5(req):
    p = req.path
    r = re.fullmatch(r'/manhua-list(-\w+?)?-lm2-(\w+)-size20-p(\d+)', p)
    if r:
        return dm5_list(req, r.group(1) or '', r.group(2), int(r.group(3)))
    if p == '/search':
        return dm5_search(req)
    r = re.fullmatch(r'/manhua-([\w-]+)/|/manga/([\w-]+)/?', p)
    if r:
        return dm5_detail(req, r.group(1) or r.group(2))
    r = re.fullmatch(r'/m(\d+)/', p)
    if r:
        m, c = dm5_chapter(int(r.group(1)))
        if m:
            return page('%s %s' % (m['title'], c['title']), '<h1>%s %s</h1><div id="pages">%s</div>' % (
                esc(m['title']), esc(c['title']), ''.join('<img class="page" src="%s/pages/%s/%d.png">'
                                                          % (DM5, r.group(1), n) for n in range(1, c['pages'] + 1))))
    r = re.fullmatch(r'/pages/(\d+)/(\d+)\.png', p)
    if r:
        m, c = dm5_chapter(int(r.group(1)))
        if m and 0 < int(r.group(2)) <= c['pages']:
            return png(req.host + p, int(r.group(2)))
    r = re.fullmatch(r'/cover/([\w-]+)\.png', p)
    if r and any(m['slug'] == r.group(1) for m in CATALOGUE['zh']):
        return png(req.host + p)
    return None


# ---- maker's servers ----
def play(req):
    """Store page with no div[itemprop=softwareVersion]: the licence check finds no version."""
    if req.path == '/store/apps/details':
        return page('Google Play', '<div class="details"><h1>%s</h1><p>Item not found.</p></div>' % esc(req.arg('id')))
    return None


def maker(req):
    """E-mail lists list nobody; licence .tvt and update .msg files are absent; /Sync/<pkg>/<email> stores backups."""
    if re.fullmatch(r'/Setting/Email/[^/]+\.vtt', req.path):
        return reply(200, b'', 'text/plain')
    r = re.fullmatch(r'/Sync/([^/]+)/([^/]+)', req.path)
    if not r:
        return None
    name = os.path.join(DATA, quote('%s/%s' % (unquote(r.group(1)), unquote(r.group(2)).lower()), safe='@.'))
    if req.method == 'POST':
        with open(name + '.tmp', 'wb') as f:
            f.write(req.body)
        os.replace(name + '.tmp', name)
        return reply(200, b'OK', 'text/plain')
    if os.path.isfile(name):
        with open(name, 'rb') as f:
            return reply(200, f.read(), 'application/octet-stream')
    return None


SITES = dict([(h, dm5) for h in SOURCE_HOSTS['zh']] + [(h, maker) for h in MAKER_HOSTS] + [('play.google.com', play)])
sys.modules.setdefault('server', sys.modules[__name__])  # the site modules import this file as server
for _name in sorted(os.listdir(HERE)):
    if _name.startswith('site_') and _name.endswith('.py'):
        _site = importlib.import_module(_name[:-3])
        SITES.update((h, _site.handle) for h in _site.HOSTS)
ALL_HOSTS = sorted(set(ALL_HOSTS) | set(SITES))


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    timeout = 120
    tunnel = None  # host of a CONNECT tunnel

    def do_CONNECT(self):
        host = self.path.rsplit(':', 1)[0]
        self.send_response(200, 'Connection established')
        self.end_headers()
        try:
            conn = self.server.tls.wrap_socket(self.connection, server_side=True)
        except (ssl.SSLError, OSError) as e:
            self.log_message('TLS to %s failed: %s', host, e)
            self.close_connection = True
            return
        self.connection = self.request = conn
        self.rfile, self.wfile = conn.makefile('rb'), conn.makefile('wb')
        self.tunnel, self.close_connection = host, False

    def serve(self):
        raw = self.path.encode('latin-1', 'replace').decode('utf-8', 'replace')  # raw UTF-8 in the request line too
        url = urlsplit(raw)
        host = (url.hostname or self.tunnel or self.headers.get('Host', '')).split(':')[0].lower()
        body = b''
        if self.headers.get('Transfer-Encoding', '').lower() == 'chunked':
            while True:
                size = int(self.rfile.readline().split(b';')[0].strip() or b'0', 16)
                body += self.rfile.read(size + 2)[:size]
                if not size:
                    break
        elif self.headers.get('Content-Length'):
            body = self.rfile.read(int(self.headers['Content-Length']))
        site = SITES.get(host)
        res = site(Req(self.command, host, url.path or '/', url.query, self.headers, body)) if site else None
        code, ctype, data = res or reply(404, 'Not Found', 'text/plain')
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(data)

    do_GET = do_POST = do_HEAD = serve


def make_cert(d):
    """Self-signed certificate for ALL_HOSTS and a PKCS12 trust store; kept while its host list is current."""
    os.makedirs(d, exist_ok=True)
    key, crt, store, listed = (os.path.join(d, n) for n in ('site.key', 'site.crt', 'truststore.p12', 'site.hosts'))
    hosts = '\n'.join(ALL_HOSTS)
    if all(map(os.path.exists, (key, crt, store, listed))) and open(listed).read() == hosts:
        return
    for n in (key, crt, store):
        if os.path.exists(n):
            os.remove(n)
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650', '-subj',
                    '/CN=manga sites stand-in', '-keyout', key, '-out', crt, '-addext',
                    'subjectAltName=' + ','.join('DNS:' + h for h in ALL_HOSTS)], check=True, capture_output=True)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-storetype', 'PKCS12', '-keystore', store, '-storepass',
                    'sitespass', '-alias', 'sites', '-file', crt], check=True, capture_output=True)
    with open(listed, 'w') as f:
        f.write(hosts)


def main():
    global DATA
    ap = argparse.ArgumentParser(description='Stand-in manga sites and maker servers (loopback only).')
    ap.add_argument('--make-cert', metavar='DIR')
    ap.add_argument('--port', type=int)
    ap.add_argument('--certdir')
    ap.add_argument('--data')
    a = ap.parse_args()
    if a.make_cert:
        return make_cert(a.make_cert)
    if not (a.port and a.certdir and a.data):
        ap.error('--port, --certdir and --data are needed (or --make-cert DIR)')
    DATA = a.data
    os.makedirs(DATA, exist_ok=True)
    ThreadingHTTPServer.request_queue_size = 64
    server = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.tls.load_cert_chain(os.path.join(a.certdir, 'site.crt'), os.path.join(a.certdir, 'site.key'))
    print('sites stand-in on 127.0.0.1:%d' % a.port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    sys.exit(main())
