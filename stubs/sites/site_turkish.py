# Stand-in for puzzmos.com (not the real site), the site of the Turkish source (com.quavilia.turkish):
# every page is rendered per request from CATALOGUE['tr'] in the markup that the source's code parses.
#   /directory?type=paging&genre=<genre slug>&sorting=name|views|last_update&sorting-type=ASC|DESC&Sayfa=<n>
#   /directory?author=<author>&Sayfa=<n>    five titles a page, span.thumbnail rows, ul.pagination
#   /manga/<slug>                           detail: div.manga-info, ul.chapters (newest first)
#   /manga/<slug>/<n>                       chapter: div.chapter-content; every page only with the cookies
#                                           <slug>=webtoon and read_type=1, else the first page alone
#   /covers/<slug>.png, /pages/<slug>/<n>/<p>.png   made on request
import re

from server import CATALOGUE, reply, page, png, paged, esc

HOSTS = ['puzzmos.com', 'www.puzzmos.com']
SORTS = {'name': lambda m: m['title'], 'views': lambda m: m['views'], 'last_update': lambda m: m['updated']}
SIZE = 5


def slug(text):
    """Genre slug: 'Bilim Kurgu' -> 'bilim-kurgu'."""
    return text.translate(str.maketrans('ıİşŞçÇğĞüÜöÖ', 'iissccgguuoo')).lower().replace(' ', '-')


def find(s):
    return next((m for m in CATALOGUE['tr'] if m['slug'] == s), None)


def date(m):
    """'2024-06-12 07:13:00' -> '12.06.2024, 07:13'."""
    d, t = m['updated'].split(' ')
    return '%s, %s' % ('.'.join(reversed(d.split('-'))), t[:5])


def directory(req):
    items = list(CATALOGUE['tr'])
    if req.arg('author'):
        items = [m for m in items if m['author'].lower() == req.arg('author').strip().lower()]
    else:
        if req.arg('sorting') not in SORTS or req.arg('sorting-type') not in ('ASC', 'DESC'):
            return None
        items = [m for m in items if not req.arg('genre') or req.arg('genre') in map(slug, m['genres'])]
        items.sort(key=SORTS[req.arg('sorting')], reverse=req.arg('sorting-type') == 'DESC')
    n = req.arg('Sayfa')
    shown, pages = paged(items, int(n) if n.isdigit() else 1, SIZE)
    out = ['<div class="thumbnail"><img src="covers/banner.png"></div><ul class="pagination">']
    out += ['<li><a href="directory?Sayfa=%d">%d</a></li>' % (p, p) for p in range(1, pages + 1)]
    out.append('<li><a href="#">&raquo;</a></li></ul>')
    for m in shown:
        out.append('<span class="thumbnail"><img src="covers/%s.png"><div class="media-body"><a href="manga/%s">%s</a>'
                   '<small>%s</small><a href="directory?author=%s">%s</a><span>Okunma: %s</span></div></span>'
                   % (m['slug'], m['slug'], esc(m['title']), esc(m['description']), esc(m['author'].replace(' ', '+')),
                      esc(m['author']), '{:,}'.format(m['views']).replace(',', '.')))
    return page('Manga Listesi', ''.join(out))


def detail(m):
    chapters = ''.join('<li><a href="manga/%s/%d">%s</a></li>' % (m['slug'], n, esc(c['title']))
                       for n, c in reversed(list(enumerate(m['chapters'], 1))))
    return page(m['title'], '<div class="manga-info"><img src="covers/%s.png"><h1>%s</h1><p class="author"><a href='
                '"directory?author=%s">%s</a></p><p class="genres">%s</p><p class="status">%s</p><p class="updated">%s</p>'
                '<p class="views">%d</p><p class="summary">%s</p></div><ul class="chapters">%s</ul>'
                % (m['slug'], esc(m['title']), esc(m['author'].replace(' ', '+')), esc(m['author']),
                   esc(', '.join(m['genres'])), esc(m['status']), date(m), m['views'], esc(m['description']), chapters))


def chapter(req, m, n):
    c = m['chapters'][n - 1]
    every = req.cookies.get(m['slug']) == 'webtoon' and req.cookies.get('read_type') == '1'
    imgs = ''.join('<img src="pages/%s/%d/%d.png">' % (m['slug'], n, p) for p in range(1, (c['pages'] if every else 1) + 1))
    return page('%s %s' % (m['title'], c['title']), '<h1>%s</h1><div class="chapter-content">%s</div>' % (esc(c['title']), imgs))


def handle(req):
    p = req.path
    if p == '/directory':
        return directory(req)
    r = re.fullmatch(r'/manga/([\w-]+)(?:/(\d+))?', p)
    m = r and find(r.group(1))
    if m and not r.group(2):
        return detail(m)
    if m and 0 < int(r.group(2)) <= len(m['chapters']):
        return chapter(req, m, int(r.group(2)))
    r = re.fullmatch(r'/pages/([\w-]+)/(\d+)/(\d+)\.png', p)
    m = r and find(r.group(1))
    if m and 0 < int(r.group(2)) <= len(m['chapters']) and 0 < int(r.group(3)) <= m['chapters'][int(r.group(2)) - 1]['pages']:
        return png(req.host + p, int(r.group(3)))
    r = re.fullmatch(r'/covers/([\w-]+)\.png', p)
    if r and (find(r.group(1)) or r.group(1) == 'banner'):
        return png(req.host + p)
    return None
