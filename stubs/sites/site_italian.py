# Stand-in for www.mangaeden.com/it (the italian source; not the real site), rendered per request from
# CATALOGUE['it'] in the markup that com.quavilia.italian parses:
#   /it/it-directory/?title=&author=&order=&genres=&status=&page=  the directory (#mangaList rows, .pagination),
#       8 titles a page; order 0 title A-Z, 1 title Z-A, 2 most read, 3 last updated; title and author match
#       case-insensitively; genres=<genre in lower case>, status=1 (in corso) or 2 (completato)
#   /it/it-manga/<slug>/           the manga page (.mangaImage2 cover, .rightBox author/genres/status, #mangaDesc,
#                                  a.chapterLink rows newest first, .chapterDate)
#   /it/it-manga/<slug>/<n>/1/     a chapter: its pages as {"fs": "//cdn.mangaeden.com/...", "fh": ...} in a script
#   cdn.mangaeden.com/mangasimg/<slug>.png and /mangasimg/<slug>/<n>/<page>.png   cover and page images
# Dates are written "MMM dd, yyyy" (English months), the form the favourites' date sort parses.
import json
import re
from datetime import datetime
from urllib.parse import quote

from server import CATALOGUE, esc, page, paged, png

HOSTS = ['www.mangaeden.com', 'cdn.mangaeden.com']
CDN = '//cdn.mangaeden.com/mangasimg'
SORTS = {'0': (lambda m: m['title'].lower(), False), '1': (lambda m: m['title'].lower(), True),
         '2': (lambda m: m['views'], True), '3': (lambda m: m['updated'], True)}
STATUS = {'1': 'In corso', '2': 'Completato'}


def date(m):
    return datetime.strptime(m['updated'], '%Y-%m-%d %H:%M:%S').strftime('%b %d, %Y')


def manga(slug):
    return next((m for m in CATALOGUE['it'] if m['slug'] == slug), None)


def directory(req):
    order = req.arg('order', '3')
    if order not in SORTS or (req.arg('status') and req.arg('status') not in STATUS):
        return None
    title, author, genre = req.arg('title').lower(), req.arg('author').lower(), req.arg('genres').lower()
    items = [m for m in CATALOGUE['it'] if title in m['title'].lower() and author in m['author'].lower()
             and (not genre or genre in [g.lower() for g in m['genres']])
             and (not req.arg('status') or m['status'] == STATUS[req.arg('status')])]
    key, desc = SORTS[order]
    items.sort(key=key, reverse=desc)
    n = req.arg('page', '1')
    shown, pages = paged(items, int(n) if n.isdigit() else 1, 8)
    rows = []
    for m in shown:
        chs, url = m['chapters'], '/it/it-manga/%s/' % m['slug']
        last = ' <a href="%s%d/1/">%s</a>' % (url, len(chs), esc(chs[-1]['title'])) if chs else ''
        rows.append('<tr><td><a href="%s" class="%s">%s</a></td><td class="chaptersLenList">%d</td>'
                    '<td class="hitsList">%d</td><td><span class="date">del %s</span>%s</td></tr>'
                    % (url, 'closedManga' if m['status'] == 'Completato' else 'openManga', esc(m['title']), len(chs),
                       m['views'], date(m), last))
    links = ''.join('<a href="?page=%d">%d</a>' % (p, p) for p in range(1, pages + 1))
    return page('Lista manga', '<table id="mangaList"><thead><tr><th>Titolo</th><th>Capitoli</th><th>Letture</th>'
                '<th>Ultimo capitolo</th></tr></thead><tbody>%s</tbody></table><div class="pagination">%s'
                '<a href="#">Successiva</a></div>' % (''.join(rows), links))


def detail(m):
    chs = list(enumerate(m['chapters'], 1))[::-1]
    return page(m['title'], '<div class="mangaImage2"><img src="%s/%s.png"></div><h1>%s</h1><div class="rightBox">'
                '<h4>Autore</h4><a class="author" href="/it/it-directory/?author=%s">%s</a><h4>Genere</h4>%s'
                '<h4>Stato</h4><p class="status">%s</p></div><h2 id="mangaDesc">%s</h2><table><tbody>%s</tbody></table>'
                % (CDN, m['slug'], esc(m['title']), quote(m['author']), esc(m['author']),
                   ''.join('<a class="genre" href="/it/it-directory/?genres=%s">%s</a>, ' % (g.lower(), esc(g))
                           for g in m['genres']), esc(m['status']), esc(m['description']),
                   ''.join('<tr><td><a class="chapterLink" href="/it/it-manga/%s/%d/1/"><b>%s</b></a></td>'
                           '<td class="chapterDate">%s</td></tr>' % (m['slug'], k, esc(c['title']), date(m))
                           for k, c in chs)))


def chapter(m, k):
    c = m['chapters'][k - 1]
    pages = [{'fs': '%s/%s/%d/%d.png' % (CDN, m['slug'], k, n), 'fh': '%s/%s/%d/%d.png' % (CDN, m['slug'], k, n)}
             for n in range(1, c['pages'] + 1)]
    return page('%s %s' % (m['title'], c['title']), '<h1>%s %s</h1><div id="mainImgC"></div><script>var pages = %s;'
                '</script>' % (esc(m['title']), esc(c['title']), json.dumps(pages)))


def handle(req):
    p = req.path
    if req.host == 'cdn.mangaeden.com':
        r = re.fullmatch(r'/mangasimg/([\w-]+)(?:/(\d+)/(\d+))?\.png', p)
        m = r and manga(r.group(1))
        if m and not r.group(2):
            return png(req.host + p)
        if m and 0 < int(r.group(2)) <= len(m['chapters']) and 0 < int(r.group(3)) <= m['chapters'][int(r.group(2)) - 1]['pages']:
            return png(req.host + p, int(r.group(3)))
        return None
    if p == '/it/it-directory/':
        return directory(req)
    r = re.fullmatch(r'/it/it-manga/([\w-]+)/(?:(\d+)/1/)?', p)
    m = r and manga(r.group(1))
    if m and not r.group(2):
        return detail(m)
    if m and 0 < int(r.group(2)) <= len(m['chapters']):
        return chapter(m, int(r.group(2)))
    return None
