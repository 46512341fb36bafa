# Stand-in for www.komikid.com (the indo source; not the real site), rendered per request from CATALOGUE['id'] in the
# markup that com.quavilia.indo parses: the filter list and author list (.col-sm-6 rows, .pagination), the detail page
# (dl.dl-horizontal, .well p, ul.chapters), the chapter page (#all img) and PNG covers and pages.
import datetime
import re
from urllib.parse import quote, unquote

from server import CATALOGUE, esc, page, paged, png

HOSTS = ['www.komikid.com', 'komikid.com']
SITE = 'http://www.komikid.com'
GENRES = ['Aksi', 'Petualangan', 'Komedi', 'Fantasi', 'Misteri', 'Romantis', 'Sekolah', 'Fiksi Ilmiah']  # cat=n
MONTHS = 'Jan Feb Mar Apr May Jun Jul Aug Sep Oct Nov Dec'.split()
PAGE_SIZE = 8


def find(slug):
    return next((m for m in CATALOGUE['id'] if m['slug'] == slug), None)


def chapter_date(m, k):
    """Release date of chapter k (from 1): the newest one on the update day, each older one a week before."""
    d = datetime.date.fromisoformat(m['updated'][:10]) - datetime.timedelta(weeks=len(m['chapters']) - k)
    return '%02d %s. %d' % (d.day, MONTHS[d.month - 1], d.year)


def listing(items, n, link):
    """One page of list rows; the .media-body's divs are itself, genres, views (a plain number) and status."""
    shown, pages = paged(items, n, PAGE_SIZE)
    out = ['<ul class="pagination">'] + ['<li><a href="%s">%d</a></li>' % (esc(link + str(p)), p) for p in range(1, pages + 1)]
    out.append('<li><a href="%s">&raquo;</a></li></ul><div class="row">' % esc(link + str(min(n + 1, pages))))
    for m in shown:
        url = '%s/manga/%s' % (SITE, m['slug'])
        out.append('<div class="col-sm-6"><div class="media"><div class="media-left"><a href="%s"><img src="%s/uploads/'
                   'manga/%s/cover.png" alt="%s"></a></div><div class="media-body"><h5><a class="chart-title" href="%s">'
                   '%s</a></h5><div>%s</div><div>%d</div><div>%s</div></div></div></div>'
                   % (url, SITE, m['slug'], esc(m['title']), url, esc(m['title']), esc(', '.join(m['genres'])),
                      m['views'], esc(m['status'])))
    return page('Komik', ''.join(out) + '</div>')


def filter_list(req):
    items = list(CATALOGUE['id'])
    cat, alpha = req.arg('cat'), req.arg('alpha')
    if cat:
        if not cat.isdigit() or not 0 < int(cat) <= len(GENRES):
            return None
        items = [m for m in items if GENRES[int(cat) - 1] in m['genres']]
    if alpha:
        items = [m for m in items if m['title'].lower().startswith(alpha.lower())]
    key = {'views': lambda m: m['views'], 'name': lambda m: m['title'].lower()}.get(req.arg('sortBy'))
    if key is None:
        return None
    items.sort(key=key, reverse=req.arg('asc') != 'true')
    n = req.arg('page')
    link = '%s/filterList?cat=%s&alpha=%s&sortBy=%s&asc=%s&page=' % (SITE, cat, alpha, req.arg('sortBy'), req.arg('asc'))
    return listing(items, int(n) if n.isdigit() else 1, link)


def author_list(req, name):
    items = sorted((m for m in CATALOGUE['id'] if m['author'] == name), key=lambda m: -m['views'])
    n = req.arg('page')
    return listing(items, int(n) if n.isdigit() else 1, '%s/manga-list/author/%s?page=' % (SITE, quote(name)))


def detail(m):
    chs = ''.join('<li><h5 class="chapter-title-rtl"><a href="%s/manga/%s/%d">%s</a></h5><div class="date-chapter-title-rtl">'
                  '%s</div></li>' % (SITE, m['slug'], k, esc(c['title']), chapter_date(m, k))
                  for k, c in reversed(list(enumerate(m['chapters'], 1))))
    cats = ', '.join('<a href="%s/filterList?cat=%d&amp;alpha=&amp;sortBy=views&amp;asc=false&amp;page=1">%s</a>'
                     % (SITE, GENRES.index(g) + 1, esc(g)) for g in m['genres'])
    return page(m['title'], '<h2 class="widget-title">%s</h2><div class="boxed"><img src="%s/uploads/manga/%s/cover.png">'
                '</div><dl class="dl-horizontal"><dt>Status</dt><dd>%s</dd><dt>Author(s)</dt><dd><a href="%s/manga-list/'
                'author/%s">%s</a></dd><dt>Categories</dt><dd>%s</dd><dt>Updated</dt><dd>%s</dd><dt>Views</dt><dd>%d</dd>'
                '</dl><div class="well"><h5>Summary</h5><p>%s</p></div><ul class="chapters">%s</ul>'
                % (esc(m['title']), SITE, m['slug'], esc(m['status']), SITE, quote(m['author']), esc(m['author']), cats,
                   m['updated'], m['views'], esc(m['description']), chs))


def handle(req):
    p = req.path
    if p == '/filterList':
        return filter_list(req)
    r = re.fullmatch(r'/manga-list/author/([^/]+)', p)
    if r:
        return author_list(req, unquote(r.group(1)))
    r = re.fullmatch(r'/manga/([\w-]+)(?:/(\d+))?', p)
    m = find(r.group(1)) if r else None
    if m and not r.group(2):
        return detail(m)
    if m and 0 < int(r.group(2)) <= len(m['chapters']):
        k = int(r.group(2))
        return page('%s %s' % (m['title'], m['chapters'][k - 1]['title']), '<div id="all">%s</div>' % ''.join(
            '<img class="img-responsive" src="%s/uploads/manga/%s/chapters/%d/%d.png">' % (SITE, m['slug'], k, n)
            for n in range(1, m['chapters'][k - 1]['pages'] + 1)))
    r = re.fullmatch(r'/uploads/manga/([\w-]+)/(?:cover|chapters/(\d+)/(\d+))\.png', p)
    m = find(r.group(1)) if r else None
    if m and not r.group(2):
        return png(req.host + p)
    if m and 0 < int(r.group(2)) <= len(m['chapters']) and 0 < int(r.group(3)) <= m['chapters'][int(r.group(2)) - 1]['pages']:
        return png(req.host + p, int(r.group(3)))
    return None
