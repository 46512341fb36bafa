# Stand-in for mangahost.net (Brasil source; selectors of com.quavilia.brasil), not the real site: every page is
# rendered per request from CATALOGUE['pt'], five titles a list page, every link absolute.
#   /mangas[/page/<n>][?orderby=views|title]       the list, latest update first (.wp-pagenavi, .thumbnail items)
#   /mangas/genero/<genre>[/page/<n>]              a genre's titles ('acao', 'ficcao-cientifica', ...), same markup
#   /mangas/autor/<Author+Name>[/page/<n>]         an author's titles, same markup
#   /find/<words+of+the+title>                     title search: #page table, one tr a title
#   /manga/<slug>                                  detail: #cover #author #genres #status #updated #summary, #chapters newest first
#   /manga/<slug>/<k>                              chapter k: its page images in #slider
#   /mangas_files/<slug>/cover.jpg, /mangas_files/<slug>/<k>/<n>.jpg   the images (PNG)
# A slug is the catalogue's or the one the app makes from the title (accented letters dropped).
import re
import unicodedata
from urllib.parse import unquote_plus

from server import CATALOGUE, esc, page, paged, png

HOSTS = ['mangahost.net']
SITE = 'http://mangahost.net'
MONTHS = 'Jan Feb Mar Apr May Jun Jul Aug Sep Oct Nov Dec'.split()


def plain(text):
    """Lower case without accents, spaces to '-': 'Ficção científica' -> 'ficcao-cientifica'."""
    return unicodedata.normalize('NFKD', text).encode('ascii', 'ignore').decode().lower().replace(' ', '-')


def app_slug(title):
    return re.sub(r'[^- a-z0-9_]+', '', title.lower()).replace(' ', '-').replace('--', '-').replace('--', '-')


def manga(slug):
    return next((m for m in CATALOGUE['pt'] if slug in (m['slug'], app_slug(m['title']))), None)


def date(m):
    """'2024-06-12 07:13:00' -> 'Jun 12, 2024', the app's "MMM dd, yyyy"."""
    y, mo, d = m['updated'][:10].split('-')
    return '%s %s, %s' % (MONTHS[int(mo) - 1], d, y)


def cover(m):
    return '%s/mangas_files/%s/cover.jpg' % (SITE, m['slug'])


def listing(items, base, n):
    shown, pages = paged(items, n, 5)
    out = ['<div class="wp-pagenavi">'] + ['<a href="%s/page/%d">%d</a>' % (base, p, p) for p in range(1, pages + 1)]
    out.append('<a href="#">&raquo;</a></div><div class="row">')
    for m in shown if n <= pages else []:
        chs = m['chapters']
        out.append('<div class="thumbnail"><a href="%s/manga/%s"><img src="%s"></a><h3><a href="%s/manga/%s">%s</a></h3>'
                   '<span class="muted">%s</span><a href="%s/manga/%s/%d">%s</a></div>'
                   % (SITE, m['slug'], cover(m), SITE, m['slug'], esc(m['title']), esc(m['status']), SITE, m['slug'],
                      len(chs), esc(chs[-1]['title'] if chs else '')))
    return page('Mangás', ''.join(out) + '</div>')


def handle(req):
    r = re.fullmatch(r'/mangas(/genero/[\w-]+|/autor/[^/]+)?(?:/page/(\d+))?', req.path)
    if r:
        kind, n = r.group(1) or '', int(r.group(2) or 1)
        items = sorted(CATALOGUE['pt'], key=lambda m: m['updated'], reverse=True)
        if req.arg('orderby') == 'views':
            items.sort(key=lambda m: m['views'], reverse=True)
        elif req.arg('orderby') == 'title':
            items.sort(key=lambda m: plain(m['title']))
        elif req.arg('orderby'):
            return None
        if kind.startswith('/genero/'):
            items = [m for m in items if kind[8:] in map(plain, m['genres'])]
        elif kind:
            items = [m for m in items if m['author'] == unquote_plus(kind[7:])]
        return listing(items, SITE + '/mangas' + kind, n)
    r = re.fullmatch(r'/find/(.+)', req.path)
    if r:
        text = unquote_plus(r.group(1)).strip().lower()
        rows = ''.join('<tr><td><img src="%s"></td><td><h3 class="entry-title"><a href="%s/manga/%s">%s</a></h3>'
                       '<div class="entry-content"><p>%s</p></div></td></tr>'
                       % (cover(m), SITE, m['slug'], esc(m['title']), esc(m['description']))
                       for m in CATALOGUE['pt'] if text in m['title'].lower() or plain(text) in plain(m['title']))
        return page('Busca', '<div id="page"><h1>Resultados</h1><table>%s</table></div>' % rows)
    r = re.fullmatch(r'/manga/([\w-]+)', req.path)
    if r and manga(r.group(1)):
        m = manga(r.group(1))
        chs = ''.join('<li><a href="%s/manga/%s/%d">%s</a></li>' % (SITE, m['slug'], k, esc(c['title']))
                      for k, c in reversed(list(enumerate(m['chapters'], 1))))
        return page(m['title'], '<img id="cover" src="%s"><h1>%s</h1><ul><li>Autor: <a id="author" href="%s/mangas/autor/%s">'
                    '%s</a></li><li>Gêneros: <span id="genres">%s</span></li><li>Status: <span id="status">%s</span></li>'
                    '<li>Atualizado: <span id="updated">%s</span></li></ul><div id="summary"><p>%s</p></div>'
                    '<ul id="chapters">%s</ul>'
                    % (cover(m), esc(m['title']), SITE, esc(m['author'].replace(' ', '+')), esc(m['author']),
                       esc(', '.join(m['genres'])), esc(m['status']), date(m), esc(m['description']), chs))
    r = re.fullmatch(r'/manga/([\w-]+)/(\d+)', req.path)
    if r and manga(r.group(1)) and 0 < int(r.group(2)) <= len(manga(r.group(1))['chapters']):
        m, k = manga(r.group(1)), int(r.group(2))
        imgs = ''.join('<img src="%s/mangas_files/%s/%d/%d.jpg">' % (SITE, m['slug'], k, i)
                       for i in range(1, m['chapters'][k - 1]['pages'] + 1))
        return page('%s %s' % (m['title'], m['chapters'][k - 1]['title']), '<div id="slider">%s</div>' % imgs)
    r = re.fullmatch(r'/mangas_files/([\w-]+)/cover\.jpg', req.path)
    if r and manga(r.group(1)):
        return png(req.host + req.path)
    r = re.fullmatch(r'/mangas_files/([\w-]+)/(\d+)/(\d+)\.jpg', req.path)
    if r and manga(r.group(1)):
        chs, k, i = manga(r.group(1))['chapters'], int(r.group(2)), int(r.group(3))
        if 0 < k <= len(chs) and 0 < i <= chs[k - 1]['pages']:
            return png(req.host + req.path, i)
    return None
