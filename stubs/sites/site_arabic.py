# Stand-in for www.manga.ae (the arabic source, com.quavilia.arabic; not the real site): pages rendered per request
# from CATALOGUE['ar'] in the markup that the package parses, page and cover images made on request.
#   /manga                      genre filter (#filter, last .order) and the whole title list (last .row table)
#   /manga/<key:value|...>      list page: keys order (name, rating, views, date), tag, search, author, page;
#                               8 .mangacontainer cells a page, .pagination with the page numbers
#   /<slug>/                    detail page (cover, author link, genres, status, date "yyyy ,MMM dd", views,
#                               description, chapters newest first)
#   /<slug>/<n>/                chapter page: .showchapterpagination (last link = page count), #showchaptercontainer img
#   /pages/<slug>/<n>/<nnn>.png, /covers/<slug>.png
import re
from urllib.parse import quote, unquote
from server import CATALOGUE, page, png, paged, esc

HOSTS = ['www.manga.ae', 'manga.ae']
SITE = 'http://www.manga.ae'
MONTHS = 'Jan Feb Mar Apr May Jun Jul Aug Sep Oct Nov Dec'.split()
SORTS = {'name': (lambda m: m['title'], False), 'rating': (lambda m: m['rating'], True),
         'views': (lambda m: m['views'], True), 'date': (lambda m: m['updated'], True)}


def genres():
    """Every genre of the catalogue in order of appearance; its tag is its number from 1."""
    out = []
    for m in CATALOGUE['ar']:
        out += [g for g in m['genres'] if g not in out]
    return out


def manga(slug):
    return next((m for m in CATALOGUE['ar'] if m['slug'] == slug), None)


def date(m):
    y, mo, d = m['updated'][:10].split('-')
    return '%s ,%s %s' % (y, MONTHS[int(mo) - 1], d)


def directory():
    links = ''.join('<a href="%s/manga/tag:%d|order:date|page:1">%s</a>' % (SITE, i, esc(g))
                    for i, g in enumerate(genres(), 1))
    sorts = ''.join('<a href="%s/manga/order:%s|">%s</a>' % (SITE, s, s) for s in SORTS)
    rows = ''.join('<tr><td><a href="/%s/">%s</a></td><td>%s</td></tr>' % (m['slug'], esc(m['title']), esc(m['status']))
                   for m in CATALOGUE['ar'])
    return page('مانجا', '<div id="filter"><div class="order">%s</div><div class="order">%s</div></div>'
                '<div class="row"><h2>كل المانجا</h2></div><div class="row"><table><tbody>%s</tbody></table></div>'
                % (sorts, links, rows))


def listing(params):
    keys = dict(p.split(':', 1) for p in params.split('|') if ':' in p)
    if keys.get('order', 'date') not in SORTS or not keys.get('page', '1').isdigit():
        return None
    items = list(CATALOGUE['ar'])
    if 'tag' in keys:
        names = genres()
        if not keys['tag'].isdigit() or not 0 < int(keys['tag']) <= len(names):
            return None
        items = [m for m in items if names[int(keys['tag']) - 1] in m['genres']]
    if 'search' in keys:
        items = [m for m in items if keys['search'].strip().lower() in m['title'].lower()]
    if 'author' in keys:
        items = [m for m in items if m['author'] == keys['author']]
    key, reverse = SORTS[keys.get('order', 'date')]
    items.sort(key=key, reverse=reverse)
    shown, pages = paged(items, int(keys.get('page', '1')), 8)
    out = ['<div class="pagination">'] + ['<a href="#">%d</a>' % p for p in range(1, pages + 1)] + ['<a href="#">»</a></div>']
    for m in shown:
        out.append('<div class="mangacontainer"><a href="%s/%s/"><img src="%s/covers/%s.png"></a>'
                   '<a class="manga" href="%s/%s/">%s</a><div class="details">%s</div><div class="details">%s</div></div>'
                   % (SITE, m['slug'], SITE, m['slug'], SITE, m['slug'], esc(m['title']), esc(m['status']),
                      esc('، '.join(m['genres']))))
    return page('مانجا', ''.join(out))


def detail(m):
    chapters = ''.join('<li><a href="%s/%s/%d/">%s</a></li>' % (SITE, m['slug'], n, esc(c['title']))
                       for n, c in reversed(list(enumerate(m['chapters'], 1))))
    return page(m['title'], '<div class="manga-details"><img class="cover" src="%s/covers/%s.png"><h1>%s</h1>'
                '<p class="author"><a href="%s/manga/author:%s">%s</a></p><p class="genres">%s</p>'
                '<p class="status">%s</p><p class="date">%s</p><p class="views">%d</p><div class="description">%s</div>'
                '</div><ul class="chapters">%s</ul>'
                % (SITE, m['slug'], esc(m['title']), SITE, quote(m['author']), esc(m['author']),
                   esc('، '.join(m['genres'])), esc(m['status']), date(m), m['views'], esc(m['description']), chapters))


def chapter(m, n):
    count = m['chapters'][n - 1]['pages']
    return page(m['title'], '<div class="showchapterpagination">%s</div><div id="showchaptercontainer">'
                '<img src="%s/pages/%s/%d/001.png"></div>'
                % (''.join('<a href="#">%02d</a>' % p for p in range(1, count + 1)), SITE, m['slug'], n))


def handle(req):
    p = unquote(req.path)
    if p in ('/manga', '/manga/'):
        return directory()
    r = re.fullmatch(r'/manga/(.+)', p)
    if r:
        return listing(r.group(1))
    r = re.fullmatch(r'/covers/([\w-]+)\.png', p)
    if r and manga(r.group(1)):
        return png(req.host + p)
    r = re.fullmatch(r'/pages/([\w-]+)/(\d+)/(\d{3})\.png', p)
    m = manga(r.group(1)) if r else None
    if m and 0 < int(r.group(2)) <= len(m['chapters']) and 0 < int(r.group(3)) <= m['chapters'][int(r.group(2)) - 1]['pages']:
        return png(req.host + p, int(r.group(3)))
    r = re.fullmatch(r'/([\w-]+)/(?:(\d+)/)?', p)
    m = manga(r.group(1)) if r else None
    if m and r.group(2) is None:
        return detail(m)
    if m and 0 < int(r.group(2)) <= len(m['chapters']):
        return chapter(m, int(r.group(2)))
    return None
