# Stand-in for readmanga.me (ru source; not the real site): the list, search, author, detail and chapter
# pages in the markup that com.quavilia.russian parses, rendered per request from CATALOGUE['ru'], and the
# cover and page images.
#   /list/ru?lang=ru&sortType=rate|updated&offset=N&max=M  list (tiles), best rated or newest first
#   /list/genre/<id>?lang=ru&sortType=..&offset=N&max=M     the genre's titles, sorted and paged as the list
#   /search?lang=ru&q=text                                   titles that hold the text (tiles)
#   /list/person/<author>                                    the author's titles (tiles)
#   /<slug>                                                  detail: author link, genres, description, chapters
#   /<slug>/vol1/<k>                                         chapter k: its pages in an rm_h.init([...]) call
#   /cover/<slug>.png, /pages/<slug>/<k>/<n>.png             images
import datetime
import re
from urllib.parse import quote, unquote

from server import CATALOGUE, page, png, esc

HOSTS = ['readmanga.me']
SITE = 'http://readmanga.me'
SORTS = {'rate': lambda m: m['rating'], 'updated': lambda m: m['updated']}
GENRES = {'action': 'Боевик', 'detective': 'Детектив', 'comedy': 'Комедия', 'adventure': 'Приключения',
          'romance': 'Романтика', 'sci_fi': 'Фантастика', 'fantasy': 'Фэнтези', 'school': 'Школа'}


def manga(slug):
    return next((m for m in CATALOGUE['ru'] if m['slug'] == slug), None)


def author_link(m):
    return '/list/person/' + quote(m['author'].replace(' ', '_'))


def genre_id(name):
    return next(i for i, g in GENRES.items() if g == name)


def tiles(items):
    """The tiles of a list page: cover, title link, author (h4) and views (.small)."""
    return '<div class="tiles row">%s</div>' % ''.join(
        '<div class="tile col-sm-6"><img src="%s/cover/%s.png"><div class="desc"><h3><a href="/%s">%s</a></h3>'
        '<h4>%s</h4><div class="small">%d</div></div></div>'
        % (SITE, m['slug'], m['slug'], esc(m['title']), esc(m['author']), m['views']) for m in items)


def chapter_date(m, k):
    """Chapter k (from 1) of m: the last one came out on the manga's update day, each earlier one a week before."""
    last = datetime.datetime.strptime(m['updated'], '%Y-%m-%d %H:%M:%S')
    return (last - datetime.timedelta(days=7 * (len(m['chapters']) - k))).strftime('%d.%m.%Y')


def handle(req):
    p = req.path
    r = re.fullmatch(r'/list/genre/(\w+)', p)
    if p == '/list/ru' or r and r.group(1) in GENRES:
        sort = req.arg('sortType')
        offset, size = req.arg('offset', '0'), req.arg('max', '70')
        if sort not in SORTS or not offset.isdigit() or not size.isdigit():
            return None
        items = sorted([m for m in CATALOGUE['ru'] if not r or GENRES[r.group(1)] in m['genres']], key=SORTS[sort], reverse=True)
        pages = max(1, -(-len(items) // int(size)))
        return page('Манга', '<div class="pagination">%s</div>%s' % (
            ''.join('<a href="#">%d</a>' % n for n in range(1, pages + 1)),
            tiles(items[int(offset):int(offset) + int(size)])))
    if p == '/search':
        text = req.arg('q').strip().lower()
        return page('Поиск', tiles([m for m in CATALOGUE['ru'] if text and text in m['title'].lower()]))
    r = re.fullmatch(r'/list/person/(.+)', p)
    if r:
        return page('Автор', tiles([m for m in CATALOGUE['ru'] if unquote(author_link(m)) == unquote(p)]))
    r = re.fullmatch(r'/([\w-]+)', p)
    if r and manga(r.group(1)):
        m = manga(r.group(1))
        rows = ''.join('<tr><td><a href="/%s/vol1/%d">%s</a></td><td class="date">%s</td></tr>'
                       % (m['slug'], k, esc(c['title']), chapter_date(m, k))
                       for k, c in reversed(list(enumerate(m['chapters'], 1))))
        return page(m['title'], '<h1 class="names"><span class="name">%s</span></h1><img class="cover" src="%s/cover/%s.png">'
                    '<p class="author">Автор: <a class="person-link" href="%s">%s</a></p><p class="genres">Жанры: %s</p>'
                    '<p class="status">Статус: %s</p><div class="manga-description">%s</div>'
                    '<div class="chapters-link"><table>%s</table></div>'
                    % (esc(m['title']), SITE, m['slug'], esc(author_link(m)), esc(m['author']),
                       ', '.join('<a href="/list/genre/%d">%s</a>' % (i, esc(g)) for i, g in enumerate(m['genres'])),
                       esc(m['status']), esc(m['description']), rows))
    r = re.fullmatch(r'/([\w-]+)/vol1/(\d+)', p)
    if r and manga(r.group(1)) and 0 < int(r.group(2)) <= len(manga(r.group(1))['chapters']):
        m, k = manga(r.group(1)), int(r.group(2))
        shots = ','.join("['%s/%d/','%s/pages/','%d.png',48,64]" % (m['slug'], k, SITE, n)
                         for n in range(1, m['chapters'][k - 1]['pages'] + 1))
        return page('%s %s' % (m['title'], m['chapters'][k - 1]['title']),
                    '<div id="fotocontext"></div><script type="text/javascript">rm_h.init( [%s], 0, false);</script>' % shots)
    r = re.fullmatch(r'/cover/([\w-]+)\.png', p)
    if r and manga(r.group(1)):
        return png(req.host + p)
    r = re.fullmatch(r'/pages/([\w-]+)/(\d+)/(\d+)\.png', p)
    if r and manga(r.group(1)):
        chs = manga(r.group(1))['chapters']
        k, n = int(r.group(2)), int(r.group(3))
        if 0 < k <= len(chs) and 0 < n <= chs[k - 1]['pages']:
            return png(req.host + p, n)
    return None
