# Stand-in for https://manga-skan.pl (polish source; selectors of com.quavilia.polish), not the real site: every page
# is rendered per request from CATALOGUE['pl'].
#   /manga-list.html?listType=pagination&genre=&artist=&sort=name|views|last_update&sort_type=ASC|DESC&page=N
#       first .row: a <button> naming the pages, then 10 .thumbnail[manga-slug] with img, .media-body a (title), small,
#       span (views), last a (latest chapter; with artist= set: small is the summary and the last a the author)
#   /manga-list.html?listType=allABC   every title: links in the first .row, <option>s in .navigation
#   /manga-<slug>.html                 detail: .manga-detail (.cover .author .genres a .status .updated), .summary,
#                                      .chapters a (newest first, read-<slug>-<n>.html)
#   /read-<slug>-<n>.html              chapter: .swiper-container img (pages/<slug>/<n>/<p>.png); covers/<slug>.png
import re
from datetime import datetime

from server import CATALOGUE, page, paged, png, esc

HOSTS = ['manga-skan.pl']
SORTS = {'name': lambda m: m['title'], 'views': lambda m: m['views'], 'last_update': lambda m: m['updated']}


def find(slug):
    return next((m for m in CATALOGUE['pl'] if m['slug'] == slug), None)


def updated(m):
    return datetime.strptime(m['updated'], '%Y-%m-%d %H:%M:%S').strftime('%d/%m/%y, %H:%M')


def chapter_link(m, n):
    return 'read-%s-%d.html' % (m['slug'], n)


def manga_list(req):
    if req.arg('listType') == 'allABC':
        titles = CATALOGUE['pl']
        return page('Lista mang', '<div class="row">%s</div><div class="navigation"><select><option value="">Wybierz'
                    '</option>%s</select></div>' % (
                        ''.join('<a href="manga-%s.html">%s</a>' % (m['slug'], esc(m['title'])) for m in titles),
                        ''.join('<option value="manga-%s.html">%s</option>' % (m['slug'], esc(m['title'])) for m in titles)))
    genre, artist, sort = req.arg('genre'), req.arg('artist'), req.arg('sort')
    if sort not in SORTS:
        return None
    items = [m for m in CATALOGUE['pl'] if (not genre or genre in m['genres']) and (not artist or artist == m['author'])]
    items.sort(key=SORTS[sort], reverse=req.arg('sort_type') != 'ASC')
    n = int(req.arg('page', '1') or 1)
    shown, pages = paged(items, n, 10)
    out = ['<div class="row"><div class="btn-group"><button>Strona %d z %d</button></div>' % (n, pages)]
    for m in shown if n <= pages else []:
        chs = m['chapters']
        last = ('<a href="manga-list.html?listType=pagination&amp;artist=%s">%s</a>' % (esc(m['author']), esc(m['author']))
                if artist else '<a href="%s">%s</a>' % (chapter_link(m, len(chs)), esc(chs[-1]['title']) if chs else ''))
        out.append('<div class="thumbnail" manga-slug="%s"><img src="covers/%s.png"><div class="media-body">'
                   '<a href="manga-%s.html">%s</a><small>%s</small><span>%d wyświetleń</span>%s</div></div>'
                   % (m['slug'], m['slug'], m['slug'], esc(m['title']), esc(m['description'] if artist else updated(m)),
                      m['views'], last))
    return page('Lista mang', ''.join(out) + '</div>')


def detail(m):
    chs = list(enumerate(m['chapters'], 1))[::-1]
    return page(m['title'], '<div class="manga-detail"><img class="cover" src="covers/%s.png"><h1>%s</h1>'
                '<p class="author">%s</p><p class="genres">%s</p><p class="status">%s</p><p class="updated">%s</p></div>'
                '<div class="summary">%s</div><ul class="chapters">%s</ul>'
                % (m['slug'], esc(m['title']), esc(m['author']),
                   ' '.join('<a href="manga-list.html?genre=%s">%s</a>' % (esc(g), esc(g)) for g in m['genres']),
                   esc(m['status']), updated(m), esc(m['description']),
                   ''.join('<li><a href="%s">%s</a></li>' % (chapter_link(m, k), esc(c['title'])) for k, c in chs)))


def handle(req):
    p = req.path
    if p == '/manga-list.html':
        return manga_list(req)
    r = re.fullmatch(r'/manga-([\w-]+)\.html', p)
    if r and find(r.group(1)):
        return detail(find(r.group(1)))
    r = re.fullmatch(r'/read-([\w-]+)-(\d+)\.html', p)
    m = r and find(r.group(1))
    if m and 0 < int(r.group(2)) <= len(m['chapters']):
        c = m['chapters'][int(r.group(2)) - 1]
        return page('%s %s' % (m['title'], c['title']), '<h1>%s</h1><div class="swiper-container">%s</div>' % (
            esc(c['title']), ''.join('<img src="pages/%s/%s/%d.png">' % (m['slug'], r.group(2), k)
                                     for k in range(1, c['pages'] + 1))))
    r = re.fullmatch(r'/pages/([\w-]+)/(\d+)/(\d+)\.png', p)
    m = r and find(r.group(1))
    if m and 0 < int(r.group(2)) <= len(m['chapters']) and 0 < int(r.group(3)) <= m['chapters'][int(r.group(2)) - 1]['pages']:
        return png(req.host + p, int(r.group(3)))
    r = re.fullmatch(r'/covers/([\w-]+)\.png', p)
    if r and find(r.group(1)):
        return png(req.host + p)
    return None
