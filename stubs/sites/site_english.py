# Stand-in for mangafox.me and m.mangafox.me (the en source, com.quavilia.english; not the real site): pages rendered
# per request from CATALOGUE['en'] in the markup that the package parses. The directory and the search list five titles
# a page; a manga's chapter k (oldest first) is /manga/<slug>/c<kkk>/1.html, its pages roll on m.mangafox.me.
import re
from datetime import datetime

from server import CATALOGUE, esc, page, paged, png

HOSTS = ['mangafox.me', 'm.mangafox.me']
SITE, MOBILE = 'http://mangafox.me', 'http://m.mangafox.me'
SORTS = {'az': (lambda m: m['title'], False), 'latest': (lambda m: m['updated'], True)}  # else popular: most views


def slug(text):
    return text.lower().replace(' ', '-')


def latest(m):
    """(title, href) of the newest chapter; a manga without chapters links its own page."""
    n = len(m['chapters'])
    return (m['chapters'][-1]['title'], '/manga/%s/c%03d/1.html' % (m['slug'], n)) if n else ('', '/manga/%s/' % m['slug'])


def listing(items, n, link):
    """One page of a list: the page links in #nav and each title in .list as the list parsers read it."""
    shown, pages = paged(items, n, 5)
    out = ['<div id="nav"><ul>'] + ['<li><a href="%s">%d</a></li>' % (esc(link(p)), p) for p in range(1, pages + 1)]
    out.append('<li><a href="#">next</a></li></ul></div><ul class="list">')
    for m in shown:
        name, href = latest(m)
        out.append('<li><img src="%s/store/manga/%s/cover.jpg"><a class="title" href="/manga/%s/">%s</a>'
                   '<p class="info" title="%s">Rating: <span class="rate"> %d </span></p><p class="nowrap latest">'
                   '<a href="%s">%s</a></p><p class="info"><b>Status:</b> %s</p></li>'
                   % (SITE, m['slug'], m['slug'], esc(m['title']), esc(name), m['rating'], href, esc(name),
                      esc(m['status'])))
    return page('Manga', ''.join(out) + '</ul>')


def directory(req, folder, n):
    items = CATALOGUE['en']
    if folder in ('completed', 'ongoing'):
        items = [m for m in items if m['status'].lower() == folder]
    elif len(folder) == 1:
        items = [m for m in items if m['title'].lower().startswith(folder)]
    elif folder:
        items = [m for m in items if folder in map(slug, m['genres'])]
    sort = next((k for k in SORTS if k in req.q), None)
    key, newest = SORTS[sort] if sort else (lambda m: m['views'], True)
    query = '?' + sort if sort else ''
    return listing(sorted(items, key=key, reverse=newest), n,
                   lambda p: '/directory/%s%s%s' % (folder + '/' if folder else '', '%d.html' % p if p > 1 else '', query))


def search(req):
    name, author = req.arg('name').lower(), req.arg('author').lower()
    items = [m for m in CATALOGUE['en'] if name in m['title'].lower() and author in m['author'].lower()]
    n = req.arg('page')
    return listing(items, int(n) if n.isdigit() else 1, lambda p: '/search.php?name=%s&author=%s&page=%d'
                   % (req.arg('name'), req.arg('author'), p))


def detail(m):
    chapters = ''.join('<li><a class="tips" href="%s/manga/%s/c%03d/1.html">%s</a></li>' % (SITE, m['slug'], k, esc(c['title']))
                       for k, c in reversed(list(enumerate(m['chapters'], 1))))
    data = [('Author(s):', m['author']), ('Genre(s):', ', '.join(m['genres'])), ('Status:', m['status']),
            ('Rating:', m['rating']), ('Updated:', datetime.strptime(m['updated'], '%Y-%m-%d %H:%M:%S').strftime('%b %d, %Y'))]
    return page(m['title'], '<div id="title"><h1>%s</h1></div><div class="cover"><img src="%s/store/manga/%s/cover.jpg">'
                '</div><div id="series_info">%s</div><p class="summary">%s</p><ul class="chlist">%s</ul>'
                % (esc(m['title']), SITE, m['slug'], ''.join('<div class="data"><span>%s</span> %s</div>' % (k, esc(v))
                                                              for k, v in data), esc(m['description']), chapters))


def chapter(slug_, k):
    """(manga, chapter) of /manga/<slug>/c<k>/, or (None, None)."""
    m = next((m for m in CATALOGUE['en'] if m['slug'] == slug_), None)
    return (m, m['chapters'][k - 1]) if m and 0 < k <= len(m['chapters']) else (None, None)


def handle(req):
    p = req.path
    r = re.fullmatch(r'/directory/(?:([\w-]+)/)?(?:(\d+)\.html)?', p)
    if req.host == 'mangafox.me' and r:
        return directory(req, r.group(1) or '', int(r.group(2) or 1))
    if req.host == 'mangafox.me' and p == '/search.php':
        return search(req)
    if req.host == 'mangafox.me' and p == '/manga/':
        return page('Manga list', '<div id="page"><ul>%s</ul></div>' % ''.join(
            '<li><a href="%s/manga/%s/">%s</a></li>' % (SITE, m['slug'], esc(m['title'])) for m in CATALOGUE['en']))
    r = re.fullmatch(r'/manga/([\w-]+)/', p)
    m = r and next((m for m in CATALOGUE['en'] if m['slug'] == r.group(1)), None)
    if req.host == 'mangafox.me' and m:
        return detail(m)
    r = re.fullmatch(r'/(manga|roll_manga)/([\w-]+)/c(\d+)/(\d+)\.html', p)
    m, c = chapter(r.group(2), int(r.group(3))) if r else (None, None)
    if m and r.group(1) == 'roll_manga' and req.host == 'm.mangafox.me':
        return page(c['title'], '<div id="viewer">%s</div>' % ''.join(
            '<img src="/loading.gif" data-original="%s/store/manga/%s/c%s/%d.jpg">' % (MOBILE, m['slug'], r.group(3), n)
            for n in range(1, c['pages'] + 1)))
    if m and r.group(1) == 'manga' and 0 < int(r.group(4)) <= c['pages']:  # one page, the next one's image last
        n = int(r.group(4))
        imgs = ['<img%s src="%s/store/manga/%s/c%s/%d.jpg">' % (' id="image"' if i == n else '', MOBILE, m['slug'],
                                                                 r.group(3), i) for i in range(n, min(n + 1, c['pages']) + 1)]
        return page(c['title'], '<select class="m">%s</select>%s' % (''.join(
            '<option>%d</option>' % i for i in range(1, c['pages'] + 1)), ''.join(imgs)))
    r = re.fullmatch(r'/store/manga/([\w-]+)/(?:cover|c(\d+)/(\d+))\.jpg', p)
    if r and not r.group(2) and any(m['slug'] == r.group(1) for m in CATALOGUE['en']):
        return png(req.host + p)
    m, c = chapter(r.group(1), int(r.group(2))) if r and r.group(2) else (None, None)
    if m and 0 < int(r.group(3)) <= c['pages']:
        return png(req.host + p, int(r.group(3)))
    return None
